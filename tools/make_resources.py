#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/ (run: python3 tools/make_resources.py).

Everything is made here: plain single-colour PNG pictures, the frame records, the map layers and
their collision/event sets, the raw text bank (texts from raw_texts.py when it is present),
silent sounds and /menu.png. The byte formats are the ones the loaders read (FrameBank,
MapData, MapSection, TextTable, SoundPlayer); numbers are big-endian, as DataInputStream reads.

Bank file "<name>.bin": s32 count; (count + 1) x s32 offsets into the data area; data area.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

# ---------------------------------------------------------------------------------------------
# Writers


def write_bank(name, entries):
    """A FrameBank file: entry i is the bytes entries[i]."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    head = struct.pack(">i", len(entries)) + b"".join(struct.pack(">i", o) for o in offsets)
    with open(os.path.join(OUT, name + ".bin"), "wb") as f:
        f.write(head + b"".join(entries))


def png(w, h, rgb, clear_top=0, clear_bottom=0):
    """A w x h PNG of one colour; the top clear_top and bottom clear_bottom rows are transparent."""
    px = struct.pack(">I", (rgb << 8) | 0xFF)
    solid = b"\x00" + px * w
    clear = b"\x00" + b"\x00\x00\x00\x00" * w
    rows = [clear if y < clear_top or y >= h - clear_bottom else solid for y in range(h)]

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    ihdr = struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)  # 8-bit RGBA
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def shade(rgb, i):
    """The bank's colour, lighter or darker by the picture id, so that pictures drawn over each other stay apart."""
    f = (70, 85, 100, 115, 130)[i % 5]
    return sum(min(255, ((rgb >> k) & 255) * f // 100) << k for k in (16, 8, 0))


def write_utf(s):
    """DataOutputStream.writeUTF: u16 length, then modified UTF-8 of the UTF-16 units."""
    out = bytearray()
    for (u,) in struct.iter_unpack(">H", s.encode("utf-16-be", "surrogatepass")):
        if 1 <= u <= 0x7F:
            out.append(u)
        elif u <= 0x7FF:
            out += bytes([0xC0 | (u >> 6), 0x80 | (u & 0x3F)])
        else:
            out += bytes([0xE0 | (u >> 12), 0x80 | ((u >> 6) & 0x3F), 0x80 | (u & 0x3F)])
    return struct.pack(">H", len(out)) + bytes(out)


def wav_silence(seconds=0.2, rate=8000):
    n = int(seconds * rate)
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", n) + b"\x80" * n)


# ---------------------------------------------------------------------------------------------
# Image banks and frame records (FrameBank.getImage, MapData.load)

GUI_RGB, ROLE_RGB, ENEMY_RGB = 0x6078A0, 0x40A040, 0xC04040
MAP_RGB = {0: 0x8B5A2B, 1: 0x5C3A1A, 2: 0x6E4A2E, 3: 0x3A2616, 4: 0x8B5A2B, 5: 0xA0703A}

# gui_pic pictures that the code draws directly, by the size that use needs.
GUI_PIC = {1: (24, 12), 2: (120, 60), 3: (40, 40), 36: (240, 40), 37: (240, 120), 38: (240, 200),
           39: (240, 280), 40: (240, 160), 42: (120, 80), 43: (80, 20), 46: (120, 40),
           48: (240, 320), 53: (48, 48), 54: (48, 48), 55: (48, 48), 56: (160, 80), 57: (16, 16),
           58: (48, 48), 65: (2, 6), 66: (60, 10), 75: (12, 12), 76: (12, 12), 77: (60, 60),
           85: (40, 40), 94: (60, 60), 95: (60, 60), 96: (60, 60), 124: (112, 3), 125: (12, 12),
           126: (12, 12), 128: (240, 30), 129: (77, 10), 130: (80, 10), 131: (132, 22),
           132: (77, 10), 171: (100, 16), 176: (240, 24), 177: (60, 12), 178: (18, 12),
           179: (120, 20), 190: (120, 20), 201: (120, 20), 202: (120, 20), 211: (99, 13),
           212: (99, 13), 213: (121, 17)}
for i in range(29, 36):
    GUI_PIC[i] = (200, 120)                      # story pictures
for i in range(59, 64):
    GUI_PIC[i] = (24, 24)                        # hit sparks
for i in range(67, 73):
    GUI_PIC[i] = (24, 24)                        # HUD suit icons
for i in list(range(105, 122)):
    GUI_PIC[i] = (40, 40)                        # ring icons, suit cells
for i in list(range(188, 195)):
    GUI_PIC[i] = (40, 40)                        # shop ring icons
for i in (145, 146, 147, 148, 196, 197):
    GUI_PIC[i] = (24, 24)
for i in range(153, 157):
    GUI_PIC[i] = (20, 20)                        # best-rank badges
for i in list(range(164, 171)) + [187, 235]:
    GUI_PIC[i] = (80, 20)                        # labels
for i in (180, 181, 182, 207):
    GUI_PIC[i] = (160, 30)                       # page headers
for i in range(183, 187):
    GUI_PIC[i] = (60, 20)                        # tab headers
for i in range(219, 234):
    GUI_PIC[i] = (24, 24)                        # tutorial arrows and keys


def gui_frame(i):
    """(frameW, frameH, anchorX, anchorY) of gui record i; anchors are the centre except blocks."""
    size = (24, 24)
    if i in (0, 2):
        size = (60, 30)                          # clouds
    elif i == 1:
        size = (20, 20)                          # bubble
    elif i in (3, 4):
        size = (240, 320)                        # backdrops
    elif 5 <= i <= 8 or 11 <= i <= 18:
        size = (16, 16)                          # items, thorn
    elif i == 10:
        size = (180, 40)                         # shop board row
    elif i == 23:
        size = (30, 30)                          # HUD suit plate
    elif i == 24:
        size = (200, 260)                        # help window
    elif i == 25:
        size = (200, 60)                         # suit banner
    elif 26 <= i <= 28:
        return (48, 48, 24, 36)                  # breakable blocks: 2x2 cells, bottom at the feet line
    elif 30 <= i <= 35:
        size = (40, 40)                          # suit icons
    elif 36 <= i <= 38:
        size = (48, 44)                          # suit cell / cursor
    elif 39 <= i <= 44:
        size = (100, 20)                         # suit names
    elif i == 45:
        size = (160, 24)
    elif 46 <= i <= 51:
        size = (30, 30)                          # water
    elif i in (52, 53):
        size = (120, 9)                          # loading bar
    elif i in (54, 55):
        size = (200, 60)                         # result panel
    elif 56 <= i <= 59:
        size = (48, 48)                          # rank stamps
    elif 60 <= i <= 64:
        size = (120, 30)                         # world headers
    elif i == 65:
        size = (210, 44)                         # menu cursor plate / header top
    elif i in (66, 67):
        size = (200, 40)                         # menu plates / header body
    elif i in (68, 69, 70, 71, 74):
        size = (212, 190)                        # suit menu panel
    elif i == 72:
        size = (180, 160)                        # dialog box
    elif i == 73:
        size = (180, 180)                        # scrolling dialog box
    elif i == 95:
        size = (160, 24)                         # option row
    elif i == 96:
        size = (6, 90)                           # scroll track
    elif i == 97:
        size = (12, 8)                           # scroll thumb
    elif 98 <= i <= 116:
        size = GUI_PIC.get(i, (24, 24))
    elif i == 117:
        size = (200, 150)                        # result panel
    elif i == 118:
        size = (198, 220)                        # shop board (R15: 211..230 high)
    elif 119 <= i <= 122:
        size = (40, 40)                          # cutscene props
    return (size[0], size[1], size[0] // 2, size[1] // 2)


# enemy frames drawn by walkers standing on the ground: the feet line is 12 px below the spawn y
WALKER_FRAMES = set(range(0, 4)) | set(range(102, 128)) | set(range(140, 159))


# boss idle frames by form (CharacterSprite.loadBounds): they alone set the boss's size
BOSS_IDLE = (90, 33, 10, 79, 54)


def enemy_frame(i):
    if i == 97:
        return (48, 48, 24, 36)                  # trigger block, same box as the gui blocks
    if i == 54:
        return (80, 200, 40, 60)                 # last boss: placed at y 140, its body reaches the floor
    if i in BOSS_IDLE:
        return (64, 64, 32, 64)                  # boss body: its hit box (CharacterSprite) trims up to 40 px
    return (32, 32, 16, 20 if i in WALKER_FRAMES else 32)


def role_frame(i):
    return (24, 40, 12, 40)


def build_frames(count, frame_of, bank_byte, pics, pic_count, direct):
    """Frame records plus the picture sizes they need. A record uses picture i unless i has a
    direct use of another size; then it shares a spare picture of its own size."""
    spare = [j for j in range(pic_count - 1, -1, -1) if j >= count and j not in direct]
    by_size = {}
    records = []
    for i in range(count):
        fw, fh, ax, ay = frame_of(i)
        pic = i
        if pics.get(i, (fw, fh)) != (fw, fh):
            if (fw, fh) not in by_size and spare:
                by_size[(fw, fh)] = spare.pop()
                pics[by_size[(fw, fh)]] = (fw, fh)
            pic = by_size.get((fw, fh), i)
        else:
            pics[i] = (fw, fh)
        records.append(struct.pack(">BhhhhHBhh", 1, fw, fh, ax, ay, pic & 0xFFF, bank_byte, 0, 0))
    return records


def image_bank(name, count, pics, default, rgb):
    write_bank(name, [png(*pics.get(i, default), rgb=shade(rgb, i)) for i in range(count)])


def make_pictures_and_frames():
    gui_pics = dict(GUI_PIC)
    write_bank("gui", build_frames(124, gui_frame, 7, gui_pics, 236, set(GUI_PIC)))
    image_bank("gui_pic", 236, gui_pics, (24, 24), GUI_RGB)

    role_direct = {102: (48, 48), 103: (48, 48), 104: (32, 32), 111: (40, 48)}
    role_pics = dict(role_direct)
    write_bank("role", build_frames(141, role_frame, 0, role_pics, 215, set(role_direct)))
    image_bank("role_pic", 215, role_pics, (24, 40), ROLE_RGB)

    enemy_direct = {97: (48, 48)}
    for i in range(176, 181):
        enemy_direct[i] = (48, 48)               # suit-change effect
    enemy_pics = dict(enemy_direct)
    write_bank("enemy", build_frames(159, enemy_frame, 8, enemy_pics, 258, set(enemy_direct)))
    image_bank("enemy_pic", 258, enemy_pics, (32, 32), ENEMY_RGB)

    # map_pic_1: 0 plain, 1 ground top (feet line 8 px above the cell bottom), 2 wall, 3 bar,
    # 4 earth, 5 goal post
    entries = []
    for i in range(589):
        if i == 1:
            entries.append(png(24, 24, MAP_RGB[1], clear_top=16))
        elif i == 3:
            entries.append(png(24, 24, MAP_RGB[3], clear_bottom=18))
        elif i == 5:
            entries.append(png(12, 48, MAP_RGB[5]))
        else:
            entries.append(png(24, 24, MAP_RGB.get(i, MAP_RGB[0])))
    write_bank("map_pic_1", entries)

    with open(os.path.join(OUT, "menu.png"), "wb") as f:
        f.write(png(120, 20, GUI_RGB))


# ---------------------------------------------------------------------------------------------
# Maps (MapSection.loadSections, loadAttributes); stage table in GameState and GameScreen2.4

T = 24
SKY = [0x87CEEB, 0x9CC9A0, 0x7890A8, 0xD0DCE8, 0x4A3A66]
TUTORIAL_SKY, SHOP_SKY = 0x87CEEB, 0xF0E0C0
OFF_SCREEN = (-48, 0)
RUN = {51: 144, 54: 120, 55: 120, 59: 0, 60: 144, 61: 192}
KINDS = [(54, 55, 51), (55, 60, 59), (60, 61, 51), (54, 61, 59), (60, 61, 55)]


class Level:
    """One map layer with its attr and event sets. Cells are (row, col); rows = H/24, cols = W/24."""

    def __init__(self, cols, rows, sky):
        self.cols, self.rows, self.sky = cols, rows, sky
        self.attr = {}
        self.tiles = {}
        self.events = {}
        self.sprite = OFF_SCREEN
        self.h = None

    # ground --------------------------------------------------------------------------------
    def ground(self, h):
        """h[c] = ground height of column c in rows above the bottom row (None = pit). The
        surface cell is row rows-1-h: 1, or 97/98 at a right/left edge; the column below it is
        earth, and where a neighbour is lower its face is wall (99)."""
        self.h = h
        top = lambda c: self.rows - 1 - h[c]
        for c in range(self.cols):
            if h[c] is None:
                continue
            left = c > 0 and (h[c - 1] is None or h[c - 1] < h[c])
            right = c < self.cols - 1 and (h[c + 1] is None or h[c + 1] < h[c])
            self.attr[(top(c), c)] = 1 if left == right else (98 if left else 97)
            self.tiles[(top(c), c)] = 1
            for r in range(top(c) + 1, self.rows):
                self.tiles[(r, c)] = 4
            for d in (c - 1, c + 1):
                if 0 <= d < self.cols and h[d] is not None and h[d] < h[c]:
                    for r in range(top(c) + 1, top(d) + 1):
                        self.attr[(r, c)] = 99

    def platform(self, row, c0, c1):
        """A thin ledge on row from column c0 to c1 (jump-through from below)."""
        for c in range(c0, c1 + 1):
            left = c > 0 and c == c0
            right = c < self.cols - 1 and c == c1
            self.attr[(row, c)] = 98 if left else 97 if right else 1
            self.tiles[(row, c)] = 1

    def ground_row(self, c):
        return self.rows - 1 - self.h[c]

    # events --------------------------------------------------------------------------------
    def flat(self, c0, c1):
        """True if columns c0..c1 are inside the map and all at one height with no pit."""
        if c0 < 0 or c1 >= self.cols:
            return False
        ks = set(self.h[c0:c1 + 1])
        return len(ks) == 1 and None not in ks

    def place(self, want, free, lo, hi):
        """Spreads the wanted events over columns lo..hi. want: list of event values; free:
        set of usable columns (taken ones are removed). Returns the values placed."""
        placed = []
        n = len(want)
        for i, v in enumerate(want):
            target = lo + (hi - lo) * (2 * i + 1) // (2 * n) if n else lo
            for c in sorted(range(lo, hi + 1), key=lambda c: (abs(c - target), c)):
                if 80 <= v <= 93:
                    span = range(c - 4, c + 4)           # block: footprint c-1..c, sides, room
                    # flat two columns past the block too, so a hero sliding off its
                    # top lands on plain ground, not on the edge cell (97) of a pit
                    ok = self.flat(c - 3, c + 4) and self.ground_row(c) - 2 >= 2 and c >= 2
                else:
                    n_run = RUN.get(v, 0) // T + 1
                    span = range(c - n_run - 1, c + 3)
                    ok = self.flat(c - n_run - 1, c + 2)
                if ok and all(s in free for s in span):
                    self.events[(self.ground_row(c), c)] = v
                    for s in span:
                        free.discard(s)
                    placed.append(v)
                    break
        return placed

    # bytes ---------------------------------------------------------------------------------
    def layer(self):
        w, hgt = self.cols * T, self.rows * T
        out = struct.pack(">BHHi", 1, w, hgt, self.sky)
        pic = 5 if self.sprite != OFF_SCREEN else 0
        out += struct.pack(">HBbhh", pic, 1, -1, self.sprite[0], self.sprite[1])
        cells = sorted(self.tiles)
        out += struct.pack(">H", len(cells))
        if cells:
            out += struct.pack(">bb", T, T)
            for (r, c) in cells:
                out += struct.pack(">hhB", r * self.cols + c, self.tiles[(r, c)], 1)
        return out

    def attr_set(self):
        cells = sorted(self.attr)
        out = struct.pack(">BHHH", 1, self.rows, self.cols, len(cells))
        for (r, c) in cells:
            out += struct.pack(">HB", r * self.cols + c, self.attr[(r, c)])
        return out

    def event_set(self):
        cells = sorted(self.events)
        out = struct.pack(">bHHH", 1, self.rows, self.cols, len(cells))
        for (r, c) in cells:
            out += struct.pack(">HHB", r * self.cols + c, self.events[(r, c)], 0)
        return out

    def goal_post(self):
        c = self.cols - 2
        self.sprite = (c * T, (self.ground_row(c) + 1) * T - 8 - 48)


def minimal_layer(sky=0x000000):
    lv = Level(10, 14, sky)
    return lv.layer()


class Rand:
    def __init__(self, seed):
        self.s = seed

    def next(self, n):
        self.s = (self.s * 1103515245 + 12345) & 0x7FFFFFFF
        return (self.s >> 8) % n


def stairs(h, k_from, k_to):
    """Appends one 1-column step per row between two heights (the last step is the new level)."""
    step = 1 if k_to > k_from else -1
    for k in range(k_from + step, k_to, step):
        h.append(k)


def features(h, k, until, rnd, kmin, kmax):
    """Varied ground from len(h) up to column until, starting and ending at height k."""
    while len(h) < until:
        room = until - len(h)
        h.extend([k] * min(room, 7 + rnd.next(6)))
        room = until - len(h)
        pick = rnd.next(4)
        if pick == 0 and room >= 8 and k + 1 <= kmax:      # bump, one row up
            h.extend([k + 1] * (4 + rnd.next(3)))
        elif pick == 1 and room >= 10 and k + 2 <= kmax:   # plateau, two rows up by stairs
            h.append(k + 1)
            h.extend([k + 2] * (4 + rnd.next(3)))
            h.append(k + 1)
        elif pick == 2 and room >= 6:                      # gap of one column: with the edge
            h.extend([None])                               # cell (97) a jump of about 77 px clears it
        elif pick == 3 and room >= 8 and k - 1 >= kmin:    # dip, one row down
            h.extend([k - 1] * (4 + rnd.next(3)))
        h.extend([k] * min(until - len(h), 3))
    del h[until:]


def standard_stage(w, s, weight, cpx, cost, rewards, seed):
    """A side-scrolling stage: start flat, features, stairs to the checkpoint height, flat
    checkpoint, features, flat end with the goal post."""
    rows = max(15, max(weight, cost) + 8)
    cp = cpx // T
    cols = max(84, (cpx + 840) // T) + 8 * rewards
    kmin, kmax = 1, rows - 7
    rnd = Rand(seed)
    h = [weight] * 12
    if (w, s) == (2, 0):
        # world 2 judges heavy landings: stairs up to a ledge 3 rows high, then a 72 px drop
        h[5:10] = [weight + 1, weight + 2, weight + 3, weight + 3, weight + 3]
    if cp > 12:
        turn = cp - 3 - abs(cost - weight)
        features(h, weight, max(turn, 12), rnd, kmin, kmax)
        if h and h[-1] is None:
            h[-1] = weight
        stairs(h, weight, cost)
        h.extend([cost] * (cp + 5 - len(h)))
    features(h, cost if cp > 12 else weight, cols - 10, rnd, kmin, kmax)
    if h[-1] is None:
        h[-1] = h[-2] if h[-2] is not None else cost
    k_end = h[-1]
    h.extend([k_end] * (cols - len(h)))
    lv = Level(cols, rows, SKY[w])
    lv.ground(h)
    populate(lv, w, cp, rewards)
    lv.goal_post()
    return lv


def populate(lv, w, cp, rewards, reward_blocks=None, enemies=None, extra_free=None,
             others=(92, 80, 92, 80)):
    """Blocks (kind-90 reward blocks, two trigger blocks, two breakable blocks), enemies of the
    world's kinds and a few score items, away from the start, the checkpoint and the end."""
    free = set(range(12, lv.cols - 9)) - set(range(cp - 3, cp + 4))
    if extra_free is not None:
        free &= extra_free
    n90 = reward_blocks if reward_blocks is not None else (rewards + 1 if rewards else 0)
    got = lv.place([90] * n90, free, 12, lv.cols - 10)
    assert got.count(90) == n90, ("reward blocks", got, n90)
    n_en = enemies if enemies is not None else max(3, lv.cols // 14)
    kinds = KINDS[w]
    lv.place([kinds[i % 3] for i in range(n_en)], free, 14, lv.cols - 10)
    lv.place(list(others), free, 12, lv.cols - 10)
    for c in sorted(free)[::9][:6]:
        if lv.h[c] is not None and lv.flat(c - 1, c + 1):
            lv.events[(lv.ground_row(c), c)] = 71


def tutorial():
    """0/0 first play (map_1 layer 1, set 0): H 360, ground row 11, a bump to jump at x 180, an
    enemy past x 300, stairs up from x 624 (tip at 580) to row 5 (H/24 - 10), which holds from
    x 744 on, past the checkpoint at 980 to the end."""
    rows, cols = 15, 84
    h = [3] * 9 + [4] * 3 + [3] * 14          # cols 0..25: row 11, bump at cols 9..11
    stairs(h, 3, 9)                           # cols 26..30: rows 10..6
    h.extend([9] * (cols - len(h)))           # col 31 on: row 5
    lv = Level(cols, rows, TUTORIAL_SKY)
    lv.ground(h)
    lv.events[(11, 17)] = 55                  # walks cols 12..17
    populate(lv, 0, 40, 1, reward_blocks=2, enemies=2, extra_free=set(range(33, cols)), others=(80,))
    lv.goal_post()
    return lv


def monkey_stage():
    """1/1 (map_3 layer 4, set 7): H 480. Start row 15; a ledge at row 12 (scene x > 290,
    y < 340); monkey bars (attr 31) on row 9 over a trench at x 360-575; pit A x 696-863 with
    its floor on row 16 (feet 400); checkpoint x 1410 on row 15; pit B x 1920-2039, floor also on
    row 16, below ground on row 11 (feet 280); every climb out by 1-row stairs."""
    rows = 20
    h = [4] * 8 + [5, 6] + [7] * 5             # cols 0..14 (ledge 10..14, row 12)
    h += [4] * 9                              # cols 15..23 trench under the bars (row 15)
    h += [5, 6] + [7] * 3                     # cols 24..28
    h += [3] * 7                              # cols 29..35 pit A (row 16)
    h += [4, 5, 6] + [7] * 12                 # cols 36..50
    h += [6, 5] + [4] * 12                    # cols 51..64: checkpoint col 58 on row 15
    h += [5, 6, 7] + [8] * 12                 # cols 65..79: row 11
    h += [3] * 5                              # cols 80..84 pit B (row 16)
    h += [4, 5, 6, 7] + [8] * 11              # cols 85..99
    cols = len(h)
    lv = Level(cols, rows, SKY[1])
    lv.ground(h)
    for c in range(15, 24):
        lv.attr[(9, c)] = 31
        lv.tiles[(9, c)] = 3
    lv.events[(15, 23)] = 60                  # trench under the bars, walks cols 17..23
    lv.events[(16, 35)] = 55                  # pit A floor, walks cols 30..35
    lv.events[(11, 92)] = 59                  # shooter past pit B
    free = set(range(40, 51)) | set(range(52, 65)) | set(range(68, 80))
    populate(lv, 1, 58, 1, enemies=2, extra_free=free)
    lv.goal_post()
    return lv


def climb(rows, start_row, top_row, left, right, sky, walkers, kind):
    """Vertical stage, 15 columns: a floor, then ledges every 2 rows alternating between the
    left and right spans (they overlap, and ledges can be jumped through from below)."""
    cols = 15
    lv = Level(cols, rows, sky)
    h = [rows - 1 - start_row] * cols
    lv.ground(h)
    spans = []
    for i, r in enumerate(range(start_row - 2, top_row - 1, -2)):
        c0, c1 = right if i % 2 == 0 else left
        lv.platform(r, c0, c1)
        spans.append((r, c0, c1))
    for j in range(walkers):
        r, c0, c1 = spans[(j * 7 + 3) % len(spans)]
        if c1 - c0 >= 8:
            lv.events[(r, c1 - 1 if c1 == cols - 1 else c1 - 2)] = kind
    return lv, spans


def boss_arena(rows, sky, ground_row=11):
    """One screen (W 240): ground on row 11 (feet at y 280), walls (99) up both sides."""
    lv = Level(10, rows, sky)
    lv.ground([rows - 1 - ground_row] * 10)
    for r in range(2, ground_row):
        for c in (0, 9):
            lv.attr[(r, c)] = 99
            lv.tiles[(r, c)] = 2
    return lv


def make_maps():
    counts = {1: 3, 2: 17, 3: 15, 4: 12, 5: 13, 6: 14, 7: 15}
    layers = {b: [minimal_layer(SKY[min(b - 2, 4)] if b >= 2 else TUTORIAL_SKY)] * n
              for b, n in counts.items()}
    attr = [None] * 26
    event = [None] * 26

    def put(bank, index, sset, lv):
        layers[bank][index] = lv.layer()
        if sset is not None:
            attr[sset] = lv.attr_set()
            event[sset] = lv.event_set()

    put(1, 1, 0, tutorial())

    # (world, stage): (layer, weight, checkpoint x, checkpoint rows, rewards)
    table = {(0, 0): (2, 3, 86, 3, 0), (0, 1): (6, 3, 1440, 6, 0), (0, 2): (9, 9, 1780, 6, 1),
             (0, 3): (12, 3, 1490, 6, 0), (0, 4): (15, 3, 1150, 8, 0),
             (1, 0): (2, 3, 1050, 1, 1), (1, 3): (9, 3, 1390, 12, 1),
             (2, 0): (2, 3, 1100, 4, 0), (2, 1): (4, 4, 1240, 3, 0), (2, 2): (6, 3, 1490, 7, 2),
             (2, 3): (8, 3, 1080, 8, 1),
             (3, 0): (2, 3, 1190, 9, 0), (3, 1): (4, 3, 1430, 11, 1), (3, 2): (6, 3, 1130, 11, 1),
             (4, 0): (1, 3, 1740, 20, 0), (4, 1): (3, 3, 1560, 12, 4), (4, 3): (9, 3, 1640, 3, 1)}
    for (w, s), (layer, weight, cpx, cost, rewards) in sorted(table.items()):
        lv = standard_stage(w, s, weight, cpx, cost, rewards, seed=w * 5 + s + 7)
        put(w + 2, layer, w * 5 + s + 1, lv)

    put(3, 4, 7, monkey_stage())

    # 1/2 vertical climb: H 1440, start row 57, ledges up to row 3 (goal x > 300, y <= 108);
    # row 53 holds col 2, the respawn point (65, 1276)
    lv, spans = climb(60, 57, 3, (0, 8), (6, 14), SKY[1], 4, 60)
    assert any(r == 53 and c0 <= 2 <= c1 for r, c0, c1 in spans)
    assert spans[-1][0] == 3 and spans[-1][2] == 14
    put(3, 7, 8, lv)

    # 3/3 flood: H 2016, start row 81, ledges up to row 7 (goal x > 310, y <= 192)
    lv, spans = climb(84, 81, 7, (0, 10), (4, 14), SKY[3], 4, 54)
    assert spans[-1][0] == 7 and spans[-1][2] == 14
    put(5, 7, 19, lv)

    # boss arenas: H 336 (start rows 2) or 312 (3/4, start row 1)
    put(3, 11, 10, boss_arena(14, SKY[1]))
    # 1/4 before the reveal: no sets loaded; the hero stands at H - 24 * 3 - 8 = 256 (row 10)
    put(3, 13, None, boss_arena(14, SKY[1], ground_row=10))
    put(4, 10, 15, boss_arena(14, SKY[2]))
    put(5, 11, 20, boss_arena(13, SKY[3]))
    put(6, 6, 23, boss_arena(14, SKY[4]))
    put(6, 12, 25, boss_arena(14, SKY[4]))

    # shop: map_7 layer 4, a floor on row 11
    shop = Level(10, 14, SHOP_SKY)
    shop.ground([2] * 10)
    put(7, 4, None, shop)

    for b in counts:
        write_bank("map_%d" % b, layers[b])
    assert None not in attr and None not in event
    write_bank("map_attr", attr)
    write_bank("map_event", event)


# ---------------------------------------------------------------------------------------------
# raw texts (TextTable: u16 count, writeUTF strings) and sounds ("/<id>.wav")

def make_raw():
    entries, record = {}, bytes(61)
    sys.path.insert(0, HERE)
    try:
        import raw_texts
        entries = getattr(raw_texts, "ENTRIES", {})
        record = bytes(getattr(raw_texts, "RECORD_IMAGE", record))
    except ImportError:
        pass
    out = []
    for i in range(21):
        texts = entries.get(i, [])
        out.append(struct.pack(">H", len(texts)) + b"".join(write_utf(t) for t in texts))
    out.append(record)
    write_bank("raw", out)


def make_sounds():
    for sid in ("01", "03", "04", "05", "06", "07", "l_1", "l_2", "l_3", "l_4", "l_5"):
        with open(os.path.join(OUT, sid + ".wav"), "wb") as f:
            f.write(wav_silence())


def main():
    os.makedirs(OUT, exist_ok=True)
    make_pictures_and_frames()
    make_maps()
    make_raw()
    make_sounds()


if __name__ == "__main__":
    main()
