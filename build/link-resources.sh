#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars, puts their classes on the class path
# (target/classes) and links the app's resources with theirs through Debian's aapt into
# target/resources.ap_, writing R for the app, each library and version B (pl.label.trans_logger).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/aar
res=() pkgs=pl.label.trans_logger
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d $t/classes -x 'META-INF/*'
      # ServiceLoader lists (ACRA's plugins) are joined, as the APK build merges them
      for s in $(unzip -Z1 "$j" 'META-INF/services/*' 2>/dev/null || true); do
        mkdir -p $t/classes/META-INF/services && { unzip -p "$j" "$s"; echo; } >> $t/classes/$s
      done
    done
    # aapt v1 reads <item type="id" name="x"/>, not <id name="x"/>
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' {} +
  fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$pkgs" -F $t/resources.ap_
