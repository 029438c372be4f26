#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the Android libraries that the dependency plugin copied to
# target/libs (target/test-libs for the tests) onto the class paths, links the app's resources with
# Debian's aapt into R classes and a resource APK, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes" \
  "$target/test-classes/com/android/tools"

unpack() { # unpack <library> <class folder>
  case "$1" in
    *.jar) unzip -qo "$1" -d "$2" ;;
    *.aar)
      local dir="$target/aar/$(basename "$1" .aar)"
      unzip -qo "$1" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
      done ;;
  esac
}
for library in "$target"/libs/*; do unpack "$library" "$target/classes"; done
for library in "$target"/test-libs/*; do unpack "$library" "$target/test-classes"; done

# aapt v1 reads <id name="..."/> as an error; the older form means the same.
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${resources[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.elpsycongroo
EOF
