#!/usr/bin/env bash
# Puts each unpacked AAR's classes where compile and tests see them, then has Debian's aapt make R
# (for the app and for each AAR's package) and the resources .ap_ that Robolectric reads.
set -euo pipefail
aars=$1
target=$2
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # Robolectric's own AARs serve the tests only.
    case "$package" in
        androidx.test*) classes="$target/test-aar-classes" ;;
        *) classes="$target/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
