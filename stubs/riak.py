#!/usr/bin/env python3
"""Stand-in for a Riak server's HTTP interface, as riak-client 1.4.4's HTTP transport uses it.

Keeps buckets and objects in memory: PUT/GET /riak/{bucket} (bucket properties), GET/PUT
/riak/{bucket}/{key} (a missing key is 404). No siblings: the last write is kept.
Usage: python3 stubs/riak.py [port]   (default 8098)
"""
import base64
import email.utils
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

DEFAULT_PROPS = {"n_val": 3, "allow_mult": False, "last_write_wins": False, "r": "quorum", "w": "quorum",
                 "dw": "quorum", "rw": "quorum", "pr": 0, "pw": 0, "basic_quorum": False, "notfound_ok": True,
                 "chash_keyfun": {"mod": "riak_core_util", "fun": "chash_std_keyfun"},
                 "linkfun": {"mod": "riak_kv_wm_link_walker", "fun": "mapreduce_linkfun"}}
buckets = {}
objects = {}
lock = threading.Lock()
writes = [0]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body=b"", headers=()):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def path_parts(self):
        parts = [unquote(p) for p in urlsplit(self.path).path.split("/") if p]
        if not parts or parts[0] != "riak" or len(parts) > 3:
            return None
        return parts[1:]

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        parts = self.path_parts()
        with lock:
            if parts and len(parts) == 1:
                props = dict(DEFAULT_PROPS, name=parts[0], **buckets.get(parts[0], {}))
                return self.answer(200, json.dumps({"props": props}).encode(), [("Content-Type", "application/json")])
            if parts and len(parts) == 2 and tuple(parts) in objects:
                value, content_type, vclock, modified = objects[tuple(parts)]
                return self.answer(200, value, [("Content-Type", content_type), ("X-Riak-Vclock", vclock),
                                                ("ETag", '"%s"' % vclock), ("Last-Modified", modified)])
        self.answer(404, b"not found\n", [("Content-Type", "text/plain")])

    def do_PUT(self):
        parts = self.path_parts()
        data = self.body()
        with lock:
            if parts and len(parts) == 1:
                buckets.setdefault(parts[0], {}).update(json.loads(data).get("props", {}))
                return self.answer(204)
            if parts and len(parts) == 2:
                writes[0] += 1
                vclock = base64.b64encode(b"v%d" % writes[0]).decode()
                objects[tuple(parts)] = (data, self.headers.get("Content-Type", "application/octet-stream"), vclock,
                                         email.utils.formatdate(usegmt=True))
                return self.answer(204, headers=[("X-Riak-Vclock", vclock)])
        self.answer(400, b"bad request\n", [("Content-Type", "text/plain")])

    def log_message(self, format, *args):
        if "-v" in sys.argv:
            sys.stderr.write("riak: %s\n" % (format % args))


if __name__ == "__main__":
    port = int(next((a for a in sys.argv[1:] if a.isdigit()), 8098))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
