#!/usr/bin/env bash
# Maven's build step for the AARs (run by antrun): unpacks those copied to target/aars, puts their
# classes in target/classes, links their res/ with the app's through Debian's aapt, writes R for
# their packages (the app's own R.java is hand-written) and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target; gen=$t/generated-sources/aapt
rm -rf "$t/aar" "$gen"; mkdir -p "$t/aar" "$t/classes" "$gen" "$t/aapt/com/android/tools"
res=(-S src/main/res); pkgs=()
for a in "$t"/aars/appcompat.aar $(ls "$t"/aars/*.aar | grep -v /appcompat.aar); do
  d=$t/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$t/res.ap_"
rm -f "$gen/com/britevel/vpn/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/res.ap_" "$t/aapt/assets" > "$t/aapt/com/android/tools/test_config.properties"
