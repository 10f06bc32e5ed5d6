#!/usr/bin/env python3
"""Writes target/pinned-res/values/public.xml and ids.xml for aapt from the given R.java files:
declares every id R.java names and pins every resource that exists under src/main/res
to the number R.java gives it, so that the ids in the code keep their values. Run from the repo root."""
import re, os, glob
RS = ["src/main/java/com/lanvolio/unixbased/R.java", "src/main/java/androidx/recyclerview/R.java",
      "src/main/java/androidx/cardview/R.java"]
want = {}
for f in RS:
    cls = None
    for line in open(f):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'static int (\w+) = (\d+);', line)
        if m and cls != 'styleable':
            want[(cls, m.group(1))] = int(m.group(2))
OUT = "target/pinned-res/values"
os.makedirs(OUT, exist_ok=True)
# ids: declare every id R.java names
ids = sorted(n for (t, n) in want if t == 'id')
with open(OUT + "/ids.xml", "w") as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n in ids: o.write(f'    <item type="id" name="{n}"/>\n')
    o.write('</resources>\n')
have = {('id', n) for n in ids}  # all declared above, so all pinned too
for d in glob.glob("src/main/res/*"):
    base = os.path.basename(d).split('-')[0]
    for f in glob.glob(d + "/*"):
        name = os.path.basename(f).split('.')[0]
        if base == 'values':
            t = open(f).read()
            for m in re.finditer(r'<(color|dimen|string|style|attr|integer|bool|array|string-array|integer-array|plurals)\s+name="([^"]+)"', t):
                typ = {'string-array': 'array', 'integer-array': 'array'}.get(m.group(1), m.group(1))
                have.add((typ, m.group(2).replace('.', '_')))
            for m in re.finditer(r'<item\s+type="(\w+)"\s+name="([^"]+)"|<item\s+name="([^"]+)"\s+type="(\w+)"', t):
                if m.group(1): have.add((m.group(1), m.group(2)))
                else: have.add((m.group(4), m.group(3)))
        else:
            have.add((base, name))
# style names: R uses _ for .
stylenames = {}
for d in glob.glob("src/main/res/values*/*.xml"):
    for m in re.finditer(r'<style\s+name="([^"]+)"', open(d).read()):
        stylenames[m.group(1).replace('.', '_')] = m.group(1)
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for (t, n), v in sorted(want.items(), key=lambda x: x[1]):
    if (t, n) in have:
        rn = stylenames.get(n, n) if t == 'style' else n
        out.append(f'    <public type="{t}" name="{rn}" id="0x{v:08x}"/>')
out.append('</resources>')
open(OUT + "/public.xml", "w").write("\n".join(out) + "\n")
