#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that Maven copied into
# target/aar-main and target/aar-test on the class path, and makes R, BuildConfig and the
# resource APK (for Robolectric) with Debian's aapt.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/android"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/android/com/sollano/lite"

unpack() { # unpack AAR_FILE INTO_CLASSES
    local dir="$T/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

res_args=()
packages=()
for aar in "$T"/aar-main/*.aar; do
    unpack "$aar" "$T/classes"
    res="$T/aar/$(basename "$aar" .aar)/res"
    if [ -d "$res" ] && [ -n "$(ls -A "$res")" ]; then
        # aapt 10 knows neither the API 34 attr android:lStar nor the short <id name=".."/>.
        { grep -rl --include='*.xml' -e 'android:lStar' -e '<id name=' "$res" || true; } | xargs -r sed -i \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
            -e 's|android:lStar|android_lStar|g' \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
        res_args+=(-S "$res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$res")/AndroidManifest.xml" | head -n1)")
    fi
done
for aar in "$T"/aar-test/*.aar; do
    [ -f "$T/aar-main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# aapt 10 does not know the API 34 value foregroundServiceType="specialUse": hand it a copy without it.
sed 's| android:foregroundServiceType="specialUse"||' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$T/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$FRAMEWORK" -J "$T/generated-sources/android" -F "$T/resources.ap_"

cat > "$T/generated-sources/android/com/sollano/lite/BuildConfig.java" <<EOF
package com.sollano.lite;

public final class BuildConfig {
    public static final boolean DEBUG = ${LITE_DEBUG:-true};
}
EOF
