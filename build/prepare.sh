#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AndroidX AARs' classes on the class path
# and compiles the resources with Debian's aapt into the R classes and target/resources.ap_.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r"
res_args=()
pkgs="com.lanveria.customer.service:com.lanveria.android.push"
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # aapt 1 knows no <id> tag in values: write it as an item of type id
    for v in "$dir"/res/values*/*.xml; do
      [ -e "$v" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"
    done
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --min-sdk-version 21 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
