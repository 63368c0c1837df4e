"""Builds each database of assets/db from its SQL script: build/db/<name>.sql -> <out>/<name>.db."""
import os, sqlite3, sys

src, out = sys.argv[1], sys.argv[2]
for script in sorted(f for f in os.listdir(src) if f.endswith('.sql')):
    target = os.path.join(out, script[:-len('.sql')] + '.db')
    if os.path.exists(target):
        os.remove(target)
    db = sqlite3.connect(target)
    with open(os.path.join(src, script), encoding='utf-8') as f:
        db.executescript(f.read())
    db.commit()
    db.close()
