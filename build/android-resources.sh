#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes, their
# resources are compiled with the app's by aapt, which writes R.java for every package.
set -e
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/generated-sources/r $out/aar-res
libs=""; pkgs=""
for aar in $out/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out/classes; fi
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    libs="$libs -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -rf $out/classes/META-INF
aapt package -f -m --auto-add-overlay -J $out/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $libs -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -F $out/resources.ap_
