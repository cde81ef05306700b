#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to <target>/aars: their classes go into
# <target>/classes (for javac and surefire), their resources go to aapt, which writes R.java for
# the app and each library package into <gen dir> and the resource APK <target>/resources.ap_.
set -euo pipefail
target=$1
gen=$2
mkdir -p "$target/classes" "$target/aar-unpacked" "$gen"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
