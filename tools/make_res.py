#!/usr/bin/env python3
"""Writes the game's packed resources, src/main/resources/res/*.bin.

Run from the repository root:  python3 tools/make_res.py

Standard library only; the output is the same on every run. The formats are
the ones the readers in src/main/java/game/engine expect (see GameUtils,
SpriteSet, PixelSpriteSheet and GameScene.loadScene). Art is a placeholder:
plain filled rectangles with a darker outline, sized like the things they stand
for, so a screenshot shows where each thing is.
"""

import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources", "res")


# ---------------------------------------------------------------------------
# Little-endian helpers
# ---------------------------------------------------------------------------

def s8(v):
    return struct.pack("<b", v)


def u8(v):
    return struct.pack("<B", v)


def s16(v):
    return struct.pack("<h", v)


def i32(v):
    return struct.pack("<i", v)


def utf16(text):
    return text.encode("utf-16-le")


def pack(chunks, aliases=None):
    """Common pack: i32 count, count i32 offsets relative to the end of the
    table, then the chunk data. One trailing entry (= data length) follows the
    last chunk, so readResourceBytes gives every chunk its real size.
    aliases maps an index to another index whose bytes it shares."""
    aliases = aliases or {}
    n = max(len(chunks), max(aliases) + 1 if aliases else 0)
    offsets = [0] * n
    data = b""
    for i in range(n):
        if i in aliases:
            continue
        offsets[i] = len(data)
        data += chunks[i] if i < len(chunks) and chunks[i] is not None else b""
    for i, j in aliases.items():
        offsets[i] = offsets[j]
    offsets.append(len(data))
    return i32(len(offsets)) + b"".join(i32(o) for o in offsets) + data


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print("%-14s %7d bytes" % (name, len(data)))


# ---------------------------------------------------------------------------
# Colours (ARGB 4444). Each colour group of a sheet holds 16 entries:
# 0 transparent, 1 fill, 2 outline (darker fill).
# ---------------------------------------------------------------------------

def argb(rgb):
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    return 0xF000 | (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4)


def darker(rgb):
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    return (r * 2 // 5) << 16 | (g * 2 // 5) << 8 | (b * 2 // 5)


COL = {
    "player": 0x3070F0, "enemy": 0xE03030, "enemy2": 0xE07020,
    "enemy3": 0xC02090, "turret": 0x808080, "shell": 0x303030,
    "coin": 0xF0D020, "health": 0x20E040, "platform": 0xA06030,
    "walker": 0x20A0A0, "flyer": 0x60C0F0, "helper": 0x7090F0,
    "effect": 0xF0F0F0, "ui": 0xD8C890, "ui2": 0x6080A0,
    "ground": 0x906030, "hazard": 0xF02020, "barrier": 0xA0A0C0,
    "judge": 0x9060C0, "text": 0xF0F0D0,
}


# ---------------------------------------------------------------------------
# PixelSpriteSheet (t.bin chunk, type byte 4)
# ---------------------------------------------------------------------------

def pixel_sheet(frames, outline=True):
    """frames: list of (w, h, colour name). Each frame gets its own rectangle
    in one 4-bit pixel map and its own colour group."""
    groups = []
    for _, _, c in frames:
        if c not in groups:
            groups.append(c)
    # shelf-pack the frames into a map MAPW pixels wide
    mapw = max(64, max(w for w, _, _ in frames))
    mapw += mapw & 1
    x = y = shelf = 0
    places = []
    for w, h, _ in frames:
        ww = w + (w & 1)
        if x + ww > mapw:
            x, y, shelf = 0, y + shelf, 0
        places.append((x, y))
        x += ww
        shelf = max(shelf, h)
    maph = y + shelf
    pix = [[0] * mapw for _ in range(maph)]
    for (w, h, _), (fx, fy) in zip(frames, places):
        for r in range(h):
            for c in range(w):
                edge = outline and w >= 6 and h >= 6 and (r in (0, h - 1) or c in (0, w - 1))
                pix[fy + r][fx + c] = 2 if edge else 1
    out = [u8(4), s16(len(frames))]
    for (w, h, c), (fx, fy) in zip(frames, places):
        out += [s8(groups.index(c)), s16(fx), s16(fy), u8(w), u8(h)]
    out += [s8(1), s8(len(groups))]           # one palette table, len(groups) groups
    for c in groups:
        rgb = COL[c]
        cols = [0x0000, argb(rgb), argb(darker(rgb))] + [0x0000] * 13
        out += [s16(v - 0x10000 if v >= 0x8000 else v) for v in cols]
    out += [s16(mapw), s16(maph)]
    body = bytearray()
    for row in pix:
        for c in range(0, mapw, 2):
            body.append(row[c] << 4 | row[c + 1])
    return b"".join(out) + bytes(body)


# --- t.bin sheets -----------------------------------------------------------

# Sheet 10 is the texture of every sprite set. Frames 0..7 are the shared
# shapes (the HUD paints 2 and 6, the results marker 1); frame 8+type is the
# body of sprite type `type` (see TYPES below).
def sheet10_frames():
    base = [(16, 32, "player"), (8, 8, "coin"), (8, 8, "coin"), (8, 8, "effect"),
            (32, 8, "platform"), (24, 16, "flyer"), (8, 8, "health"), (8, 8, "effect")]
    return base + [(t["w"], t["h"], t["col"]) for t in TYPES] + [(10, 6, "enemy")]


SHEET31 = []  # cache 31: HUD panel, dialog corners, borders, digits, bars
for i in range(45):
    if i == 0:
        SHEET31.append((158, 12, "ui2"))      # HUD panel (health bar at 44,3)
    elif 18 <= i <= 27:
        SHEET31.append((6, 8, "text"))        # narrow digits
    elif 34 <= i <= 43:
        SHEET31.append((8, 10, "text"))       # wide digits
    elif i == 44:
        SHEET31.append((48, 9, "ui"))         # bar frame
    elif i == 17:
        SHEET31.append((120, 16, "ui"))       # power bar
    elif i in (29, 30, 31):
        SHEET31.append((16, 16, "ui"))        # clock, hero icons
    else:
        SHEET31.append((8, 8, "ui"))          # corners, borders, markers

SHEET36 = [(16, 16, "ui")] * 3 + [(24, 24, "ui2")] * 11          # title screen
SHEET37 = ([(24, 24, "ui")] * 7 + [(32, 12, "ui2")] * 7 +        # menu nodes, labels
           [(28, 28, "coin"), (16, 16, "ground"), (16, 16, "ground"), (16, 16, "ground")])
SHEET41 = [(96, 16, "ui")] * 4
PORTRAIT = [(32, 40, "ui2")]
# Tile sheet (ids 38 and 0): frame 0 ground, 1 platform, 2 hazard, 3 barrier
TILES = [(16, 16, "ground"), (16, 16, "platform"), (16, 16, "hazard"), (16, 16, "barrier")]


# ---------------------------------------------------------------------------
# a.bin: one SpriteSet per sprite type 0..44
# ---------------------------------------------------------------------------

def T(w, h, dx, dy, box, col, frames=None, anims=64):
    return dict(w=w, h=h, dx=dx, dy=dy, box=box, col=col, frames=frames or {}, anims=anims)


BODY = (-8, 8, -32, 0)
SMALL = (-4, 4, -8, 0)
NOBOX = (0, 0, 0, 0)
TYPES = []
for _t in range(45):
    TYPES.append(T(16, 32, -8, -32, BODY, "judge"))
TYPES[0] = T(16, 32, -8, -32, BODY, "player", {2: 3, 3: 3, 4: 3, 20: 2})
for _t in (2, 3, 4):
    TYPES[_t] = T(16, 32, -8, -32, BODY, "helper")
TYPES[5] = T(16, 32, -8, -32, BODY, "enemy", {2: 12})
TYPES[6] = T(16, 32, -8, -32, BODY, "enemy2", {2: 12})
TYPES[7] = T(16, 32, -8, -32, BODY, "enemy3", {2: 12})
TYPES[8] = T(16, 32, -8, -32, BODY, "turret")
TYPES[10] = T(16, 32, -8, -32, BODY, "turret")
TYPES[31] = T(16, 32, -8, -32, BODY, "turret", {1: 4})
TYPES[9] = T(24, 16, -12, -8, (-12, 12, -8, 8), "flyer")
TYPES[29] = T(16, 32, -8, -32, BODY, "walker")
TYPES[36] = T(16, 32, -8, -32, BODY, "enemy", {2: 5})
for _t in (11, 12, 13, 14, 16, 20, 21):
    TYPES[_t] = T(8, 8, -4, -8, SMALL, "shell")
for _t in (15, 25, 42):
    TYPES[_t] = T(8, 8, -4, -8, SMALL, "effect")
for _t in (30, 43, 44):
    TYPES[_t] = T(8, 8, -4, -8, NOBOX, "effect", {0: 4, 1: 4, 2: 4, 3: 4, 4: 4})
TYPES[17] = T(12, 12, -6, -12, (-6, 6, -12, 0), "coin")
TYPES[18] = T(12, 12, -6, -12, (-6, 6, -12, 0), "health")
TYPES[23] = T(12, 12, -6, -12, (-6, 6, -12, 0), "coin")
TYPES[27] = T(32, 8, -16, 0, (-16, 16, 0, 8), "platform")
# Strike animations reach forward past the body (the sword image ends at x 18): the player's
# combo states 2, 3, 4 and 20, and the fighters' strike (state 2) from their 40 px stop.
TYPES[0]["boxes"] = {a: (-8, 20, -32, 0) for a in (2, 3, 4, 20)}
for _t in (6, 7):
    TYPES[_t]["boxes"] = {2: (-8, 40, -32, 0)}


def sprite_set(t, tex=10):
    spec = TYPES[t]
    img = 8 + t
    groups = [[(img, spec["dx"], spec["dy"])]]
    if t == 0:  # a second group with a sword, used by the strike frames
        groups.append([(img, spec["dx"], spec["dy"]), (len(TYPES) + 8, 8, -22)])
    out = [s8(0), s8(tex), s16(len(groups))]
    for g in groups:
        out.append(s16(len(g)))
        for im, dx, dy in g:
            out += [s16(im), s8(dx), s8(dy)]
    out.append(s16(spec["anims"]))
    for a in range(spec["anims"]):
        L, R, Tp, B = spec.get("boxes", {}).get(a, spec["box"])
        n = spec["frames"].get(a, 1)
        out += [s8(L), s8(R), s8(Tp), s8(B), s16(n)]
        if t == 0 and a in (2, 3, 4):
            out += [u8(0), u8(1), u8(1)]
        else:
            out += [u8(0)] * n
    # cull box: image extents with a margin (originX, originY = left, right; boundW/H = top, bottom)
    out += [s16(spec["dx"] - 16), s16(spec["dx"] + spec["w"] + 16),
            s16(spec["dy"] - 16), s16(spec["dy"] + spec["h"] + 16)]
    return b"".join(out)


# ---------------------------------------------------------------------------
# PNG (zlib), plain filled rectangles
# ---------------------------------------------------------------------------

def png(w, h, bg, rects=()):
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            c = bg
            for (rx, ry, rw, rh, rc) in rects:
                if rx <= x < rx + rw and ry <= y < ry + rh:
                    c = rc
            row += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
        rows.append(bytes(row))
    raw = b"".join(rows)

    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data +
                struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n" +
            chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------
# MIDI: short, near-silent clips (one quiet note, velocity 1)
# ---------------------------------------------------------------------------

def midi(note):
    track = (b"\x00\xff\x51\x03\x07\xa1\x20" +           # tempo 500000 us/quarter
             b"\x00\x90" + bytes([note, 1]) +              # note on, velocity 1
             b"\x30\x80" + bytes([note, 0]) +              # 48 ticks later off
             b"\x00\xff\x2f\x00")
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
            b"MTrk" + struct.pack(">I", len(track)) + track)


# ---------------------------------------------------------------------------
# Text pages (string.bin): header bytes 0-1 total lines, 2 lines per page,
# 3 x, 4 y, 5 line height, 6-7 text byte length; UTF-16LE text, CR LF lines.
# ---------------------------------------------------------------------------

def text_page(lines, per_page=11, x=12, y=14, lh=14):
    text = utf16("\r\n".join(lines))
    return s16(len(lines)) + bytes([per_page, x, y, lh]) + s16(len(text)) + text


PAGES = [
    # page 0: controls (also the in-game help)
    ["操作说明",
     "方向键左右：移动",
     "上键 / 1键 / 3键：跳跃",
     "确认键：攻击",
     "连按确认键：三段连击",
     "下键：蹲下",
     "左软键：游戏菜单",
     "右软键：返回",
     "5键：确认/抢答",
     "答题时：1、上、3、左",
     "选择答案"],
    # page 1: game rules, several pages long
    ["游戏说明",
     "打倒敌人，收集金币，",
     "走到关卡的出口即可过关。",
     "红色方块会伤人，",
     "碰到即损失生命。",
     "绿色物品恢复体力。",
     "黄色物品是金币。",
     "灰色炮台会发射炮弹，",
     "小心躲避。",
     "木色平台可以站立，",
     "有的平台会移动。",
     "走过检查点会记录进度，",
     "失去生命后从那里",
     "重新开始。",
     "过关后显示金钱百分比",
     "和杀敌百分比，",
     "并计算本关得分。",
     "第八关抢答题：",
     "先按确认键抢答，",
     "再选择答案。",
     "答错一次扣除体力，",
     "体力为零则失败。"],
    # page 2: about / menu
    ["菜单说明",
     "新游戏：从第一关开始",
     "继续游戏：从存档处继续",
     "声音：打开或关闭声音",
     "帮助：查看本说明",
     "退出：离开游戏",
     "游戏中按左软键",
     "可以暂停游戏。"],
]


# ---------------------------------------------------------------------------
# m.bin: tile maps. Chunk i = layout id i. Little-endian:
#   s16 cols, s16 rows, u8 tileW, u8 tileH,
#   cols*rows u8 tile frame (0 = nothing, n = frame n-1 of the tile sheet),
#   cols*rows u8 collision (0 empty, 1 solid, 2 jump-through, 5 deadly,
#                           10 player-only barrier)
# ---------------------------------------------------------------------------

TILE = 16
FRAME_OF = {0: 0, 1: 1, 2: 2, 5: 3, 10: 4}   # collision code -> tile frame (+1)


class Map:
    def __init__(self, cols, rows):
        self.cols, self.rows = cols, rows
        self.coll = [[0] * cols for _ in range(rows)]

    def fill(self, c0, r0, c1, r1, code):
        """Set columns c0..c1 and rows r0..r1 (inclusive) to a collision code."""
        for r in range(max(0, r0), min(self.rows, r1 + 1)):
            for c in range(max(0, c0), min(self.cols, c1 + 1)):
                self.coll[r][c] = code
        return self

    def bytes(self):
        out = s16(self.cols) + s16(self.rows) + u8(TILE) + u8(TILE)
        out += bytes(FRAME_OF[v] for row in self.coll for v in row)
        out += bytes(v for row in self.coll for v in row)
        return out

    @property
    def w(self):
        return self.cols * TILE

    @property
    def h(self):
        return self.rows * TILE


def room(cols=33, rows=13):
    """A closed room: floor rows 11-12 (top at y 176), walls at both ends."""
    m = Map(cols, rows)
    m.fill(0, rows - 2, cols - 1, rows - 1, 1)
    m.fill(0, 0, 0, rows - 1, 1)
    m.fill(cols - 1, 0, cols - 1, rows - 1, 1)
    return m


# ---------------------------------------------------------------------------
# s.bin: levels (RESOURCES.md §2.1)
# ---------------------------------------------------------------------------

def event(cmd, rect, point=(0, 0), params=b""):
    """Event record: extra byte, then 22 fixed bytes and the parameters.
    rect = (left, top, right, bottom) in world pixels."""
    body = bytearray(22)
    body[0] = cmd & 255
    body[2:4] = s16(point[0])
    body[4:6] = s16(point[1])
    l, t, r, b = rect
    body[14:16] = s16(l)
    body[16:18] = s16(t)
    body[18:20] = s16(r)
    body[20:22] = s16(b)
    return s8(len(params)) + bytes(body) + bytes(params)


def actor(typ, x, y, anim=0, flip=False, extra=b""):
    """Actor definition: extra byte, type, x, y, flags (anim | 0x80 flip), palette 0, extra."""
    return (s8(len(extra)) + s8(typ) + s16(x) + s16(y) +
            u8(anim | (0x80 if flip else 0)) + s8(0) + bytes(extra))


def b8(*vals):
    return b"".join(s8(v) if v < 128 else u8(v) for v in vals)


class Level:
    def __init__(self, layout, mp, cell=None):
        self.layout = layout
        self.map = mp
        self.cellw, self.cellh = cell or (mp.w, mp.h)
        self.pools = []        # (type, size)
        self.events = []       # bytes
        self.segments = []     # bytes
        self.actors = []       # bytes
        self.start = [0]       # start actors (slot 0 = player)
        ncell = (mp.h // self.cellh) * (mp.w // self.cellw)
        self.cell_triggers = [[] for _ in range(ncell)]
        self.cell_segments = [[] for _ in range(ncell)]
        self.cell_actors = [[] for _ in range(ncell)]
        self.scripts = None

    def pool(self, typ, size):
        self.pools.append((typ, size))

    def ev(self, rec, cells=(0,)):
        self.events.append(rec)
        for c in cells:
            self.cell_triggers[c].append(len(self.events) - 1)
        return len(self.events) - 1

    def act(self, rec, cell=0):
        """Add an actor definition; cell None = not listed anywhere (start or
        spawned by the code)."""
        self.actors.append(rec)
        slot = len(self.actors) - 1
        if cell is not None and slot != 0:
            self.cell_actors[cell].append(slot)
        return slot

    def bytes(self):
        out = s16(self.cellw) + s16(self.cellh)
        out += u8(1) + s8(0) + s8(self.layout)
        out += u8(len(self.pools))
        for t, n in self.pools:
            out += s8(t) + s8(n) + s8(0)
        out += s8(len(self.events)) + b"".join(self.events)
        out += s8(len(self.segments)) + b"".join(self.segments)
        out += u8(len(self.actors)) + b"".join(self.actors)
        for lst in self.cell_triggers:
            out += s8(len(lst)) + bytes(lst)
        for lst in self.cell_segments:
            out += s8(len(lst)) + bytes(lst)
        out += s8(len(self.start)) + bytes(self.start)
        for lst in self.cell_actors:
            lst = sorted(lst)
            out += u8(len(lst)) + bytes(lst)
        if self.scripts is None:
            out += u8(0)
        else:
            out += u8(1) + s16(len(self.scripts))
            for sc in self.scripts:
                out += s16(len(sc)) + sc
        return out


def exit_event(l, t, r, b):
    return event(3, (l, t, r, b))


def player(x=40, y=176, variant=0):
    return actor(0, x, y, extra=b8(variant))


def checkpoint(x, rect, mirrored=0):
    """cmd 2: respawn point (x, 176) once the player passes rect."""
    return event(2, rect, (x, FLOOR), b8(mirrored))


def hint(rect, kind=0):
    """cmd 16: on-screen hint (kind 5 stays while inside the rect)."""
    return event(16, rect, params=b8(kind))


def point(x, y):
    """An event used only as a point holder (segment end); its empty rect
    never fires."""
    return event(0, (0, 0, 0, 0), (x, y))


def coin(x, y=None):
    return actor(17, x, FLOOR - 8 if y is None else y)


def ground_enemy(typ, x, wander=3, rng=0, turret_slot=0, y=None, flip=True):
    """PlatformEnemy 5/6/7. Byte 7 patrol/wander half-width (x8 px), byte 8
    detection range (x8 px, 0 = default), byte 9 unused, byte 10 the slot of
    the turret a rapid-fire fighter drives (0 = none)."""
    return actor(typ, x, FLOOR if y is None else y, flip=flip,
                 extra=b8(wander, rng, 0, turret_slot))


def script(*ops):
    return b"".join(ops)


def op_dialog(speaker, text):
    b = utf16(text)
    return b"\x07" + s16(speaker) + s16(len(b)) + b


def op_pan(x, y):
    return b"\x02" + s16(x) + s16(y)


def op_follow():
    return b"\x03"


def op_wait(ticks):
    return b"\x0b" + s16(ticks)


def op_init(slot, a, b=0, c=0):
    return b"\x10" + s16(slot) + s16(a) + s16(b) + s16(c)


def op_motion(slot, anim, vx, vy):
    """op 17 (setMotion): apply anim, set speed in px per tick."""
    return b"\x11" + s16(slot) + s16(anim) + s16(vx) + s16(vy)


def op_controls_on():
    return b"\x12"


FLOOR = 176     # floor top of a 13-row room (rows 11-12 solid)
BASE_POOLS = [(0, 1), (25, 3)]   # player, coin trail


def new_level(n, mp, pools):
    lv = Level(n, mp)
    for t, k in BASE_POOLS + pools:
        lv.pool(t, k)
    return lv


def level0():
    """Level 0, the walk-through: coins, a health item, a jump-through ledge
    with coins on it, one patrolling ground enemy (5), a
    hint at the start, a checkpoint half way, the exit at the right end."""
    mp = room(66)
    mp.fill(28, 10, 33, 10, 2)         # jump-through ledge, top y 160: jump up through it
    lv = new_level(0, mp, [(17, 5), (18, 1), (5, 1), (14, 1), (11, 1)])
    lv.ev(hint((24, 96, 100, 207)))
    lv.ev(checkpoint(600, (590, 96, 610, 207)))
    lv.ev(exit_event(1000, 96, 1040, 207))
    lv.act(player())
    for x in (200, 260):
        lv.act(coin(x))
    lv.act(coin(496, 150))
    lv.act(coin(528, 150))
    lv.act(coin(760))
    lv.act(actor(18, 680, FLOOR - 4))
    lv.act(ground_enemy(5, 880, wander=4, rng=8))
    return lv


def level1():
    """Level 1, ground enemies: a patroller (5), two fighters (6, 7); a camera
    lock (cmd 7) holds the view until both fighters are gone; a checkpoint.
    The ending's runners need pool 5 (three of them)."""
    mp = room(66)
    lv = new_level(1, mp, [(17, 2), (5, 3), (6, 1), (7, 1), (14, 3), (11, 2)])
    lv.ev(checkpoint(380, (370, 96, 390, 207)))
    lock = lv.ev(b"")        # filled below once the enemy slots are known
    lv.ev(exit_event(1000, 96, 1040, 207))
    lv.act(player())
    lv.act(coin(220))
    lv.act(ground_enemy(5, 300, wander=3, rng=6))
    s6 = lv.act(ground_enemy(6, 600, wander=3))
    s7 = lv.act(ground_enemy(7, 680, wander=3))
    lv.act(coin(840))
    lv.events[lock] = event(7, (470, 0, 760, 207), params=b8(2, s6, s7))
    return lv


def level2():
    """Level 2, turrets and walkers: a cannon (8) firing shells (20), a
    jumping bomb (10), a fighter (7) that drives a mortar (31, mode 1, shells
    16), and a walker (29) lying in wait as a mine."""
    mp = room(66)
    lv = new_level(2, mp, [(17, 2), (8, 1), (20, 3), (13, 2), (10, 1), (31, 1), (16, 3),
                           (7, 1), (11, 1), (29, 1)])
    lv.ev(checkpoint(520, (510, 96, 530, 207)))
    lv.ev(exit_event(1000, 96, 1040, 207))
    lv.act(player())
    # a walker placed in its moving state (anim 1) with no speed: a mine that
    # bursts (anim 2) and frees itself when the player touches it; a walker
    # left in state 0 only yields to shells and helpers, so it would block
    lv.act(actor(29, 260, FLOOR, anim=1, flip=True, extra=b8(0, 1)))
    lv.act(actor(8, 420, FLOOR, flip=True, extra=b8(0)))
    lv.act(actor(10, 620, FLOOR, flip=True))
    mortar = 4 + 1
    lv.act(ground_enemy(7, 760, wander=2, turret_slot=mortar))
    assert lv.act(actor(31, 880, FLOOR, flip=True, extra=b8(1, 0))) == mortar
    lv.act(coin(320))
    lv.act(coin(700))
    return lv


def level3():
    """Level 3, platforms and tiles. A jump only goes straight up (about 32
    px), so every gap is bridged: a platform moving right and back (mode 3
    kind 2) carries the player over a pit with a deadly bottom row; a lift
    (mode 3 kind 4) flush with a wall carries the player up onto it; off the
    wall's far side a sloped landing segment; a group of three linked
    platforms (mode 0) bridges the second pit; a platform that falls once
    stepped on (mode 1) drops the player down a step into the low last part;
    a player-only barrier (code 10) hangs above the path; a checkpoint
    before the first pit; past it a ground enemy (5) stands guard by the
    wall, which stops its knockback (on open floor a strike can knock it
    into a pit, where it is lost uncounted)."""
    mp = room(80)
    mp.fill(14, 11, 25, 11, 0)
    mp.fill(14, 12, 25, 12, 5)         # first pit, x 224..415, deadly bottom
    mp.fill(36, 5, 37, 10, 1)          # wall, x 576..607, top y 80
    mp.fill(45, 11, 50, 11, 0)
    mp.fill(45, 12, 50, 12, 5)         # second pit, x 720..815, deadly bottom
    mp.fill(60, 11, 78, 11, 0)         # from x 960 the floor is one tile lower
    mp.fill(74, 0, 74, 6, 10)          # player-only barrier above the path
    lv = new_level(3, mp, [(17, 4), (27, 8), (16, 1), (5, 1), (14, 1), (11, 1)])
    lv.ev(checkpoint(160, (150, 96, 170, 207)))
    a = lv.ev(point(610, 80))          # landing segment: wall top down to the floor
    b = lv.ev(point(690, 176))
    lv.ev(exit_event(1220, 96, 1260, 223))
    lv.segments.append(s8(1) + b8(0, a, b, 1))
    lv.cell_segments[0].append(0)
    lv.act(player())
    # Adjacent platform slots form one group (MovingPlatform.buildGroup), so
    # the single platforms are kept apart by coins in the slots between.
    # mode 3 kind 2: moves right from home by byte 9 x 8 px (168) and back
    lv.act(actor(27, 232, FLOOR, extra=b8(3, 2, 21)))
    lv.act(coin(592, 72))
    # mode 3 kind 4: lift flush with the wall, down from home by 80 px and up;
    # at the bottom its top is 16 px above the floor: jump up onto it
    lv.act(actor(27, 560, 80, extra=b8(3, 4, 10)))
    lv.act(coin(768, 160))
    # mode 0: a group of three linked platforms (adjacent slots)
    for x in (736, 768, 800):
        lv.act(actor(27, x, FLOOR, extra=b8(0, 0, 0)))
    lv.act(coin(1110, 184))
    # mode 1: falls once stepped on (the floor ends under its middle)
    lv.act(actor(27, 960, FLOOR, extra=b8(1, 0, 0)))
    lv.act(ground_enemy(5, 530, wander=0, rng=3))
    return lv


def level4():
    """Level 4, events and scripts: the level opens with a script (cmd 4 at
    the start spot) with two lines of dialog, a camera pan to the walker
    spawner and op 16 arming it (it then sends walkers, type 29, along the
    floor); further on a watched enemy (cmd 15) holds the camera on it until
    it is beaten; then enemy waves (cmd 11, path rows in tiles); a persistent
    hint (cmd 16 kind 5) before the exit."""
    mp = room(66)
    mp.fill(17, 8, 20, 8, 1)           # ledge x 272..335, top y 128, above the path
    # the end walls are player-only barriers (code 10): the wave enemies, which start 5 px
    # past the map's right side and leave past its left side, land on the floor there
    mp.fill(0, 0, 0, 10, 10)
    mp.fill(65, 0, 65, 10, 10)
    lv = new_level(4, mp, [(17, 2), (5, 3), (6, 2), (10, 2), (14, 3), (11, 3), (29, 4)])
    lv.ev(event(4, (24, 96, 70, 207), params=b8(0)))
    watched = 2     # slot of the patroller below
    lv.ev(event(15, (400, 96, 440, 207), (330, 0), b8(watched)))
    lv.ev(event(11, (700, 96, 720, 207), params=b8(3, 11, 11, 11)))
    lv.ev(hint((860, 96, 900, 207), 5))
    lv.ev(exit_event(1000, 96, 1040, 207))
    lv.act(player())
    # the spawner stands on a ledge over the path and sends walkers right
    spawner = lv.act(actor(29, 304, 128, extra=b8(-2, 0)))
    assert lv.act(ground_enemy(5, 470, wander=2, rng=6)) == watched
    lv.act(coin(560))
    lv.act(coin(760))
    lv.scripts = [script(
        op_dialog(24, "前面有敌人，小心！"),
        op_pan(220, 0),
        op_dialog(-30, "按确认键攻击，上键跳跃。"),
        op_follow(),
        op_init(spawner, 0),
        op_controls_on())]
    return lv


def level5():
    """Level 5, the flyer (type 9, slot 0): the view scrolls on its
    own; flying enemies (type 9 in other slots), coins in the air, a cannon
    (8) and a walker standing on towers; the exit needs no ground contact.
    The code keeps the camera 64 px below the map top, so the map is 288 px
    high."""
    mp = Map(99, 18)
    mp.fill(0, 16, 98, 17, 1)
    for c in (30, 55, 80):
        mp.fill(c, 12, c + 1, 15, 1)   # towers
    lv = new_level(5, mp, [(9, 4), (17, 6), (29, 1), (8, 1), (20, 3), (13, 2)])
    lv.ev(exit_event(1500, 0, 1580, 287))
    lv.act(actor(9, 40, 150))
    for x, y in ((300, 120), (620, 200), (940, 110)):
        lv.act(actor(9, x, y, flip=True, extra=b8(-1, 0)))
    for x, y in ((200, 140), (240, 140), (500, 110), (700, 150), (900, 180), (1200, 130)):
        lv.act(coin(x, y))
    lv.act(actor(29, 1288, 192, flip=True, extra=b8(0, 1)))
    lv.act(actor(8, 496, 192, flip=True, extra=b8(0)))
    return lv


def level6():
    """Level 6, the arena: two fighters (6, 7) and a patroller (5), coins on a
    jump-through ledge and a health item; a checkpoint before them."""
    mp = room(66)
    mp.fill(18, 10, 24, 10, 2)         # jump-through ledge
    lv = new_level(6, mp, [(17, 3), (18, 1), (5, 1), (6, 1), (7, 1), (14, 1), (11, 2)])
    lv.ev(checkpoint(420, (410, 96, 430, 207)))
    lv.ev(exit_event(1000, 96, 1040, 207))
    lv.act(player())
    lv.act(coin(330, 150))
    lv.act(coin(360, 150))
    lv.act(ground_enemy(6, 600))
    lv.act(ground_enemy(7, 720))
    lv.act(ground_enemy(5, 850, wander=3, rng=6))
    lv.act(actor(18, 940, FLOOR - 4))
    lv.act(coin(960))
    return lv


# Question duel texts: 21 questions, 21 answers "1@2@3@4"; the right answer
# sits at the position GameScene.correctAnswers names (the 21st is never shown).
QUIZ = [
    ("一年有几个月？", "十个@十二个@十一个@十三个"),
    ("一周有几天？", "五天@六天@八天@七天"),
    ("太阳从哪边升起？", "西边@北边@东边@南边"),
    ("一天有多少小时？", "十二@二十@二十四@三十"),
    ("水在多少度结冰？", "一百度@五十度@十度@零度"),
    ("一米等于多少厘米？", "十@一千@五十@一百"),
    ("中国的首都是哪里？", "上海@广州@北京@南京"),
    ("彩虹有几种颜色？", "五种@六种@七种@八种"),
    ("一小时有多少分钟？", "三十@一百@四十@六十"),
    ("熊猫最爱吃什么？", "鱼@肉@竹子@苹果"),
    ("三角形有几条边？", "两条@四条@三条@五条"),
    ("一斤等于几两？", "十两@八两@十二两@五两"),
    ("春节在哪个季节？", "夏天@秋天@雨季@冬天"),
    ("地球绕着什么转？", "月亮@火星@金星@太阳"),
    ("一打是多少个？", "十个@六个@二十个@十二个"),
    ("人有几颗心脏？", "两颗@三颗@零颗@一颗"),
    ("蜘蛛有几条腿？", "四条@六条@十条@八条"),
    ("最大的海洋是哪个？", "太平洋@大西洋@印度洋@北冰洋"),
    ("一年有几个季节？", "两个@三个@四个@五个"),
    ("十加十等于几？", "十@十五@三十@二十"),
    ("一加一等于几？", "二@三@四@五"),
]
CORRECT = [2, 4, 3, 3, 4, 4, 3, 3, 4, 3, 3, 1, 4, 4, 4, 4, 4, 1, 3, 4, 1]


def quiz_block(texts):
    """21 entries {3 ignored bytes, s16 len, len bytes UTF-16LE}."""
    out = b""
    for t in texts:
        b = utf16(t)
        assert 4 <= len(b) <= 127, t
        out += b"\0\0\0" + s16(len(b)) + b
    return out


def level7():
    """Level 7, the question duel: player variant 26 (slot 0), opponent Enemy
    36 (slot 1), judge (slot 2, a plain sprite), spectator Turret 31 (slot 5).
    Script 2 runs on a won duel, script 3 on a lost one (player anim 18, which
    costs a life and retries). The exit covers the player's spot; it can fire
    only after a won duel. The camera is fixed at the bottom of the map."""
    mp = room()
    lv = new_level(7, mp, [(36, 1), (1, 1), (31, 1), (16, 1)])
    lv.ev(exit_event(24, 96, 56, 207))
    lv.act(player(40, FLOOR, 26), cell=None)
    lv.act(actor(36, 136, FLOOR, flip=True, extra=b8(-1)), cell=None)
    lv.act(actor(1, 88, 120), cell=None)
    lv.act(actor(1, 0, 0), cell=None)
    lv.act(actor(1, 0, 0), cell=None)
    lv.act(actor(31, 88, FLOOR, extra=b8(0)), cell=None)
    lv.start = [0, 1, 2, 5]
    for (q, a), k in zip(QUIZ, CORRECT):
        assert a.count("@") == 3
    lv.scripts = [quiz_block(q for q, _ in QUIZ), quiz_block(a for _, a in QUIZ),
                  script(op_dialog(24, "我赢了！"), op_controls_on()),
                  script(b"\x08" + s16(0) + s16(18))]
    return lv


def level8():
    """Level 8, the fixed-camera defence (view at 50,46): stepping forward
    starts the periodic spawner (cmd 13, jumping bombs of type 10 come from
    the right), a later step stops it (cmd 14); the exit lies inside the view.
    The map is 256 px high so the view need not be clamped."""
    mp = Map(33, 16)
    mp.fill(0, 14, 32, 15, 1)
    mp.fill(0, 0, 0, 15, 1)
    mp.fill(32, 0, 32, 15, 1)
    lv = new_level(8, mp, [(10, 6)])
    fl = 224
    # x = byte22 * 100 + byte23, y = byte24
    lv.ev(event(13, (60, 150, 120, 255), params=b8(1, 44, 200)))   # spawn at 144,200
    lv.ev(event(14, (186, 150, 190, 255)))
    lv.ev(exit_event(200, 150, 220, 255))
    lv.act(actor(0, 90, fl, extra=b8(0)))
    return lv


# explosion.bin: 16 frames of 5 x 8 cells spawned above the view, one frame
# per rising shell: '2' a falling coin, '1' a falling shell, '0' nothing.
EXPLOSIONS = []
for _k in range(16):
    cells = ["0"] * 40
    cells[(_k * 3) % 5] = "2"
    cells[5 + (_k * 2 + 1) % 5] = "2"
    if _k % 4 == 3:
        cells[10 + _k % 5] = "1"
    EXPLOSIONS.append("".join(cells).encode())


def level9():
    """Level 9, the special player (variant 21, coin rain): the camera is
    fixed at 13,70. Standing at the start runs script 0, which ties the
    player to the mortar (Turret 31 mode 3) with a 30 s countdown (op 16
    code 7). Holding the confirm key charges and fires; each shell that
    leaves the view drops one frame of explosion.bin (coins and shells).
    When the countdown ends (or after 16 frames) script 1 runs: a line of
    text and a slide onto the exit (op 17 speed, op 11 wait)."""
    mp = Map(33, 18)
    mp.fill(0, 16, 32, 17, 1)
    mp.fill(0, 0, 0, 17, 1)
    mp.fill(32, 0, 32, 17, 1)
    lv = new_level(9, mp, [(31, 1), (16, 6), (17, 12)])
    fl = 256
    lv.ev(event(4, (80, 150, 120, 287), params=b8(0)))
    lv.ev(exit_event(150, 150, 170, 287))
    lv.act(actor(0, 100, fl, extra=b8(21)))
    mortar = lv.act(actor(31, 130, fl, extra=b8(3, 0)))   # shells drift 6 px/tick left
    lv.scripts = [script(op_dialog(24, "按住确认键蓄力开炮！"), op_init(0, 7, mortar, 30)),
                  script(op_dialog(24, "金钱雨停了，过关！"),
                         op_motion(0, 1, 4, 0), op_wait(15))]   # slide 60 px onto the exit
    return lv


def build_levels():
    return [level0(), level1(), level2(), level3(), level4(), level5(), level6(),
            level7(), level8(), level9()]


def main():
    os.makedirs(OUT, exist_ok=True)
    levels = build_levels()
    write("s.bin", pack([lv.bytes() for lv in levels]))
    write("m.bin", pack([lv.map.bytes() for lv in levels]))
    write("a.bin", pack([sprite_set(t) for t in range(45)]))

    # t.bin: sheets by cache id; ids not listed share the default sheet
    sheets = {10: pixel_sheet(sheet10_frames()), 31: pixel_sheet(SHEET31),
              36: pixel_sheet(SHEET36), 37: pixel_sheet(SHEET37),
              41: pixel_sheet(SHEET41), 38: pixel_sheet(TILES), 0: pixel_sheet(TILES)}
    for pid in range(24, 31):
        sheets[pid] = pixel_sheet(PORTRAIT)
    sheets[1] = pixel_sheet(sheet10_frames()[:8])   # default for every other id
    chunks = [sheets.get(i) for i in range(45)]
    write("t.bin", pack(chunks, {i: 1 for i in range(45) if i not in sheets}))

    write("string.bin", pack([text_page(p) for p in PAGES]))
    write("sound.bin", pack([midi(60 + 2 * i) for i in range(9)]))
    write("apng.bin", pack([None] * 38 + [png(136, 88, 0x203040, [(8, 8, 120, 72, 0xD8C890), (16, 16, 104, 56, 0x906030)])]))
    write("bpng.bin", pack([None, None, png(176, 64, 0xFFFFFF, [(0, 8, 176, 48, 0x6080A0), (8, 16, 160, 32, 0xD8C890)])]))
    write("moreGame.bin", pack([png(96, 64, c, [(8, 8, 80, 48, 0xFFFFFF)]) for c in (0x3070F0, 0xE03030, 0x20A040)]))
    write("explosion.bin", pack(EXPLOSIONS))


if __name__ == "__main__":
    main()
