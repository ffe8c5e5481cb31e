#!/usr/bin/env python3
"""Stand-in for the servers that the app talks to: the feed host, the stream and image hosts and
the iTunes Search API. The app reaches it as its HTTP proxy, so one data folder serves every host:

  python3 stubs/server.py PORT [DATA_FOLDER]     (DATA_FOLDER defaults to stubs/data)

- GET /any/path: the folder's file at that path (the feed XML, .m3u files, images);
- GET /search?term=..&entity=..&limit=..: iTunes Search JSON, from the folder's catalogue.json,
  whose entries match when the term is part of "artist - title", case-insensitive;
- GET /a/stream for which the folder has a/stream.playlist: an endless MP3 stream of silent frames,
  sent at about its own bit rate; with "Icy-MetaData: 1" it carries ICY metadata whose StreamTitle
  takes the playlist's lines in turn, one every TITLE_SECONDS.
"""
import json
import mimetypes
import os
import sys
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "data")
TITLE_SECONDS = 6
METAINT = 8192
# MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo: 417-byte frames. Zero side information means
# no coded bits, so each frame decodes to 1152 samples of silence.
FRAME = bytes([0xFF, 0xFB, 0x90, 0x00]) + bytes(413)
BYTES_PER_SECOND = 16000
AHEAD_SECONDS = 4


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        # Through a proxy the request line holds the whole URL; only its path and query count.
        url = urllib.parse.urlsplit(self.path)
        path = os.path.join(DATA, urllib.parse.unquote(url.path).lstrip("/"))
        if url.path == "/search":
            self.search(urllib.parse.parse_qs(url.query))
        elif os.path.isfile(path + ".playlist"):
            self.stream(path + ".playlist")
        elif os.path.isfile(path):
            with open(path, "rb") as f:
                self.reply(f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")
        else:
            self.send_error(404)

    def reply(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def search(self, query):
        term = query.get("term", [""])[0].lower()
        limit = int(query.get("limit", ["50"])[0])
        with open(os.path.join(DATA, "catalogue.json")) as f:
            catalogue = json.load(f)
        results = [entry for entry in catalogue
                   if term and term in f"{entry['artistName']} - {entry['trackName']}".lower()][:limit]
        body = json.dumps({"resultCount": len(results), "results": results}).encode()
        self.reply(body, "text/javascript; charset=utf-8")

    def stream(self, playlist):
        with open(playlist) as f:
            titles = [line.strip() for line in f if line.strip()]
        icy = self.headers.get("Icy-MetaData") == "1"
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        if icy:
            # lower case: ExoPlayer reads this header case-sensitively
            self.send_header("icy-metaint", str(METAINT))
        self.end_headers()
        start, sent, last_title, audio = time.time(), 0, None, b""
        try:
            while True:
                while len(audio) < METAINT:
                    audio += FRAME
                chunk, audio = audio[:METAINT], audio[METAINT:]
                if icy:
                    title = titles[int((time.time() - start) / TITLE_SECONDS) % len(titles)]
                    # A metadata block goes out when the title changes, else an empty one.
                    meta = b""
                    if title != last_title:
                        text = ("StreamTitle='%s';" % title.replace("'", "")).encode()
                        meta = text + bytes(-len(text) % 16)
                        last_title = title
                    chunk += bytes([len(meta) // 16]) + meta
                self.wfile.write(chunk)
                sent += METAINT
                ahead = sent / BYTES_PER_SECOND - (time.time() - start) - AHEAD_SECONDS
                if ahead > 0:
                    time.sleep(ahead)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    print("stand-in server on port", server.server_address[1], flush=True)
    server.serve_forever()
