#!/usr/bin/env bash
# Called by exec-maven-plugin (generate-sources). $1 = JDK home (for jni.h).
# AARs (copied to target/aars by maven-dependency-plugin): classes -> target/classes (class path),
# res -> one aapt call with the app's res (R.java for the app, the engine and every AAR package),
# then Robolectric's test_config and the engine's native library.
set -euo pipefail
cd "$(dirname "$0")"; T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/jni"
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
S=(); P=com.pelmerio.drawbricks.myg:com.pelmerio.bricks3dengine
for a in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; x "$a" "$d"
    if [ -f "$d/classes.jar" ]; then x "$d/classes.jar" "$T/classes"; fi
    if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
    P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
A=(); if [ -d src/main/assets ]; then A=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --extra-packages "$P" \
    -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
    "android_resource_apk=$T/resources.ap_" "android_custom_package=com.pelmerio.drawbricks" \
    > "$T/test-classes/com/android/tools/test_config.properties"
if [ -d src/main/c ]; then
    gcc -O2 -shared -fPIC -I"$1/include" -I"$1/include/linux" -I/usr/include/stb \
        -o "$T/jni/libbricks3dengine.so" src/main/c/*.c -lm
fi
