#!/usr/bin/env python3
"""Writes the menu script src/main/resources/65536, read by Board and DCSuper.

Screens 0..16 are forms (menus), 17..40 labels (screens GameScene paints), 41..50 item nodes.
Targets: -1 none, -3 back, 0..63 a screen, A(a) = 64 + a runs GameScene.runAction(a) and then
goes to screen a when it is a label or a node (see Board). A label's target is taken on -2.
Groups (what GameScene loads on entering them): 0 base (fonts), 1 level select, 3 platform,
4 menus, 5 level; -1 none.
Format (big-endian): formCount, labelCount, nodeCount, groupCount, first screen; per screen
group, int offset (-1 none). Form: itemCount, layout, align flags, mode, int title, art,
title flags, left key, left extra target (255 none), right key, right extra target, items:
  0 item: int text, art, target     1 choice: int text, art, count, int texts, art, target
  2 slider: int text, art, value, max, target           4 text: int text, art
Art is one byte 0 (none). Label: target. Node: target if hasFeature, target if not.
"""
import os
import struct

SELECT, YES, BACK, EXIT, NO = 0, 2, 3, 6, 7
NONE, BACKT = -1, -3


def A(action):
    return 64 + action


def item(text, target):
    return (0, text, target)


HIDDEN = item(-1, NONE)  # a slot GameScene.isActionAllowed hides

# form id: (group, layout, align, mode, (left key, extra), (right key, extra), items)
FORMS = {
    0: (4, 0, 3, 2, (SELECT, None), (EXIT, 40), [       # main menu; item 0 reads the platform label
        item(-1, 22), HIDDEN, item(1, 2), HIDDEN, item(2, 35), HIDDEN, HIDDEN,
        item(3, 39), item(4, 4), HIDDEN, HIDDEN, item(5, 18), HIDDEN, item(6, 40)]),
    2: (4, 0, 3, 2, (SELECT, None), (BACK, None), [     # play
        item(8, 49), item(9, A(48)), item(10, 36), item(11, 33)]),
    4: (4, 0, 3, 2, (SELECT, None), (BACK, None), [     # options
        HIDDEN, (2, 12, 0, 5, A(53)), HIDDEN, (1, 13, [14, 15], A(54)), HIDDEN, HIDDEN,
        item(16, 6)]),
    6: (4, 1, 3, 4, (YES, A(44)), (NO, 4), [(4, 17)]),  # reset: are you sure?
    9: (5, 0, 3, 2, (SELECT, None), (BACK, A(41)), [    # options in a level (paused); back resumes
        item(18, A(41)), HIDDEN, (2, 12, 0, 5, A(57)), HIDDEN, HIDDEN, item(19, 0),
        (1, 13, [14, 15], A(46))]),
    16: (1, 0, 3, 2, (SELECT, None), (BACK, None),      # level select
         [item(440 + i, A(25)) for i in range(30)]),
}
# label id: (group, target on -2)
LABELS = {18: (4, BACKT), 25: (5, NONE), 33: (4, BACKT), 34: (4, 16), 35: (4, BACKT),
          36: (4, BACKT), 37: (5, 50), 38: (5, NONE), 39: (4, BACKT), 40: (4, NONE)}
for platform in (22, 23, 24, 27, 28):
    LABELS[platform] = (3, BACKT)
for panel in (19, 20, 21, 26, 29, 30, 31, 32):
    LABELS[panel] = (4, BACKT)
# node id: (group, target if GameScene.hasFeature, target if not)
NODES = {41: (5, 25, 25),   # resume
         44: (4, 4, 4),     # reset done
         46: (5, 9, 9),     # banner set in a level
         47: (0, 0, 0),     # first screen: fonts, then the main menu
         48: (4, 38, 38),   # tutorial
         49: (4, 34, 16),   # the story until it was seen, then the level select
         50: (4, 0, 16)}    # after the closing story: all done, or the level select
FORM_COUNT, LABEL_COUNT, NODE_COUNT, GROUP_COUNT, FIRST = 17, 24, 10, 6, 47


def b(v):
    return struct.pack('>b', v) if v < 128 else struct.pack('>B', v)


def i32(v):
    return struct.pack('>i', v)


def form(group, layout, align, mode, left, right, items):
    out = b(len(items)) + b(layout) + b(align) + b(mode) + i32(-1) + b(0) + b(0)
    for key, extra in (left, right):
        out += b(key) + b(255 if extra is None else extra)
    for it in items:
        kind, text = it[0], it[1]
        out += b(kind) + i32(text) + b(0)
        if kind == 0:
            out += b(it[2])
        elif kind == 1:
            out += b(len(it[2])) + b''.join(i32(t) for t in it[2]) + b(0) + b(it[3])
        elif kind == 2:
            out += b(it[2]) + b(it[3]) + b(it[4])
    return group, out


def main():
    count = FORM_COUNT + LABEL_COUNT + NODE_COUNT
    entries = {}
    for sid, f in FORMS.items():
        entries[sid] = form(*f)
    for sid, (group, target) in LABELS.items():
        entries[sid] = (group, b(target))
    for sid, (group, yes, no) in NODES.items():
        entries[sid] = (group, b(yes) + b(no))
    head = b(FORM_COUNT) + b(LABEL_COUNT) + b(NODE_COUNT) + b(GROUP_COUNT) + b(FIRST)
    pos = len(head) + 5 * count
    table, body = b'', b''
    for sid in range(count):
        if sid in entries:
            group, data = entries[sid]
            table += b(group) + i32(pos + len(body))
            body += data
        else:
            table += b(-1) + i32(-1)
    path = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', '65536')
    with open(path, 'wb') as f:
        f.write(head + table + body)


if __name__ == '__main__':
    main()
