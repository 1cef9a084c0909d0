"""Shared plumbing of the stand-ins in this folder (not part of the application).

serve_tcp(port, handler) runs a socketserver handler class on 127.0.0.1:port.
serve(port, handle) answers every GET and POST on 127.0.0.1:port through handle(path, params, headers),
where params merges the query string, a form body and a JSON body; handle returns
(status, content_type, body) with body as str or bytes.
"""
import json
import socketserver
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit


def serve(port, handle):
    class Handler(BaseHTTPRequestHandler):
        def answer(self):
            url = urlsplit(self.path)
            params = dict(parse_qsl(url.query, keep_blank_values=True))
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            if body and "json" in (self.headers.get("Content-Type") or ""):
                params.update(json.loads(body.decode("utf-8")))
            elif body:
                params.update(parse_qsl(body.decode("utf-8"), keep_blank_values=True))
            status, content_type, reply = handle(url.path, params, self.headers)
            if isinstance(reply, str):
                reply = reply.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(reply)))
            self.end_headers()
            self.wfile.write(reply)

        do_GET = do_POST = answer

    print("listening on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


def serve_tcp(port, handler):
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(("127.0.0.1", port), handler)
    print("listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


def json_reply(data, status=200):
    return status, "application/json;charset=UTF-8", json.dumps(data, ensure_ascii=False)


def port_arg(default):
    return int(sys.argv[1]) if len(sys.argv) > 1 else default
