#!/bin/sh
# Unpacks the AAR dependencies (classes into target/classes, resources beside them) and makes R with
# Debian's aapt for the app, each package that the code imports R from, and each library.
set -e
t=${1:-target}; out=$t/classes; gen=$t/generated-sources/r
mkdir -p $out $gen
S=""; P=""
for a in $t/aars/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d
  unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out -x 'META-INF/*'
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -path '*values*' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g; s|<id name=\("[^"]*"\)></id>|<item type="id" name=\1/>|g' {} +
    S="$S -S $d/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && P="$P:$p"
done
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "com.torrofen.printhand.dev:com.torrofen.printservice:com.torrofen.printhand.rendering:com.torrofen.resources:com.adobe.creativesdk.foundation.auth$P" \
  -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(cd $t && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.torrofen.printhand.premium
P
