#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Installs Capacitor from npm, puts the classes of
# the AndroidX AARs on the class path, and makes R and the resource APK with Debian's aapt, which
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund
res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android

# $1: the list that maven-dependency-plugin wrote, $2: where the classes go.
unpack() {
    local aar d j
    for aar in $(tr ':' ' ' < "$1"); do
        [ "$1" != "$T/aar-main.txt" ] && grep -qF "$aar" "$T/aar-main.txt" && continue
        d=$T/aar/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            unzip -qo "$aar" -d "$d"
            # aapt 10 predates <id name="x"/> in values files.
            [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' \
                -exec sed -i 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' {} +
        fi
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
        done
        if [ "$2" = "$T/classes" ] && [ -f "$d/R.txt" ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        fi
    done
}
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
unpack "$T/aar-main.txt" "$T/classes"
unpack "$T/aar-test.txt" "$T/test-classes"

cp -r "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J "$T/generated-sources/r" -F "$T/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.apk" \
    "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
