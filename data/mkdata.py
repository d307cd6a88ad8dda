#!/usr/bin/env python3
"""Build the game's .dat files from the text sources in data/.

Reads data/game.txt (tile types, special actors, effects, map legend) and
data/rooms/roomNN.txt (one room each, NN = 00..11) and writes, into
src/main/resources/: game.dat, adventure.dat, adventure_lev0_.dat ...
adventure_lev11_.dat (room NN -> adventure_levN_.dat).

Every .dat is a big-endian int32 payload length, then arrays:
short[] = int16 n + n int16, byte[] = int16 n + n int8 (n = 0 means null),
short[][] / byte[][] = int16 n + n such arrays.

Run from anywhere:   python3 data/mkdata.py
Check the output:    python3 data/mkdata.py --check   (decodes the files back)
"""
import glob, os, struct, sys

DATA = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(DATA, '..', 'src', 'main', 'resources')


def arr(values, fmt='h'):            # short[] ('h') or byte[] ('b')
    values = list(values or [])
    return struct.pack('>h%d%s' % (len(values), fmt), len(values), *values)


def arr2(rows, fmt='h'):             # short[][] or byte[][]
    rows = list(rows or [])
    return struct.pack('>h', len(rows)) + b''.join(arr(r, fmt) for r in rows)


def write(name, payload):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>i', len(payload)) + payload)


def lines(path):
    """(key, values) of each 'key: values' line; the map block comes as ('map', rows)."""
    out, rows = [], None
    for line in open(path, encoding='utf-8').read().split('\n'):
        if rows is not None:                      # inside "map:" until a blank line
            if line.strip():
                rows.append(line.strip())
                continue
            out.append(('map', rows))
            rows = None
        line = line.split(' # ')[0].strip()
        if not line or line.startswith('#'):
            continue
        key, _, rest = line.partition(':')
        if key == 'map':
            rows = []
        else:
            out.append((key.strip(), rest.split()))
    if rows is not None:
        out.append(('map', rows))
    return out


def load_game():
    g = {'tiles': {}, 'chars': {}, 'specials': {}, 'effects': {}, 'actors': {}}
    for key, v in lines(os.path.join(DATA, 'game.txt')):
        if key == 'tile':   # id =char flags weight pushX pushY kickX kickY recoil action flag graphics
            g['tiles'][int(v[0])] = [int(x) for x in v[2:11]] + [
                [] if v[11] == '-' else [int(x) for x in v[11].split(',')]]
            if v[1] != '-':
                g['chars'][v[1][1:]] = int(v[0])
        elif key in ('special', 'effect'):
            g[key + 's'][int(v[0])] = [int(x) for x in v[1:]]
        elif key == 'actor':                      # char, record with C R (cell) and T (route)
            g['actors'][v[0]] = v[1:]
        else:
            g[key] = [int(x) for x in v]
    return g


def load_room(path, g):
    r = {'flags': [0] * 16, 'routes': [], 'says': []}
    for key, v in lines(path):
        if key == 'map':
            r['map'] = v
        elif key == 'flags':                      # index=value ...
            for item in v:
                i, x = item.split('=')
                r['flags'][int(i)] = int(x)
        elif key == 'route':                      # id col,row col,row ...
            assert int(v[0]) == len(r['routes']), path + ': routes must come in order'
            r['routes'].append([int(n) for p in v[1:] for n in p.split(',')])
        elif key == 'say':                        # textId triggerCol [mark]
            r['says'].append(v)
        else:
            r[key] = int(v[0])
    rows = r['map'][::-1]                         # row 0 = bottom
    r['tiles'], r['actors'] = [], []
    for y, line in enumerate(rows):
        r['tiles'].append([])
        for x, ch in enumerate(line):
            kind = 'digit' if ch.isdigit() else ch
            if kind in g['actors']:
                rec = g['actors'][kind]
                r['actors'].append([x if t == 'C' else y if t == 'R' else
                                    int(ch) if t == 'T' else int(t) for t in rec])
                ch = '.'
            r['tiles'][-1].append(g['chars'][ch])
    r['dialogues'] = [[int(s[0]), int(s[1])] + mark(r, s[2] if len(s) > 2 else '-', int(s[1]))
                      for s in r['says']]
    return r


def mark(r, what, col):
    """-1,-1 / 'col,row' / the named tile nearest to column col."""
    if what == '-':
        return [-1, -1]
    if ',' in what:
        return [int(n) for n in what.split(',')]
    types = {'exit': (35,), 'pipe': (31,), 'spring': (3,), 'grapple': (2,)}.get(what)
    if types:
        cells = [(x, y) for y, row in enumerate(r['tiles']) for x, t in enumerate(row) if t in types]
    else:                                         # crate: an actor record of kind 3 or 4
        cells = [(a[2], a[3]) for a in r['actors'] if a[0] == 5 and a[1] in (3, 4)]
    return list(min(cells, key=lambda c: (abs(c[0] - col), -c[1])))


def build():
    g = load_game()
    t = [g['tiles'][i] for i in range(len(g['tiles']))]
    column = lambda i: [row[i] for row in t]
    write('game.dat', arr(g['constants']) + b''.join(
        arr(column(i), 'b' if i in (4, 5) else 'h') for i in range(9)) + arr2(column(9))
        + arr2(g['specials'].get(i) for i in range(max(g['specials']) + 1))
        + arr2(g['effects'][i] for i in range(len(g['effects']))))
    titles = []
    for path in sorted(glob.glob(os.path.join(DATA, 'rooms', 'room*.txt'))):
        n = int(os.path.basename(path)[4:6])
        r = load_room(path, g)
        titles.append(r['title'])
        write('adventure_lev%d_.dat' % n, arr([r['quota'], r['alarm'], r['hp'], r['marker']])
              + arr(r['flags'], 'b') + arr2(r['tiles'], 'b') + arr2(r['actors'])
              + arr2(r['routes']) + arr2(r['dialogues']))
    write('adventure.dat', arr(titles) + arr(g['rooms']))


def check():
    """Decode the written files and print what they hold; 'FAIL' marks a broken rule."""
    def reader(name):
        data = open(os.path.join(OUT, name), 'rb').read()
        assert struct.unpack('>i', data[:4])[0] == len(data) - 4, name + ': bad length'
        pos = [4]

        def take(fmt, n):
            v = struct.unpack_from('>%d%s' % (n, fmt), data, pos[0])
            pos[0] += n * struct.calcsize(fmt)
            return list(v)
        one = lambda fmt='h': take(fmt, take('h', 1)[0]) or None
        two = lambda fmt='h': [one(fmt) for _ in range(take('h', 1)[0])] or None
        return one, two, lambda: pos[0] == len(data)
    one, two, done = reader('adventure.dat')
    titles, files = one(), one()
    print('adventure.dat: titles', titles, 'files', files, '' if done() else 'FAIL trailing bytes')
    one, two, done = reader('game.dat')
    tables = [one()] + [one('b' if i in (4, 5) else 'h') for i in range(9)] + [two(), two(), two()]
    print('game.dat: constants', tables[0], '| %d tile types | %d specials | %d effects'
          % (len(tables[1]), len(tables[11]), len(tables[12])),
          '' if done() and all(len(x) == 36 for x in tables[1:11]) else 'FAIL')
    said = []
    for n in range(len(files)):
        one, two, done = reader('adventure_lev%d_.dat' % n)
        settings, flags, tiles, actors, routes, says = one(), one('b'), two('b'), two(), two(), two()
        count = lambda k: sum(1 for a in actors if (a[0], a[1]) == k)
        cells = [t for row in tiles for t in row]
        said += [s[0] for s in says or []]
        bad = [why for why, ok in [
            ('rows', len(set(map(len, tiles))) == 1), ('leo', count((0, 0)) == 1),
            ('exit', cells.count(35) == 1), ('pipe', cells.count(31) == 1),
            ('crate', count((5, 3)) + count((5, 4)) >= 1), ('dispenser', count((3, 8)) >= 1),
            ('flags', len(flags) == 16), ('end', done()),
            ('routes', all(a[7] < len(routes or []) for a in actors))] if not ok]
        print('room %2d: %2dx%-2d quota %2d alarm %2d flags %s | crates %d+%d iron, penguins %d,'
              ' routes %d, lines %s %s' % (
                  n, len(tiles[0]), len(tiles), settings[0], settings[1],
                  [i for i, f in enumerate(flags) if f] or '-', count((5, 3)), count((5, 4)),
                  count((3, 6)), len(routes or []), [s[0] for s in says or []],
                  'FAIL ' + ','.join(bad) if bad else 'ok'))
    print('dialogue ids 42..88 once each, in order:', 'ok' if said == list(range(42, 89)) else 'FAIL')


if __name__ == '__main__':
    if '--check' not in sys.argv:
        build()
    check()
