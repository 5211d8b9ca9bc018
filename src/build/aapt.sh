#!/bin/bash
# AAR classes -> target/(test-)classes; aapt 10 -> R.java, target/aapt/resources.ap_. Args: basedir target localRepo
set -euo pipefail
BASE=$1; T=$2; REPO=$(cd "$3" && pwd -P); AARS=$T/aars; GEN=$T/generated-sources/aapt; OUT=$T/aapt
EXTRA_PACKAGES=com.tm.mms.TeleMessageClientApp   # the R most files import; the manifest package holds the other
FW=/usr/share/android-framework-res/framework-res.apk; MANIFEST=$BASE/src/main/AndroidManifest.xml; APPRES=$BASE/src/main/res
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] || { echo "aapt.sh: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
# 1. unpack the AARs listed by dependency:build-classpath (again only when the lists change)
LISTS=$(cat "$AARS/order-main.txt"; echo; cat "$AARS/order-test.txt")
if [ "$LISTS" != "$(cat "$AARS/.unpacked" 2>/dev/null)" ] || [ ! -d "$T/classes" ]; then
  rm -rf "$T/classes" "$T/test-classes"; mkdir -p "$T/classes" "$T/test-classes"; : > "$AARS/.dirs"
  MAIN=":$(cat "$AARS/order-main.txt"):"
  for f in $(tr ':' '\n' < "$AARS/order-test.txt" | grep '\.aar$'); do   # test list = main + test-only
    ga=$(dirname "$(cd "$(dirname "$f")" && pwd -P)"); ga=${ga#"$REPO"/}     # androidx/core/core
    d=$AARS/$(dirname "$ga" | tr / .)_$(basename "$ga")                    # target/aars/androidx.core_core
    dest=$T/classes; [[ $MAIN == *":$f:"* ]] || dest=$T/test-classes
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" classes.jar 'libs/*' 'res/*' 'assets/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? -eq 11 ]
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$dest"; done
    if [ -d "$d/res" ]; then   # aapt 10 = API 29: drop -v30+ dirs; rewrite aapt2-only syntax
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    fi
    echo "$d" >> "$AARS/.dirs"
  done
  rm -rf "$T"/classes/module-info.class "$T"/classes/META-INF/versions
  echo "$LISTS" > "$AARS/.unpacked"
fi
# 2. aapt, unless its inputs are older than resources.ap_
if [ -f "$OUT/resources.ap_" ] && [ -z "$(find "$0" "$MANIFEST" "$AARS/.unpacked" $(ls -d "$APPRES" "$BASE/src/main/assets" 2>/dev/null) -newer "$OUT/resources.ap_" | head -1)" ]; then
  echo "aapt.sh: resources up to date"; exit 0; fi
rm -rf "$GEN" "$OUT"; mkdir -p "$GEN" "$OUT/ids/values" "$OUT/assets"
RES=(); declare -A RTXT=()
[ -d "$APPRES" ] && RES+=("$APPRES")                  # the first -S wins: app, then AARs in Maven order
while read -r d; do
  [ -d "$d/res" ] && RES+=("$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && RTXT[$p]="${RTXT[$p]:-} $d/R.txt"
done < "$AARS/.dirs"
# aapt 1 rejects @id/x ahead of its @+id/x: declare every @+id up front
{ echo '<resources>'; { grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES[@]}" || true; } | sed 's#@+id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > "$OUT/ids/values/ids.xml"
RES+=("$OUT/ids"); S=(); for r in "${RES[@]}"; do S+=(-S "$r"); done
for a in "$BASE/src/main/assets" $(sed 's#$#/assets#' "$AARS/.dirs"); do [ -d "$a" ] && cp -rn "$a/." "$OUT/assets/"; done
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA_PACKAGES" -M "$MANIFEST" "${S[@]}" -A "$OUT/assets" -I $FW \
  -J "$GEN" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"
# one R per AAR package: the symbols of its R.txt, with the app's final ids (as AGP does)
APPPKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
for p in "${!RTXT[@]}"; do
  [ "$p" = "$APPPKG" ] && continue; mkdir -p "$GEN/${p//.//}"
  awk -v pkg="$p" 'FNR == NR { v[$2 " " $3] = $0; next }
    { k = $2 " " $3; if (k in done) next; done[k] = 1; if (!(k in v)) { miss++; next }
      l = v[k]; split(l, f, " "); t = f[2]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", l); if (!(t in b)) ts[++n] = t
      b[t] = b[t] "    public static final " f[1] " " f[3] " = " l ";\n" }
    END { print "package " pkg ";\npublic final class R {"
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", ts[i], b[ts[i]]
      print "}"; if (miss) print "aapt.sh: " pkg ".R: " miss " R.txt symbols not in app" > "/dev/stderr" }' \
    "$OUT/R.txt" ${RTXT[$p]} > "$GEN/${p//.//}/R.java"
done
echo "aapt.sh: $(find "$GEN" -name R.java | wc -l) R classes, ${#RES[@]} res dirs"
