#!/usr/bin/env python3
"""Writes the game's binary resources (texts, images, sounds, tiles, sprite sheets) into
src/main/resources. Pictures are placeholders: plain single-colour rectangles."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(height, parts):
    """An RGB PNG made of solid rectangles side by side; parts is a list of (width, 0xRRGGBB)."""
    row = b'\0' + b''.join(bytes([c >> 16, (c >> 8) & 255, c & 255]) * w for w, c in parts)
    width = sum(w for w, c in parts)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height, 9)) + chunk(b'IEND', b''))


def solid(w, h, colour):
    return png(h, [(w, colour)])


# ---------------------------------------------------------------- MIDI

def midi(notes, program=0, tempo=500000):
    """A format 0 Standard MIDI File; notes is a list of (key, ticks) at 96 ticks a quarter note,
    key 0 being a rest."""
    def var(n):
        out = [n & 0x7f]
        n >>= 7
        while n:
            out.insert(0, (n & 0x7f) | 0x80)
            n >>= 7
        return bytes(out)
    track = b'\0\xff\x51\x03' + struct.pack('>I', tempo)[1:] + b'\0' + bytes([0xc0, program])
    rest = 0
    for key, ticks in notes:
        if key == 0:
            rest += ticks
            continue
        track += var(rest) + bytes([0x90, key, 100]) + var(ticks) + bytes([0x80, key, 0])
        rest = 0
    track += var(rest) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- texts

def utf(s):
    data = s.encode('ascii')  # plain ASCII is also valid modified UTF-8
    return struct.pack('>H', len(data)) + data


def string_table(strings):
    checksum = sum(ord(s[0]) for s in strings if s) & 0xffff
    return struct.pack('>H', len(strings)) + b''.join(utf(s) for s in strings) + struct.pack('>H', checksum)


STRINGS = {
    1: 'New game', 2: 'Continue', 3: 'Settings', 4: 'Help', 5: 'About', 6: 'Exit',
    7: 'Turn the sound on?', 12: 'Resume', 15: 'Quit the game?',
    16: 'End this game and go back to the main menu?', 21: 'On', 22: 'Off', 23: 'High scores',
    29: 'End game', 30: 'Game paused.||Press fire to go on.', 33: 'Loading...', 35: 'Total',
    36: 'Level clear', 37: 'Best total',
    40: 'You did it! The walker made it home. Well switched!',
    41: 'Oh no!', 42: 'Fire: try again|Back: main menu', 48: 'Results: a new game clears them.',
    49: 'All bonuses', 50: 'Ready? Press a key', 53: 'Congratulations! You finished every level.',
    54: 'Total score',
}

HELP = ('The walker walks on his own. He falls off edges and turns at walls. '
        'You never steer him: you switch gadgets on and off.||'
        'Key 1: jump pads|Key 2: lifts|Key 3: left arrows|Key 4: right arrows|Key 5: blocks||'
        'Inverted gadgets work the other way round.||'
        'Reach the flag through the checkpoints in order before the clock runs out. '
        'Bonuses give points.||'
        'Left soft key: pause (not in the first level). Right soft key: menu. '
        'During the fly-over of the route, fire skips it.')

TUTORIAL = [
    # 1: before level 1
    'The walker moves by himself. You never steer him.',
    'First the camera flies over the route. Press fire to skip it.',
    'Reach the flag before the time runs out.',
    'Keys 1 to 5 switch the gadgets on and off.',
    'Key 1 switches the jump pads. A jump pad makes him jump.',
    'A switched-off gadget does nothing.',
    # 2: before level 2
    'Key 2 switches the lifts. A lift rides between its ends while it is on.',
    'Checkpoints must be touched in order.',
    'The arrow at the screen edge shows the next checkpoint.',
    # 3: before level 3
    'Key 3 switches the left arrows. They turn him to the left.',
    'Key 4 switches the right arrows. They turn him to the right.',
    'Inverted gadgets are on while their key is off.',
    # 4: before level 4
    'Key 5 switches the blocks. They appear and vanish.',
    'Some gadgets switch only once a run.',
    'Collect every bonus for extra points.',
    # 5: before level 6
    'A teleporter carries him to its exit.',
    'A bumper turns him around.',
    # 6: before level 12
    'Power-ups: speed, high jump, hopping, a shield against bumpers and a magnet for bonuses.',
    # 7: before level 15
    'Freeze stops every gadget for a while.',
    'Slow blocks your keys for a while. Time stop halts the lifts.',
    'Clocks give or take 20 seconds.',
    # 8-17: general tips
    'Watch the fly-over. It shows where to go.',
    'Plan your switches before he gets there.',
    'Switch a gadget off when he must walk past it.',
    'Lifts only move while they are on.',
    'A wall turns him around. Use it.',
    'Blocks can make a bridge or a wall.',
    'Watch the gadget icons. They show what is on.',
    'Some icons show a gadget that cannot be switched now.',
    'Finish fast for a better score.',
    'Bonuses far off the route may not be worth the time.',
    'A shield lets him walk through bumpers.',
    'The magnet pulls in nearby bonuses.',
    'High jump helps to reach tall ledges.',
    'Hopping keeps him jumping. Mind the gaps.',
    'Speed makes him fast. Switch quickly!',
    'Avoid freeze when you need your gadgets.',
    'Pause with the left soft key to think.',
    'A missed checkpoint means going back.',
    'All gadgets of one kind switch together.',
    'An inverted gadget is on when the others are off.',
    'Follow the checkpoints. They lead to the flag.',
    'Try again: every run is the same.',
    'Beat your best total in the high scores.',
    'Some levels need a switch at the last moment.',
    'Keep an eye on the clock.',
    'Do not let him fall off the world.',
    'Use the edge arrow when the checkpoint is off screen.',
    'A lift can carry him over a gap.',
    'The last levels are hard. Take your time.',
    'Well done so far!',
    'Good luck on the next level.',
    'Almost there. Keep going!',
    # 18: after the last level
    'The last flag waves in the wind.',
    'The walker stops and looks back.',
    'So many pads, lifts and arrows behind him.',
    'He never steered himself, yet he got here.',
    'It was you who switched every gadget.',
    'Now he can rest at last.',
    'He waves to say thank you.',
    'Then he turns around...',
    '...and walks on, all by himself. The end.',
]

CREDITS = ('Switch Walk||Programming:|the Switch Walk developers||'
           'Pictures and sounds:|placeholders||Thanks for playing!')


def texts():
    strings = [STRINGS.get(i, '') for i in range(55)]
    assert len(TUTORIAL) == 62
    return utf('Switch Walk') + utf(HELP) + string_table(strings) + string_table(TUTORIAL) + utf(CREDITS)


# ---------------------------------------------------------------- images

def entry(data):
    return b'\0' + struct.pack('>H', len(data)) + data


EMPTY = b'\x80'

IMAGES = [
    solid(120, 60, 0x2060C0), solid(120, 60, 0xC03020), solid(120, 60, 0x208040),  # logos
    solid(112, 40, 0xF0C020),  # title picture, menu icon
    solid(10, 10, 0xFFFFFF),  # [2] scroll arrows
    solid(16, 16, 0x20C020),  # [3] OK
    solid(16, 16, 0x10A010),  # [4] left / yes
    solid(16, 16, 0xE02020),  # [5] no
    solid(16, 16, 0xF08000),  # [6] right / back
    solid(16, 16, 0xFFE000),  # [7] next
    solid(16, 16, 0x00E0C0),  # [8] play
    solid(16, 16, 0xC000C0),  # [9] pause
    solid(24, 16, 0x202020),  # [10] fly-over hint
    None,  # [11] unused
] + [solid(12, 12, 0xFFFFFF)] * 4 + [  # [12..15] panel corners
    solid(3, 12, 0xFFFFFF), solid(12, 3, 0xFFFFFF),  # [16] side, [17] top/bottom strips
    solid(12, 8, 0xFFFFFF), solid(8, 12, 0xFFFFFF), solid(8, 12, 0xFFFFFF),  # [18..20] pointers
] + [solid(8, 8, 0xE0E0E0)] * 4  # [21..24] score-panel corners


# ---------------------------------------------------------------- sprite sheets

PALETTE = [0xE03030, 0x30A0E0, 0x30C040, 0xE0C030, 0xC040C0, 0x40D0D0,
           0xF08030, 0x8060E0, 0xA0A0A0, 0x806040, 0xF080B0, 0x206080]


def sheet(w, h, ox, oy, anims):
    """anims: list of (frameCount, loop, colour), colour being one int or a list, one per frame."""
    head = struct.pack('>BBbbB', w, h, ox, oy, len(anims))
    parts = []
    for frames, loop, colour in anims:
        head += struct.pack('>BB', frames, loop)
        colours = colour if isinstance(colour, list) else [colour] * frames
        parts += [(w, c) for c in colours]
    data = png(h, parts)
    return head + struct.pack('>H', len(data)) + data


def sheets():
    small = 24, 24, -12, -24
    p = {
        0: sheet(16, 24, -8, -24, [(2, 1, c) for c in PALETTE]),
        1: sheet(24, 48, -12, -48, [(2, 1, 0xE02020)]),
        2: sheet(24, 24, -12, -24, [(1, 1, c) for c in
                                    (0x30E030, 0x186818, 0x808080, 0x404040,
                                     0x3080FF, 0x183C78, 0xFF8030, 0x784018)]),
        3: sheet(24, 24, -12, -12, [(15, 0, [0x30D030, 0x808080, 0xD03030] * 5)]),
        4: sheet(16, 16, -8, -16, [(2, 1, 0xFFFFFF), (2, 1, 0x000000)]),
        5: sheet(64, 64, 0, 0, [(1, 1, 0x3060C0)]),
        6: sheet(64, 64, 0, 0, [(1, 1, 0xC06030)]),
        7: sheet(64, 64, 0, 0, [(1, 1, 0x30A060)]),
        8: sheet(24, 32, -12, -32, [(10, 0, 0xFFFFFF), (2, 1, 0xA040E0), (2, 1, 0x40E0E0)]),
        11: sheet(24, 32, -12, -32, [(2, 1, 0x808080), (2, 1, 0xFFE020), (2, 1, 0x3050C0)]),
        15: sheet(*small, [(2, 1, 0xE0E0FF), (2, 1, 0xB0B0E0)]),
        20: sheet(*small, [(2, 1, 0xFFD700), (2, 1, 0x40C040), (2, 1, 0x606060)]),
        22: sheet(16, 16, -8, -8, [(2, 1, 0xFFFF00)] * 8),
        23: sheet(24, 24, -12, -12, [(6, 0, 0xFFFFA0), (6, 0, 0xA0FFFF)]),
        24: sheet(48, 12, -24, -12, [(1, 1, 0x60B0FF), (1, 1, 0x405060)]),
    }
    one = {9: 0xFF4080, 10: 0xA0E0FF, 12: 0xFF6000, 13: 0x8080FF, 14: 0xFFA040,
           16: 0xB0B0B0, 17: 0x806000, 18: 0x80FF80, 19: 0x800000, 21: 0x4040FF}
    for i, c in one.items():
        p[i] = sheet(*small, [(2, 1, c)])
    return p


# ---------------------------------------------------------------- sounds

SOUNDS = [
    midi([(60, 96), (64, 96), (67, 96), (72, 192), (67, 96), (64, 96), (60, 192)], 0),  # 0 menu
    midi([(60, 48), (62, 48), (64, 48), (65, 48), (67, 96), (65, 48), (64, 48),
          (62, 96), (60, 96), (0, 96)], 80),  # 1 play tune
    midi([(67, 48), (69, 48), (71, 48), (72, 48), (74, 96), (72, 48), (71, 48),
          (69, 96), (67, 96), (0, 96)], 81),  # 2 play tune
    midi([(64, 48), (62, 48), (60, 48), (55, 96)], 58),  # 3 fail
    midi([(60, 48)], 0),  # 4 unused
    midi([(60, 48)], 0),  # 5 unused
    midi([(84, 24), (88, 48)], 9),  # 6 bonus
    midi([(76, 12)], 115),  # 7 button
    midi([(90, 24), (84, 24), (78, 48)], 11),  # 8 freeze
    midi([(60, 12), (67, 12), (72, 12), (79, 12), (84, 24)], 98),  # 9 teleport
    midi([(72, 24), (76, 24), (79, 24), (84, 72)], 56),  # 10 finish
]


def main():
    os.makedirs(OUT, exist_ok=True)
    write('l0', texts())
    write('i', b''.join(EMPTY if d is None else entry(d) for d in IMAGES))
    write('s', bytes([len(SOUNDS)]) + b''.join(b'\0' + struct.pack('>H', len(d)) + d for d in SOUNDS))
    write('t', png(24, [(24, 0x8B5A2B), (24, 0xF09020), (24, 0x206020), (24, 0x506070)]))
    for i, data in sheets().items():
        write('p%d' % i, data)


if __name__ == '__main__':
    main()
