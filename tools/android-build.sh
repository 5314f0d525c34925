#!/usr/bin/env bash
# Android part of the Maven build: explodes the AARs that Maven copied into target/aars,
# puts their classes on Maven's class path and links the resources with Debian's aapt
# (R.java and the resource apk that Robolectric loads).
# Usage: tools/android-build.sh <target dir>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
exploded=$target/aars/exploded

explode() { # $1 = folder of .aar files, $2 = classes output
    local aar name dir
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$exploded/$name
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$2" && jar xf "$jar")
        done
    done
    rm -f "$2/META-INF/MANIFEST.MF"
}

explode "$target/aars/main" "$target/classes"
explode "$target/aars/test" "$target/test-classes"

# The app's res goes first: with aapt v1 the first -S wins.
res_args=(-S "$root/src/main/res")
packages=(games.explor.android.scene)
for dir in "$exploded"/*; do
    [ -e "$dir/classes.jar" ] || continue
    case "$(basename "$dir")" in androidx.*|*espresso*) continue;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" "${assets[@]}" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
