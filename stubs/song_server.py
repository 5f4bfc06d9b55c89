#!/usr/bin/env python3
"""Stand-in for the app's song host: serves three short generated WAV tones on this machine, at the
URLs of res/values/arrays.xml (http://localhost:8765/morning.wav, noon.wav, evening.wav)."""
import http.server, math, os, struct, tempfile, wave

folder = tempfile.mkdtemp(prefix="songs")
for name, hertz in (("morning", 330), ("noon", 440), ("evening", 550)):
    with wave.open(os.path.join(folder, name + ".wav"), "wb") as song:
        song.setnchannels(1)
        song.setsampwidth(2)
        song.setframerate(8000)
        song.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hertz * i / 8000)))
                                  for i in range(8000)))
os.chdir(folder)
print("Serving", folder, "at http://localhost:8765/", flush=True)
http.server.ThreadingHTTPServer(("127.0.0.1", 8765), http.server.SimpleHTTPRequestHandler).serve_forever()
