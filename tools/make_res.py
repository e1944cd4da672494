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
    L, R, Tp, B = spec["box"]
    for a in range(spec["anims"]):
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
     "旗帜处会记录进度，",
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


def level_basic(n):
    """Minimal level: a closed 528x208 room, the player, two coins, the exit
    at the right end."""
    mp = room()
    lv = Level(n, mp)
    lv.pool(0, 1)
    lv.pool(17, 2)
    if n == 1:
        lv.pool(5, 3)   # level 1's ending runners
    lv.ev(exit_event(480, 96, 520, 207))
    lv.act(player())
    lv.act(actor(17, 200, 168))
    lv.act(actor(17, 320, 168))
    return lv


# ---------------------------------------------------------------------------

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


def level_quiz(n):
    """Question duel: player variant 26 (slot 0), opponent Enemy 36 (slot 1),
    judge (slot 2), spectator Turret 31 (slot 5). Script 2 = won, 3 = lost.
    The exit covers the player's spot; it can fire only after a won duel."""
    mp = room()
    lv = Level(n, mp)
    for t in (0, 36, 1, 31):
        lv.pool(t, 1)
    lv.ev(exit_event(24, 96, 56, 207))
    lv.act(player(40, 176, 26), cell=None)
    lv.act(actor(36, 136, 176, flip=True, extra=b8(-1)), cell=None)
    lv.act(actor(1, 88, 120), cell=None)
    lv.act(actor(1, 0, 0), cell=None)
    lv.act(actor(1, 0, 0), cell=None)
    lv.act(actor(31, 88, 176, extra=b8(0)), cell=None)
    lv.start = [0, 1, 2, 5]
    for (q, a), k in zip(QUIZ, CORRECT):
        assert a.count("@") == 3 and len(a.split("@")) == 4
    lv.scripts = [quiz_block(q for q, _ in QUIZ), quiz_block(a for _, a in QUIZ),
                  bytes([0x12]),                       # won: controls on
                  bytes([0x08, 0, 0, 0x12, 0])]        # lost: player anim 18
    return lv


def level_fixed(n):
    """Levels 8, 9: fixed camera; the exit lies inside both views."""
    lv = Level(n, room())
    lv.pool(0, 1)
    lv.ev(exit_event(140, 96, 170, 207))
    lv.act(player(96, 176))
    return lv


def build_levels():
    return [level_basic(i) for i in range(7)] + [level_quiz(7), level_fixed(8), level_fixed(9)]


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
    write("explosion.bin", pack([b"0" * 40 for _ in range(16)]))


if __name__ == "__main__":
    main()
