#!/bin/sh
# Run by Maven in generate-sources, from the project folder. javac and surefire can't read an .aar:
# this unpacks the AARs that maven-dependency-plugin copied into target/aar (compile scope) and
# target/aar-test (test scope), puts their classes into target/classes or target/test-classes,
# then makes R for the app and for every library with Debian's aapt, and the resource APK that
# Robolectric reads.
set -e
top=$(pwd)
t="$top/target"
res="-S $top/src/main/res"
packages=""
for scope in aar aar-test; do
    out="$t/classes"
    [ "$scope" = aar-test ] && out="$t/test-classes"
    mkdir -p "$out"
    for f in "$t/$scope"/*.aar; do
        [ -e "$f" ] || continue
        d="$t/unpacked/$(basename "$f" .aar)"
        rm -rf "$d"
        mkdir -p "$d"
        (cd "$d" && jar xf "$f")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && (cd "$out" && jar xf "$j")
        done
        [ "$scope" = aar ] || continue
        if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res="$res -S $d/res"
        fi
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$p"
    done
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"
