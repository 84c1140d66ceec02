#!/usr/bin/env python3
# Generates the game's placeholder data files D0..D12, SB and BS0.png..BS10.png into
# src/main/resources/game/ (layouts: ../shared/resources.md). Standard library only,
# deterministic. Run from the repository root: python3 tools/make_data.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'game')
files = {}

def be(fmt, *v):
    return struct.pack('>' + fmt, *v)

# ---------------------------------------------------------------- PNG helpers
SIG = b'\x89PNG\r\n\x1a\n'

def chunk(kind, data):
    return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data) & 0xFFFFFFFF)

def ihdr(w, h, ctype):
    return chunk(b'IHDR', be('IIBBBBB', w, h, 8, ctype, 0, 0, 0))

def idat(w, h, pixel):                  # pixel(x, y) -> bytes of one pixel
    raw = b''.join(b'\0' + b''.join(pixel(x, y) for x in range(w)) for y in range(h))
    return chunk(b'IDAT', zlib.compress(raw, 9))

def rgb(c):
    return be('I', c)[1:]

def solid_png(w, h, colour):
    return SIG + ihdr(w, h, 2) + idat(w, h, lambda x, y: rgb(colour)) + chunk(b'IEND', b'')

def chunks(data, pos):                  # parse PNG chunks from pos, checking every CRC
    out = []
    while pos < len(data):
        n, kind = struct.unpack('>I4s', data[pos:pos + 8])
        body = data[pos + 8:pos + 8 + n]
        assert be('I', zlib.crc32(kind + body) & 0xFFFFFFFF) == data[pos + 8 + n:pos + 12 + n], kind
        out.append((kind, body))
        pos += 12 + n
    return out

def check_png(png, w, h, bpp):
    assert png[:8] == SIG
    cs = chunks(png, 8)
    assert cs[0][0] == b'IHDR' and struct.unpack('>II', cs[0][1][:8]) == (w, h) and cs[-1][0] == b'IEND'
    data = b''.join(b for k, b in cs if k == b'IDAT')
    assert len(zlib.decompress(data)) == h * (1 + w * bpp)

def packed_png(size, w, h, palette, index, trns=None):
    """§4: prefix (IHDR, PLTE, tRNS) + IEND, then IDAT, zero padding, trailer T0 T1 T2 0."""
    head = SIG + ihdr(w, h, 3)
    t0 = len(head)
    head += chunk(b'PLTE', b''.join(rgb(c) for c in palette))
    if trns is not None:
        head += chunk(b'tRNS', bytes(trns))
    t2 = len(head)
    data = head + chunk(b'IEND', b'')
    t1 = len(data)
    data += idat(w, h, lambda x, y: bytes([index(x, y)]))
    assert len(data) <= size - 16
    return data + b'\0' * (size - 16 - len(data)) + be('4i', t0, t1, t2, 0)

def unpack_png(data, k=0):              # what MainCanvas.unpackImage builds (l = 0)
    t0, t1, t2 = struct.unpack('>3i', data[-16:-4])
    ln = lambda o: struct.unpack('>I', data[o:o + 4])[0] + 12
    s1, s2, s4 = ln(t2), ln(t0), ln(t1)
    src = t0 if k == 0 else t2 + s1 + (k - 1) * s2
    pre = bytearray(data[:t2])
    pre[t0:t0 + s2] = data[src:src + s2]
    return bytes(pre) + data[t1:t1 + s4] + data[t2:t2 + s1]

# ---------------------------------------------------------------- D0 + BS<n>.png (§3)
COUNTS = [51, 29, 9, 13, 11, 25, 3, 8, 6, 1, 1]
SHEETS = [(32, 32, 0xE04040), (16, 16, 0xF0D020), (16, 16, 0xA040C0), (16, 16, 0x30B040),
          (16, 16, 0x802020), (8, 8, 0xFFFFFF), (64, 32, 0x3060C0), (48, 48, 0xF08020),
          (8, 8, 0xFFFFFF), (64, 48, 0x204080), (64, 48, 0x408020)]

def frame(sheet, i):                    # (srcX, srcY, w, h, anchorX, anchorY)
    if sheet == 0:
        return (0, 0, 28, 5, 14, 2) if i == 24 else (0, 0, 16, 30, 10, 30)
    if sheet <= 4:
        return (0, 0, 16, 16, 8, 16)
    if sheet == 5:
        return (0, 0, 8, 8, 0, 0)
    if sheet == 6:
        return (0, 0, 64, 32, 32, 16)
    if sheet == 7:
        return [(0, 0, 48, 24, 24, 0), (0, 0, 16, 16, 0, 0), (0, 0, 16, 16, 16, 0), (0, 0, 45, 45, 0, 0),
                (0, 0, 32, 32, 16, 16), (0, 0, 32, 32, 16, 16), (0, 0, 8, 8, 4, 4), (0, 0, 8, 8, 4, 4)][i]
    if sheet == 8:
        return (0, 0, 8, 8, 4, 0) if i < 4 else (0, 0, 8, 8, 4, 4)
    return (0, 0, 64, 48, 32, 24)

# Key map (§3.5): key index -> bits; the same table three times.
KEYS = {0x2000: (0, 10, 28), 0x100: (1, 3, 7, 9, 11), 0x04: (2, 18, 23), 0x08: (8, 19, 24),
        0x01: (4, 20, 25), 0x02: (6, 21, 26), 0x10: (5, 15, 27), 0x80: (14, 16)}
keymap = [0] * 35
for bit, idx in KEYS.items():
    for i in idx:
        keymap[i] = bit
d0 = be('11h', *COUNTS)
for s, n in enumerate(COUNTS):
    for i in range(n):
        d0 += be('6h', *frame(s, i))
assert len(d0) == 1906
files['D0'] = d0 + be('105i', *(keymap * 3))
for s, (w, h, c) in enumerate(SHEETS):
    files['BS%d.png' % s] = solid_png(w, h, c)

# ---------------------------------------------------------------- D1..D4, D6 packed PNGs (§4)
def tileset(size, colours):             # 64x16: tile 0 transparent, 1 ground, 2 wall, 3 hurting
    return packed_png(size, 64, 16, [0] + colours, lambda x, y: x // 16, trns=[0])
files['D4'] = tileset(13592, [0x8B5A2B, 0x707070, 0xD02020])
files['D6'] = tileset(13563, [0x6B6B4B, 0x505060, 0xE03060])
files['D1'] = packed_png(12595, 64, 64, [0x70A8D8], lambda x, y: 0)
files['D2'] = packed_png(8438, 64, 48, [0x6090C0], lambda x, y: 0)
files['D3'] = packed_png(1690, 64, 32, [0x40608C], lambda x, y: 0)

# ---------------------------------------------------------------- D5 / D8 block tables (§5)
TILE_CODES = [0, 1, 8, 2]               # tile -> collision code: empty, ground, wall, hurting
BLOCKS = [[0] * 16, [1] * 16, [2] * 16, [3] * 4 + [1] * 12]   # 0 empty 1 ground 2 wall 3 spikes
EMPTY, GROUND, WALL, SPIKES = range(4)
files['D5'] = files['D8'] = (bytes([len(BLOCKS)]) + bytes(sum(BLOCKS, [])) +
                             bytes([len(TILE_CODES) - 1]) + bytes(TILE_CODES))

# ---------------------------------------------------------------- D7 (§7)
files['D7'] = be('42i', *([0, 0, 0x6080C0] * 14))

# ---------------------------------------------------------------- D9 levels (§6)
G = 192                                 # ground top: block row 3 of a 4-row map
SPAWN, DOOR, EXIT, HEALTH, POTION = -1, 0x1000F, 0x1001C, 0x10017, 0x10019
GEM1, GEM2, GEM3, BOX_C, BOX_D, BOX_E = 0x10000, 0x10004, 0x10008, 0x1000C, 0x1000D, 0x1000E
BARRIER, SPRING, COIN, BOSS, ABIL1, ABIL2 = 0x20000, 0x30000, 0x30001, 0x40000, 0x50001, 0x50002
PATROLLED = {0x20001, 0x20003, 0x20005, 0x20007, 0x30003, 0x30005, 0x30007, 0x3000B, 0x3000C, BOSS}
FACING = {0x20003, 0x20007, 0x30005, 0x3000C}   # initGame gives these no 0x08 flag: set it here
HITBOX = {EXIT: 1, BARRIER: 2, BOSS: 13}
HITBOX.update((t, 1) for t in PATROLLED - {BOSS})   # 32 high: the shots fly 23..44 px up
MASK_WORD = {GEM3: 0, GEM2: 1, GEM1: 2, BOX_C: 4, BOX_D: 5, BOX_E: 7, BARRIER: 6, COIN: 6}
GEM_KIND = {GEM1: 1, GEM2: 2, GEM3: 3}  # b1 of a gem: the progress bar it fills (kinds 1-3 only)

def gems(t, x0, n, step=40):
    return [(t, x0 + i * step, GEM_KIND[t], None) for i in range(n)]

def o(t, x, b1=0, patrol=None):
    return (t, x, b1, patrol)

# Each world: map width in blocks, spike columns, part 0 objects, part 1 objects,
# hint items (x, id). Object tuple: (type, x, b1 [, (leftX, rightX) patrol]).
WORLDS = [
    dict(w=40, spikes=[10], items=[(150, 1), (420, 2), (760, 3), (940, 5),
                                   (1150, 6), (1450, 8), (2050, 9), (2300, 10)],
         p0=[o(SPAWN, 96)] + gems(GEM1, 200, 2) + [o(GEM2, 280, 2), o(GEM3, 320, 3), o(BOX_C, 480, 7),
             o(HEALTH, 560), o(DOOR, 1000), o(0x20001, 1400, 0, (1300, 1600))] + gems(GEM1, 1700, 2) +
            [o(EXIT, 2400)],
         p1=[o(DOOR, 1000), o(COIN, 1300), o(SPRING, 1600), o(0x30003, 1800, 0, (1700, 2000)),
             o(COIN, 1900), o(COIN, 2200)]),
    dict(w=60, spikes=[20], items=[(320, 7), (800, 3), (1600, 2)],
         p0=[o(GEM2, 100, 2), o(GEM3, 140, 3), o(GEM1, 180, 1), o(BARRIER, 280), o(SPAWN, 420),
             o(BOX_C, 560, 5), o(BOX_C, 640, 1), o(POTION, 720, 1), o(ABIL2, 900),
             o(0x20003, 1100, 0, (1000, 1200))] + gems(GEM1, 1450, 3) +
            [o(DOOR, 1700), o(0x20001, 2100, 0, (2000, 2300)), o(GEM2, 2500, 2), o(GEM3, 2540, 3),
             o(HEALTH, 2700), o(EXIT, 3600)],
         p1=[o(DOOR, 1700), o(0x30005, 2050, 0, (1950, 2250)), o(COIN, 2400), o(SPRING, 2600),
             o(COIN, 2800), o(COIN, 3200)]),
    dict(w=72, spikes=[15, 40], items=[],
         p0=[o(SPAWN, 96)] + gems(GEM1, 200, 5) + [o(BOX_C, 500, 6), o(0x20001, 700, 0, (600, 880))] +
            gems(GEM1, 1100, 5) + [o(0x20005, 1500, 0, (1400, 1700)), o(BOX_C, 1850, 10), o(HEALTH, 1950),
             o(DOOR, 2200), o(GEM2, 2800, 2), o(GEM3, 2840, 3), o(EXIT, 4400)],
         p1=[o(DOOR, 2200), o(COIN, 2400), o(0x30003, 3000, 0, (2900, 3200)), o(COIN, 3400),
             o(SPRING, 3600), o(COIN, 3800), o(COIN, 4200)]),
    dict(w=80, spikes=[30], items=[],
         p0=[o(SPAWN, 96)] + gems(GEM1, 200, 7) + [o(BOX_D, 560, 2), o(BOX_D, 640, 8),
             o(0x20007, 900, 0, (800, 1050))] + gems(GEM1, 1200, 7) + [o(ABIL1, 1600), o(DOOR, 2200),
             o(GEM2, 2500, 2), o(HEALTH, 2600), o(EXIT, 4900)],
         p1=[o(DOOR, 2200), o(0x30007, 2600, 0, (2500, 2700)), o(COIN, 2800), o(SPRING, 3000),
             o(COIN, 3400), o(COIN, 4000)]),
    dict(w=80, spikes=[25, 50], items=[],
         p0=gems(GEM1, 100, 4) + [o(BARRIER, 300), o(SPAWN, 420), o(BOX_C, 560, 5), o(BOX_D, 640, 6)] +
            gems(GEM1, 900, 5) + [o(0x20005, 1300, 0, (1200, 1450)), o(HEALTH, 1700), o(DOOR, 2200)] +
            gems(GEM1, 2300, 4) + [o(GEM3, 2700, 3), o(EXIT, 4900)],
         p1=[o(DOOR, 2200), o(0x3000B, 2600, 0, (2500, 2800)), o(COIN, 3000), o(COIN, 3600),
             o(0x30005, 3800, 0, (3700, 3950)), o(COIN, 4200)]),
    dict(w=80, spikes=[20, 45], items=[],
         p0=[o(SPAWN, 96), o(BOX_E, 300, 3), o(BOX_E, 380, 9), o(BOX_E, 460, 10)] + gems(GEM1, 700, 4) +
            [o(0x20001, 1500, 0, (1400, 1650)), o(POTION, 1800, 1), o(DOOR, 2200),
             o(0x20003, 2600, 0, (2500, 2750)), o(HEALTH, 3000), o(EXIT, 4900)],
         p1=[o(DOOR, 2200), o(0x3000C, 2600, 0, (2500, 2800)), o(COIN, 3100), o(0x30007, 3400, 0, (3300, 3500)),
             o(COIN, 3700), o(SPRING, 3900), o(COIN, 4300)]),
    # World 7: 0x1000F objects are the boss stage markers (bossMarkers 0, 2 from part 0; 1, 3
    # from part 1), bosses fill bossObjects the same way. Boss n walks to marker n when beaten;
    # marker n+1 and boss n+1 then appear, and marker n is the door to their side. Marker 3 must
    # exist: the end of stage 2 unhides object bossMarkers[3] (object 0, the spawn, if unset).
    dict(w=48, spikes=[], items=[],
         p0=[o(SPAWN, 96), o(HEALTH, 250), o(BOSS, 600, 0, (450, 800)), o(DOOR, 1000),
             o(BOSS, 2000, 0, (1850, 2150)), o(DOOR, 2400), o(EXIT, 2850)],
         p1=[o(BOSS, 1300, 0, (1150, 1450)), o(DOOR, 1700), o(BOSS, 2700, 0, (2550, 2850)), o(DOOR, 2400)]),
]
OBJ_OFFS = [0, 308, 1338, 2446, 3680, 5052, 6448, 6638]
MAP_OFFS = [6638, 6888, 7230, 7642, 8120, 8598, 9080]

def world_block(wi, wd):
    bits = {}
    objs, pats = [[], []], [[], []]
    base = 0
    for part in (0, 1):
        for gi, (t, x, b1, patrol) in enumerate(wd['p%d' % part]):
            word = MASK_WORD.get(t)
            b4 = 0
            if word is not None:            # distinct collected-mask bit per mask word and world
                b4 = bits[word] = bits.get(word, -1) + 1
                assert b4 < 16
            b3 = 1 if t == SPAWN else 0x08 if t in FACING else 0
            y = G - 22 if t == SPAWN else G
            objs[part].append(be('hh', x, y) + struct.pack('8b', 0, b1, t if t < 0 else t & 0xFFFF, b3, b4, 0,
                                                            HITBOX.get(t, 0), t >> 16 if t >= 0 else 0))
            if patrol:
                assert patrol[0] < x < patrol[1]
                pats[part].append(be('3h', base + gi, *patrol))
            assert (patrol is not None) == (t in PATROLLED), (wi, t)
        base += len(objs[part])
    blk = be('4h', len(objs[0]), len(pats[0]), len(objs[1]), len(pats[1]))
    blk += b''.join(objs[0] + pats[0] + objs[1] + pats[1]) + be('h', len(wd['items']))
    for x, ident in wd['items']:        # hint item: x, y little-endian, w, h, kind 14, id
        blk += struct.pack('<HHbbbb', x, G - 64, 24, 64, 14, ident)
    return blk

def world_map(wd):
    w, h = wd['w'], 4
    cells = [[EMPTY] * w for _ in range(h - 1)] + [[SPIKES if c in wd['spikes'] else GROUND for c in range(w)]]
    for row in cells:
        row[0] = row[-1] = WALL
    return bytes([w, h]) + bytes(sum(cells, []))

d9 = bytearray()
for wi, wd in enumerate(WORLDS):
    blk = world_block(wi, wd)
    assert len(d9) <= OBJ_OFFS[wi] and OBJ_OFFS[wi] + len(blk) <= OBJ_OFFS[wi + 1], (wi, len(blk))
    d9 += b'\0' * (OBJ_OFFS[wi] - len(d9)) + blk
for wi, wd in enumerate(WORLDS):
    m = world_map(wd)
    assert len(d9) <= MAP_OFFS[wi] and (wi == 6 or MAP_OFFS[wi] + len(m) <= MAP_OFFS[wi + 1])
    d9 += b'\0' * (MAP_OFFS[wi] - len(d9)) + m
files['D9'] = bytes(d9)

# ---------------------------------------------------------------- D10 strings and pages (§8)
T0 = ['-', 'Start', '-', 'OK', 'Back', 'Play', 'Options', 'Help', 'About', 'Exit',
      'How to play', 'Controls', 'Language', 'Sound', 'No', 'Yes', 'Continue', 'New game',
      'Start a new game in this slot?', '%0 %1', 'Sound?', 'Off', 'On', 'World %0',
      'Resume', 'Main menu', 'Exit game', 'Quit level']
T1 = ['-'] * 50
T1[9] = 'Enter your name'
T1[11] = ('4 and 6 or left and right: walk. 2 or up: jump. 5 or fire: attack, and use a door. '
          '0 or *: change attack. Right soft key: pause.')
T1[12] = 'Walk to the right, collect gems and coins, open boxes and find the exit.'
T1[13] = ('Stand on a door and press 5 to reach the other side of a world. '
          'Collect all its coins to open the next world.')
T1[14:20] = ['Empty', 'Controls', 'Not all coins found. Try again!', 'Level complete!',
             'You beat the game! Well done!', 'Thank you for playing']
T1[21] = 'Choose a slot'
T1[25] = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 '
T1[26:36] = [' 0', '1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
T1[45:50] = ['%0', '%1', '%2', '%3', '%4']
T2 = ['-'] * 19                         # 6..8: suffixes of hint id 2 (world 1 / world 2 / world 1)
T2[6:9] = ['Press 5 next to a box to open it.', 'Each bomb breaks one barrier.',
           'Press 0 to switch to your new attack.']
T3 = ['-'] * 19                         # hint texts, shown in the order the hints are taken
T3[0:11] = ['Walk with 4 and 6. Jump with 2.',
            'Boxes hold gems, bombs and more.',
            'Gems fill your power bars. 25 gems give more power.',
            'Stand on a door and press 5 to go to the other side.',
            'This is the other side of the world. Collect all its coins.',
            'Watch out for the red spikes on the ground.',
            'Enemies hurt you. Jump over them or attack them.',
            'Go back through the door and walk on to the exit.',
            'Barriers block your way. Only a bomb breaks them.',
            'Some boxes only open when your power is high enough.',
            'New items give you new attacks.']
T3[17] = 'You found all the coins! The next world is open.'
TABLES = [T0, T1, T2, T3]
LANGS = ['English', 'English 2', 'English 3', 'English 4', 'English 5']
HIT = [(-8, -16, 16, 16)] * 16
HIT[1], HIT[2], HIT[13], HIT[14], HIT[15] = (-8, -32, 16, 32), (-8, -96, 16, 96), (-29, -48, 50, 48), \
    (0, 0, 16, 16), (0, 0, 16, 16)      # 2: barrier, too tall to jump over
PAGES = [[(0, i) for i in range(5, 10)], [(0, 0)], [(0, 10), (0, 11)], [(0, 12), (0, 13)],
         [(0, 14), (0, 15)], [(0, 16), (0, 17)], [(0, 18), (0, 14), (0, 15)], [(0, 19)],
         [(0, 20), (0, 21), (0, 22)], [(0, 21), (0, 22)], [(0, 0)], [(0, 0)], [(0, 23)],
         [(0, 24), (0, 25), (0, 26)], [(0, 27)], [(1, i) for i in range(45, 50)]]

def strz(strings):
    for s in strings:
        assert s and all(32 <= ord(c) < 127 for c in s), s
    return b''.join(s.encode('ascii') + b'\0' for s in strings)

d10 = bytearray(struct.pack('64b', *sum(HIT, ()))) + strz(LANGS)
index = bytes([10])
for t in TABLES:
    index += bytes([len(t)]) + be('bh', 10, len(d10)) * 5
    d10 += strz(t)
assert len(d10) < 9106 and len(index) == 65
d10 += b'\0' * (9106 - len(d10)) + index
for p in PAGES:
    d10 += be('h', len(p)) + b''.join(be('H', (t << 10) | i) for t, i in p)
files['D10'] = bytes(d10)

# ---------------------------------------------------------------- D11, D12 (§9)
files['D11'] = be('19i', *[(3 << 16) | i for i in range(19)])
flags = [0] * 30
flags[10] = flags[17] = flags[20] = 0x10  # first row is a title, not selectable
for tab in (3, 4, 5, 6, 7, 8, 10, 11, 12, 14, 15, 17, 20, 21, 22, 23, 24, 25):
    flags[tab] |= 0x02                    # menus redraw the scrolling background every frame
files['D12'] = be('30i', *flags)

# ---------------------------------------------------------------- SB sound bank (§10)
def midi(note):                         # type-0 MIDI file: one short note
    track = bytes([0, 0x90, note, 100, 48, 0x80, note, 64, 0, 0xFF, 0x2F, 0])
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(track)) + track
sounds = [midi(72), midi(76), midi(60)]
data = b''.join(sounds)
sb = bytes([0]) + be('H', len(data)) + data + bytes([len(sounds)]) + bytes(len(sounds))
pos = 0
for s in sounds:
    sb += be('hh', pos, len(s))
    pos += len(s)
files['SB'] = sb + bytes([1]) + b'audio/midi\0'

# ---------------------------------------------------------------- write, then self-checks
os.makedirs(OUT, exist_ok=True)
for name in sorted(files):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(files[name])

# D0: counts, frame rectangles inside their sheets, frame 24 of sheet 0 wide enough
d0 = files['D0']
assert len(d0) == 2326 and sum(struct.unpack('>11h', d0[:22])) == 157
for s, n in enumerate(COUNTS):
    w, h = SHEETS[s][:2]
    check_png(files['BS%d.png' % s], w, h, 3)
    for i in range(n):
        off = 22 + 12 * (sum(COUNTS[:s]) + i)
        x, y, fw, fh, ax, ay = struct.unpack('>6h', d0[off:off + 12])
        assert 0 <= x and 0 <= y and x + (fw & 0x7FFF) <= w and y + (fh & 0x7FFF) <= h, (s, i)
assert struct.unpack('>6h', d0[22 + 12 * 24:34 + 12 * 24])[2] >= 28
assert all(k != 0 for k in keymap[:10])          # every digit gives some bit (text entry)
# packed PNGs: exact sizes, and the image unpackImage rebuilds decodes
for name, size, w, h in [('D1', 12595, 64, 64), ('D2', 8438, 64, 48), ('D3', 1690, 64, 32),
                         ('D4', 13592, 64, 16), ('D6', 13563, 64, 16)]:
    assert len(files[name]) == size, name
    png = unpack_png(files[name])
    check_png(png, w, h, 1)
    assert b'IDAT' not in png[:struct.unpack('>i', files[name][-8:-4])[0]]
    assert [k for k, _ in chunks(png, 8)][:2] == [b'IHDR', b'PLTE']
# block table: every tile number used has a collision code
blk = files['D5']
assert max(blk[1:1 + 16 * blk[0]]) < blk[1 + 16 * blk[0]] + 1 == len(TILE_CODES)
# D9: parse back every world as loadLevel does
d9 = files['D9']
allowed = {SPAWN, DOOR, EXIT, HEALTH, POTION, GEM1, GEM2, GEM3, BOX_C, BOX_D, BOX_E, BARRIER, SPRING,
           COIN, BOSS, ABIL1, ABIL2} | PATROLLED
seen, kinds = set(), set()
for wi in range(7):
    p = OBJ_OFFS[wi]
    n0, d0n, n1, d1n = struct.unpack('>4h', d9[p:p + 8])
    p += 8
    objs = []
    for part, (n, dn) in enumerate([(n0, d0n), (n1, d1n)]):
        for _ in range(n):
            x, y = struct.unpack('>hh', d9[p:p + 4])
            b = struct.unpack('8b', d9[p + 4:p + 12])
            objs.append((part, b[2] + (b[7] << 16), x, y, b))
            p += 12
        pats = [struct.unpack('>3h', d9[p + 6 * i:p + 6 * i + 6]) for i in range(dn)]
        p += 6 * dn
        for idx, (pt, t, x, y, b) in enumerate(objs):
            if pt == part and t in PATROLLED:
                assert any(q[0] == idx for q in pats), (wi, idx)   # patrol record on its own side
        for q in pats:
            assert objs[q[0]][0] == part and objs[q[0]][1] in PATROLLED and 80 <= q[1] < q[2] <= 64 * 127
    ni = struct.unpack('>h', d9[p:p + 2])[0]
    items = [struct.unpack('<HHbbbb', d9[p + 2 + 8 * i:p + 10 + 8 * i]) for i in range(ni)]
    assert p + 2 + 8 * ni <= OBJ_OFFS[wi + 1]
    assert all(k == 14 and ident not in (-1, 4, 18) for _, _, _, _, k, ident in items)
    assert (ni >= 8) if wi == 0 else (ni == 3) if wi == 1 else (ni == 0)
    mw, mh = d9[MAP_OFFS[wi]], d9[MAP_OFFS[wi] + 1]
    cells = d9[MAP_OFFS[wi] + 2:MAP_OFFS[wi] + 2 + mw * mh]
    assert len(cells) == mw * mh and max(cells) < len(BLOCKS)
    assert all(cells[c + (mh - 1) * mw] != EMPTY for c in range(mw))       # solid floor everywhere
    assert all(cells[r * mw] == WALL and cells[r * mw + mw - 1] == WALL for r in range(mh))
    assert SPIKES in cells or wi == 6
    assert [t for _, t, _, _, _ in objs].count(SPAWN) == 1
    assert len(objs) <= 127 and [t for _, t, _, _, _ in objs].count(EXIT) == 1
    for part, t, x, y, b in objs:
        assert t in allowed, hex(t)
        assert 64 + 16 <= x <= 64 * mw - 80, (wi, x)                        # between the walls
        col = x // 64
        assert cells[col + (mh - 1) * mw] == GROUND and y == (G - 22 if t == SPAWN else G)
        seen.add(t)
        if t in (BOX_C, BOX_D, BOX_E):
            kinds.add(b[1])
        if t == SPAWN:
            assert b[2] == -1 and b[7] == 0 and b[3] == 1 and part == 0
    # at most 25 objects per 520-px draw window of one side and per 264-px initGame window
    for x0 in range(0, 64 * mw, 8):
        for part in (0, 1):
            assert sum(1 for pt, _, x, _, _ in objs if pt == part and x0 <= x < x0 + 520) <= 25
        assert sum(1 for _, _, x, _, _ in objs if x0 <= x < x0 + 264) <= 25
    doors = [(pt, x) for pt, t, x, _, _ in objs if t == DOOR]
    if wi < 6:                          # every door has its twin on the other side
        assert sorted(x for pt, x in doors if pt == 0) == sorted(x for pt, x in doors if pt == 1) != []
        assert any(t == COIN for _, t, _, _, _ in objs)
    else:                               # boss world: markers and bosses per initGame's slots
        cnt = lambda pt, ty: sum(1 for q, t, _, _, _ in objs if q == pt and t == ty)
        assert cnt(0, DOOR) == 2 and cnt(1, DOOR) == 2 and cnt(0, BOSS) == 2 and cnt(1, BOSS) == 2
        assert objs[0][1] == SPAWN      # bossObjects[4] stays 0, so initGame hides object 0
        assert not any(t == COIN for _, t, _, _, _ in objs)
assert seen == allowed, [hex(t) for t in allowed - seen]
assert kinds == {1, 2, 3, 5, 6, 7, 8, 9, 10}
# D10: layout and every page entry names an existing string
d10 = files['D10']
assert d10[9106] == 10 and len(d10) == 9171 + sum(2 + 2 * len(p) for p in PAGES)
p = 9107
for t, strings in enumerate(TABLES):
    n, f, off = d10[p], d10[p + 1], struct.unpack('>h', d10[p + 2:p + 4])[0]
    assert f == 10 and off < 9106 and d10[off:].split(b'\0')[:n] == [s.encode() for s in strings]
    assert d10[p + 1:p + 16] == d10[p + 1:p + 4] * 5
    p += 16
assert d10[64:].split(b'\0')[:5] == [s.encode() for s in LANGS]
assert len(T0) >= 28 and len(T1) >= 50 and len(T2) == len(T3) == 19
for pg in PAGES:
    assert 1 <= len(pg) <= 12 and all(i < len(TABLES[t]) for t, i in pg)
assert [(t << 10) | i for t, i in PAGES[15]] == list(range(0x042D, 0x0432))
assert all((v >> 16) == 3 and (v & 0xFFFF) < len(T3) for v in struct.unpack('>19i', files['D11']))
assert len(files['D7']) == 168 and len(files['D12']) == 120
# SB: walk it the way loadResources does
sb = files['SB']
n = struct.unpack('>H', sb[1:3])[0]
q = 3 + n
assert sb[q] == 3 and sb[q + 1:q + 4] == bytes(3)
for i in range(3):
    off, ln = struct.unpack('>hh', sb[q + 4 + 4 * i:q + 8 + 4 * i])
    assert sb[3 + off:3 + off + 4] == b'MThd' and off + ln <= n
assert sb[q + 16:] == b'\x01audio/midi\0'
for name in sorted(files):
    print('%-9s %6d' % (name, len(files[name])))
