#!/usr/bin/env python3
"""Writes the level files src/main/resources/<id> (id 0x160000 + i, the tutorial 0x160029).

Every level shares one layout: a tile map whose bottom row is solid, a ring of ten bodies
across the width (the world wraps left-right) and five upper bodies. The player starts on
body 0 beside the trigger of the level's opening event. A level differs only in the objects
its Triggers events name, written below as tokens: kind letter, id, "=trigger", ":interval".
  sprites: m marker, i inactive marker, t trigger (tag = id), T inactive trigger,
           o untagged trigger, p three pickups, q inactive pickup source,
           c timer, C inactive timer, s secret item
  bodies:  b ring body tagged id, e ring body that raises event id when landed on,
           B inactive upper body, E upper body that raises event id
Format (big-endian): header (id, 0, 4 zero bytes); tile map (width, height, tile size,
wrap, one collision byte per tile); required count; bodies (tag, x, y, radius, colour,
active, touch event); sprites (type, tag, trigger, x, y, size, art, interval, flags
1 active 2 repeatable 4 passive 8 looping, mode); player (start body, angle, size, art).
"""
import math
import os
import re
import struct

W, H, TILE = 50, 16, 16
RING = [(40 + 80 * k, 150 - 30 * (k % 2), 26) for k in range(10)]
UPPER = [(RING[k][0], 50, 16) for k in (1, 3, 5, 7, 9)]
ANGLES = [300, 250, 200, 340, 150, 30, 90]
SIZE = 12
SECRET = {6, 8, 10, 12, 17, 22, 26}  # levels with a secret item (Catalog)

# (opening event, objects), in level order; the tutorial plays the first one
LEVELS = [
    (90001, "t90003 T90002 T90010"),
    (91001, "t91002 T91010"),
    (92001, "m92003 p92002 T92010"),
    (93001, "m6666 o93006 t93003"),
    (200, "t202 m1111 t210=201 i211 T212 t220=201 i221 T222 t230=201 i231 T232 i240 o266"),
    (1001, "m1004 m1009 m6666 t1002"),
    (2001, "m2080 p2002 B1010 T2010"),
    (3001, "m3002 o3003 o3004 o3005 B1010 T3100"),
    (4001, "m4002 p4003 m4050 B4000 B4010 T4100"),
    (5001, "m1111 m5200 m5201 m5202 m5300 m5301 m5302 i5400 i5401 i5402 i5101 i5102 C5100:300 c5002:1500"),
    (6001, "m6020 m6002 m6666 p6005 m6040 B4010 B6000 T6100"),
    (7001, "m7002 o7003 p7005 m7040 B4010 B1010 T7100"),
    (8001, "m8002 p8005 m8040 B4010 B8000 T8100"),
    (9001, "p9005 o9003 o9004 T9010 B9000 T9100"),
    (10001, "o10002 q10101 q10102 q10103 q10104 q10105 e10011 e10012 e10013 C10301:300 C10302:300"
            " C10303:300 i10311 i10312 i10313 m10201 m10202 m10203 i10204 i10667 i10668 i10669 T10500 m1111"),
    (11001, "m11041 m6666 t11040"),
    (12001, "o12005 B12050 T12040"),
    (13001, "p13003 o13005 o13006 m13010 B4010 T13020"),
    (14001, "p14003 m14050 B4010 T14060"),
    (15001, "e15002 i15110 t15101 T15102 i15111 i15112 i15113 i15201 i15202 i15203 T15300 C15100:100"
            " T15500 m1111"),
    (16001, "m16002 m16009 m6666 p16003 m16050 B4010 T16060"),
    (17001, "m17005 E17003 E17003 E17003 B17000 T17060"),
    (18001, "p18003 m18030 B4010 t18060"),
    (19001, "b19030 b19031 b19070 b1010 m19002 t19060"),
    (20001, "b20110 b20120 b20111 b20121 b20200 t20401=20400 t20402=20400 t20403=20400 i20404 i20501"
            " i20502 m1111"),
    (21001, "b21030 b21031 b21070 b21080 b21090 p21010 m21020 B4010 t21060"),
    (22001, "b22030 b22031 b22090 o22005 t22060"),
    (23001, "b23030 b23031 b23070 o23005 t23060"),
    (24001, "t24060"),
    (25001, " ".join(["e%d" % (25101 + k) for k in range(9)] + ["i%d" % (25111 + k) for k in range(9)]
                     + ["i%d" % (25121 + k) for k in range(9)] + ["c25200:2000"]
                     + ["C%d:300 C%d:300 i%d" % (25201 + k, 25301 + k, 25401 + k) for k in range(9)])
     + " T25500"),
]


def level(resource, index, opening, objects):
    ring = [[-1, x, y, r, 0x3060C0 if k % 2 else 0x30A060, 1, -1] for k, (x, y, r) in enumerate(RING)]
    upper = []
    sprites = [(0, -1, opening, RING[0], 270, 0, 1, 0, 0)]  # opening trigger at the start
    slot = 0
    required = 0
    for token in objects.split() + (["s0"] if index in SECRET else []):
        kind, ident, trigger, interval = re.match(r"(\w)(\d+)(?:=(\d+))?(?::(\d+))?$", token).groups()
        ident = int(ident)
        if kind in "be":
            body = ring[1 + sum(1 for b in ring[1:] if b[0] != -1)]
            body[0], body[4], body[6] = ident, 0x808080, ident if kind == "e" else -1
            continue
        if kind in "BE":
            x, y, r = UPPER[len(upper)]
            upper.append([ident, x, y, r, 0xC09030, int(kind == "E"), ident if kind == "E" else -1])
            required += kind == "E"
            continue
        # type, tag, trigger, flags, mode per sprite kind
        typ, tag, trig, flags, mode = {
            "m": (0, ident, -1, 1, 0), "i": (0, ident, -1, 0, 0), "t": (0, ident, ident, 3, 0),
            "T": (0, ident, ident, 2, 0), "o": (0, -1, ident, 3, 0), "p": (0, ident, ident, 1, 5),
            "q": (0, ident, -1, 0, 5), "c": (6, ident, ident, 1, 0), "C": (6, ident, ident, 0, 0),
            "s": (2, -1, -1, 1, 5)}[kind]
        if trigger:
            trig = int(trigger)
        for _ in range(3 if kind == "p" else 1):
            sprites.append((typ, tag, trig, RING[1 + slot % 9], ANGLES[slot // 9], int(interval or 0), flags, mode,
                            -1 if typ == 6 else 0))
            slot += 1
        required += 3 if kind == "p" else 0
    if "o12005" in objects:
        required = 3  # three clones
    out = struct.pack(">iiI", resource, 0, 0)
    out += struct.pack(">BBBB", W, H, TILE, 1) + bytes(W * (H - 1)) + bytes([1] * W)
    out += struct.pack(">BB", required, len(ring) + len(upper))
    for tag, x, y, r, colour, active, touch in ring + upper:
        out += struct.pack(">ihhhiBi", tag, x, y, r, colour, active, touch)
    out += struct.pack(">B", len(sprites))
    for typ, tag, trig, (bx, by, br), angle, interval, flags, mode, art in sprites:
        d = br + SIZE // 2
        x = bx + round(d * math.cos(math.radians(angle)))
        y = by + round(d * math.sin(math.radians(angle)))
        out += struct.pack(">Biihhhiibb", typ, tag, trig, x, y, SIZE, art, interval, flags, mode)
    out += struct.pack(">BhhI", 0, 270, SIZE, 0)
    return out


def main():
    res = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    for i, (opening, objects) in enumerate(LEVELS):
        with open(os.path.join(res, str(0x160000 + i)), "wb") as f:
            f.write(level(0x160000 + i, i, opening, objects))
    with open(os.path.join(res, str(0x160029)), "wb") as f:
        f.write(level(0x160029, -1, *LEVELS[0]))


main()
