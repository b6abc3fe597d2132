#!/usr/bin/env bash
# Build step run by exec-maven-plugin (exec goal) in generate-sources (after dependency:copy-dependencies).
#  1. unzip each AAR (target/aars/*.aar, target/aars-test/*.aar) to target/aar/<name>/, patching
#     aapt2-only resource syntax so that aapt v1 accepts it
#  2. classes.jar + libs/*.jar of main AARs -> target/classes, of test AARs -> target/test-classes
#  3. aapt (v1, Debian) links app res + every main AAR res/ against framework-res.apk:
#       R.java for com.raldedor.packet, com.torleto.jtycore and each AAR package -> target/generated-sources/r
#       resources apk (resources.arsc + compiled xml + binary manifest) -> target/resources.ap_
#  4. com/android/tools/test_config.properties (read by Robolectric) -> target/test-classes
#  5. libWorkEngine.so (stand-in for the missing native library, stubs/workengine) -> target/native
#  6. the backend stand-in's key store and the trust store -> target/backend.p12, target/truststore.p12
set -euo pipefail
BASE="$1"; OUT="$2"
FRAMEWORK_APK=${FRAMEWORK_APK:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.raldedor.packet
AAR_DIR="$OUT/aar"; GEN="$OUT/generated-sources/r"
mkdir -p "$AAR_DIR" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/native"

unpack_aar() {  # $1 = .aar file; prints the unpacked dir
  local a="$1" d="$AAR_DIR/$(basename "$1" .aar)"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
    if [ -d "$d/res" ]; then
      # aapt2-only syntax that aapt v1 rejects:
      #  <id name="x"/>                          -> <item type="id" name="x"/>   (v1: "Found tag id where item is expected")
      #  <attr format="float" name="android:y"/> -> <attr name="android:y"/>   (v1: "Attribute android:y has already been defined")
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      #  forward reference "@id/x" to an id declared later in the file -> "@+id/x"  (v1: "No resource found")
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  echo "$d"
}

extract_classes() {  # $1 = unpacked AAR dir, $2 = class output dir (skipped when already done)
  local j mark="$2/.aar-$(basename "$1")"
  [ -f "$mark" ] && [ "$mark" -nt "$1" ] && return 0
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j")
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
  touch "$mark"
}

res_args=(-S "$BASE/src/main/res")
pkgs=()
for a in "$OUT"/aars/*.aar; do
  [ -f "$a" ] || continue
  d=$(unpack_aar "$a")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  extract_classes "$d" "$OUT/classes"
done
for a in "$OUT"/aars-test/*.aar; do
  [ -f "$a" ] || continue
  extract_classes "$(unpack_aar "$a")" "$OUT/test-classes"
done
# com.torleto.jtycore.R is the app's second R class: same resources, same ids
extra=$(printf '%s\n' "${pkgs[@]}" com.torleto.jtycore | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

asset_args=(); [ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")
# -S order = priority (app first); --auto-add-overlay lets later dirs add new resources;
# --extra-packages writes the same R (same ids) into each library package.
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_APK" \
  "${asset_args[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

# The checked-in com/torleto/jtycore/R.java stays out of the build (pom excludes); that exclude matches
# the same path under every source root, so the generated copy moves to a path of its own.
mkdir -p "$GEN/jtycore" && mv -f "$GEN/com/torleto/jtycore/R.java" "$GEN/jtycore/R.java"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
# stand-in for the missing native WorkEngine library (stubs/workengine)
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$OUT/native/libWorkEngine.so" "$BASE/stubs/workengine/WorkEngine.c"

# the backend stand-in's self-signed certificate (stubs/backend) and the trust store that the tests
# and the start name (javax.net.ssl.trustStore)
if [ ! -f "$OUT/truststore.p12" ]; then
  rm -f "$OUT/backend.p12" "$OUT/backend.cer"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost -storetype PKCS12 -keystore "$OUT/backend.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias backend -keystore "$OUT/backend.p12" -storepass changeit -file "$OUT/backend.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias backend -file "$OUT/backend.cer" -storetype PKCS12 \
    -keystore "$OUT/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
