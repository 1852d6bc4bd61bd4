#!/usr/bin/env bash
# Build step run by Maven at generate-sources: puts the AARs' classes on the class path and makes R
# (for the app and every library package) plus the resource apk that Robolectric loads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
main_aars=$(tr ':' ' ' < $T/aars-main.txt)
test_aars=$(tr ':' ' ' < $T/aars-test.txt)

# 1. Unpack the AARs when their set changes.
if [ "$(cat $T/aar.stamp 2>/dev/null)" != "$main_aars|$test_aars" ]; then
    rm -rf $T/aar $T/test-aar-classes
    mkdir -p $T/aar $T/classes $T/test-aar-classes
    for aar in $test_aars; do
        dir=$T/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        case " $main_aars " in *" $aar "*) dest=$T/classes ;; *) dest=$T/test-aar-classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -qo "$jar" -d "$dest" -x "META-INF/*" || [ $? -eq 11 ]
        done
        # aapt v1 rejects <id name="x"/> in values.
        if [ -d "$dir/res" ]; then
            { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g'
        fi
    done
    echo "$main_aars|$test_aars" > $T/aar.stamp
    rm -f $T/aapt.stamp
fi

# 2. aapt, the app's resources first (the first -S wins), skipped when nothing changed.
stamp=$( (cat src/main/AndroidManifest.xml; { find src/main/res src/main/assets -type f -print0 2>/dev/null || true; } | sort -z | xargs -0 -r cat) | md5sum)
if [ "$(cat $T/aapt.stamp 2>/dev/null)" != "$stamp" ] || [ ! -f $T/robolectric/resources.ap_ ]; then
    args=() packages=()
    for aar in $test_aars; do
        dir=$T/aar/$(basename "$aar" .aar)
        [ -d "$dir/res" ] && args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    done
    assets=()
    [ -d src/main/assets ] && assets=(-A src/main/assets)
    rm -rf $T/generated-sources/r
    mkdir -p $T/generated-sources/r $T/robolectric
    aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 34 \
        -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
        -I $FRAMEWORK -J $T/generated-sources/r \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/robolectric/resources.ap_
    echo "$stamp" > $T/aapt.stamp
fi

# 3. Where Robolectric finds the manifest and the resources.
mkdir -p $T/generated-test-resources/com/android/tools
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/robolectric/resources.ap_
android_custom_package=com.mivedor.wedding
EOF
echo "$(cat $T/jars-compile.txt):$PWD/$T/classes" > $T/classpath.txt
