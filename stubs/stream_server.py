#!/usr/bin/env python3
"""Stand-in for a SHOUTcast-style internet radio server (SHOUTcast v1), for running the app's
live-stream and playlist tracks on this machine. Python 3 standard library only.

    python3 stubs/stream_server.py [port [host]]   (default port 8000, all interfaces)

It serves:
  /stream      an endless audio stream: a WAV header, then a 440 Hz sine tone
               (8 kHz, 8-bit mono PCM), sent in real time;
  /7.html      the SHOUTcast v1 stats page, from this server's own state:
               <html><body>cur,status,peak,max,unique,bitrate,title</body></html>
               cur = open /stream connections, peak = most at once, unique = distinct
               client addresses that have opened /stream;
  /stream.m3u  an M3U playlist naming this server's /stream (built from the Host header);
  /track.wav   a short finite WAV file (a downloadable track);
and 404 for anything else.
"""

import io
import math
import struct
import sys
import threading
import time
import urllib.parse
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000                  # samples per second, one byte each
BITRATE = RATE * 8 // 1000   # kbit/s
MAX_LISTENERS = 32
SONG_TITLE = "Stand-in Radio - Sine Tone, 440 Hz"
CHUNK = RATE // 10           # 0.1 s of audio per write

# One second of the tone; 440 Hz repeats exactly every 8000 samples.
TONE = bytes(int(128 + 100 * math.sin(2 * math.pi * 440 * i / RATE)) for i in range(RATE))

lock = threading.Lock()
current = 0
peak = 0
clients = set()


def wav_header(data_size):
    return (b"RIFF" + struct.pack("<I", min(36 + data_size, 0xFFFFFFFF)) + b"WAVE"
            + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
            + b"data" + struct.pack("<I", data_size))


def track_wav():
    out = io.BytesIO()
    w = wave.open(out, "wb")
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(RATE)
    w.writeframes(TONE * 2)
    w.close()
    return out.getvalue()


TRACK = track_wav()


class Handler(BaseHTTPRequestHandler):
    server_version = "StandInStreamServer/1.0"

    def send_body(self, content_type, body):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        # A client that reaches this server through an HTTP proxy names the whole URL.
        path = urllib.parse.urlsplit(self.path).path
        if path == "/stream":
            self.stream()
        elif path == "/7.html":
            with lock:
                stats = "%d,1,%d,%d,%d,%d,%s" % (current, peak, MAX_LISTENERS, len(clients),
                                                 BITRATE, SONG_TITLE)
            self.send_body("text/html", ("<html><body>%s</body></html>" % stats).encode("utf-8"))
        elif path == "/stream.m3u":
            host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
            self.send_body("audio/x-mpegurl", ("#EXTM3U\nhttp://%s/stream\n" % host).encode("utf-8"))
        elif path == "/track.wav":
            self.send_body("audio/wav", TRACK)
        else:
            self.send_error(404)

    def stream(self):
        global current, peak
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", "Stand-in Radio")
        self.send_header("icy-br", str(BITRATE))
        self.end_headers()
        with lock:
            current += 1
            peak = max(peak, current)
            clients.add(self.client_address[0])
        try:
            self.wfile.write(wav_header(0xFFFFFFFF - 36))
            start = time.monotonic()
            sent = 0
            while True:
                offset = sent % RATE
                self.wfile.write(TONE[offset:offset + CHUNK])
                self.wfile.flush()
                sent += CHUNK
                delay = start + sent / RATE - time.monotonic()
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError):
            pass
        finally:
            with lock:
                current -= 1

    def log_message(self, fmt, *args):
        sys.stderr.write("%s - %s\n" % (self.client_address[0], fmt % args))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    host = sys.argv[2] if len(sys.argv) > 2 else ""
    server = ThreadingHTTPServer((host, port), Handler)
    server.daemon_threads = True
    print("stream server on port %d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
