#!/usr/bin/env bash
# Does for the Maven build what Gradle's Android plugin would: takes Capacitor's Android sources
# from npm, unpacks the AARs and jars that pom.xml copied (classes into target/classes, resources
# and package names for aapt), makes R and the resource apk with Debian's aapt, and writes the
# config that tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
cap="$t/capacitor/package/capacitor/src/main"
if [ ! -d "$cap" ]; then
  mkdir -p "$t/capacitor"
  (cd "$t/capacitor" && npm pack --silent @capacitor/android@7.6.10 >/dev/null && tar xzf capacitor-android-7.6.10.tgz)
fi

skip=('META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class')
mkdir -p "$t/classes"
for jar in "$t"/android-libs/*.jar; do unzip -qo "$jar" -x "${skip[@]}" -d "$t/classes"; done
for aar in "$t"/android-libs/*.aar "$t"/test-libs/*.aar; do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done

res=(); pkgs=(com.getcapacitor.android)
for lib in "$t"/android-libs/*/; do
  [ -f "$lib/classes.jar" ] && unzip -qo "$lib/classes.jar" -x "${skip[@]}" -d "$t/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
  [ -d "$lib/res" ] || continue
  # Debian's aapt knows API 29: it wants ids as items, and has no android:lStar (API 31).
  for values in "$lib"/res/values/values.xml; do
    [ -f "$values" ] && sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' "$values"
  done
  res+=(-S "$lib/res")
done

assets="$t/assets"
rm -rf "$assets" && mkdir -p "$assets" "$t/generated-sources/r"
cp -r "$cap/assets/." "$root/src/main/assets/." "$assets/"
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" -S "$cap/res" "${res[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.apk"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_merged_assets=$assets
android_custom_package=cool.autoloop.console
PROPS
