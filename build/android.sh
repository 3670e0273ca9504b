#!/usr/bin/env bash
# Part of the Maven build (generate-sources): does what the Android build would do for this app.
# Unpacks the classes of the support-library AARs that Maven copied, makes taldevex.com.echo.R and the
# AARs' own R classes with Debian's aapt, and packs resources and assets into the apk that Robolectric's
# binary resource mode reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

unpack() {  # unpack AARs from $1, their classes into $2
    local aar name
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        rm -rf "$target/aar/$name" && mkdir -p "$target/aar/$name"
        (cd "$target/aar/$name" && jar xf "$aar")
        [ -f "$target/aar/$name/classes.jar" ] && (cd "$2" && jar xf "$target/aar/$name/classes.jar")
    done
    rm -rf "$2/META-INF"
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/aar-test-classes"

res=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=taldevex.com.echo
PROPS
