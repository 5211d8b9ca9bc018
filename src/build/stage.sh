#!/bin/bash
# Copies src/main/java to target/staged/java, less the files listed in src/build/excluded.txt
# (first-commit files that don't compile yet; one path a line, relative to src/main/java; # starts a comment).
set -euo pipefail
BASE=$1; T=$2; OUT=$T/staged/java
rm -rf "$OUT"; mkdir -p "$OUT"; cp -r "$BASE/src/main/java/." "$OUT/"
{ grep -v '^\s*\(#\|$\)' "$BASE/src/build/excluded.txt" 2>/dev/null || true; } | while read -r f; do rm -f "$OUT/$f"; done
echo "stage.sh: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) source files staged"
