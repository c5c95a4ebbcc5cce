#!/usr/bin/env python3
"""Packs the app's resources with Debian's aapt so that every id equals the committed R.java.

res/values/public.xml pins each resource to the id that R.java gives it. R.java gives anim the
first type id (0x7f01) and attr the third (0x7f03), but Debian's aapt (aapt1) stops with "First
type is not attr!" unless attr is the first type. So this packs a copy of res/ whose public.xml
swaps the two type ids, then swaps them back in the package: the type chunks' ids, the two names
in the type string pool, and every reference into the two types in resources.arsc and in the
compiled XML files (the manifest included).

Usage: aapt_pack.py OUT.apk MANIFEST RES_DIR ASSETS_DIR [FRAMEWORK_APK]
"""
import os, re, shutil, struct, subprocess, sys, tempfile, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def swapper(a, b):
    def swap_id(v):
        if v >> 24 == 0x7f:
            t = (v >> 16) & 0xff
            if t == a: return (v & 0xff00ffff) | (b << 16)
            if t == b: return (v & 0xff00ffff) | (a << 16)
        return v
    return swap_id


def fix_u32(buf, at, swap_id):
    buf[at:at + 4] = struct.pack('<I', swap_id(struct.unpack_from('<I', buf, at)[0]))


def fix_value(buf, at, swap_id):
    # Res_value: size(2) res0(1) dataType(1) data(4); (dynamic) references and attributes.
    if buf[at + 3] in (0x01, 0x02, 0x07, 0x08):
        fix_u32(buf, at + 4, swap_id)


def string_at(buf, pool, index):
    """(offset, byte length) of string index of the ResStringPool chunk at pool."""
    hsize = struct.unpack_from('<H', buf, pool + 2)[0]
    flags, start = struct.unpack_from('<II', buf, pool + 16)
    at = pool + start + struct.unpack_from('<I', buf, pool + hsize + 4 * index)[0]
    if flags & 0x100:                              # UTF-8: utf16 length, utf8 length, bytes
        at += 2 if buf[at] & 0x80 else 1
        n = buf[at]
        if n & 0x80:
            n = ((n & 0x7f) << 8) | buf[at + 1]
            at += 1
        return at + 1, n
    return at + 2, 2 * struct.unpack_from('<H', buf, at)[0]


def arsc(data, a, b):
    buf, swap_id = bytearray(data), swapper(a, b)
    at = struct.unpack_from('<H', buf, 2)[0]
    while at < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, at)
        if ctype == 0x0200 and struct.unpack_from('<I', buf, at + 8)[0] == 0x7f:
            # The type string pool names the types in id order: swap the two names.
            pool = at + struct.unpack_from('<I', buf, at + 268)[0]
            pa, na = string_at(buf, pool, a - 1)
            pb, nb = string_at(buf, pool, b - 1)
            if na != nb:
                sys.exit('aapt_pack: the names of types %d and %d differ in length' % (a, b))
            buf[pa:pa + na], buf[pb:pb + nb] = bytes(buf[pb:pb + nb]), bytes(buf[pa:pa + na])
            c = at + hsize
            while c < at + size:
                ctype2, hsize2, size2 = struct.unpack_from('<HHI', buf, c)
                if ctype2 in (0x0201, 0x0202):     # type and type spec chunks: id at byte 8
                    t = buf[c + 8]
                    buf[c + 8] = b if t == a else a if t == b else t
                if ctype2 == 0x0201:
                    entries(buf, c, hsize2, swap_id)
                c += size2
        at += size
    return bytes(buf)


def entries(buf, chunk, hsize, swap_id):
    count, start = struct.unpack_from('<II', buf, chunk + 12)
    for i in range(count):
        o = struct.unpack_from('<I', buf, chunk + hsize + 4 * i)[0]
        if o == 0xffffffff:
            continue
        e = chunk + start + o
        esize, flags = struct.unpack_from('<HH', buf, e)
        if flags & 0x0001:                         # a bag: parent, count, then (name, value)s
            fix_u32(buf, e + 8, swap_id)
            m = e + esize
            for _ in range(struct.unpack_from('<I', buf, e + 12)[0]):
                fix_u32(buf, m, swap_id)
                fix_value(buf, m + 4, swap_id)
                m += 12
        else:
            fix_value(buf, e + esize, swap_id)


def xml(data, a, b):
    if len(data) < 8 or struct.unpack_from('<H', data, 0)[0] != 0x0003:
        return data
    buf, swap_id = bytearray(data), swapper(a, b)
    at = struct.unpack_from('<H', buf, 2)[0]
    while at < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, at)
        if ctype == 0x0180:                        # resource map: ids of attribute names
            for p in range(at + hsize, at + size, 4):
                fix_u32(buf, p, swap_id)
        elif ctype == 0x0102:                      # start element: the values of its attributes
            ext = at + hsize
            start, asize, count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(count):
                fix_value(buf, ext + start + i * asize + 12, swap_id)
        at += size
    return bytes(buf)


def main():
    out, manifest, res, assets = sys.argv[1:5]
    framework = sys.argv[5] if len(sys.argv) > 5 else FRAMEWORK
    public = open(os.path.join(res, 'values', 'public.xml'), encoding='utf-8').read()
    ids = {}
    for t, v in re.findall(r'type="(\w+)"[^>]*id="0x7f([0-9a-fA-F]{2})', public):
        ids[t] = int(v, 16)
    a, b = 1, ids.get('attr', 1)
    with tempfile.TemporaryDirectory() as tmp:
        if b != a:
            res_copy = os.path.join(tmp, 'res')
            shutil.copytree(res, res_copy)
            swapped = re.sub(r'(id="0x7f)([0-9a-fA-F]{2})',
                             lambda m: m.group(1) + ('%02x' % (b if int(m.group(2), 16) == a
                                 else a if int(m.group(2), 16) == b else int(m.group(2), 16))),
                             public)
            with open(os.path.join(res_copy, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
                f.write(swapped)
            res = res_copy
        packed = os.path.join(tmp, 'packed.apk')
        # -0 zip keeps zip assets stored, so that openFd can read them in place.
        cmd = ['aapt', 'package', '-f', '-0', 'zip', '-M', manifest, '-S', res, '-I', framework,
               '-F', packed]
        if os.path.isdir(assets):
            cmd += ["-A", assets]
        subprocess.run(cmd, check=True)
        os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
        with zipfile.ZipFile(packed) as zin, zipfile.ZipFile(out, 'w') as zout:
            for info in zin.infolist():
                data = zin.read(info)
                if b != a and info.filename == 'resources.arsc':
                    data = arsc(data, a, b)
                elif b != a and info.filename.endswith('.xml'):
                    data = xml(data, a, b)
                zout.writestr(info, data)


if __name__ == '__main__':
    main()
