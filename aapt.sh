#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links res/ with the AARs' resources into
# target/resources.ap_, which Robolectric reads through com/android/tools/test_config.properties.
# R for this package stays the committed R.java; aapt writes R only for the AARs' packages.
set -euo pipefail
target=$1; base=$(dirname "$0"); aars=$target/aar; gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res=(); pkgs=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -x module-info.class "META-INF/*" -d "$target/classes" 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt (1) knows ids only as <item type="id">, the form aapt2 also reads.
    # Debian's framework-res (API 29) lacks android:lStar (API 31): core's ColorStateListItem
    # reads its own lStar in its place (see the sed on R below).
    sed -i '/<attr name="android:lStar"\/>/d' "$dir"/res/values*/*.xml
    sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' "$dir"/res/values*/*.xml
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/galtebex/victronconnect/R.java"
find "$gen" -name R.java -exec sed -i \
  's/\(public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' {} +
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$(cd "$base" && pwd)/src/main/AndroidManifest.xml
android_custom_package=com.galtebex.victronconnect
PROPS
