#!/usr/bin/env bash
# Build step (exec plugin, generate-sources): unpacks the AARs' classes where javac and Surefire
# see them, links the resources with Debian's aapt into R classes and the resource package that
# Robolectric reads, and makes the OCR cloud stand-in's certificate and host mapping.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/cloud
res_args=() packages=()
unpack() { # $1 aar folder, $2 class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' >/dev/null
    done
    if [ "$2" = $T/classes ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch --min-sdk-version 21 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res_args[@]}" -A src/main/assets \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=io.dcloud.uniplugin
PROPS
# The OCR cloud stand-in: a self-signed certificate for the SDK's host name, trusted by the tests.
HOST=v2-auth-api.service.example
if [ ! -e $T/cloud/trust.p12 ]; then
  keytool -genkeypair -keystore $T/cloud/cloud.p12 -storetype PKCS12 -storepass changeit -alias cloud \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$HOST" -ext "SAN=dns:$HOST" >/dev/null 2>&1
  keytool -exportcert -keystore $T/cloud/cloud.p12 -storepass changeit -alias cloud -file $T/cloud/cloud.cer >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $T/cloud/trust.p12 -storetype PKCS12 -storepass changeit \
    -alias cloud -file $T/cloud/cloud.cer >/dev/null 2>&1
fi
printf '127.0.0.1 %s\n127.0.0.1 localhost\n' $HOST > $T/cloud/hosts
