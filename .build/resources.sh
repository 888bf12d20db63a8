#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, resources under target/aar)
# and compiles the app's resources with the libraries' ones by aapt v1 into
# target/resources.ap_ and the R classes under target/generated-sources/aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=$1
T=${3:-target}
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/aapt
res_args=() ; pkgs=()
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/MANIFEST.MF' 'module-info.class'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' 'module-info.class'; done
    # aapt v1 reads neither aapt2's <id name=".."/> nor the API 31 attr android:lStar
    for v in "$d"/res/values*/values*.xml; do
      [ -f "$v" ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$v"
    done
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != androidx.recyclerview ] && pkgs+=("$p")
  fi
done
for f in $T/test-aar-files/*.aar; do
  [ -f "$f" ] || continue
  unzip -qo "$f" classes.jar -d $T/test-aar-tmp && unzip -qo $T/test-aar-tmp/classes.jar -d $T/test-aar-classes -x 'META-INF/MANIFEST.MF'
done
[ "${2:-}" = true ] && exit 0
custom=${pkgs[0]}
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -F $T/resources.ap_ -J $T/generated-sources/aapt \
  --custom-package "$custom" --extra-packages "$extra"
# the committed R.java inlines the ids: the compiled ones must be the same
python3 .build/check_ids.py src/main/java/com/evroren/ott/R.java "$T/generated-sources/aapt/${custom//.//}/R.java"
