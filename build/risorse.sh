#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the androidx AARs' classes on the class path, builds the
# app's resource package with Debian's aapt (our res first, then the AARs'), writes the libraries'
# R classes and tells Robolectric where the package is.
set -euo pipefail
T=target
AAR=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/lstar/res/values

risorse=()
pacchetti=()
for f in "$AAR"/*.aar; do
    d=${f%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && { unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt wants ids as items.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        risorse+=(-S "$d/res")
        pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# Android 10's framework-res lacks android:lStar (API 31), which androidx.core uses: a one-attribute
# framework extension declares it at its public id.
cat > $T/lstar/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > $T/lstar/res/values/lstar.xml <<'X'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar.apk 2> $T/aapt.log

extra=$(IFS=:; echo "${pacchetti[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK -I $T/lstar.apk \
    -S src/main/res "${risorse[@]}" \
    -J $T/generated-sources/r --custom-package androidx.appcompat --extra-packages "$extra" \
    -F $T/ijvbbs.ap_ 2> $T/aapt.log || { grep -v 'ResourceType W' $T/aapt.log; exit 1; }
echo "android_resource_apk=$(pwd)/$T/ijvbbs.ap_" > $T/test-classes/com/android/tools/test_config.properties

# A package of another app, which the update check must refuse (used by the tests).
mkdir -p $T/altra
cat > $T/altra/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.esempio.altra"/>
X
aapt package -f -M $T/altra/AndroidManifest.xml -I $FRAMEWORK -F $T/altra.apk 2> $T/aapt.log
