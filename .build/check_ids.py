# Fails when an id in the committed R.java differs from the one aapt gave the resource.
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind: out[kind + '.' + m.group(1)] = int(m.group(2), 0)
    return out
committed, built = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'{k}: committed {v:#x}, built {built.get(k, 0):#x}' for k, v in committed.items() if built.get(k) != v]
print('\n'.join(bad) or f'{len(committed)} committed resource ids match')
sys.exit(1 if bad else 0)
