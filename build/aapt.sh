#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes into target/classes,
# and runs aapt over src/main/res and the AARs' res/ to make R for every package the code names.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes"
res_args=(); pkgs="app:app.util"
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar-x/$n"
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    v="$d/res/values/values.xml"
    [ -f "$v" ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$v"
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
# androidx.test:monitor (brought by Robolectric) goes on the test class path only.
mkdir -p "$T/test-classes"
for a in "$T"/test-aar/*.aar; do
  [ -f "$a" ] || continue
  unzip -p "$a" classes.jar > "$T/test-aar/classes.jar" && unzip -qo "$T/test-aar/classes.jar" -d "$T/test-classes"
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
