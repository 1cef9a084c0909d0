"""Stand-in for the robot (a device) that takes Python programs over TCP on 127.0.0.1.

It reads a 4-byte little-endian length, that many bytes of JSON header (filesize, filename,
filepath), then filesize bytes of file, saves the file under its folder and logs its name and size.
Usage: robot.py [port] [folder]
"""
import json
import os
import socketserver
import struct
import sys

from standin import port_arg, serve_tcp

FOLDER = sys.argv[2] if len(sys.argv) > 2 else "robot-files"


def read(sock, size):
    data = b""
    while len(data) < size:
        chunk = sock.recv(size - len(data))
        if not chunk:
            raise EOFError("connection closed after %d of %d bytes" % (len(data), size))
        data += chunk
    return data


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        length = struct.unpack("<I", read(self.request, 4))[0]
        head = json.loads(read(self.request, length).decode("utf-8"))
        content = read(self.request, head["filesize"])
        name = os.path.basename(head["filename"].replace("\\", "/"))
        os.makedirs(FOLDER, exist_ok=True)
        with open(os.path.join(FOLDER, name), "wb") as f:
            f.write(content)
        print("received %s, %d bytes" % (name, len(content)), flush=True)


if __name__ == "__main__":
    serve_tcp(port_arg(8099), Handler)
