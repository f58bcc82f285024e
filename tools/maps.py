#!/usr/bin/env python3
"""Writes the maps /m0../m35 into src/main/resources: the 15 levels, the 7 demo maps (15-21)
and the 3 backgrounds (33-35), in the format TileMap and GameScreen.loadLevel read.

A map is drawn in text, one character a 24 px cell: '#' ground; the other characters put an
object on the cell, standing on its bottom edge (x = col * 24 + 12, y = row * 24 + 24):
  P player walking right, Q player walking left, F finish, C checkpoint,
  J jump pad, < left arrow, > right arrow (j ( ) are their inverted forms),
  T teleporter entrance and t its exit (paired in reading order), X bumper, Z freeze,
  S speed, H time stop, B high jump, + clock +20 s, M magnet, W slow, K hopping,
  - clock -20 s, $ bonus, D shield.
Lifts, blocks and the route are given beside the drawing, in cells (col, row):
  lift (col, row, end0, end1, inverted): a 2-cell lift whose top is the top of row `row`,
  its left half on `col`; ends the same way.
  block (kind 4-7, col, row, size index, starts out): top-left cell.
  route: the cells from the player's to the finish's; checkpoints on it count in its order.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# letter: (kind, sub, flag, param)
OBJECTS = {
    'P': (0, 0, 0, 0), 'Q': (0, 0, 4, 0), 'F': (1, 0, 0, 0), 'C': (11, 0, 0, 2),
    'J': (2, 1, 0, 0), 'j': (3, 1, 0, 0), '<': (2, 2, 0, 0), '(': (3, 2, 0, 0),
    '>': (2, 0, 0, 0), ')': (3, 0, 0, 0), 'T': (8, 0, 0, 2), 't': (8, 0, 0, 1),
    'X': (9, 0, 0, 0), 'Z': (10, 0, 0, 0), 'S': (12, 0, 0, 0), 'H': (13, 0, 0, 0),
    'B': (14, 0, 0, 0), '+': (15, 0, 0, 0), 'M': (16, 0, 0, 0), 'W': (17, 0, 0, 0),
    'K': (18, 0, 0, 0), '-': (19, 0, 0, 0), '$': (20, 0, 0, 0), 'D': (21, 0, 0, 0),
}


def cell(col, row):
    return col * 24 + 12, row * 24 + 24


def lift_point(col, row):
    return col * 24 + 24, row * 24 + 12


def level(index, art, route, lifts=(), blocks=()):
    rows, cols = len(art), len(art[0])
    tiles = bytearray()
    records = []
    teleports = {'T': [], 't': []}
    for r, line in enumerate(art):
        assert len(line) == cols, (index, r)
        for c, ch in enumerate(line):
            tiles.append(1 if ch == '#' else 0)
            if ch in OBJECTS:
                kind, sub, flag, param = OBJECTS[ch]
                records.append((kind, sub) + cell(c, r) + (flag, param))
                if ch in teleports:
                    teleports[ch].append(cell(c, r))
    nodes = []  # (x, y, links)
    # Teleporters first, so that a route node on the same cell never hides the entrance's link.
    for a, b in zip(teleports['T'], teleports['t']):
        n = len(nodes)
        nodes += [(a[0], a[1], [n + 1]), (b[0], b[1], [n])]
    for col, row, end0, end1, inverted in lifts:
        x, y = lift_point(col, row)
        records.append((3 if inverted else 2, 3, x, y, 0, 0))
        n = len(nodes)
        nodes += [(x, y, [n + 1, n + 2]), lift_point(*end0) + ([n],), lift_point(*end1) + ([n],)]
    for kind, col, row, size, out in blocks:
        records.append((kind, 0, col * 24, row * 24, (4 if kind in (4, 6) else 2) if out else 0, size))
    first = len(nodes)
    for i, (c, r) in enumerate(route):
        links = ([first + i - 1] if i > 0 else []) + ([first + i + 1] if i < len(route) - 1 else [])
        nodes.append(cell(c, r) + (links,))
    data = bytes([cols, rows]) + bytes(tiles) + bytes([len(records)])
    for kind, sub, x, y, flag, param in records:
        data += struct.pack('>bbhhbb', kind, sub, x, y, flag, param)
    data += bytes([len(nodes)])
    for x, y, links in nodes:
        data += struct.pack('>hhB', x, y, len(links)) + bytes(links)
    with open(os.path.join(OUT, 'm%d' % index), 'wb') as f:
        f.write(data)


def background(index, art):
    """A background map: 'o' a near hill tile (3), '.' a far hill tile (4), ' ' sky."""
    data = bytes([len(art[0]), len(art)]) + bytes({'o': 3, '.': 4}.get(ch, 0) for line in art for ch in line)
    with open(os.path.join(OUT, 'm%d' % index), 'wb') as f:
        f.write(data)


E = '.'


def floor(width, *rows):
    """The rows of a 12-row map: empty rows on top, then the given rows."""
    return [E * width] * (12 - len(rows)) + list(rows)


# Levels 0-4 bring in one gadget each: jump pads, lifts with checkpoints, arrows and inverted
# gadgets, blocks, inverted blocks.
level(0, floor(28,
    '..P.....J.....J#....$....F..',
    '#########.##################',
    '#########.##################',
    '#########.##################'),
    route=[(2, 8), (8, 8), (14, 8), (20, 8), (25, 8)])
level(1, floor(30,
    '..P...C.........C.......F.....',
    '##########..##################',
    '##########..##################',
    '##############################'),
    route=[(2, 8), (6, 8), (11, 8), (16, 8), (24, 8)], lifts=[(10, 9, (10, 10), (10, 9), False)])
level(2, floor(30,
    '.......................F......',
    '..>P...<...j##################',
    '##############################',
    '##############################',
    '##############################'),
    route=[(3, 8), (7, 8), (11, 8), (16, 7), (23, 7)])
level(3, floor(30,
    '..P.......$...........F.......',
    '#######..#####################',
    '#######..#####################',
    '#######..#####################'),
    route=[(2, 8), (8, 8), (16, 8), (22, 8)], blocks=[(4, 7, 9, 0, False), (5, 15, 6, 0, True)])
level(4, floor(30,
    '..P......................X....',
    '###########..#################',
    E * 30,
    E * 30,
    '.........................F....',
    '##############################',
    '##############################'),
    route=[(2, 5), (12, 5), (12, 9), (25, 9)], blocks=[(6, 11, 6, 0, False), (7, 18, 7, 0, False)])
# Level 5 brings in teleporters and bumpers; 6-10 mix what came before.
level(5, ['................#.............'] * 8 + [
    '.XP.........T...#...t.....F...',
    '##############################',
    '##############################',
    '##############################'],
    route=[(2, 8), (12, 8), (20, 8), (26, 8)])
level(6, floor(30,
    '..P...C.J.......$.........F...',
    '#########.####################',
    '#########.####################',
    '#########.####################'),
    route=[(2, 8), (6, 8), (12, 8), (20, 8), (26, 8)], blocks=[(4, 13, 6, 0, True)])
level(7, floor(30,
    '..P....<........C...)....F....',
    '##########..##################',
    '##########..##################',
    '##############################'),
    route=[(2, 8), (11, 8), (16, 8), (25, 8)], lifts=[(10, 9, (10, 10), (10, 9), False)])
level(8, ['..............#...............'] * 8 + [
    '..P.......T...#...t...$...F...',
    '#######..#####################',
    '#######..#####################',
    '#######..#####################'],
    route=[(2, 8), (10, 8), (18, 8), (26, 8)], blocks=[(4, 7, 9, 0, False)])
level(9, floor(30,
    '..P...C..J...........C....F...',
    '##########.#####..############',
    '##########.#####..############',
    '################..############'),
    route=[(2, 8), (6, 8), (9, 8), (16, 8), (21, 8), (26, 8)], lifts=[(16, 9, (16, 10), (16, 9), False)])
level(10, floor(30,
    '.F.....P....X.................',
    '##############################',
    '##############################',
    '##############################'),
    route=[(7, 8), (12, 8), (1, 8)], blocks=[(4, 4, 6, 0, True)])
# Levels 11-13 bring in the power-ups, level 14 the traps.
level(11, floor(37,
    '..........................#..........',
    '..........................#..........',
    '..P..S........J.....B..J..#........F.',
    '###############...###################',
    '###############...###################',
    '###############...###################'),
    route=[(2, 8), (14, 8), (20, 8), (26, 5), (35, 8)])
level(12, floor(34,
    '..........$...$...$...............',
    E * 34,
    '..P...M..............K...........F',
    '########################.##.######',
    '########################.##.######',
    '########################.##.######'),
    route=[(2, 8), (10, 6), (18, 6), (22, 8), (33, 8)])
level(13, floor(30,
    '..P...D.......X.....X.....F...',
    '##############################',
    '##############################',
    '##############################'),
    route=[(2, 8), (14, 8), (20, 8), (26, 8)])
level(14, floor(41,
    '..P..W......+..Z........-..H.......C....F',
    '#########..###################..#########',
    '#########..###################..#########',
    '#########..##############################'),
    route=[(2, 8), (10, 8), (20, 8), (30, 8), (35, 8), (40, 8)],
    blocks=[(4, 9, 9, 0, False)], lifts=[(30, 9, (30, 10), (30, 9), False)])

# The demo maps (LEVEL_COUNT + position in GameScreen.demoLevels), each laid out for its script:
# the scripts' markers point at the gadgets their key presses switch.
level(15, [E * 18] * 5 + [
    '................#.',
    '................#.',
    '.......P....j...#.',
    '#############.####',
    E * 18,
    '..F...............',
    '#######<.#########',
    '#######..#########',
    '##################'],
    route=[(7, 7), (12, 7), (13, 10), (8, 10), (2, 10)], lifts=[(7, 11, (7, 12), (7, 11), True)])
level(16, [E * 16] * 6 + [
    '.P..J...........',
    '#####...........',
    E * 16,
    '.......J.....F..',
    '########.#######',
    '########.#######'],
    route=[(1, 6), (4, 6), (7, 9), (13, 9)])
level(17, floor(20,
    '.P.......J...<...F..',
    '##########.#########'),
    route=[(1, 10), (9, 10), (13, 10), (17, 10)])
level(18, ['................#.............'] * 8 + [
    '.XP.........T...#...t.....F...',
    '##############################',
    '##############################',
    '##############################'],
    route=[(2, 8), (12, 8), (20, 8), (26, 8)])
level(19, floor(16,
    '...P...J.....F..',
    '########.#######',
    '################'),
    route=[(3, 9), (7, 9), (13, 9)])
level(20, [E * 16] * 7 + [
    '.P..J...........',
    '#####...........',
    E * 16,
    '.........J...F..',
    '##########.#####'],
    route=[(1, 7), (4, 7), (9, 10), (13, 10)])
level(21, floor(24,
    '........)......Q..J...F.',
    '###################.####'),
    route=[(15, 10), (8, 10), (18, 10), (22, 10)])

for index, top in ((33, 4), (34, 6), (35, 8)):
    background(index, [' ' * 16] * top + ['  ..      ...   ', ' ....  ooo.... .', '..oooooooooo....']
               + ['oooooooooooooooo'] * (9 - top))
