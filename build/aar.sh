#!/usr/bin/env bash
# Build step run by Maven at generate-sources: installs Debian's aapt when missing, unpacks the
# AAR dependencies (classes into the class paths, res for aapt), makes R and the resource apk,
# and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1; pkg=$2
root=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
main=$(tr ':' '\n' < "$target/aar-main.txt" | grep . || true)
extra=(); resdirs=()
for aar in $(tr ':' '\n' < "$target/aar-test.txt" | grep .); do
  name=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar); dir="$target/aar/$name"
  dest="$target/test-classes"; grep -qxF "$aar" <<<"$main" && dest="$target/classes"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x "META-INF/*" 2>/dev/null || true; done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.done"
  fi
  [ "$dest" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && extra+=("$p")
  fi
done
# Assets: src/main/assets plus the SQLite databases built from the SQL scripts build/db/<name>.sql
rm -rf "$target/assets"; mkdir -p "$target/assets/db"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$target/assets/"
python3 "$root/build/makedb.py" "$root/build/db" "$target/assets/db"
assets=(-A "$target/assets")
ep=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$root/src/main/res" "${resdirs[@]}" "${assets[@]}" --custom-package "$pkg" ${ep:+--extra-packages "$ep"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
P
