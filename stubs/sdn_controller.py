#!/usr/bin/env python3
"""Stand-in for the SDN controller that the ComApp talks to; not the real controller.

It plays two parts of it, on this machine:
- the client id listener: takes the ComApp's connection on CONTROLLER_PORT and prints every
  client id it receives (one signed byte each);
- the part of the OpenFlow REST interface that OFRestController calls, on REST_PORT: clearing,
  adding and listing the flows of a datapath, kept in memory.

Usage: python3 stubs/sdn_controller.py CONTROLLER_PORT REST_PORT
"""
import ast
import json
import socketserver
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

flows = {}  # datapath id -> list of [time added, flow dict]
lock = threading.Lock()


class ClientIdHandler(socketserver.BaseRequestHandler):
    def handle(self):
        print("ComApp connected from %s:%d" % self.client_address, flush=True)
        while True:
            data = self.request.recv(1024)
            if not data:
                break
            for byte in data:
                print("client id %d" % (byte - 256 if byte > 127 else byte), flush=True)


def current_flows(dpid):
    """The flows of a datapath; a flow whose hard_timeout has run out is gone."""
    now = time.time()
    kept = [f for f in flows.get(dpid, [])
            if not f[1]["hard_timeout"] or now - f[0] < f[1]["hard_timeout"]]
    flows[dpid] = kept
    return kept


class RestHandler(BaseHTTPRequestHandler):
    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        text = self.rfile.read(length).decode() if length else ""
        # The bodies are Python literals rather than JSON: the flowsets send 0x800
        return ast.literal_eval(text) if text.strip() else {}

    def answer(self, code, text=""):
        self.send_response(code)
        self.send_header("Content-Length", str(len(text)))
        self.end_headers()
        self.wfile.write(text.encode())

    def do_DELETE(self):
        parts = self.path.strip("/").split("/")
        if parts[:3] != ["stats", "flowentry", "clear"] or len(parts) != 4:
            return self.answer(404)
        with lock:
            flows[parts[3]] = []
        print("DELETE flows of %s" % parts[3], flush=True)
        self.answer(200)

    def do_POST(self):
        parts = self.path.strip("/").split("/")
        request = self.body()
        if parts == ["stats", "flowentry", "add"]:
            flow = {"priority": 0, "idle_timeout": 0, "hard_timeout": 0, "packet_count": 0, "byte_count": 0}
            flow.update({k: v for k, v in request.items() if k not in ("dpid", "match", "actions")})
            flow["actions"] = request.get("actions", [])
            flow["match"] = request.get("match", {})
            dpid = str(request["dpid"])
            with lock:
                # As on a switch, an added flow replaces one with the same match and priority
                kept = [f for f in current_flows(dpid)
                        if (f[1]["match"], f[1]["priority"]) != (flow["match"], flow["priority"])]
                flows[dpid] = kept + [[time.time(), flow]]
            print("ADD flow to %s: %s" % (dpid, json.dumps(flow)), flush=True)
            return self.answer(200)
        if parts[:2] == ["stats", "flow"] and len(parts) == 3:
            dpid = parts[2]
            match = request.get("match", {})
            now = time.time()
            with lock:
                listed = []
                for added, flow in current_flows(dpid):
                    if all(flow["match"].get(k) == v for k, v in match.items()):
                        shown = dict(flow)
                        shown["duration_sec"] = int(now - added)
                        shown["match"] = shown.pop("match")  # the match stays the last field
                        listed.append(shown)
            print("LIST flows of %s matching %s: %d" % (dpid, match, len(listed)), flush=True)
            return self.answer(200, json.dumps({dpid: listed}) + "\n")
        self.answer(404)

    def log_message(self, format, *args):
        pass


def main():
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    controller_port, rest_port = int(sys.argv[1]), int(sys.argv[2])
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    listener = socketserver.ThreadingTCPServer(("127.0.0.1", controller_port), ClientIdHandler)
    threading.Thread(target=listener.serve_forever, daemon=True).start()
    print("Stand-in SDN controller: client ids on port %d, REST on port %d" % (controller_port, rest_port), flush=True)
    ThreadingHTTPServer(("127.0.0.1", rest_port), RestHandler).serve_forever()


if __name__ == "__main__":
    main()
