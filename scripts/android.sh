#!/usr/bin/env bash
# The Android part of the build, run by exec-maven-plugin after copy-dependencies:
# unpacks the AARs in target/aar, puts their classes.jar (with META-INF) into target/classes,
# and links src/main/res with the libraries' res/ by aapt (v1) into target/keeper.ap_, the
# resource package that Robolectric reads. The libraries' R classes go to generated-sources/r;
# the app's own R is src/main/java/kr/galrirel/keeper/R.java, pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
gen=$out/generated-sources/r
rm -rf "$out/aar-unpacked" "$gen"
mkdir -p "$out/aar-unpacked" "$out/classes" "$gen"

res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects three aapt2-only forms: <id name=…/> in values, a format= on an
        # android: attr, and an @id/ used in a layout before its @+id/
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$extra" \
    -F "$out/keeper.ap_" -J "$gen"
# the app's R is the committed one
rm -f "$gen/kr/galrirel/keeper/R.java"
