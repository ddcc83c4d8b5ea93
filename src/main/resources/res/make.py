"""Writes every resource the game reads from /res/ into this folder.

Run it here with `python3 make.py` (Python 3, standard library only). It writes:

  string.bin  help (0) and about (1) pages
  gut.bin     story pages 0-18
  text.bin    dialogs 0-26, heading and body lines in pairs
  tip.bin     tips 0-7, pairs like the dialogs
  logo.bin    splash pieces 0-3 and the 176 x 204 title picture (4)
  frame.bin   one frame set per actor type 0-29
  bank.bin    entry 12: the HUD pieces (frames 0-14) and box corners (15-18)
  tile.bin    tile strips, one 8-pixel piece per tile kind 0-3
  map.bin     the tile maps
  snd.bin     sounds 0-4
  s.bin       levels 0-21, in the order GameScene.create reads them

Every .bin is packed: a 2-byte entry count, a 4-byte length per entry, then
the entries (all big-endian). Text is UTF-16BE after the FE FF mark, lines
joined by CR LF with none after the last line. The art is plain one-colour
rectangles (placeholders) and the sounds are silent. The story and every
line of text were written for this project.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


# ---------------------------------------------------------------- containers

def packed(entries):
    head = struct.pack('>H', len(entries))
    head += b''.join(struct.pack('>I', len(e)) for e in entries)
    return head + b''.join(entries)


def save(name, entries):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(packed(entries))


def text(lines):
    return b'\xfe\xff' + '\r\n'.join(lines).encode('utf-16-be')


def png(w, h, rects):
    """An RGB PNG; rects are (x, y, w, h, (r, g, b)), painted in order."""
    px = [bytearray(w * 3) for _ in range(h)]
    for x0, y0, rw, rh, rgb in rects:
        for y in range(y0, y0 + rh):
            px[y][x0 * 3:(x0 + rw) * 3] = bytes(rgb) * rw
    raw = b''.join(b'\0' + bytes(row) for row in px)

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def block(w, h, rgb):
    return png(w, h, [(0, 0, w, h, rgb)])


def wav():
    """A tenth of a second of silence: 8 kHz, 8-bit, mono PCM."""
    data = b'\x80' * 800
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + struct.pack('<I', 16)
            + fmt + b'data' + struct.pack('<I', len(data)) + data)


# ---------------------------------------------------------------- text

HELP = [  # 19 lines, 8 to a page
    '【操作】', '左右键：走动', '上键：原地跳起', '1键、3键：向左、向右跳',
    '空中再按跳：再蹬一次', '贴墙时斜跳：蹬墙跳开', '下键：蹲下，再按：前爬',
    '7键、9键：向左、向右滑步', '5键：出拳，连按连击', '滑步时按5键：捡起东西',
    '拿着东西按5键：扔出', '左软键：暂停', '【画面】', '左上：生命值', '右上：手中的东西',
    '下方：首领或同伴的体力', '红心：恢复生命', '红色尖刺：一碰就倒', '蓝线以下：水中']

ABOUT = [  # 11 lines
    '镜湖传说', '', '少年阿岚追回', '镇湖珠的小小冒险。', '', '画面是色块占位，',
    '声音是静音占位，', '文字为本作新写。', '', '版本 1.0', '谢谢游玩！']

GUT = [  # story pages; the line count of each is fixed by the code
    ['镜湖边有一座小村，', '世代守护着镇湖珠。', '少年阿岚和妹妹小鹿', '在湖边长大。',
     '这一夜，湖边亮起了火光。'],
    ['灰衣人带着镇湖珠', '往东边的山里逃去。', '阿岚独自出了村。', '山路上到处是黑袍人',
     '手下的喽啰。', '打倒拦路的人，', '一路向东追下去！'],
    ['走出树林，', '前面就是山口。', '一位樵夫正坐在路边', '歇脚。', '阿岚上前打听消息。'],
    ['第二天一早，', '阿岚走到沼泽边上。', '路边的草丛里', '忽然跳出一个人来。'],
    ['穿过沼泽，', '眼前是一片大湖。', '面具人站在对岸，', '阿岚只好游过去。'],
    ['湖的东岸是铁臂的码头，', '一半已被水淹了。', '铁臂力大无穷，', '拳头对他没有用。'],
    ['铁臂一头栽进水里，', '被呛得爬不起来。', '被他抓来干活的渔夫', '趁机松了绑。',
     '阿岚把铁臂拖上了岸。', '这个大个子', '好像有话要说。'],
    ['渔夫向阿岚道了谢，', '划着小船回家去了。', '铁臂慢慢坐了起来。'],
    ['阿岚没想到，', '小鹿竟会偷偷跟出来。', '他握紧了拳头，', '望向东边的石堡。'],
    ['石堡建在山崖上，', '外墙有重兵把守。', '弓手躲在高处放箭，', '还要小心脚下的机关。'],
    ['木筏顺着暗河', '一路冲出了山腹。', '天边已经泛白，', '兄妹俩终于逃了出来。'],
    ['两人在河边歇息。', '远处的山顶上，', '立着一座黑色的高塔。'],
    ['小鹿说起了被抓后的事。', '独眼把她关在石堡里，', '黑袍人来过一次。', '他戴着面具，',
     '说话的声音很熟悉。', '黑袍人说，镇湖珠', '能让湖水听他的话。', '他要放干镜湖，',
     '去找湖底的宝藏。', '阿岚想起了那个面具人，', '心里有些不安。'],
    ['通往黑塔的山路', '又陡又窄。', '喽啰守着每个路口，', '还有尖刺陷阱。'],
    ['独眼倒在地上，', '再也举不起刀。', '塔顶传来一阵笑声，', '黑袍人就在上面。'],
    ['阿岚在独眼身边', '捡到一包伤药，', '精神为之一振。'],
    ['阿岚登上了塔顶。', '镇湖珠放在石台上，', '发出幽幽的蓝光。', '石台前站着一个人，',
     '正是那晚在村里', '见过的灰衣人。', '他慢慢转过身来。'],
    ['黑袍人倒下了，', '面具摔成了两半。', '阿岚捧起镇湖珠，', '和小鹿一起回到村子。',
     '村长和乡亲们', '早已等在湖边。', '镇湖珠放回湖心，', '湖水又安静了下来。', '太阳升起来了。'],
    ['从那以后，', '镜湖再也没有泛滥过。', '阿岚每天在湖边练拳，', '小鹿吵着要跟他学。',
     '村里的孩子们', '都爱听阿岚讲', '这一路上的故事。', '', '—— 镜湖传说 完 ——', '谢谢游玩！'],
]
# gut page -> number of lines the code pages through (GameScreen screen 17, GameScene.render)
GUT_LINES = {0: 5, 1: 7, 2: 5, 3: 4, 4: 4, 5: 4, 6: 7, 7: 3, 8: 4, 9: 4, 10: 4, 11: 3,
             12: 11, 13: 4, 14: 4, 15: 3, 16: 7, 17: 9, 18: 10}

A, L, M, T, Y, D, C = '阿岚', '小鹿', '面具人', '铁臂', '独眼', '灰衣人', '村长'
DIALOG = [  # (heading, body) pairs; the box reopens when the heading changes
    [(A, '湖边怎么有火光？村子出事了！'), (A, '小鹿，跟在我后面，别乱跑。'), (L, '哥，我不怕，我也会两下子！')],
    [(D, '好个小子……竟把我们全打趴下了。'), (A, '你们是什么人？为什么来抢村子？'),
     (D, '镇湖珠已经送走了。黑袍大人会来找你的！')],
    [(C, '阿岚，他们抢走了镇湖珠，往东边逃了。'), (C, '没有镇湖珠，湖水迟早会淹了村子。'),
     (A, '村长放心，我这就去把它追回来。'), (L, '我也去！'), (A, '不行，你留下照顾村长。')],
    [('樵夫', '年轻人，前面的山路有强盗把守。'), ('樵夫', '昨晚一伙人扛着箱子翻山去了。'), (A, '多谢大叔，我会小心的。')],
    [(A, '天黑了，先在这里歇一晚。'), (A, '……总觉得有人跟着我。')],
    [('喽啰', '站住！黑袍大人有令，谁也不许过去！'), (A, '又是黑袍人的手下。')],
    [(M, '这种小角色，不值得你费力气。'), (A, '你是谁？'), (M, '一个认得路的人。前面是沼泽，跟紧我。'),
     (M, '离我太远，我可不会等你。')],
    [(M, '你比我想的要快。'), (M, '对岸就是铁臂的码头，我先走一步。'), (A, '等等！')],
    [(A, '一阵烟就不见了……这人到底是谁？'), (A, '不管了，先过码头再说。')],
    [(T, '哪来的毛孩子，敢闯我的码头？'), (A, '把镇湖珠交出来！'), (T, '先问问我的拳头！')],
    [(T, '咳咳……我最怕水，竟被你看出来了。'), (A, '镇湖珠在哪里？')],
    [(T, '珠子早送进了石堡。还有……'), (T, '你家那个小丫头，也被独眼抓进去了。'), (A, '小鹿？她怎么会在这里！')],
    [(T, '她偷偷跟着你出了村。'), (T, '我输了，不拦你。石堡在东边。'), (A, '小鹿，等着我！')],
    [(Y, '看好这丫头，我去向黑袍大人复命。'), (T, '是……'), (L, '哥！')],
    [(A, '铁臂，你说过不拦我。'), (T, '我只答应不拦你。带她从地下湖走吧。'), (L, '哥，地下湖边有一只木筏！')],
    [(L, '我先去找木筏，你把守卫打发掉。'), (A, '小心点，别再让人抓住了。')],
    [(L, '木筏在这儿！快上来！'), (A, '坐稳了，顺着水流冲出去！')],
    [(A, '总算出来了。'), (L, '哥，镇湖珠还在黑塔里。')],
    [(L, '我听独眼说，黑袍人要用珠子放干湖水。'), (A, '湖水干了，村子也就完了。')],
    [(A, '小鹿，你在这里等着。'), (L, '嗯。哥，一定要回来。')],
    [(A, '黑塔就在前面，走吧。')],
    [(Y, '你竟然能走到这里。'), (Y, '黑袍大人在塔顶等你，可惜你见不到他了！')],
    [(Y, '可恶……'), (A, '塔顶那人到底是谁？')],
    [(Y, '你早就见过他了……'), (Y, '那个给你带路的人……')],
    [(D, '又见面了，阿岚。'), (A, '是你！那晚在村里的灰衣人！'), (D, '灰衣、面具、黑袍，都是我。'),
     ('黑袍人', '多谢你替我收拾了铁臂和独眼。'), (A, '把镇湖珠还给村子！')],
    [(C, '湖水又清了，这都是阿岚的功劳。'), (L, '哥，你真厉害！')],
    [(A, '镇湖珠回到了湖心。'), (A, '以后，谁也别想再打它的主意。')],
]

H = '提示'
TIPS = [
    [(H, '跳起后在空中再按一次跳，可以再蹬高一截。')],
    [(H, '捡到了东西！按5键把它扔出去。')],
    [(H, '连按5键可以打出三连击。'), (H, '打中敌人后，拳头还会带出气劲。')],
    [(H, '贴在墙上了！按斜跳键可以蹬墙跳开。')],
    [(H, '水里动作变慢，靠近水面时跳得最高。')],
    [(H, '洞口很矮：按下键蹲下，再按下键往前爬。'), (H, '7键、9键滑步，滑步时按5键捡起东西。')],
    [(H, '跟紧面具人！离他太远，下方的体力条会减少。'), (H, '体力条空了，任务就失败了。')],
    [(H, '铁臂怕水！把他引到左边的水坑里。')],
]


def pairs(p):
    return [s for pair in p for s in pair]


# ---------------------------------------------------------------- pictures

LOGO = [block(64, 48, (238, 25, 33)), block(146, 80, (155, 166, 173)), block(104, 30, (70, 90, 140)),
        block(120, 60, (60, 120, 80)), block(176, 204, (20, 40, 80))]

# Bank 12: one picture, pieces at fixed places. Gauge frame f (1-10) is shown at
# 11 - hitPoints, so its width (11 - f) * 6 shrinks as hit points fall.
BANK_PIECES = ([(0, 0, 100, 14)] + [(0, 14, (11 - f) * 6, 6) for f in range(1, 11)]
               + [(64, 14, 20, 8), (88, 14, 31, 14), (120, 14, 10, 10), (0, 30, 176, 12)]
               + [(7 * i, 44, 7, 7) for i in range(4)])
BANK_IMAGE = png(176, 51, [(0, 0, 100, 14, (34, 51, 34)), (0, 14, 60, 6, (220, 40, 40)),
                           (64, 14, 20, 8, (255, 120, 140)), (88, 14, 31, 14, (34, 51, 34)),
                           (120, 14, 10, 10, (230, 200, 60)), (0, 30, 176, 12, (20, 30, 20)),
                           (0, 44, 28, 7, (210, 239, 179))])
BANK12 = bytes([len(BANK_PIECES)]) + bytes(v for p in BANK_PIECES for v in p) + BANK_IMAGE

# Tile strips: piece k is tile kind k (kind 4 draws piece 3). Strip 1 is the lake set.
TILES = [png(32, 8, [(8, 0, 8, 8, (120, 90, 60)), (16, 0, 8, 8, (150, 60, 160)), (24, 0, 8, 8, (200, 40, 40))]),
         png(32, 8, [(8, 0, 8, 8, (70, 100, 130)), (16, 0, 8, 8, (150, 60, 160)), (24, 0, 8, 8, (200, 40, 40))])]


# ---------------------------------------------------------------- frame sets

def s8(v):
    return v & 0xff


def frameset(count, size, origin, box, rgb, alt=None, boxes=None, images=None, length=6):
    """count frames that all draw one w x h rectangle. A position is the actor's point
    (the feet for walkers, the top for platforms); boxes are relative to it."""
    out = bytearray([count])
    for f in range(count):
        b = (boxes or {}).get(f, box)
        a = (alt or {}).get(f, b)
        ix, iy = (images or {}).get(f, origin)
        out += bytes(s8(v) for v in b + a) + bytes([length, s8(ix), s8(iy)])
    return bytes(out) + block(size[0], size[1], rgb)


# Walkers: player 0, enemies and people 1-7 and 9. 23 frames (the player's highest is
# 22); 12 and 13 crouch, 4-6 lie down (the player's 5 only, his 6 jumps); attack frames
# reach 28 px forward with the alt box (enemies 10-12, the player 13-16).
BODY, LOW, LYING = (-7, -30, 7, 0), (-7, -14, 7, 0), (-7, -12, 7, 0)
WALKER_BOXES = {4: LYING, 5: LYING, 6: LYING, 12: LOW, 13: LOW}
WALKER_ALT = {f: (0, -30, 28, 0) for f in (10, 11, 14, 15, 16)}
WALKER_ALT.update({12: (0, -14, 28, 0), 13: (0, -14, 28, 0)})


def walker(rgb, boxes=WALKER_BOXES):
    return frameset(23, (16, 32), (-8, -32), BODY, rgb, WALKER_ALT, boxes)


def thing(w, h, rgb, anchor='feet', alt=None):
    """Objects: 12 frames of one box. anchor feet = bottom centre, top = top centre, mid = centre."""
    y0 = {'feet': -h, 'top': 0, 'mid': -(h // 2)}[anchor]
    return frameset(12, (w, h), (-(w // 2), y0), (-(w // 2), y0, w // 2, y0 + h), rgb, alt)


# Fire jets switch between frames 0 and 1 (2 and 3): the odd frames have no reach.
JET_OFF = {f: (0, 0, 0, 0) for f in range(1, 12, 2)}


FRAMES = [
    walker((240, 240, 220), {5: LYING, 12: LOW, 13: LOW}),  # 0 player; only 5 lies down, 6 jumps
    walker((180, 160, 120)),             # 1 bystander
    walker((200, 60, 60)),               # 2 soldier
    walker((150, 90, 40)),               # 3 Iron Arm
    walker((120, 40, 120)),              # 4 One-Eye
    walker((200, 120, 60)),              # 5 archer
    walker((40, 40, 40)),                # 6 the masked man
    walker((130, 130, 130)),             # 7 man in grey
    thing(6, 6, (255, 200, 0), 'mid', alt={f: (0, 0, 0, 0) for f in range(1, 12)}),  # 8 shot; 1 puff, harmless
    walker((255, 170, 200)),             # 9 Xiao Lu, villagers
    thing(16, 16, (255, 110, 0), alt=JET_OFF),  # 10 fire jet
    thing(16, 16, (90, 70, 50)),         # 11 launcher
    thing(8, 8, (160, 160, 160), 'mid'),  # 12 falling stone
    thing(12, 12, (140, 100, 50), alt={1: (0, 0, 0, 0)}),  # 13 barrel; frame 1 lies still, harmless
    thing(12, 12, (200, 200, 60)),       # 14 switch
    thing(16, 16, (110, 110, 90)),       # 15 block
    thing(16, 32, (80, 80, 70)),         # 16 gate
    thing(24, 16, (150, 120, 80)),       # 17 crate
    thing(64, 8, (160, 120, 60), 'top'),  # 18 raft
    thing(32, 8, (100, 140, 100), 'top'),  # 19 sinking log
    thing(12, 12, (255, 255, 160), 'mid'),  # 20 spark
    thing(10, 10, (255, 60, 90)),        # 21 heart
    thing(32, 8, (140, 110, 70), 'top'),  # 22 plank
    thing(16, 16, (255, 110, 0), alt=JET_OFF),  # 23
    thing(8, 8, (128, 128, 128), 'mid'),  # 24
    thing(16, 16, (128, 128, 128)),      # 25
    # 26 water line: frame 0 spans the screen from the camera (posX is camera + 96),
    # other frames are the splash, centred.
    frameset(12, (176, 3), (-88, -2), (-4, -4, 4, 4), (90, 160, 255), images={0: (-96, 0)}),
    thing(8, 8, (128, 128, 128), 'mid'),  # 27
    thing(16, 16, (128, 128, 128)),      # 28 plain actor
    thing(8, 8, (128, 128, 128), 'mid'),  # 29
]


# ---------------------------------------------------------------- maps

def tilemap(w, h, fills):
    """w x h pixels; fills are (x0, y0, x1, y1, kind) in pixels, multiples of 8. Column 0 is
    a wall: a move's one-tile probe never reaches past the map's left edge, so without it an
    enemy's dash there would not stop."""
    cols, rows = w // 8, h // 8
    g = [bytearray(cols) for _ in range(rows)]
    for x0, y0, x1, y1, k in [(0, 0, 8, h, 1)] + fills:
        for r in range(y0 // 8, y1 // 8):
            for c in range(x0 // 8, x1 // 8):
                g[r][c] = k
    return struct.pack('>HHBB', cols, rows, 8, 8) + b''.join(bytes(r) for r in g)


MAP_DEFS = [
    # 0 field, ground top 272: 16 px step, 40 px wall, thorns (kind 2), low tunnel, spike pit (kind 4)
    (1056, 336, [(0, 272, 1056, 336, 1), (160, 256, 176, 272, 1), (288, 232, 304, 272, 1),
                  (336, 248, 368, 256, 2), (792, 176, 872, 256, 1), (936, 272, 976, 296, 0),
                  (936, 296, 976, 304, 4)]),
    # 1 hall, ground top 208, one ledge
    (352, 240, [(0, 208, 352, 240, 1), (240, 152, 304, 160, 1)]),
    # 2 lake: docks at 280, water (line 296) over a floor at 320 with shoals at 296
    (1056, 336, [(0, 280, 48, 336, 1), (48, 320, 928, 336, 1), (200, 296, 264, 320, 1),
                  (440, 296, 504, 320, 1), (680, 296, 744, 320, 1), (904, 296, 928, 320, 1),
                  (928, 280, 1056, 336, 1)]),
    # 3 flooded dock: land at 256 right of 160, water pit (line 264) with a floor at 280
    (352, 288, [(0, 280, 160, 288, 1), (160, 256, 352, 288, 1)]),
    # 4 underground lake: ledges at 704, pools (line 712) with floors at 728
    (512, 744, [(0, 704, 224, 744, 1), (224, 728, 512, 744, 1), (352, 704, 416, 728, 1)]),
]
MAPS = [tilemap(*m) for m in MAP_DEFS]
MAP_SIZE = [m[:2] for m in MAP_DEFS]


# ---------------------------------------------------------------- levels

def hl(v):
    return [v // 100, v % 100]   # GameScene reads hi * 100 + lo


class Level:
    """objs: (type, x, y, frame byte, b7, b8, b9, b10, where) with where 'cell' (streamed by
    the cell lists), 'init' (spawned at load, kept) or 'none' (never spawned). Walkers stand
    with their feet on a tile top; barrels (13) and launchers (11) float at least 1 px above it,
    since a barrel that meets the ground is removed. A barrel to pick up shows frame 1, which
    has no reach; thrown and launched ones (frame 0) hurt.
    trig: (action, x1, y1, x2, y2, args). extra: pool members on top of the records."""

    def __init__(self, map_id, objs, trig=(), extra=None, lake=False):
        self.map_id, self.objs, self.trig, self.lake = map_id, list(objs), list(trig), lake
        self.extra = dict(extra or {})


def o(t, x, y, f=0, b7=0, b8=0, b9=0, b10=0, where='cell'):
    return (t, x, y, f, b7, b8, b9, b10, where)


def kept(*a, **k):
    return o(*a, where='init', **k)


FLIP = 0x80
PLAY = {13: 1, 20: 4}          # every playable level: thrown object, effects
WATER = {26: 2}                # overlay and the player's splash
FIELD, HALL, LAKE, FLOOD, DEEP = range(5)
P = lambda x, y: kept(0, x, y)  # record 0: the player's start

LEVELS = {
    0: Level(FIELD, [P(40, 272), o(13, 120, 271, 1), o(2, 230, 272, 0, 1, 2), o(2, 420, 272, 0, 0, 3),
                     o(13, 520, 271, 1), o(2, 640, 272, 0, 1, 2), o(21, 720, 272), o(2, 990, 272, 0, 0, 1)],
             [(4, 180, 200, 230, 280, [2]), (5, 740, 200, 780, 280, hl(760) + hl(272) + [1]),
              (0, 900, 200, 930, 280, hl(956) + hl(248) + [1]), (2, 1010, 200, 1050, 280, [0, 12])],
             {**PLAY, 22: 1}),
    1: Level(FIELD, [P(40, 272), o(13, 130, 271, 1), o(2, 230, 272, 0, 1, 2), o(17, 330, 272, 2),
                     o(5, 430, 272, 0, 0, 2), o(11, 520, 264, 0, 5, 0, 40), o(15, 600, 272), o(16, 660, 272),
                     o(10, 740, 272, 0, 0, 0, 1), o(21, 910, 272), o(2, 1000, 272, 0, 0, 1)],
             [(4, 766, 200, 790, 280, [5]), (5, 876, 200, 900, 280, hl(888) + hl(272) + [1]),
              (2, 1010, 200, 1050, 280, [0, 13])],
             {**PLAY, 8: 4, 13: 2}),
    2: Level(FIELD, [P(40, 272), kept(6, 90, 272, 0, 2), o(2, 470, 272, 0, 0, 2), o(13, 550, 271, 1),
                     o(2, 700, 272, 0, 1, 1), o(21, 980, 272)],
             [(4, 40, 200, 120, 280, [6]), (3, 250, 200, 260, 280, [2]), (3, 520, 200, 530, 280, [3]),
              (7, 560, 200, 580, 280, [0]), (3, 770, 200, 790, 280, [0] + hl(990) + hl(272)),
              (2, 1010, 200, 1050, 280, [0, 3])],
             {**PLAY, 8: 2}),
    3: Level(LAKE, [P(24, 280), kept(6, 990, 280), o(21, 470, 296), o(2, 1030, 280, 0, 0, 1), o(13, 940, 279, 1)],
             [(5, 460, 250, 500, 330, hl(470) + hl(296) + [1]), (6, 960, 230, 1000, 290, [7])],
             {**PLAY, **WATER, 8: 1}, lake=True),
    4: Level(FLOOD, [P(230, 256), kept(3, 310, 256, FLIP), o(13, 190, 255, 1)], [],
             {**PLAY, 26: 5}, lake=True),
    5: Level(FIELD, [P(40, 272), o(2, 230, 272, 0, 1, 2), o(5, 430, 272, 0, 0, 2), o(10, 520, 272, 0, 0, 0, 20),
                     o(13, 560, 271, 1), o(2, 620, 272, FLIP, 0, 2), o(21, 700, 272), o(11, 980, 264, 0, 5, 0, 50),
                     o(2, 1000, 272, 0, 0, 1)],
             [(5, 740, 200, 780, 280, hl(760) + hl(272) + [1]), (2, 1010, 200, 1050, 280, [0, 16])],
             {**PLAY, 8: 4, 13: 2}),
    6: Level(DEEP, [P(40, 704), o(2, 180, 704, 0, 0, 2), o(2, 390, 704, FLIP, 0, 1), o(21, 300, 728),
                    kept(18, 464, 704), kept(9, 480, 704, FLIP)]
             + [o(28, 0, 0, where='none')] * 28 + [kept(9, 80, 704)],   # GameScene.render releases record 34
             [(5, 360, 650, 380, 710, hl(370) + hl(704) + [1]), (6, 440, 660, 490, 710, [16])],
             {**PLAY, **WATER}, lake=True),
    7: Level(LAKE, [P(100, 280), kept(18, 96, 280), kept(9, 80, 280), o(5, 420, 240), o(5, 840, 240),
                    o(19, 580, 280), o(19, 860, 280)],
             [(2, 960, 230, 1056, 290, [0, 17])],
             {**PLAY, **WATER, 8: 4}, lake=True),
    8: Level(FIELD, [P(40, 272), o(5, 240, 272, 0, 1, 1), o(2, 450, 272, 0, 0, 3), o(13, 500, 271, 1),
                     o(2, 640, 272, FLIP, 0, 2), o(21, 740, 272), o(19, 956, 272), o(2, 1000, 272, 0, 0, 1)],
             [(5, 760, 200, 780, 280, hl(770) + hl(272) + [1]), (0, 900, 200, 930, 280, hl(956) + hl(240) + [1]),
              (2, 1010, 200, 1050, 280, [0, 9])],
             {**PLAY, 8: 4, 22: 1}),
    9: Level(HALL, [P(60, 208), kept(4, 280, 208, FLIP, 1), o(21, 176, 208), o(13, 120, 207, 1)], [], PLAY),
    10: Level(HALL, [P(60, 208), kept(7, 130, 208, FLIP), kept(6, 330, 208, FLIP, 1), o(21, 250, 208)], [],
              {**PLAY, 8: 6}),
    11: Level(FIELD, [P(300, 272), kept(9, 320, 272)], [], {3: 1, 4: 1, 5: 1, 6: 1, 7: 1, 9: 1, 26: 1}),
    12: Level(HALL, [P(60, 208), kept(1, 120, 208, FLIP)]),
    13: Level(HALL, [P(60, 208)]),
    14: Level(HALL, [P(90, 208), kept(2, 140, 208, FLIP)], [], {6: 1}),
    15: Level(HALL, [P(60, 208), kept(9, 110, 208, FLIP)], [], {3: 1}),
    16: Level(HALL, [P(40, 208), kept(3, 200, 208, FLIP), kept(4, 240, 208, FLIP), kept(9, 150, 208)]),
    17: Level(HALL, [P(60, 208)]),
    18: Level(HALL, [P(60, 208), kept(9, 90, 208, FLIP)]),
    19: Level(HALL, [P(60, 208), kept(21, 100, 208), kept(4, 150, 208, FLIP | 6)]),
    20: Level(HALL, [P(60, 208), kept(9, 90, 208, FLIP)]),
    21: Level(FIELD, [P(300, 272), kept(9, 640, 272, FLIP), kept(9, 660, 272, FLIP)], [], {26: 1}),
}
CELL = {FIELD: (176, 336), HALL: (176, 240), LAKE: (176, 336), FLOOD: (176, 288), DEEP: (256, 744)}


def cells_seeing(map_id, x1, y1, x2, y2, reach=None):
    """Cells (row by row) whose camera positions can show the pixel range x1..x2, y1..y2.
    The camera is the screen's top-left corner, 0..map - screen. With reach, only cells where
    the player, 48 to 128 px right of the camera (GameScreen.updateCamera), stays within 200 px
    of x = reach wherever the camera is in the cell: Missile.afterMove removes a barrel to pick
    up that is further away."""
    (mw, mh), (cw, ch) = MAP_SIZE[map_id], CELL[map_id]
    out = []
    for r in range(mh // ch):
        for c in range(mw // cw):
            cx0, cx1 = c * cw, min((c + 1) * cw - 1, mw - 176)
            cy0, cy1 = r * ch, min((r + 1) * ch - 1, mh - 204)
            if reach is not None and (abs(reach - cx0 - 48) > 200 or abs(reach - cx1 - 128) > 200):
                continue
            if cx0 <= cx1 and cy0 <= cy1 and cx0 <= x2 and cx1 >= x1 - 176 and cy0 <= y2 and cy1 >= y1 - 204:
                out.append(r * (mw // cw) + c)
    return out


def level_bytes(lv):
    (cw, ch), (mw, mh) = CELL[lv.map_id], MAP_SIZE[lv.map_id]
    ncell = (mw // cw) * (mh // ch)
    out = bytearray(struct.pack('>HH', cw, ch))
    out += bytes([2, 0, 1]) if lv.lake else bytes([0])   # mode 2 picks tile strip 1
    out += bytes([0, lv.map_id])
    pools = dict(lv.extra)
    pools[0] = 1
    for t, *_, where in lv.objs[1:]:
        if where != 'none':
            pools[t] = pools.get(t, 0) + 1
    out += bytes([len(pools)]) + b''.join(bytes([t, 0, n]) for t, n in sorted(pools.items()))
    out += bytes([len(lv.trig)])
    for act, x1, y1, x2, y2, args in lv.trig:
        rec = bytes([act]) + bytes(9) + struct.pack('>HHHH', x1, y1, x2, y2) + bytes(args + [0] * (5 - len(args)))
        out += bytes([len(rec) - 18]) + rec
    out += bytes([len(lv.objs)])
    for t, x, y, f, *extra, where in lv.objs:
        rec = struct.pack('>BHHBB', t, x, y, f, 0) + bytes(extra)
        out += bytes([len(rec) - 7]) + rec
    trig_cells = [[] for _ in range(ncell)]
    for n, (act, x1, y1, x2, y2, args) in enumerate(lv.trig):
        # the player is on screen when inside the area; for action 3 it is the escort, up
        # to 150 px ahead of the player, hence the wider reach to the left
        for c in cells_seeing(lv.map_id, x1 - 160, y1, x2 + 8, y2 + 30):
            trig_cells[c].append(n)
    obj_cells = [[] for _ in range(ncell)]
    for n, (t, x, y, *_, where) in enumerate(lv.objs):
        if where == 'cell':
            for c in cells_seeing(lv.map_id, x - 48, y - 48, x + 48, y + 48, x if t == 13 else None):
                obj_cells[c].append(n)
            assert any(n in lst for lst in obj_cells), (t, x)
    initial = [n for n, ob in enumerate(lv.objs) if ob[-1] == 'init']
    for lst in trig_cells:
        out += bytes([len(lst)] + lst)
    out += bytes([len(initial)] + initial)
    for lst in obj_cells:
        out += bytes([len(lst)] + sorted(lst))
    return bytes(out)


# ---------------------------------------------------------------- checks and output

def check():
    assert len(HELP) == 19 and len(ABOUT) == 11 and len(DIALOG) == 27 and len(GUT) == 19
    for n, page in enumerate(GUT):
        assert len(page) == GUT_LINES[n], n
    for t in [HELP, ABOUT] + GUT:
        assert all(len(s) <= 13 for s in t), t
    for d in DIALOG + TIPS:
        assert all(len(h) <= 4 and len(b) <= 24 for h, b in d), d
    for n, lv in LEVELS.items():
        assert lv.objs[0][:1] == (0,) and len(lv.objs) < 128 and len(lv.trig) < 128, n
        for t, x, y, *_ in lv.objs:
            mw, mh = MAP_SIZE[lv.map_id]
            assert 0 <= x < mw and 0 <= y <= mh, (n, t, x, y)


def main():
    check()
    save('string.bin', [text(HELP), text(ABOUT)])
    save('gut.bin', [text(p) for p in GUT])
    save('text.bin', [text(pairs(d)) for d in DIALOG])
    save('tip.bin', [text(pairs(d)) for d in TIPS])
    save('logo.bin', LOGO)
    save('frame.bin', FRAMES)
    save('bank.bin', [b''] * 12 + [BANK12])
    save('tile.bin', TILES)
    save('map.bin', MAPS)
    save('snd.bin', [wav()] * 5)
    save('s.bin', [level_bytes(LEVELS[n]) for n in range(22)])


if __name__ == '__main__':
    main()
