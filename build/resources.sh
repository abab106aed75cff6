#!/bin/bash
# Resource step, run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes into target/classes, rewrites their <id name="x"/> items into the
# form Debian's aapt reads, then makes R and the resource package with one aapt call.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -q -o "$d/classes.jar" -d "$t/classes"
    fi
    if [ -f "$d/res/values/values.xml" ]; then
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    fi
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Placeholder art that the start-up copies from the assets into the icons folder: plain squares,
# written here from their base64 text so that no binary file is committed.
mkdir -p "$t/assets"
for name in catalog_STA catalog_COI catalog_MIN; do
    echo iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mNIqO3GihiGlgQAIBVaAY374GQAAAAASUVORK5CYII= | base64 -d > "$t/assets/$name.png"
done
echo iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mOYhwMwDC0JAE16doHOStijAAAAAElFTkSuQmCC | base64 -d > "$t/assets/no_picture.png"
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res -A "$t/assets" \
    "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
