"""Stand-in for the sensor/actuator gateway (a device), over TCP on 127.0.0.1.

Frames are nodeId(2) cmdType(1) nodeType(2) param CRC16/Modbus(2, low byte first); a frame with a
bad CRC gets no answer, like a node that is not there. A read (03) answers nodeId 03 nodeType, a
length byte, the node's data and a CRC; a write (10) stores its param as the node's data and echoes
its header. Only the node types in NODES answer. An upload node (ff 05) first pushes a frame of
another node, then its own answer. Servo frames (starting 55 55) and any other frame are echoed.
Usage: gateway.py [port]
"""
import socketserver
import threading
import time

from standin import port_arg, serve_tcp

# nodeType -> data bytes of that node
NODES = {
    "0014": bytes.fromhex("012c00fa"),  # humidity 30.0, temperature 25.0
    "0034": bytes.fromhex("0064"),      # smoke
    "002a": bytes.fromhex("01f4"),      # light
    "003c": bytes.fromhex("01"),        # human body
    "00ba": bytes.fromhex("00"),        # relay
    "00c5": bytes.fromhex("00ff008000400001"),  # colour R 255, G 128, B 64, red
    "ff05": bytes.fromhex("0102"),      # upload node
}
lock = threading.Lock()


def crc16(data):
    crc = 0xFFFF
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return bytes([crc & 0xFF, crc >> 8])


def with_crc(data):
    return data + crc16(data)


def answer(frame):
    """The frames the gateway sends back for one received frame."""
    if frame[:2] == b"\x55\x55" or len(frame) < 7 or frame[2] not in (0x03, 0x10):
        return [frame]
    if crc16(frame[:-2]) != frame[-2:]:
        return []
    node_id, cmd, node_type, param = frame[:2], frame[2], frame[3:5], frame[5:-2]
    with lock:
        if node_type.hex() not in NODES:
            return []
        if cmd == 0x10:
            NODES[node_type.hex()] = param
            return [with_crc(frame[:5])]
        data = NODES[node_type.hex()]
    reply = with_crc(node_id + b"\x03" + node_type + bytes([len(data)]) + data)
    if node_type == b"\xff\x05":
        other = NODES["0014"]
        return [with_crc(b"\x00\x63\x03\x00\x14" + bytes([len(other)]) + other), reply]
    return [reply]


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        while True:
            frame = self.request.recv(1024)
            if not frame:
                return
            for out in answer(frame):
                print("%s -> %s" % (frame.hex(" "), out.hex(" ")), flush=True)
                self.request.sendall(out)
                time.sleep(0.05)


if __name__ == "__main__":
    serve_tcp(port_arg(9001), Handler)
