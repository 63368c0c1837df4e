"""Builds each database build/db/<file>/ from its SQL scripts (read in name order) into <out>/<file>."""
import os, sqlite3, sys

src, out = sys.argv[1], sys.argv[2]
for name in sorted(os.listdir(src)) if os.path.isdir(src) else []:
    folder = os.path.join(src, name)
    target = os.path.join(out, name)
    if os.path.exists(target):
        os.remove(target)
    db = sqlite3.connect(target)
    for script in sorted(f for f in os.listdir(folder) if f.endswith('.sql')):
        with open(os.path.join(folder, script), encoding='utf-8') as f:
            db.executescript(f.read())
    db.commit()
    db.close()
