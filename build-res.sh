#!/usr/bin/env bash
# Unpacks the AARs Maven copied under target/aar, puts their classes on the class path and runs
# Debian's aapt over the app's resources and theirs: R classes and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/generated-sources/aapt" "$T/aapt" "$T/classes" "$T/test-classes"
res_args=()
packages=()
for scope in main test; do
    [ -d "$T/aar/$scope" ] || continue
    for aar in "$T/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -f "$T/aar/main/$name.aar" ] && continue
        dir="$T/aar-x/$name"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        out="$T/classes"
        [ "$scope" = test ] && out="$T/test-classes"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            res_args+=(-S "$dir/res")
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_"
