# Writes the placeholder sounds (asset tracks and stub-server media) for the nine screens.
import math, os, struct

ROOT = os.path.dirname(os.path.abspath(__file__))
MAIN = os.path.join(ROOT, "..", "src", "main")

# screen: [(file, title, description, pitch Hz, seconds, sample rate, tagged), ...]
ASSETS = {
    "548179": [("low_tone.wav", "Low Tone", "A deep steady hum.", 220, 1.5, 8000, True),
               ("door_bell.wav", "Door Bell", "Someone is at the door.", 660, 1.0, 11025, False),
               ("soft_chime.wav", "Soft Chime", "A gentle high chime.", 880, 2.0, 8000, False)],
    "548180": [("bird_call.wav", "Bird Call", "A bright morning chirp.", 1320, 1.0, 11025, False),
               ("alarm_beep.wav", "Alarm Beep", "Time to wake up.", 1000, 2.5, 8000, True),
               ("wind_whistle.wav", "Wind Whistle", "A breeze through the trees.", 740, 3.0, 8000, False)],
    "548181": [("bicycle_bell.wav", "Bicycle Bell", "Ring ring, coming through.", 1175, 1.0, 11025, True),
               ("phone_ring.wav", "Phone Ring", "An old desk phone ringing.", 480, 2.0, 8000, False),
               ("kettle_whistle.wav", "Kettle Whistle", "The water is boiling.", 1568, 1.5, 11025, True)],
    "548182": [("clock_tick.wav", "Clock Tick", "A single tick of the clock.", 330, 1.0, 8000, False),
               ("glass_ping.wav", "Glass Ping", "A spoon tapping a glass.", 1760, 1.2, 11025, True),
               ("rising_note.wav", "Rising Note", "A note held for a while.", 523, 2.5, 8000, True),
               ("camera_beep.wav", "Camera Beep", "Focus confirmed, say cheese.", 2000, 1.0, 8000, False)],
    "548183": [("microwave_ding.wav", "Microwave Ding", "Your food is ready.", 1245, 1.5, 11025, True),
               ("elevator_chime.wav", "Elevator Chime", "Arriving at your floor.", 587, 2.0, 8000, False),
               ("car_horn.wav", "Car Horn", "A quick honk in traffic.", 277, 1.0, 8000, False)],
    "548184": [("laser_zap.wav", "Laser Zap", "A short space blaster shot.", 1900, 1.0, 11025, False),
               ("sonar_ping.wav", "Sonar Ping", "Something moves below the waves.", 1400, 2.0, 8000, True),
               ("bass_hum.wav", "Bass Hum", "A low rumble from the speakers.", 110, 3.0, 8000, True)],
    "548185": [("school_bell.wav", "School Bell", "Class is over for today.", 784, 2.0, 8000, True),
               ("buzzer.wav", "Buzzer", "Wrong answer, try again.", 150, 1.0, 8000, False),
               ("whistle_blow.wav", "Whistle Blow", "The referee stops the game.", 2093, 1.5, 11025, False),
               ("game_over.wav", "Game Over", "Insert coin to continue.", 262, 2.5, 8000, True)],
    "592267": [("cuckoo.wav", "Cuckoo", "The clock strikes the hour.", 698, 1.5, 8000, False),
               ("gong.wav", "Gong", "A temple gong rings out.", 196, 3.0, 8000, True),
               ("flute_note.wav", "Flute Note", "A single breathy flute note.", 1047, 2.0, 11025, False)],
    "599919": [("timer_end.wav", "Timer End", "The countdown has finished.", 932, 1.0, 8000, True),
               ("coin_drop.wav", "Coin Drop", "A coin lands in the jar.", 2349, 1.0, 11025, False),
               ("drum_hit.wav", "Drum Hit", "One hit on the floor tom.", 165, 2.0, 8000, False)],
}
# screen: (remote title, remote description, remote Hz, live song title, live Hz)
STREAMED = {
    "548179": ("Harbor Horn", "A ship leaves the harbor.", 247, "Sunrise Song", 392),
    "548180": ("Owl Hoot", "An owl calls in the dark.", 294, "Evening Breeze", 523),
    "548181": ("Ship Bell", "Eight bells on the night watch.", 1397, "Night Drive", 349),
    "548182": ("Church Bells", "Bells ring across the square.", 659, "City Lights", 587),
    "548183": ("Train Horn", "The express rolls past.", 311, "Coffee Morning", 440),
    "548184": ("Thunder Roll", "A storm rolls over the hills.", 98, "Star Dust", 466),
    "548185": ("Factory Siren", "End of the factory shift.", 415, "Rainy Window", 494),
    "592267": ("Rooster Crow", "Dawn on the farm.", 831, "Green Fields", 330),
    "599919": ("Fog Horn", "A warning across the bay.", 131, "Ocean Blue", 370),
}


def info(tags):
    body = b"INFO"
    for key, val in tags:
        s = val.encode("ascii") + b"\0"
        body += key.encode("ascii") + struct.pack("<I", len(s)) + s + (b"\0" if len(s) % 2 else b"")
    return b"LIST" + struct.pack("<I", len(body)) + body


def write_wav(path, hz, secs, rate, tags=None):
    n = int(round(secs * rate))
    data = b"".join(struct.pack("<h", int(round(16000 * math.sin(2 * math.pi * hz * i / rate)))) for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate * 2, 2, 16)
    body = b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt + b"data" + struct.pack("<I", len(data)) + data
    if tags:
        body += info(tags)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(b"RIFF" + struct.pack("<I", len(body)) + body)


def tags(title, screen, year):
    return [("INAM", title), ("IART", "Dravitix Placeholder"), ("IPRD", "Audio " + screen), ("ICRD", str(year))]


if __name__ == "__main__":
    for k, (screen, items) in enumerate(ASSETS.items()):
        folder = os.path.join(MAIN, "assets", f"Audio{screen}", f"playlist_990661_869516_{screen}")
        for j, (name, title, _, hz, secs, rate, tagged) in enumerate(items):
            write_wav(os.path.join(folder, name), hz, secs, rate, tags(title, screen, 2015 + (k + j) % 7) if tagged else None)
        if screen in STREAMED:
            rt, _, rhz, song, lhz = STREAMED[screen]
            write_wav(os.path.join(ROOT, "media", f"{screen}_remote.wav"), rhz, 2.5, 8000, tags(rt, screen, 2020))
            write_wav(os.path.join(ROOT, "media", f"{screen}_live.wav"), lhz, 3.0, 8000, [("INAM", song)])
