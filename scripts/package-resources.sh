#!/usr/bin/env bash
# Packages the app's, Capacitor's and the AARs' resources into target/app.apk with Debian's aapt,
# for Robolectric, and puts each AAR's classes beside the app's, since Maven leaves AARs off the
# class path. aapt writes an R.java per library package; the app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p target/classes target/generated-sources/r
for file in target/aar/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$aar/res" ] || continue
  # This aapt rejects <id name="..."/>, which some AARs declare.
  { grep -rl '<id name=' "$aar/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
  res+=(-S "$aar/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/generated-sources/r \
  --extra-packages "$packages"
rm target/generated-sources/r/ru/cynozo/mobile/R.java
