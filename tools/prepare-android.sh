#!/usr/bin/env bash
# Puts the support-library AARs' classes into the build output and has Debian's aapt make R
# and the compiled resource package that Robolectric reads.
# Usage: prepare-android.sh <build directory>
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/test-classes" "$out/aar-res" "$out/generated-sources/r"
res_args=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  dest="$out/classes"; case "$name" in androidx.test*) dest="$out/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
  case "$name" in
    *recyclerview-v7*|*support-compat*) res_args+=(-S "$dir/res") ;;
  esac
done
aapt package -f -m --auto-add-overlay \
  -J "$out/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages de.ixrolor.baselib:de.tormetra.tafdroid:com.example.p83:android.support.v7.recyclerview:android.support.compat \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_"
mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=de.tormetra.rnv
PROPS
