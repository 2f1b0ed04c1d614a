#!/usr/bin/env python3
"""Writes the test story scripts (advNNN.CSR, plain; the server encrypts them) into files/.

Format (the story engine's own): "CSR1.00\\0", int32 body offset, (label, offset) int32 pairs, then the body.
Texts are UTF-8 with 0x01 as line break and 0x00 at the end; 志乃多 / ほのか stand for the player's family / given name.
Run once: python3 make_csr.py
"""
import os
import struct

def text(s):
    return b'\x01'.join(line.encode('utf-8') for line in s.split('\n')) + b'\x00'

label = lambda n: b'\x06\x02' + struct.pack('<i', n)       # label marker
speaker = lambda who: bytes([6, 0, who])                     # 0 narration, 1 村主 拓馬
say = lambda s: b'\x06\x01' + text(s)                        # dialogue / narration block
background = lambda bg, v: bytes([2, 0, bg, v])             # bg<200: bg%03d%d.jpg, 200+n: ev%02d%02d.jpg
sprite = lambda chara, pose, face: bytes([2, 4, chara, pose, face])  # centre sprite ch%02d%02d%02d.png
bgm = lambda n: bytes([1, 10, n])                            # bgm%02d.ogg
se = lambda n: bytes([1, 20, n])                             # se%03d.ogg
choice_start, choice_show, chapter_end = b'\x04\x10', b'\x04\x12', b'\x01\x02'
item = lambda s, to: bytes([4, 17, 0]) + text(s) + struct.pack('<i', to)

def script(parts):
    """parts: list of bytes, or (label number, bytes) for a labelled place."""
    body, labels = b'', []
    for part in parts:
        if isinstance(part, tuple):
            labels.append((part[0], len(body)))
            part = part[1]
        body += part
    offset = 12 + 8 * len(labels)
    return (b'CSR1.00\x00' + struct.pack('<i', offset)
            + b''.join(struct.pack('<ii', n, o) for n, o in labels) + body)

SCRIPTS = {
    'adv001.CSR': [  # the prologue: names, a choice with two branches, an event picture
        (1, label(1)), background(1, 1), bgm(1),
        speaker(0), say('　春の朝、志乃多ほのかは猫カフェの扉を開けた。\n　小さな鈴の音が鳴る。'),
        speaker(1), sprite(1, 1, 1), say('いらっしゃいませ、ほのかさん。'),
        speaker(0), say('　店員さんが微笑んだ。'),
        choice_start, item('猫をなでる', 2), item('店を出る', 3), choice_show,
        (2, label(2)), background(201, 1), se(1), speaker(0), say('　猫をなでた。ふわふわだ。'), chapter_end,
        (3, label(3)), speaker(0), say('　今日は店を出ることにした。'), chapter_end,
    ],
    'adv101.CSR': [  # route 1, trial episode
        (1, label(1)), background(2, 1), sprite(1, 1, 1),
        speaker(1), say('拓馬です。よろしく、ほのかさん。'),
        speaker(0), say('　体験版の第１話はここまで。'), chapter_end,
    ],
    'adv102.CSR': [  # route 1, episode 2
        (1, label(1)), background(1, 1),
        speaker(1), say('第２話です。また会えましたね。'),
        speaker(0), say('　二人は並んで歩いた。'), chapter_end,
    ],
    'adv109.CSR': [  # route 1, last episode
        (1, label(1)), background(2, 1),
        speaker(1), say('最終話です。ありがとう、志乃多さん。'),
        speaker(0), say('　物語はここで終わる。'), chapter_end,
    ],
}

if __name__ == '__main__':
    here = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files')
    for name, parts in SCRIPTS.items():
        with open(os.path.join(here, name), 'wb') as f:
            f.write(script(parts))
