#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks the AARs that Maven copied, puts their
# classes on the class path, and makes R and the packaged resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
target=$1
out=$target/aar classes=$target/classes gen=$target/generated-sources/r
mkdir -p "$out" "$classes" "$gen" "$target/test-classes/com/android/tools"
res_args=() packages=(com.ixnobex.printer com.ixnobex.sound_record)
for aar in "$target"/aars/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_args+=(-S "$dir/res"); fi
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
# aapt 10 knows the framework of API 29: what it refuses is mended in the build's copies.
sed -i 's/<id name=/<item type="id" name=/' "$out"/*/res/values/values.xml
sed -i 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' "$out"/core-1.*/res/values/values.xml
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$gen" -F "$target/resources.ap_"
# Robolectric takes the package, components and resources from this .ap_.
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
