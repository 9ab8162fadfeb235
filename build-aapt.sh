#!/bin/bash
# Unpacks the support-library AARs that Maven copied to target/aars (and the test ones to
# target/test-aars, their classes.jar beside them for surefire), puts their classes on the class path and makes R with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar
RES_ARGS=()
PACKAGES=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$T/aar/$name" && unzip -oq "$aar" -d "$T/aar/$name"
    [ -f "$T/aar/$name/classes.jar" ] && unzip -oq "$T/aar/$name/classes.jar" -d $T/classes
    for jar in "$T/aar/$name"/libs/*.jar; do [ -f "$jar" ] && unzip -oq "$jar" -d $T/classes; done
    if [ -d "$T/aar/$name/res" ]; then
        RES_ARGS+=(-S "$T/aar/$name/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $T/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    unzip -p "$aar" classes.jar > $T/test-aars/$(basename "$aar" .aar).jar
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=libs.ipcam.cameraapp
PROPS
