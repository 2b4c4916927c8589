#!/usr/bin/env bash
# Run by the pom in generate-sources, after the AAR dependencies are copied into target/aar.
# Unpacks each AAR into its own folder, puts its classes on the class path (target/classes, or
# target/test-classes for the androidx.test ones that Robolectric brings) and compiles the app's
# and the AARs' resources with aapt into the R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar
res=(-S src/main/res)
packages=()
for aar in $(ls "$aars"/*.aar | sort); do
    dir=${aar%.aar}
    classes=target/classes
    case "$aar" in */androidx.test.*) classes=target/test-classes ;; esac
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
    fi
    if [ ! -f "$dir.unpacked" ]; then
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
        done
        touch "$dir.unpacked"
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

apk=target/resources.ap_
if [ -f "$apk" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$aars" -newer "$apk" | head -n 1)" ]; then
    exit 0
fi
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F "$apk"
