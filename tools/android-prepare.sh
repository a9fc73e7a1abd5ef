#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aar/{main,test},
# puts their classes on the class path (by unzipping them into target/classes or
# target/test-classes), and links app + library resources with Debian's aapt (v1)
# into target/aapt/resources.ap_, generating R.java for the app package and for
# every library package (same ids) into target/generated-sources/aapt.
# Run from the project directory (exec-maven-plugin does so).
set -eu

# API-29 framework resources from Debian's android-framework-res package
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target
X=$T/aar-unpacked
GEN=$T/generated-sources/aapt
OUT=$T/aapt

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "framework-res.apk not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$X" "$GEN" "$OUT"
mkdir -p "$X" "$GEN" "$OUT" "$T/classes" "$T/test-classes"

# unpack <aar> <dir>: classes.jar, libs/*.jar, res/, AndroidManifest.xml
unpack() {
    mkdir -p "$2"
    # unzip exits 11 when a pattern matches nothing (e.g. no libs/): not an error here
    unzip -q -o "$1" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$2" || [ $? -eq 11 ]
}

# classes <dir> <dest>: unzip the AAR's jars into a class output directory
classes() {
    for j in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -x META-INF/MANIFEST.MF -d "$2"
    done
    return 0
}

RES_ARGS=""
PKGS=""
for aar in "$T"/aar/main/*.aar; do
    [ -f "$aar" ] || continue
    d=$X/main/$(basename "$aar" .aar)
    unpack "$aar" "$d"
    classes "$d" "$T/classes"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES_ARGS="$RES_ARGS -S $d/res"
    fi
    # an R class for the library's package, with the app's ids, unless its R.txt is empty
    # (then its classes reference no R)
    if [ -s "$d/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        # androidx.cardview.R stands in src/main/java with the ids of the app's code
        [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && PKGS="$PKGS:$pkg"
    fi
done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    d=$X/test/$(basename "$aar" .aar)
    unpack "$aar" "$d"
    classes "$d" "$T/test-classes"
done
PKGS=${PKGS#:}

ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"

# -S order = priority: the app's res first, then the libraries (as overlays).
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res $RES_ARGS $ASSETS \
    -I "$FRAMEWORK" \
    -J "$GEN" \
    ${PKGS:+--extra-packages "$PKGS"} \
    -F "$OUT/resources.ap_"

# copy-dependencies never empties its output directory: drop the copies now, so that a
# version change cannot leave an old AAR beside the new one on the next build
rm -rf "$T/aar"

echo "aapt: linked $(echo "$RES_ARGS" | grep -o ' -S ' | wc -l) library res dirs; R for pro app + $(echo "$PKGS" | tr ':' '\n' | grep -c .) library packages"
