"""Stand-in for the IP camera (a device): decoder_control.cgi and snapshot.cgi on 127.0.0.1.

Both check user and pwd (admin/admin). A command moves the pan and tilt state, by one step with
onestep=1 and by ten steps for a continuous move; snapshot.cgi draws a PNG from that state: a white
square on blue whose place follows pan and tilt, so a move changes the next snapshot.
Usage: camera.py [port]
"""
import struct
import threading
import zlib

from standin import port_arg, serve

USER, PWD = "admin", "admin"
WIDTH, HEIGHT = 160, 120
# command -> (pan, tilt) direction; the odd commands stop a move, 25 centres the camera
MOVES = {"0": (0, -1), "2": (0, 1), "4": (-1, 0), "6": (1, 0)}
state = {"pan": 0, "tilt": 0}
lock = threading.Lock()


def png(rows):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\x00" + bytes(row) for row in rows)
    header = struct.pack(">IIBBBBB", WIDTH, HEIGHT, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def snapshot():
    with lock:
        left = (WIDTH // 2 - 20 + state["pan"] * 2) % (WIDTH - 40)
        top = (HEIGHT // 2 - 20 + state["tilt"] * 2) % (HEIGHT - 40)
    rows = []
    for y in range(HEIGHT):
        row = []
        for x in range(WIDTH):
            inside = left <= x < left + 40 and top <= y < top + 40
            row += [255, 255, 255] if inside else [20, 40, 200]
        rows.append(row)
    return png(rows)


def handle(path, params, headers):
    if params.get("user") != USER or params.get("pwd") != PWD:
        return 401, "text/plain", "401 Unauthorized: wrong user or pwd\n"
    if path == "/snapshot.cgi":
        return 200, "image/png", snapshot()
    if path == "/decoder_control.cgi":
        command = params.get("command", "")
        step = 1 if params.get("onestep") == "1" else 10
        with lock:
            if command == "25":
                state["pan"] = state["tilt"] = 0
            elif command in MOVES:
                state["pan"] += MOVES[command][0] * step
                state["tilt"] += MOVES[command][1] * step
            elif command not in ("1", "3", "5", "7"):
                return 200, "text/plain", "error: unknown command %s\n" % command
            return 200, "text/plain", "ok.\npan=%d;tilt=%d\n" % (state["pan"], state["tilt"])
    return 404, "text/plain", "404 Not Found\n"


if __name__ == "__main__":
    serve(port_arg(8081), handle)
