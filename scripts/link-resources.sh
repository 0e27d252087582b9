#!/usr/bin/env bash
# Runs in generate-sources: puts each AAR's classes into target/classes, links the app's and the
# AARs' resources with Debian's aapt into target/app.ap_ (the apk Robolectric loads) and compiles
# the generated R classes, for the app, each library and com.taboola, into target/classes.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
out=target
rm -rf "$out/aars" "$out/gen"
mkdir -p "$out/aars" "$out/gen" "$out/classes" src/main/assets
res_args=() packages=com.taboola
for aar in $(tr ':' ' ' < "$out/aars.txt"); do
  dir="$out/aars/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  [ -d "$dir/res" ] || continue
  # aapt v1 reads neither <id name=…>, format on android: attrs, nor "@id/" before its definition
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res_args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" --extra-packages "$packages" -J "$out/gen" -F "$out/app.ap_"
javac -nowarn -d "$out/classes" $(find "$out/gen" -name R.java)
