#!/usr/bin/env python3
"""Writes the game's resources, in their plainest working form, beside this script.

    python3 src/main/resources/gen_data.py

Standard library only. Every layout follows the code that reads it (GameScreen.java):
big-endian values as java.io.DataInputStream reads them. Images are plain PNGs of one or a
few colours. Texts are Chinese, like the code's own strings.
"""
import os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))

def b(v):  return struct.pack(">b", v)      # readByte / readValue(in, 0)
def ub(v): return struct.pack(">B", v)      # readUnsignedByte / readValue(in, 3)
def s(v):  return struct.pack(">h", v)      # readShort / readValue(in, 1)
def us(v): return struct.pack(">H", v)      # readValue(in, 4)
def i4(v): return struct.pack(">i", v)      # readInt / readValue(in, 2)
def shorts(vals): return b"".join(s(v) for v in vals)

def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)

# ------------------------------------------------------------------ pak container (loadData)
def varint(n):                  # chunk size: 7 bits a byte, low group first, bit 7 = more
    out = bytearray()
    while True:
        out.append((n & 0x7F) | (0x80 if n > 0x7F else 0))
        n >>= 7
        if not n:
            return bytes(out)

def pak(chunks):                # int8 count, count varint sizes, then the chunks back to back
    assert len(chunks) <= 127
    return b(len(chunks)) + b"".join(varint(len(c)) for c in chunks) + b"".join(chunks)

# ------------------------------------------------------------------ PNG (RGBA, 8 bit)
class Img:
    def __init__(self, w, h, rgba=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [list(rgba) * w for _ in range(h)]

    def rect(self, x, y, w, h, rgba, border=None):
        for yy in range(max(0, y), min(self.h, y + h)):
            row = self.px[yy]
            for xx in range(max(0, x), min(self.w, x + w)):
                edge = border and (xx in (x, x + w - 1) or yy in (y, y + h - 1))
                row[xx * 4:xx * 4 + 4] = border if edge else rgba
        return self

    def png(self):
        raw = b"".join(b"\x00" + bytes(r) for r in self.px)
        def chunk(t, d):
            return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
        return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def dark(c): return tuple(v // 2 for v in c[:3]) + (255,)

def figure(color, cells=4, w=24, h=32):
    """A row of `cells` figures (one per facing: up, right, down, left); a dark mark shows the facing."""
    im = Img(w * cells, h)
    for k in range(cells):
        x = k * w
        im.rect(x + 2, 2, w - 4, h - 2, color + (255,), dark(color))
        mx, my = [(w // 2 - 3, 4), (w - 9, h // 2 - 3), (w // 2 - 3, h - 12), (3, h // 2 - 3)][k % 4]
        im.rect(x + mx, my, 6, 6, dark(color))
    return im

# ------------------------------------------------------------------ strings (loadStrings)
def string_chunk(texts):        # int16 count, count int16 UTF-8 lengths, the UTF-8 bytes
    enc = [t.encode("utf-8") for t in texts]
    assert len(enc) * 2 <= 10240 and all(len(e) <= 10240 for e in enc)
    return s(len(enc)) + shorts(len(e) for e in enc) + b"".join(enc)

BASE = {
    # items (name id, description id + 100)
    0: "药水", 100: "恢复50点生命。", 1: "高级药水", 101: "恢复150点生命。",
    2: "解毒草", 102: "解除中毒。", 3: "面包", 103: "恢复20点生命。",
    # equipment (name 200 + id, description 472 + id)
    200: "木剑", 472: "攻击+3。", 201: "布衣", 473: "防御+2。", 204: "铁剑", 476: "攻击+6。",
    # skills (name 791 + id, description 875 + id)
    791: "火球术", 875: "对一个敌人造成火焰伤害。", 792: "火球术", 876: "对一个敌人造成更强的火焰伤害。",
    793: "治疗术", 877: "恢复一名同伴的生命。",
    # enemies (959 + id)
    959: "史莱姆", 960: "蝙蝠",
    # quests: kind-5 names (1093 + id) and quest texts (1149 + id)
    1093: "讨伐史莱姆", 1149: "村长拜托你打败村外原野上的史莱姆。",
    # skill rows as the lists, the upgrade panel and the battle show them (1205 + id): a row is one level
    1205: "火球术 1级", 1206: "火球术 2级", 1207: "治疗术",
    # paid items (names 1289 + id, descriptions 1296 + id): 0 and 2 are in the store (list 7)
    1289: "经验加倍", 1296: "战斗获得的经验加倍。", 1291: "金币礼包", 1298: "获得1000金币。",
    # heroes
    1303: "艾伦", 1304: "莉娜", 1305: "凯", 1306: "米娅", 1361: "艾伦", 1365: "艾伦",
    # records / kind-6 entries (1334 + id) and what each asks (1307 + id)
    1334: "初次冒险", 1335: "击败史莱姆", 1307: "开始一次新的冒险。", 1308: "击败一个敌人。",
    # resources
    1367: "金币", 1368: "消费", 1369: "击败敌人", 1371: "剧情", 1372: "积分", 1373: "积分",
    # messages
    1384: "等级不足，无法装备。", 1385: "没有可强化的装备。", 1386: "该角色不能更换装备。",
    1387: "没有效果。", 1388: "读取这个进度吗？", 1389: "覆盖这个进度吗？", 1390: "保存到这里吗？",
    1391: "保存完成。", 1392: "正在保存……", 1396: "暂无任务。",
    1403: "商店", 1405: "药品", 1406: "道具", 1407: "武器", 1408: "防具",   # key 0: the shop's categories
    1411: "更换", 1412: "强化", 1413: "返回",   # the equipment slot's actions
    1416: "当前等级", 1439: "（无）", 1461: "攻击", 1520: "奖励：",
    1410: "金钱不足。", 1414: "确定强化吗？", 1422: "生命", 1423: "魔法", 1424: "攻击", 1425: "魔攻", 1426: "防御",
    1427: "暴击", 1428: "闪避", 1429: "速度", 1419: "已取消。", 1420: "学会了", 1421: "。",
    1433: "完成。", 1434: "确定退出游戏吗？", 1435: "返回标题画面吗？", 1437: "购买成功。",
    1443: "是", 1444: "否", 1445: "现在还不能骑乘。", 1446: "没有可用的技能。", 1447: "没有可用的物品。",
    1448: "魔法不足。", 1449: "战斗胜利", 1452: "逃跑成功！", 1453: "逃跑失败！", 1454: "无法逃跑！",
    1455: " 获得经验 ", 1456: "获得", 1457: "获得金币", 1458: " 升到等级 ", 1459: "学会了", 1460: "个",
    1465: "没有进度", 1466: "无法使用。", 1467: "无法使用。", 1468: "无法使用。", 1469: "无法使用。",
    1470: "开启声音吗？", 1474: "使用成功。", 1476: "购买数量", 1477: "出售数量", 1478: "总价",
    1479: "全剧终，感谢游玩",      # the ending screen (mode 14), 8 characters a line
    1482: "这里不能存档。",
    1484: "正在加载资源...", 1485: "提示：按5键或确定键与人交谈。", 1486: "提示：左软键打开菜单。",
    1487: "提示：旅店可以恢复体力。", 1488: "提示：存档点可以保存进度。", 1489: "提示：1键查看任务。",
    1490: "提示：3键查看记录。", 1491: "提示：0键打开商店。", 1492: "提示：原野上有怪物出没。",
    1493: "提示：药水可以恢复生命。",
    1494: "任务", 1495: "当前任务", 1496: "其他任务", 1498: "确定", 1499: "返回",
    1501: "名称", 1502: "数量", 1503: "价格", 1504: "名称", 1505: "数量", 1506: "数量",
    1511: "新手", 1515: "条件未达成。",
    1522: "方向键移动，5键交谈。", 1523: "左软键打开菜单。", 1524: "走到敌人身边会进入战斗。",
    1532: "测试数据版本。", 1533: "仅用于验证游戏流程。",
    1547: "已达到购买上限。", 1552: "购买成功！", 1553: "购买失败，未扣费。", 1554: "商城暂未开放。",
    1556: "经验加倍已生效。", 1558: "获得了1000金币。",
    1555: "全军覆没……要重新挑战吗？", 1574: "阶级不足，无法装备。", 1575: "阶级不足，无法装备。",
    1576: "战士",
}
BASE_COUNT = 1600               # the code reads fixed ids up to 1576 + class; a missing id is null
base = [BASE.get(k, "") for k in range(BASE_COUNT)]

# scene texts: script text id k = baseOffset + k (baseOffset = BASE_COUNT)
SCENE_TEXT = [
    [   # scene 0: the village
        "欢迎来到测试村！方向键移动，5键交谈。",            # 0 opening line (new game)
        "你好，旅行者。我有东西送给你。",                   # 1 villager
        "你想要什么？",                                     # 2 choice title
        "药水", "金币",                                     # 3, 4 choice entries
        "给你一瓶药水。", "给你100金币。",                  # 5, 6 answers
        "欢迎光临旅店，好好休息吧。", "体力已完全恢复。",   # 7, 8 innkeeper
        "请帮我打败村外原野上的史莱姆！", "任务已记录。按1键查看。",  # 9, 10 quest-giver
        "这是存档点。",                                     # 11 save point
        "欢迎光临！",                                       # 12 shopkeeper
        "史莱姆就在东边的原野上。",                         # 13 quest-giver, later
    ],
    [   # scene 1: the field
        "村外的原野。小心怪物！",                           # 0
    ],
]

# ------------------------------------------------------------------ db.pak (loadDatabase)
def table(rows, ncols):
    """ReadIntArray2D: int16 columns, int16 rows, one width code per column (0 byte, 1 short,
    2 int), then the values column by column."""
    rows = [list(r) + [0] * (ncols - len(r)) for r in rows]
    assert all(len(r) == ncols for r in rows)
    widths, body = [], b""
    for c in range(ncols):
        col = [r[c] for r in rows]
        w = 0 if all(-128 <= v < 128 for v in col) else 1 if all(-32768 <= v < 32768 for v in col) else 2
        widths.append(w)
        body += b"".join((b, s, i4)[w](v) for v in col)
    return s(ncols) + s(len(rows)) + bytes(widths) + body

def row(n, **cols):             # a row of n zeros with some columns set: row(20, c12=-1)
    r = [0] * n
    for k, v in cols.items():
        r[int(k[1:])] = v
    return r

T0 = [row(6, c0=320, c1=208, c4=3) for _ in range(4)]   # heroes: c0/c1 start x/y, c4 level rows
def level(exp, hp, mp, atk, mag, dfn, spd):   # T2: skill, -, exp, hp, mp, atk, mag, def, crit, evade, speed, script
    return [-1, 0, exp, hp, mp, atk, mag, dfn, 5, 5, spd, 0]
T2 = [level(0, 80, 30, 12, 10, 5, 10), level(20, 100, 40, 15, 12, 6, 11),
      level(30000, 120, 50, 18, 14, 7, 12)] * 4
T2[1][0] = 0                    # level 2 teaches skill 0 (rows are shared by the four heroes)
T1 = [  # enemies: sheet 72+c1, level, gold, exp %, points, hp, mp, atk, mag, def, crit, evade, speed,
        # skill pairs c14..19, drop pairs c20..25, height c26, script row c27 (exp = c4 a battle)
    row(35, c1=0, c2=1, c3=10, c4=20, c5=5, c6=30, c8=8, c10=2, c13=12, c14=-1, c16=-1, c18=-1,
        c20=0, c21=30, c22=-1, c24=-1, c26=48, c27=3),
    row(35, c1=1, c2=1, c3=15, c4=25, c5=5, c6=24, c8=10, c10=1, c13=8, c14=-1, c16=-1, c18=-1,
        c20=-1, c22=-1, c24=-1, c26=48, c27=3),
]
T3 = [  # items: c1 buy, c2 sell, c3 target (0 = own side), c5 use (0 = anywhere), c6/c7 effect
        # (op 1 = +HP), c12 battle script row, c13 stack cap, c14 icon, c15 cost, c16 shop group
    row(17, c1=20, c2=10, c6=1, c7=50, c12=2, c13=99, c15=20, c16=9),
    row(17, c1=60, c2=30, c6=1, c7=150, c12=2, c13=99, c15=60, c16=10),
    row(17, c1=15, c2=7, c6=5, c7=1, c12=2, c13=99, c15=15, c16=7),
    row(17, c1=8, c2=4, c6=1, c7=20, c12=2, c13=99, c15=8, c16=8),
]
T4 = [  # skills: c0 target (1 = enemy), c1 targets (0 or less: up to 3), c2 MP cost, c3..c11 (op, value, chance),
        # c12 upgrade link (-1 none; the next level is the next row), c15 battle script row,
        # c18 price of the next level, c19 effect index
    row(20, c0=1, c1=1, c2=5, c3=7, c4=150, c5=100, c6=6, c7=10, c8=100, c12=1, c15=1, c18=50),
    row(20, c0=1, c1=1, c2=6, c3=7, c4=200, c5=100, c6=6, c7=15, c8=100, c12=-1, c15=1),
    row(20, c0=0, c1=1, c2=8, c3=1, c4=60, c5=100, c12=-1, c15=1),
]
T5 = [[0, -1, 0, -1, 0], [0, 0, -1, 1, 0]]    # formations: c1..c3 enemy ids by place (-1 none); one in c2, two in c1 and c3
T6 = [row(30) for _ in range(47)]              # kind-6 (records) rows; class name 1576 + c29
T7 = [  # equipment: c0 slot, c1..c10 (stat, amount) pairs, c11 buy, c12 sell, c13 level,
        # c14 class mask, c15 link (the forge's result, for its c11), c16 stack cap, c17 icon,
        # c18 rank (4 = any), c19 shop group (the shop lists every fourth row from group 3 to 4
        # as weapons, 5 to 6 as armour); the wooden sword forges into the iron one (row 4)
    row(20, c0=0, c1=2, c2=3, c3=8, c5=8, c7=8, c9=8, c11=50, c12=25, c14=7, c15=4, c16=99, c18=4, c19=3),
    row(20, c0=1, c1=4, c2=2, c3=8, c5=8, c7=8, c9=8, c11=40, c12=20, c14=7, c15=-1, c16=99, c18=4, c19=5),
    row(20, c0=2, c1=8, c3=8, c5=8, c7=8, c9=8, c11=30, c12=15, c14=7, c15=-1, c16=99, c18=4, c19=4),
    row(20, c0=2, c1=8, c3=8, c5=8, c7=8, c9=8, c11=30, c12=15, c14=7, c15=-1, c16=99, c18=4, c19=6),
    row(20, c0=0, c1=2, c2=6, c3=8, c5=8, c7=8, c9=8, c11=80, c12=40, c14=7, c15=-1, c16=99, c18=4, c19=-1),
]
T8 = [[0, 0]]                                  # scene-actor types: c0 -> actor.status[2]
T9 = [[1, 0, 100] for _ in range(4)]           # battle animation scripts: (time, op, operand);
                                               # op 0 at tick 1: the hit, operand = damage percent
def record(req_type, req_value, gold):         # T10: c10..13 two (type, value) requirements,
    return ([-1, 0] * 5 + [req_type, req_value, 5, 0, 0]     # c15..22 four (op, value) rewards
            + [0, gold] + [12, 0] * 3 + [-1, 0, -1, 0, 0])   # (op 0 gold, 12 none)
T10 = [record(3, 30, 100),                     # record 0: a game started (dataTable[30] > 0)
       record(2, 1, 200)]                      # record 1: one enemy beaten (resources[2] >= 1)
T11 = [row(13) for _ in range(7)]              # paid items: c1 amount, c9 sold by SMS, c10 limit,
T11[0] = row(13, c9=1, c10=1)                  # c11 notice 1563, c12 0 = one-off
T11[2] = row(13, c1=1000, c9=1, c10=99, c12=1)
# readIntMatrix (T9) reads the same layout as ReadIntArray2D.
DB = b"".join(table(t, len(t[0])) for t in (T0, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11))

# ------------------------------------------------------------------ maps ("/map<n>.bin")
W, H = 40, 23                   # 640 x 368 pixels
FLOOR, WALL, GRASS, DOOR = 0, 1, 2, 3

def map_bin(ground, solid, door_cells, W=W):
    """int8 layers, int8 tile.pak chunk per layer, int16 W, int16 H, W*H int16 per layer
    (-1 empty; last layer = collision, >= 0 solid), then ceil(W*H/4) bytes of 2-bit flags per layer."""
    g, c = [], []
    for y in range(H):
        for x in range(W):
            wall = (x, y) in solid or x in (0, W - 1) or y in (0, H - 1)
            if (x, y) in door_cells:
                wall = False
            g.append(DOOR if (x, y) in door_cells else WALL if wall else ground)
            c.append(0 if wall else -1)
    layers = [g, [-1] * (W * H), c]
    out = b(len(layers)) + b"".join(b(0) for _ in layers) + s(W) + s(H)
    out += b"".join(shorts(l) for l in layers)
    out += b"\x00" * (((W * H + 3) // 4) * len(layers))
    return out

WALL0 = {(x, 16) for x in range(4, 17)}                 # a wall: tile row 16, columns 4..16
DOOR0 = {(W - 1, 12), (W - 1, 13), (W - 1, 14)}        # east gap in the border -> scene 1
DOOR1 = {(0, 12), (0, 13), (0, 14)}                    # west gap in the border -> scene 0
POND1 = {(x, y) for x in range(24, 28) for y in range(4, 7)}  # a solid block in the field

# ------------------------------------------------------------------ scene.pak (loadActors)
BODY = (-12, -8, 24, 16)        # collision box (x, y, w, h) around the feet (the leader's own box is a point)
TALK = (-12, -32, 24, 40)       # trigger box over the figure, down to the collision box's bottom
DOORWAY = (-8, -40, 16, 48)     # exits: over the three-tile gap in the border
def actor(img, x, y, anim=2, box=BODY, trig=TALK, pairs=()):
    """int8 type, int8 image, int16 animation, int16 x, y, 4 int16 collision box,
    4 int16 trigger box, int8 list count, count int16 (pairs: code/formation, value/weight)."""
    lst = [v for p in pairs for v in p]
    return (b(0) + b(img) + s(anim) + s(x) + s(y) + shorts(box) + shorts(trig)
            + b(len(lst)) + shorts(lst))

SCENES = [
    (0, [actor(17, 128, 112),                           # 0 villager (sheet 10 is never drawn)
         actor(11, 224, 112, pairs=[(0, 20), (1, 60), (100, 50), (101, 40)]),   # 1 shopkeeper
         actor(12, 320, 112),                           # 2 innkeeper
         actor(13, 416, 112),                           # 3 save point
         actor(14, 512, 112),                           # 4 quest-giver
         actor(16, 632, 232, box=(0, 0, 0, 0), trig=DOORWAY),                  # 5 exit east
         actor(15, 544, 320, pairs=[(0, 1)]),           # 6 slime: formation 0
         actor(18, 128, 208)]),                         # 7 elder: talking ends the game
    (1, [actor(16, 8, 232, box=(0, 0, 0, 0), trig=DOORWAY),           # 0 exit west
         actor(15, 320, 304, pairs=[(0, 1)]),           # 1 slime: formation 0 (the top row stays clear)
         actor(15, 448, 288, pairs=[(1, 1)])]),         # 2 slime: formation 1 (slime + bat)
]
SCENE_PAK = [b(m) + b(len(a)) + b"".join(a) for m, a in SCENES]

# ------------------------------------------------------------------ script.pak (loadScriptPak)
ARGC = [7, 0, 0, 5, 4, 3, 2, 5, 3, 1, 3, 2, 3, 4, 1, 0, 8, 3, 3, 2, 3, 3, 0, 0, 2, 2, 4, 4, 1, 3, 6, 5,
        2, 5, 3, 3, 1, 3, 3, 3, 1, 7, 7, 5, 7, 6, 0, 1, 3, 4, 3, 3, 2, 5, 3, 2, 1, 3, 2, 2, 1, 5, 1, 5,
        4, 1, 2, 5, 2]          # argument slots per opcode, as executeCommand reads them

def IF(var, val):  return (0x00, [1, var, 0, 0, 0, val, 0])   # if dataTable[var] == val
ENDIF, END, ELSE = (0x01, []), (0x02, []), (0x0F, [])
def SET(var, val): return (0x03, [var, 6, 0, val, 0])         # dataTable[var] = val
def SAY(text):     return (0x07, [-1, 0, 5, text, 0])         # no portrait, box at the bottom
def GIVE(kind, id_, n): return (0x39, [kind, id_, n])         # 0 item, 1 equipment, 2 gold, 6 record

def section(actor_, kind, cmds, rearm=1):
    return dict(actor=actor_, kind=kind, type=rearm, cmds=cmds)

def script_chunk(sections):
    """int16 n, n int16 bound actor, n int8 kind, n int8 type, n int16 command count,
    all opcodes (int16), then all arguments (int16, ARGC[op] each)."""
    out = s(len(sections)) + shorts(x["actor"] for x in sections)
    out += b"".join(b(x["kind"]) for x in sections) + b"".join(b(x["type"]) for x in sections)
    out += shorts(len(x["cmds"]) for x in sections)
    cmds = [c for x in sections for c in x["cmds"]]
    for op, a in cmds:
        assert len(a) == ARGC[op], (op, a)
    return out + shorts(op for op, _ in cmds) + b"".join(shorts(a) for _, a in cmds)

MUSIC_OPS = True                # op 0x34 writes commandBytes[]: the game must allocate it
def MUSIC(track):               # map music track, battle music track 3
    return [(0x34, [track, 0]), (0x34, [3, 1])] if MUSIC_OPS else []

NEW_GAME = [                    # runs once per game (guard dataTable[30])
    IF(30, 0),
    (0x11, [-1, 1, 1]),                                # hero 0 joins the party and the battle line
    (0x27, [0, 12, 1]), (0x27, [0, 3, 9999]), (0x27, [0, 4, 9999]),   # level 1, full HP/MP
    (0x1D, [-1, 320, 208]),                            # leader start position
    SET(0, 1), SET(1, 1), SET(2, 99),                  # exp factor, gold factor, level cap
    SET(21, 1),                                        # saving from the menu allowed
    SET(22, 1),                                        # the mount (key 9) is available
    GIVE(2, 0, 500), GIVE(0, 0, 3), GIVE(1, 0, 1),    # 500 gold, 3 potions, a wooden sword
    (0x14, [0, 0, 1]),                                 # hero 0 learns skill 0 (火球术)
    GIVE(6, 0, 1), GIVE(6, 1, 1),                      # records 0 and 1
    GIVE(4, 0, 1), GIVE(4, 2, 1),                      # paid items 0 and 2 in the store
    SET(30, 1),
    ENDIF,
]
SCRIPTS = [
    [   # scene 0
        section(0, 4, NEW_GAME + [
            *MUSIC(1),                                 # map music 1, battle music 3
            (0x06, [5, 0]),                            # the exit is an invisible touch area
            (0x22, [6, 60, 1]),                        # a wandering enemy
            (0x1C, [-1]), (0x0B, [-1, 0]), END], rearm=0),
        section(0, 0, [IF(31, 0), SET(31, 1), SAY(0), ENDIF, END], rearm=0),      # opening line
        section(0, 1, [SAY(1), (0x10, [40, 2, 2, 3, 4, 0, 0, 0]),                  # villager
                       IF(40, 0), GIVE(0, 0, 1), SAY(5), ELSE, GIVE(2, 0, 100), SAY(6), ENDIF, END]),
        section(1, 1, [SAY(12), (0x28, [1]), END]),                                # shop
        section(2, 1, [SAY(7), (0x2E, []), SAY(8), END]),                          # inn
        section(3, 1, [SAY(11), (0x37, [0, 17]), (0x37, [5, 0]), END]),            # save point: touch
        section(4, 1, [IF(32, 0), SAY(9), (0x1A, [0, 0, 0, 0]), SET(32, 1), SAY(10),
                       ELSE, SAY(13), ENDIF, END]),                                # quest-giver
        section(5, 2, [(0x04, [1, 48, 216, 1]), END]),                             # -> scene 1
        section(7, 1, [(0x17, []), END]),                                          # elder: ending
    ],
    [   # scene 1
        section(0, 4, NEW_GAME + [
            *MUSIC(2), (0x06, [0, 0]),
            (0x22, [1, 60, 1]), (0x22, [2, 60, 1]),       # two wandering enemies
            (0x1C, [-1]), (0x0B, [-1, 0]), END], rearm=0),
        section(0, 0, [IF(33, 0), SET(33, 1), SAY(0), ENDIF, END], rearm=0),
        section(0, 2, [(0x04, [0, 592, 216, 3]), END]),                            # -> scene 0
    ],
]

# ------------------------------------------------------------------ sound.pak: one MIDI tune a chunk
def midi(notes, program, tempo=500000):
    ev = b"\x00\xff\x51\x03" + tempo.to_bytes(3, "big") + bytes([0, 0xC0, program])
    for n in notes:
        ev += bytes([0, 0x90, n, 96, 96, 0x80, n, 0])   # quarter note at 96 ticks
    ev += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev

TUNES = [midi([60, 64, 67, 72, 67, 64, 60, 60], 0),          # 0 title
         midi([67, 65, 64, 62, 60, 62, 64, 60], 0),          # 1 village
         midi([57, 60, 64, 60, 57, 55, 57, 57], 73),         # 2 field
         midi([64, 64, 71, 64, 62, 62, 69, 62], 30, 300000)] # 3 battle

# ------------------------------------------------------------------ sprite definitions (loadTableEntry)
def sprite_def(sheet, rects, frames, anims, ticks=5):
    """uint8 sheet, uint16 rect count, rects (top, left, w, h), uint8 frame count, pieces per
    frame, pieces (rect, dy, dx, flip), uint8 anim count, frames per anim, frame indexes, ticks,
    (dx, dy) per animation frame. frames: list of piece lists; anims: list of frame lists."""
    out = ub(sheet) + us(len(rects)) + b"".join(shorts(r) for r in rects)
    out += ub(len(frames)) + b"".join(ub(len(f)) for f in frames)
    out += b"".join(shorts(p) for f in frames for p in f)
    out += ub(len(anims)) + b"".join(ub(len(a)) for a in anims)
    seq = [fr for a in anims for fr in a]
    return out + bytes(seq) + bytes([ticks] * len(seq)) + b"\x00\x00" * len(seq)

def grid_sheet(sheet, n, cell, cols):          # HUD sheets: rect k = grid cell k, frame k, anim k
    rects = [((k // cols) * cell, (k % cols) * cell, cell, cell) for k in range(n)]
    return sprite_def(sheet, rects, [[(k, 0, 0, 0)] for k in range(n)], [[k] for k in range(n)])

def figure_sheet(sheet, cw, ch, cells=4, dx=None, dy=None, nanims=40):
    """Figures anchored at the feet: rect k = cell k % cells; frame f shows rect f % cells;
    animation a shows frame a % 16 (0..3 stand, 4..7 walk, 8..15 run: the facing is a % 4)."""
    dx = -cw // 2 if dx is None else dx
    dy = -ch if dy is None else dy
    rects = [(0, (k % cells) * cw, cw, ch) for k in range(16)]
    frames = [[(f % cells, dy, dx, 0)] for f in range(16)]
    return sprite_def(sheet, rects, frames, [[a % 16] for a in range(nanims)])

SPLASH_W, SPLASH_H = 640, 480
BTN = (90, 40)
def splash_sheet():
    """Sheet 9: rect 0 logo, 1 title background, 2..7 the six title entries (new game,
    continue, settings, help, about, exit). Frame 0 = background + logo and frame 1 =
    background, both placed from the screen's top left (the splash sprite stands at 0,0);
    frames 2..7 = one entry centred on the sprite (drawn at 320,300) between the arrows
    (rects 8, 9) over the title's touch areas prev (230,280) and next (375,280); frame 8 is empty.
    Anim 0 = the logo, played once; 1 = background; 2 = empty (while the menu shows)."""
    rects = [(360, 0, 200, 80), (0, 0, 640, 360)] + [(440, k * BTN[0], BTN[0], BTN[1]) for k in range(6)]
    rects += [(360, 220, 45, 45), (360, 280, 45, 45)]
    frames = [[(1, 0, 0, 0), (0, 140, 220, 0)], [(1, 0, 0, 0)]]
    frames += [[(k, -BTN[1] // 2, -BTN[0] // 2, 0), (8, -20, -90, 0), (9, -20, 55, 0)] for k in range(2, 8)] + [[]]
    anims = [[0] * 12, [1], [8]] + [[k] for k in range(3, 9)]
    return sprite_def(9, rects, frames, anims)

def splash_png():
    im = Img(SPLASH_W, SPLASH_H)
    im.rect(0, 0, 640, 360, (20, 30, 70, 255))
    im.rect(120, 60, 400, 90, (60, 90, 160, 255), (200, 200, 255, 255))      # title plate
    im.rect(0, 360, 200, 80, (230, 190, 60, 255), (120, 80, 0, 255))         # logo
    colours = [(220, 80, 80), (80, 180, 80), (80, 120, 220), (200, 160, 60), (160, 80, 200), (120, 120, 120)]
    for k, c in enumerate(colours):                                           # title entries
        im.rect(k * BTN[0], 440, BTN[0], BTN[1], c + (255,), (255, 255, 255, 255))
        for d in range(k + 1):                                                # k+1 dots tell them apart
            im.rect(k * BTN[0] + 8 + d * 12, 456, 8, 8, (255, 255, 255, 255))
    for x in (220, 280):                                                      # arrows < and >
        im.rect(x, 360, 45, 45, (60, 90, 160, 255), (200, 200, 255, 255))
        for i in range(14):
            im.rect(x + 15 + i if x == 220 else x + 29 - i, 382 - i // 2 - 1, 1, i + 2, (255, 255, 255, 255))
    return im

def generic_sheet(sheet):       # any other sheet: one 16x16 cell, every index valid
    return figure_sheet(sheet, 16, 16, cells=1, dx=0, dy=0)

# sheet -> (png, sprite definition)
CHARS = {0: (200, 60, 60), 1: (60, 160, 220), 2: (230, 180, 40), 3: (170, 90, 200),   # party
         18: (200, 200, 200), 17: (90, 170, 90), 11: (210, 130, 50), 12: (120, 110, 220), 13: (80, 220, 220),
         14: (220, 110, 170), 15: (110, 200, 60), 16: (150, 100, 60)}
BATTLERS = {66: (200, 60, 60), 67: (60, 160, 220), 68: (230, 180, 40), 69: (170, 90, 200),
            72: (110, 200, 60), 73: (90, 70, 110)}

def hud_png(cols, rows, colour):
    im = Img(cols * 16, rows * 16)
    for k in range(cols * rows):
        im.rect((k % cols) * 16 + 1, (k // cols) * 16 + 1, 14, 14, colour, (60, 60, 60, 200))
    return im

def build_images():
    imgs = {}
    for k, c in CHARS.items():
        imgs["png%d" % k] = figure(c).png()
    for k, c in BATTLERS.items():
        imgs["png%d" % k] = figure(c, cells=1, w=48, h=48).png()
    imgs["png6"] = Img(32, 16).rect(2, 4, 28, 10, (0, 0, 0, 90)).png()           # shadow
    imgs["png54"] = Img(16, 16).rect(0, 0, 16, 16, (255, 255, 255, 255), (0, 0, 0, 255)).rect(7, 3, 2, 7, (200, 0, 0, 255)).rect(7, 11, 2, 2, (200, 0, 0, 255)).png()
    imgs["png7"] = hud_png(16, 8, (230, 230, 230, 150)).png()                    # HUD / UI sheet
    imgs["png65"] = hud_png(16, 8, (200, 220, 240, 150)).png()                   # sub panel
    imgs["png96"] = (Img(240, 120).rect(0, 0, 120, 120, (255, 255, 255, 60), (255, 255, 255, 160))      # touch pad
                     .rect(120, 0, 40, 40, (255, 200, 0, 160), (255, 140, 0, 255))                       # pad knob
                     .rect(160, 0, 80, 80, (255, 200, 0, 90), (255, 140, 0, 255)).png())                # action button
    imgs["splashAnim"] = splash_png().png()
    return imgs

def build_sprite_defs():
    out = b""
    for sheet in range(107):
        if sheet in (7, 65):
            out += grid_sheet(sheet, 128, 16, 16)
        elif sheet == 9:
            out += splash_sheet()
        elif sheet in CHARS:
            out += figure_sheet(sheet, 24, 32)
        elif sheet in BATTLERS or 66 <= sheet <= 95:
            out += figure_sheet(sheet, 48, 48, cells=1)
        elif sheet == 6:
            out += figure_sheet(6, 32, 16, cells=1, dx=-16, dy=-12)
        elif sheet == 96:                                      # touch pad: frames 0 pad, 1 knob, 2 button, centred
            pads = [(0, 0, 120, 120), (0, 120, 40, 40), (0, 160, 80, 80)]
            out += sprite_def(96, pads, [[(k, -r[3] // 2, -r[2] // 2, 0)] for k, r in enumerate(pads)], [[0], [1], [2]])
        elif sheet == 54:
            out += figure_sheet(54, 16, 16, cells=1, dx=-8, dy=-52)
        elif sheet == 98:                                      # battle backdrop (battle.pak 0)
            out += figure_sheet(98, 640, 360, cells=1, dx=0, dy=0)
        elif sheet >= 99:                                      # portraits
            out += figure_sheet(sheet, 96, 96, cells=1, dx=0, dy=0)
        else:
            out += generic_sheet(sheet)
    return out + ub(255)

def tiles_png():                # tile.pak chunk 0: 0 floor, 1 wall, 2 grass, 3 door
    im = Img(64, 16)
    im.rect(0, 0, 16, 16, (200, 180, 130, 255), (180, 160, 110, 255))
    im.rect(16, 0, 16, 16, (110, 110, 120, 255), (60, 60, 70, 255))
    im.rect(20, 4, 8, 8, (90, 90, 100, 255))
    im.rect(32, 0, 16, 16, (70, 150, 70, 255), (60, 135, 60, 255))
    im.rect(48, 0, 16, 16, (140, 90, 40, 255), (80, 50, 20, 255))
    return im

def main():
    write("string.pak", pak([string_chunk(base)] + [string_chunk(t) for t in SCENE_TEXT]))
    write("db.pak", pak([DB]))
    write("scene.pak", pak(SCENE_PAK))
    write("script.pak", pak([script_chunk(x) for x in SCRIPTS]))
    write("map0.bin", map_bin(FLOOR, WALL0, DOOR0))
    write("map1.bin", map_bin(GRASS, POND1, DOOR1, W=60))   # the field is wider than the screen: the camera scrolls
    write("tile.pak", pak([tiles_png().png()]))
    write("battle.pak", pak([Img(640, 360, (30, 40, 90, 255)).rect(0, 240, 640, 120, (60, 110, 60, 255)).png()]))
    write("portrait.pak", pak([Img(96, 96, (240, 220, 200, 255)).rect(0, 0, 96, 96, (240, 220, 200, 255), (0, 0, 0, 255)).png()]))
    write("sound.pak", pak(TUNES))
    for name, data in build_images().items():
        write(name, data)
    write("SPRITEDEF.bin", build_sprite_defs())

if __name__ == "__main__":
    main()
