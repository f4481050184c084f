#!/usr/bin/env bash
# Android side of the Maven build (called by maven-antrun-plugin in generate-sources):
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}/ and puts their
#     classes.jar (and libs/*.jar) contents into target/classes (main) or target/test-classes (test only);
#  2. makes library res/ readable by Debian's aapt 1 (framework API 29) and links app + library resources
#     into one resource apk for Robolectric, the app's ids pinned by src/main/res/values/public.xml;
#  3. writes the R classes of the library packages (tools/RGen.java) and checks the hand-written R.java;
#  4. writes com/android/tools/test_config.properties for Robolectric.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$(cd "$2" && pwd)
APP_PKG=$3      # the namespace (Gradle's android.namespace); injected into the manifest if it has no package=
MIN_SDK=$4; TARGET_SDK=$5
FW=/usr/share/android-framework-res/framework-res.apk
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
for t in aapt unzip; do command -v $t >/dev/null || { echo "$t is missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "$FW is missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. unpack AARs; classes onto the class paths
mkdir -p "$OUT/classes" "$OUT/test-classes"
for scope in main test; do
  dest="$OUT/classes"; [ $scope = test ] && dest="$OUT/test-classes"
  for aar in "$OUT/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qq -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" || [ $? -eq 11 ]
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$dest" || [ $? -eq 11 ]; }
    done
  done
done

# 2. fix up library resources for aapt 1, then link
fwattrs="$OUT/aapt/framework-attrs.txt"
mkdir -p "$OUT/aapt"
aapt dump resources "$FW" 2>/dev/null | sed -n 's/^ *spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$fwattrs"
# aapt 1 fix-ups, applied to copies (the app's res/ and manifest, each library's res/)
dropattrs() {  # $1 = xml file that isn't a values file: drop android:X="..." attributes unknown to API 29
  local a
  for a in $(grep -oE 'android:[A-Za-z0-9_]+=' "$1" | sed 's/android://; s/=//' | sort -u); do
    grep -qx "$a" "$fwattrs" || { echo "aapt fix-up: dropping attribute android:$a from $1"; sed -i -E "s/[[:space:]]*android:$a=\"[^\"]*\"//g" "$1"; }
  done
}
fixup() {  # $1 = res dir
  local f a
  for f in $(grep -rlE '<id name=|android:' --include='*.xml' "$1"/values* 2>/dev/null || true); do
    # aapt 1 knows <item type="id" name=".."/> but not the short <id name=".."/>
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
    # drop uses of framework attributes newer than API 29 (e.g. android:lStar, API 31): aapt 1 links
    # against API 29's framework-res; the library R classes keep them (RGen uses their real ids)
    for a in $(grep -oE '<(attr|item) name="android:[A-Za-z0-9_]+"' "$f" | sed 's/.*android://; s/"//' | sort -u); do
      grep -qx "$a" "$fwattrs" || { echo "aapt fix-up: dropping android:$a from $f"; sed -i -E "/<(attr|item) name=\"android:$a\"/d" "$f"; }
    done
  done
  for f in $(grep -rlE 'android:[A-Za-z0-9_]+=' --include='*.xml' "$1" 2>/dev/null | grep -v '/values[^/]*/' || true); do
    dropattrs "$f"
  done
}
rm -rf "$OUT/aapt/res-app"; cp -r "$BASE/src/main/res" "$OUT/aapt/res-app"; fixup "$OUT/aapt/res-app"
libs=(); sargs=(-S "$OUT/aapt/res-app")
for dir in "$OUT/aar/main"/*/; do
  dir="${dir%/}"; libs+=("$dir")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  fixup "$dir/res"
  sargs+=(-S "$dir/res")
done
# manifest for Robolectric: the app's, plus what androidx.compose.ui:ui-test-manifest adds (ComponentActivity for createComposeRule)
mkdir -p "$OUT/robolectric"
man="$OUT/robolectric/AndroidManifest.xml"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$man"
grep -q '<manifest[^>]*package=' "$man" || sed -i "0,/<manifest/s//<manifest package=\"$APP_PKG\"/" "$man"
grep -q '<uses-sdk' "$man" || sed -i "0,/<application/s//<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" \/>\n    <application/" "$man"
dropattrs "$man"
# assets: the app's and every library's (pdfbox-android reads its fonts and glyph lists from its own)
rm -rf "$OUT/aapt/assets"; mkdir -p "$OUT/aapt/assets"
for a in "$BASE/src/main/assets" "${libs[@]/%//assets}"; do if [ -d "$a" ]; then cp -r "$a/." "$OUT/aapt/assets/"; fi; done
rm -rf "$OUT/aapt/gen"; mkdir -p "$OUT/aapt/gen"
# aapt 1 knows no foregroundServiceType newer than API 29 (mediaProcessing is API 35): its copy goes without
sed -E 's/\|mediaProcessing//' "$man" > "$OUT/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$OUT/aapt/AndroidManifest.xml" "${sargs[@]}" \
  -I "$FW" -J "$OUT/aapt/gen" --output-text-symbols "$OUT/aapt" \
  -F "$OUT/robolectric/resources.ap_"
# jar adds the assets with their folders' entries, by which Robolectric lists a folder (aapt -A writes none)
"${JAVA%java}jar" uf "$OUT/robolectric/resources.ap_" -C "$OUT/aapt" assets

# 3. R classes of the library packages; the app keeps its hand-written R.java (checked here)
rm -rf "$OUT/generated-sources/aapt"; mkdir -p "$OUT/generated-sources/aapt"
"$JAVA" "$BASE/tools/RGen.java" "$OUT/aapt/R.txt" "$OUT/generated-sources/aapt" \
  "$BASE/src/main/java/${APP_PKG//.//}/R.java" "${libs[@]}"

# 4. Robolectric's build-system properties (4.18.1 reads these three; assets are in the apk)
cfg="$OUT/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$cfg"
{
  echo "android_resource_apk=$OUT/robolectric/resources.ap_"
  echo "android_merged_manifest=$man"
  echo "android_custom_package=$APP_PKG"
} > "$cfg/test_config.properties"
