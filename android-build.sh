#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources): Maven puts no AAR on a class path, so this unpacks
# each AAR that the dependency plugin copied out, puts its classes on the class path, and makes R
# and the resource apk from the app's res and the AARs' res with Debian's aapt.
# Argument: the framework-res.apk to link against.
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
unpack() {
    for a in $t/$1/*.aar; do
        d=$t/aar/$(basename "$a" .aar)
        mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d $t/$2 -x 'META-INF/*'; fi
        done
    done
}
unpack aar-files classes
unpack test-aar-files test-classes

res=()
packages=
for a in $t/aar-files/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
done
rm -f $t/resources.ap_
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$1" --extra-packages "${packages#:}" \
    -J $t/generated-sources/r -F $t/resources.ap_ 2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
grep -v 'nothing matches overlay' $t/aapt.log || true
