#!/usr/bin/env python3
"""Writes the stub server's test catalogue (stubs/catalogue/<videoId>/...) once; the output is committed.

Each video folder holds meta.json (the media service's meta answer, in the form
core/config/ConfigLoader parses; the server adds "language" per request) and the files it names:
an HLS master playlist with two variants, their media playlists, small segment files
(MPEG-TS-like packets of filler bytes: nothing decodes them), WebVTT captions and a PNG poster.
Credentials (OTP, token) live in stubs/src/stubserver/Catalogue.java, not here.
Run from anywhere: python3 stubs/catalogue/generate.py
"""
import json, os, struct, zlib

ROOT = os.path.dirname(os.path.abspath(__file__))
BASE = "https://dev.mediahost.example/media/"

ALPHA = "a7c31f0e5b2d4e8f9a6c0d1e2f3a4b5c"   # 12 s, 2 variants, 2 captions, chapters, watermark
BETA = "b81e2d9c4f6a4b3e8d7c5a1f0e9b2c4d"    # 8 s, 2 variants + separate audio rendition, token access
BROKEN = "c0ffee1d2e3f4a5b6c7d8e9fa0b1c2d3"  # playlists only: segments, captions, poster missing
GARBLED = "d4e5f6a7b8c94d0e1f2a3b4c5d6e7f80" # meta without title/duration (player cannot parse it)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    mode = "wb" if isinstance(data, bytes) else "w"
    with open(path, mode) as f:
        f.write(data)


def png(width, height, rgb):
    """A real PNG, one colour with a darker band, written by hand (zlib + CRC)."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    rows = b""
    for y in range(height):
        c = rgb if y < height * 2 // 3 else tuple(v // 2 for v in rgb)
        rows += b"\x00" + bytes(c) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def segment(seed, packets):
    """`packets` 188-byte packets, each starting with the 0x47 sync byte, filled with seeded bytes."""
    out = bytearray()
    for p in range(packets):
        out += bytes([0x47]) + bytes(((seed * 31 + p * 7 + i) % 251) for i in range(187))
    return bytes(out)


def media_playlist(prefix, count, seconds, ext="ts"):
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % seconds,
             "#EXT-X-MEDIA-SEQUENCE:0", "#EXT-X-PLAYLIST-TYPE:VOD"]
    for i in range(count):
        lines += ["#EXTINF:%.1f," % seconds, "%s_%d.%s" % (prefix, i, ext)]
    lines.append("#EXT-X-ENDLIST")
    return "\n".join(lines) + "\n"


def master(audio=False):
    lines = ["#EXTM3U", "#EXT-X-VERSION:3"]
    group = ""
    if audio:
        lines.append('#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="English",LANGUAGE="en",'
                     'DEFAULT=YES,AUTOSELECT=YES,URI="audio_en.m3u8"')
        group = ',AUDIO="aud"'
    lines += ['#EXT-X-STREAM-INF:BANDWIDTH=400000,AVERAGE-BANDWIDTH=350000,RESOLUTION=426x240,'
              'CODECS="avc1.42c015,mp4a.40.2",FRAME-RATE=25.000' + group, "240p.m3u8",
              '#EXT-X-STREAM-INF:BANDWIDTH=1000000,AVERAGE-BANDWIDTH=900000,RESOLUTION=854x480,'
              'CODECS="avc1.4d401e,mp4a.40.2",FRAME-RATE=25.000' + group, "480p.m3u8"]
    return "\n".join(lines) + "\n"


def vtt(cues):
    out = "WEBVTT\n\n"
    for n, (start, end, text) in enumerate(cues, 1):
        out += "%d\n%s --> %s\n%s\n\n" % (n, start, end, text)
    return out


def player_config(extra=None):
    options = {"id": "stub-player-1", "theme": "stub", "primaryColor": "#FF4081",
               "playbackSpeedOptions": [0.5, 0.75, 1, 1.25, 1.5, 2], "skipDuration": 5,
               "showScrubbingPreview": False, "enableSaveOffline": True, "enableAutoResumeLocal": True,
               "confirmBeforeAutoResume": False, "enableChromecast": False, "enablePiP": False,
               "collapseInSettings": ["speed", "quality"],
               "qualityTrackLabels": {"separator": "()", "label": ["GB_PER_HOUR", "ROUNDED_kbps"]}}
    options.update(extra or {})
    return {"options": options}


def meta(vid, title, description, duration, captions, chapters, extra=None, poster=True):
    m = {"title": title, "description": description, "duration": duration, "aspectRatio": 1.7778,
         "audioOnly": False, "tech": ["h6"], "h6": {"manifest": BASE + vid + "/master.m3u8"},
         "posters": [{"url": BASE + vid + "/poster.png", "height": 9, "width": 16}] if poster else [],
         "chapters": [{"title": t, "startTime": s} for t, s in chapters],
         "captions": [{"url": BASE + vid + "/" + f, "lang": lang, "label": label, "isDefault": d,
                       "captionName": f.rsplit(".", 1)[0]} for f, lang, label, d in captions],
         "playerConfig": player_config(), "scrubbingPreviewUrl": "", "ralroniaBranding": False}
    m.update(extra or {})
    return json.dumps(m, indent=2) + "\n"


def video_files(vid, count, seconds, audio=False, with_media=True):
    d = os.path.join(ROOT, vid)
    write(os.path.join(d, "master.m3u8"), master(audio))
    for variant, packets in (("240p", 2), ("480p", 3)):
        write(os.path.join(d, variant + ".m3u8"), media_playlist(variant, count, seconds))
        if with_media:
            for i in range(count):
                write(os.path.join(d, "%s_%d.ts" % (variant, i)), segment(int(vid[:4], 16) % 97 + i + packets, packets))
    if audio:
        write(os.path.join(d, "audio_en.m3u8"), media_playlist("audio_en", count, seconds, "aac"))
        if with_media:
            for i in range(count):
                write(os.path.join(d, "audio_en_%d.aac" % i), bytes([0xff, 0xf1]) + segment(i + 5, 1)[2:150])


# alpha: 3 x 4 s
video_files(ALPHA, 3, 4)
write(os.path.join(ROOT, ALPHA, "meta.json"), meta(
    ALPHA, "Alpha: the quick brown fox", "First stub video: two variants, two captions, chapters, a watermark.", 12,
    [("captions_en.vtt", "en", "English", True), ("captions_fr.vtt", "fr", "Francais", False)],
    [("Opening", "0"), ("Middle", "4"), ("Closing", "8")],
    {"annotation": [
        {"type": "rtext", "text": "stub viewer 42", "color": "0xff0000", "alpha": "0.8", "size": "15",
         "interval": "5000", "skip": "2000"},
        {"type": "text", "text": "Aegis stub", "color": "0x0000ff", "alpha": "0.5", "size": "12",
         "x": "10", "y": "90"}]}))
write(os.path.join(ROOT, ALPHA, "captions_en.vtt"), vtt([
    ("00:00:00.500", "00:00:02.500", "hello world"),
    ("00:00:03.000", "00:00:05.500", "the quick brown fox"),
    ("00:00:06.000", "00:00:08.500", "jumps over the lazy dog"),
    ("00:00:09.000", "00:00:11.500", "goodbye world")]))
write(os.path.join(ROOT, ALPHA, "captions_fr.vtt"), vtt([
    ("00:00:00.500", "00:00:02.500", "bonjour le monde"),
    ("00:00:03.000", "00:00:05.500", "le renard brun rapide"),
    ("00:00:09.000", "00:00:11.500", "au revoir le monde")]))
write(os.path.join(ROOT, ALPHA, "poster.png"), png(16, 9, (220, 40, 40)))

# beta: 2 x 4 s, separate audio
video_files(BETA, 2, 4, audio=True)
write(os.path.join(ROOT, BETA, "meta.json"), meta(
    BETA, "Beta: hello again", "Second stub video: two variants and an English audio rendition.", 8,
    [("captions_en.vtt", "en", "English", True)], [("Start", "0"), ("Later", "4")],
    {"playerConfig": player_config({"conserveSpeedAcrossSession": True, "conserveQualityAcrossSession": True,
                                    "conserveSelectedCaptionLanguage": True})}))
write(os.path.join(ROOT, BETA, "captions_en.vtt"), vtt([
    ("00:00:00.000", "00:00:03.000", "hello again"),
    ("00:00:04.000", "00:00:07.500", "a second video with its own words")]))
write(os.path.join(ROOT, BETA, "poster.png"), png(16, 9, (40, 90, 220)))

# broken: meta and playlists exist, the segments, captions and poster they name do not
video_files(BROKEN, 3, 4, with_media=False)
write(os.path.join(ROOT, BROKEN, "meta.json"), meta(
    BROKEN, "Broken: files missing", "Third stub video: its segments, caption and poster are not on the server.", 12,
    [("captions_en.vtt", "en", "English", True)], [("Only", "0")]))

# garbled: well-formed JSON, but without the title and duration every meta has
write(os.path.join(ROOT, GARBLED, "meta.json"), json.dumps(
    {"description": "Fourth stub video: meta lacks title and duration.", "audioOnly": False,
     "tech": ["h6"], "h6": {"manifest": BASE + ALPHA + "/master.m3u8"}}, indent=2) + "\n")
