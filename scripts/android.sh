#!/usr/bin/env bash
# Build step run by Maven at generate-sources: puts each AAR's classes on the class path
# (target/classes) and runs Debian's aapt to make R for the app and its libraries.
set -euo pipefail
T=target; mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
# The splash library's refs.xml aliases launch_screen to itself, hiding the app's layout.
rm -rf $T/splash-res && cp -r node_modules/react-native-splash-screen/android/src/main/res $T/splash-res
rm $T/splash-res/values/refs.xml
res=(-S src/main/res -S $T/splash-res); pkgs=(org.devio.rn.splashscreen)
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar-res/$name
  if [ ! -e "$dir.done" ]; then
    rm -rf "$dir" "$dir.x"; mkdir -p "$dir.x"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir.x" 2>/dev/null || true
    for jar in "$dir.x"/classes.jar "$dir.x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
    mv "$dir.x" "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 (API 29) reads neither <id name=""/> nor android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#android:lStar="[^"]*"##g' {} +
    fi
    touch "$dir.done"
  fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ixnebex
PROPS
