#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource apk with Debian's aapt.
# Maven resolves the AARs (target/aars-*.txt); it can neither unpack nor use them itself.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/test-aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r"

IFS=: read -r -a app <<< "$(cat "$t/aars-runtime.txt")"
IFS=: read -r -a all <<< "$(cat "$t/aars-test.txt")"

res=()
pkgs=()
i=0
for aar in "${app[@]}"; do
    [ -n "$aar" ] || continue
    i=$((i + 1))
    d="$t/aar/$(printf %02d $i)-$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# AARs only the tests need (androidx.test for Robolectric): their classes go on surefire's path.
for aar in "${all[@]}"; do
    [ -n "$aar" ] || continue
    case ":$(cat "$t/aars-runtime.txt"):" in *":$aar:"*) continue ;; esac
    d="$t/aar/test-$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/test-aar-classes"
done
rm -rf "$t/classes/META-INF" "$t/test-aar-classes/META-INF"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
