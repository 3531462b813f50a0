#!/usr/bin/env bash
# Run by the Maven build (exec-maven-plugin, phase generate-sources): turns the AARs into what javac,
# aapt2 and Robolectric can use. Usage: build/android-res.sh <project dir> <target dir>
#  - each AAR that maven-dependency-plugin copied into target/aars (or test-aars) is unpacked beside itself;
#  - its classes.jar goes into target/classes (test-aars: target/test-classes), as javac and surefire take no .aar;
#  - aapt2 compiles src/main/res and every AAR's res/ and links them with src/main/AndroidManifest.xml into
#    target/resources.ap_ (loaded by Robolectric), writing R.java for ru.dravalia.sms, su.j2e.af and every AAR's
#    package into target/generated-sources/r.
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # <folder of AARs> <class folder>
    mkdir -p "$2"
    find "$1" -name '*.aar' | sort | while read -r aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -q "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$out/aars" "$out/classes"
if [ -d "$out/test-aars" ]; then unpack "$out/test-aars" "$out/test-classes"; fi

work=$out/aapt2
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work" "$out/generated-sources/r"
libs=()
packages=su.j2e.af
n=0
for manifest in $(find "$out/aars" -name AndroidManifest.xml | sort); do
    dir=$(dirname "$manifest")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
    if [ -d "$dir/res" ]; then
        n=$((n + 1))
        aapt2 compile --dir "$dir/res" -o "$work/lib$n.zip"
        libs+=(-R "$work/lib$n.zip")
    fi
done
aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
# the app's resources come last: on a clash, the last overlay wins
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
    "${libs[@]}" -R "$work/app.zip" --auto-add-overlay \
    --java "$out/generated-sources/r" --extra-packages "$packages"
