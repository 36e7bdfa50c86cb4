#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin copy-dependencies has copied every AAR to target/aars/{main,test}/<artifactId>.aar
# (unpack-dependencies cannot: "No such archiver: 'aar'").
# 0. unzip each AAR into target/aars/{main,test}/<artifactId>/
# 1. unzip each main AAR's classes.jar (and libs/*.jar) into target/classes,
#    each test AAR's into target/test-classes
# 2. run aapt over app res + every AAR's res -> R.java (app + library packages) and target/res.apk
# 3. write target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
BASEDIR="$1"; FRAMEWORK_RES="$2"
T="$BASEDIR/target"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

for a in "$T"/aars/*/*.aar; do
  rm -rf "${a%.aar}"; unzip -q -o "$a" -d "${a%.aar}"
done

unjar() { # $1 = jar, $2 = destination; META-INF is left out
  if unzip -Z1 "$1" | grep -q '^META-INF/'; then
    # exit 11 = nothing left to extract (support-v4's classes.jar holds only META-INF)
    unzip -qq -o "$1" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
  else
    unzip -qq -o "$1" -d "$2"
  fi
}
unpack_classes() { # $1 = aar root dir, $2 = destination
  for d in "$1"/*/; do
    [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$2"; done
  done
  return 0
}
unpack_classes "$T/aars/main" "$T/classes"
[ -d "$T/aars/test" ] && unpack_classes "$T/aars/test" "$T/test-classes"

RES_ARGS=(-S "$BASEDIR/src/main/res")
ASSET_ARGS=(); [ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")
PKGS=()
for d in "$T"/aars/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
echo "aapt: library packages with res: $EXTRA"
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/res.apk"

# Robolectric (binary resources mode) reads resources.arsc, assets/ and the binary manifest (package,
# versionName, theme, activities, receivers + meta-data) from the resource APK. Without
# android_merged_manifest it reports targetSdkVersion 24 instead of the manifest's 22, so pass it too.
# android_merged_assets is ignored (assets must be inside the APK: aapt -A); android_custom_package is not needed.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/res.apk
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
PROPS
