#!/usr/bin/env python3
"""Stand-ins for the servers that TorveLix talks to and that can't be had here; stubs/start runs it.

- An Xtream panel and file host on 127.0.0.1:8090: /player_api.php (account check, categories,
  streams, short EPG), the /live/USER/PASS/ID.ts|.m3u8 and /movie/USER/PASS/ID.EXT streams, the
  M3U playlist /playlist.m3u, /logos/ and /media/, all from the data files beside this one.
- A licence-server stand-in, HTTPS on 127.0.0.1:443 for the name vendor.example (certificate from
  stubs/start): POST /api/licentie always refuses, with the reason that data.json gives a code.
"""
import base64, json, os, re, ssl, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = 8090
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
TYPES = {"png": "image/png", "ts": "video/mp2t", "mp4": "video/mp4", "m3u": "audio/x-mpegurl"}


def reply(h, code, body, ctype="application/json"):
    if not isinstance(body, bytes):
        body = json.dumps(body).encode()
    start, end = 0, len(body) - 1
    m = re.fullmatch(r"bytes=(\d+)-(\d*)", h.headers.get("Range", ""))
    if code == 200 and m:
        start, end, code = int(m[1]), min(int(m[2] or end), end), 206
    h.send_response(code)
    h.send_header("Content-Type", ctype)
    h.send_header("Content-Length", str(end - start + 1))
    if code == 206:
        h.send_header("Content-Range", f"bytes {start}-{end}/{len(body)}")
    h.end_headers()
    h.wfile.write(body[start:end + 1])


def stream(kind, sid):
    return next((s for s in DATA[kind] if str(s["stream_id"]) == sid), None)


class Panel(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        base = "http://" + self.headers.get("Host", f"127.0.0.1:{PORT}")
        if parts == ["player_api.php"]:
            return reply(self, 200, self.api(q, base))
        if parts == ["playlist.m3u"]:
            return self.file("playlist.m3u", lambda b: b.replace(b"{base}", base.encode()))
        if len(parts) == 2 and parts[0] in ("logos", "media"):
            return self.file("/".join(parts))
        if len(parts) == 4 and parts[0] in ("live", "movie") and self.account(parts[1], parts[2]):
            sid, _, ext = parts[3].partition(".")
            if parts[0] == "live" and (s := stream("live_streams", sid)) and s.get(ext, ext in ("ts", "m3u8")):
                if ext == "ts":
                    return self.file("media/clip.ts")
                return reply(self, 200, ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                                         f"#EXTINF:1.0,\n{base}/media/clip.ts\n#EXT-X-ENDLIST\n").encode(),
                             "application/vnd.apple.mpegurl")
            if parts[0] == "movie" and (s := stream("vod_streams", sid)) and ext == (s["container_extension"] or "mp4"):
                return self.file("media/clip.mp4")
        reply(self, 404, b"niet gevonden", "text/plain")

    def file(self, rel, edit=lambda b: b):
        path = os.path.join(HERE, rel)
        if not os.path.isfile(path):
            return reply(self, 404, b"niet gevonden", "text/plain")
        with open(path, "rb") as f:
            reply(self, 200, edit(f.read()), TYPES.get(rel.rsplit(".", 1)[-1], "application/octet-stream"))

    @staticmethod
    def account(user, password):
        acc = DATA["accounts"].get(user)
        return acc if acc and acc["password"] == password else None

    def api(self, q, base):
        acc = self.account(q.get("username"), q.get("password"))
        if not acc:
            return {"user_info": {"auth": 0}}
        action = q.get("action")
        if action is None:
            return {"user_info": {"auth": 1, "username": q["username"], "status": "Active",
                                  "exp_date": acc["exp_date"]}}
        if action in ("get_live_categories", "get_vod_categories"):
            return DATA[action[4:]]
        if action in ("get_live_streams", "get_vod_streams"):
            keys = ("stream_id", "name", "category_id", "container_extension")
            return [dict({k: s[k] for k in keys if k in s}, stream_icon=f"{base}/logos/{s['logo']}")
                    for s in DATA[action[4:]]]
        if action == "get_short_epg":
            titles = (stream("live_streams", q.get("stream_id")) or {}).get("epg", [])
            slot = DATA["epg_minutes"] * 60
            first = int(time.time()) // slot * slot
            return {"epg_listings": [
                {"title": base64.b64encode(t.encode()).decode(),
                 "start_timestamp": str(first + i * slot), "stop_timestamp": str(first + (i + 1) * slot)}
                for i, t in enumerate(titles[:int(q.get("limit", len(titles)))])]}
        return {"user_info": {"auth": 1}}


class Licence(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_POST(self):
        if urlsplit(self.path).path != "/api/licentie":
            return reply(self, 404, {"ok": False})
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        code = form.get("code", [""])[0].strip().upper()
        reply(self, 200, {"ok": False, "reden": DATA["licences"].get(code, "onbekend") if code else "ongeldig"})


if __name__ == "__main__":
    run = os.path.join(HERE, ".run")
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(run, "cert.pem"), os.path.join(run, "key.pem"))
    licence = ThreadingHTTPServer(("127.0.0.1", 443), Licence)
    licence.socket = ctx.wrap_socket(licence.socket, server_side=True)
    threading.Thread(target=licence.serve_forever, daemon=True).start()
    ThreadingHTTPServer(("127.0.0.1", PORT), Panel).serve_forever()
