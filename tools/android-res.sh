#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies
# has put every AAR into target/aar-files/.  Needs: unzip, sed, aapt, framework-res.apk (Debian).
# Args: <basedir> <build dir> <app package> <extra R packages, colon-separated> <nativeruntime-dist-compat jar>
set -euo pipefail
BASE=$1; T=$2; APP_PKG=$3; APP_EXTRA=$4; NATIVE_JAR=$5
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$T/aar; R=$T/generated-sources/r; OUT=$T/aapt
mkdir -p "$X" "$R" "$OUT" "$T/classes" "$T/test-classes/com/android/tools"

# 1. unpack each AAR once to target/aar/NAME/ and make its res/ digestible by aapt v1
for aar in "$T"/aar-files/*.aar; do
  d=$X/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$aar" -d "$d.tmp"
  if [ -d "$d.tmp/res" ]; then
    # aapt v1 knows neither the <id name=".."/> shorthand nor a format= on an android: attr in a styleable
    find "$d.tmp/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    # ... nor forward references to ids inside a layout (aapt2 accepts "@id/x" before "@+id/x")
    find "$d.tmp/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  mv "$d.tmp" "$d"
done

# 2. merge every AAR's classes.jar (and libs/*.jar) into target/classes, so that kotlinc, javac
#    and surefire all see them (again whenever target/classes was wiped or an AAR was added)
STAMP=$T/classes/.aar-classes-merged
if [ ! -f "$STAMP" ] || [ -n "$(find "$X" -maxdepth 1 -newer "$STAMP" -print -quit)" ]; then
  for j in "$X"/*/classes.jar "$X"/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' -d "$T/classes"
  done
  touch "$STAMP"
fi

# 3. aapt: one resource table (and src/main/assets) for app + all AARs; R.java for the app package, its extra packages and
#    every AAR that has res/.  Skipped when nothing changed, so javac need not recompile the R classes.
A_ARGS=(); [ -d "$BASE/src/main/assets" ] && A_ARGS=(-A "$BASE/src/main/assets")
if [ -f "$OUT/resources.ap_" ] && [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "${A_ARGS[@]:1}" \
      "$X" "$0" -newer "$OUT/resources.ap_" -print -quit)" ]; then
  echo "aapt: resources up to date"
else
  S_ARGS=(); PKGS=()
  for d in "$X"/*/; do
    [ -d "$d/res" ] || continue
    S_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n -E 's/(^|.*[[:space:]])package="([^"]+)".*/\2/p' "$d/AndroidManifest.xml" | head -1)")
  done
  aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    -S "$BASE/src/main/res" "${S_ARGS[@]}" "${A_ARGS[@]}" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}"):$APP_EXTRA" \
    -J "$R" -F "$OUT/resources.ap_"
  cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
fi

# 4. tell Robolectric (binary resources mode) where manifest and resource apk are
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS

# 5. Robolectric's native graphics finds the system fonts as the class-path resource "fonts/", which the
#    project's package `fonts` would shadow: put the runtime's fonts first, in test-classes
if [ ! -f "$T/test-classes/fonts/fonts.xml" ] && [ -f "$NATIVE_JAR" ]; then
  unzip -qqo "$NATIVE_JAR" 'fonts/*' -d "$T/test-classes"
fi
