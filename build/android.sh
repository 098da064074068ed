#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# compiles the resources with Debian's aapt (R.java and target/resources.ap_ for Robolectric),
# generates the protobuf classes and builds the native udt stand-in for this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/proto $T/native
RES=()
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    if [ -f "$d/classes.jar" ]; then
      out=$T/classes; [ "$n" = monitor ] && out=$T/test-classes
      unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'
    fi
  fi
  [ -d "$d/res" ] && RES+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.garretix.corassist:android.support.v7.appcompat:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.mediacompat:android.support.graphics.drawable:android.support.v7.recyclerview:com.tencent.bugly \
  -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.garretix.cphonepro
PROPS
if ls src/main/proto/*.proto >/dev/null 2>&1; then
  chmod +x $T/protoc/protoc.exe
  $T/protoc/protoc.exe -Isrc/main/proto --java_out=lite:$T/generated-sources/proto src/main/proto/*.proto
fi
if [ -f stubs/udt/udt.c ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libudt.so stubs/udt/udt.c -lpthread
fi
# Certificate of the https stand-ins (api.example on loopback) and the trust store the runs use.
if [ ! -f $T/stub-tls.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example -keystore $T/stub-tls.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -alias stub -keystore $T/stub-tls.p12 -storepass changeit -file $T/stub-tls.cer >/dev/null
  keytool -importcert -noprompt -alias stub -file $T/stub-tls.cer -keystore $T/stub-trust.p12 -storetype PKCS12 -storepass changeit >/dev/null
fi
