#!/usr/bin/env python3
"""Stand-in for the radio stations' Shoutcast v1 servers, which can't be reached from this machine.

One small HTTP server on 127.0.0.1 that plays the MP3 files in stubs/audio/ in turn, as a station
does, and serves:
  /, /stream, /;       the endless audio stream (audio/mpeg), paced in real time
  /7.html              the Shoutcast v1 status page: currentlisteners,status,peaklisteners,
                       maxlisteners,uniquelisteners,bitrate,songtitle of what is on air now
  /radio.pls           a .pls playlist of the stream and the files, with absolute URLs
  /radio.m3u           the same as an .m3u playlist
  /<file>.mp3          one of the audio files, for download (ringtone, cache)
Every other path is 404. The port is the first argument or RADIO_PORT (default 8000).
A song's title is its file name: night-train.mp3 is "Night Train".

The audio files were made with Debian's espeak-ng and sox (with libsox-fmt-mp3), e.g.
  espeak-ng -w v.wav "Stand-in radio, track 3: Night Train" && sox v.wav -r 16000 -c 1 s.wav
  sox -n -r 16000 -c 1 t.wav synth 2 sine 659 fade 0.1 2 0.5 vol 0.4
  sox s.wav t.wav --comment "Title=Night Train" --add-comment "Artist=Stand-in Radio" \
      --add-comment "Album=Stand-in Station" --add-comment "Year=2024" -C 24 night-train.mp3
"""
import os
import signal
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

PORT = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("RADIO_PORT", 8000))
AUDIO = os.path.join(os.path.dirname(os.path.abspath(__file__)), "audio")
STATION = "Stand-in Radio"
MAX_LISTENERS = 32
# Layer III bit rates (kbit/s) by header index, for MPEG-1 and for MPEG-2/2.5.
BITRATES = {3: [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320],
            2: [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160]}


class Track:
    """An audio file: its bytes, its title, and its MP3 frames without tags, so that the frames of
    all the files join into one stream. Its bit rate is read from its first frame header (CBR)."""

    def __init__(self, name):
        self.name = name
        self.title = os.path.splitext(name)[0].replace("-", " ").title()
        with open(os.path.join(AUDIO, name), "rb") as f:
            self.file = f.read()
        data = self.file
        if data[:3] == b"ID3":
            data = data[10 + sum((b & 0x7F) << (21 - 7 * i) for i, b in enumerate(data[6:10])):]
        if data[-128:-125] == b"TAG":
            data = data[:-128]
        self.data = data
        self.bitrate = BITRATES[3 if (data[1] >> 3) & 3 == 3 else 2][data[2] >> 4]
        self.rate = self.bitrate * 125  # bytes a second
        self.seconds = len(data) / self.rate


TRACKS = [Track(name) for name in sorted(os.listdir(AUDIO)) if name.endswith(".mp3")]
FILES = {"/" + track.name: track for track in TRACKS}
START = time.monotonic()
LOCK = threading.Lock()
LISTENERS = []  # the client address of each open stream
PEAK = 0


def on_air():
    """Returns the index of the track on air now and the byte offset in it: the station plays its
    tracks in turn from its start, whether anyone listens or not."""
    t = (time.monotonic() - START) % sum(track.seconds for track in TRACKS)
    for index, track in enumerate(TRACKS):
        if t < track.seconds:
            return index, int(t * track.rate)
        t -= track.seconds
    return 0, 0


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = urlsplit(self.path).path
        base = "http://" + self.headers.get("Host", "127.0.0.1:%d" % PORT)
        if path == "/7.html":
            track = TRACKS[on_air()[0]]
            with LOCK:  # status is 1: the station is always on air
                fields = (len(LISTENERS), 1, PEAK, MAX_LISTENERS, len(set(LISTENERS)),
                          track.bitrate, track.title)
            body = "<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>" % fields
            self.send(body.encode(), "text/html")
        elif path == "/radio.pls":
            entries = [(base + "/stream", STATION, -1)]
            entries += [(base + key, t.title, round(t.seconds)) for key, t in FILES.items()]
            lines = ["[playlist]", "NumberOfEntries=%d" % len(entries)]
            for n, (url, title, length) in enumerate(entries, 1):
                lines += ["File%d=%s" % (n, url), "Title%d=%s" % (n, title),
                          "Length%d=%d" % (n, length)]
            self.send(("\n".join(lines + ["Version=2", ""])).encode(), "audio/x-scpls")
        elif path == "/radio.m3u":
            lines = ["#EXTM3U", "#EXTINF:-1,%s" % STATION, base + "/stream"]
            for key, track in FILES.items():
                lines += ["#EXTINF:%d,%s" % (round(track.seconds), track.title), base + key]
            self.send(("\n".join(lines + [""])).encode(), "audio/x-mpegurl")
        elif path in FILES:
            self.send(FILES[path].file, "audio/mpeg")
        elif path in ("/", "/stream", "/;"):
            self.stream()
        else:
            self.send_error(404)

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        """Sends the tracks' frames from what is on air now, in real time, until the client goes."""
        global PEAK
        address = self.client_address[0]
        with LOCK:
            full = len(LISTENERS) >= MAX_LISTENERS
            if not full:
                LISTENERS.append(address)
                PEAK = max(PEAK, len(LISTENERS))
        if full:
            return self.send_error(503, "Server full")
        try:
            index, offset = on_air()
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-name", STATION)
            self.send_header("icy-br", str(TRACKS[index].bitrate))
            self.end_headers()
            due = time.monotonic()
            while True:
                track = TRACKS[index]
                chunk = track.data[offset:offset + track.rate // 4]
                self.wfile.write(chunk)
                offset += len(chunk)
                due += len(chunk) / track.rate
                if offset >= len(track.data):
                    index, offset = (index + 1) % len(TRACKS), 0
                time.sleep(max(0, due - time.monotonic()))
        except OSError:
            pass  # the listener went away
        finally:
            with LOCK:
                LISTENERS.remove(address)


def main():
    for signum in (signal.SIGINT, signal.SIGTERM):
        signal.signal(signum, lambda *_: sys.exit(0))
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("%s on http://127.0.0.1:%d/ (stream), /7.html, /radio.pls, /radio.m3u, %s"
          % (STATION, PORT, ", ".join(FILES)), flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
