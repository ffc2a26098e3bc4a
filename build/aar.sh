#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies left in target/aar: their classes go to target/classes,
# and the support library's resources are linked with the app's by aapt into R classes and target/resources.ap_.
set -euo pipefail
framework="$1"
out=target/aar-unpacked
mkdir -p "$out" target/classes target/generated-sources/r
res=(-S src/main/res -S stubs/res)
# the bundled face/OCR SDK's stand-in resources also get its own R class
packages=(com.veldavan.face.ocr)
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd target/classes && jar xf "../../$jar" && rm -rf META-INF)
    done
    case "$name" in
        com.android.support.*|android.arch.*)
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res+=(-S "$dir/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi
            ;;
    esac
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res[@]}" "${assets[@]}" --extra-packages "$extra" -I "$framework" -F target/resources.ap_
