#!/bin/bash
# Unpacks the androidx aars that Maven copied into target/aars: their classes go to target/classes,
# those of the test aars to target/test-classes, their resources to aapt, which writes R (for the app and each library package) and the resource apk.
set -e
cd "$(dirname "$0")"
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar $out/classes $out/generated-sources/r
res_args=()
packages=()
for aar in $out/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d $out/aar/$name
    [ -f $out/aar/$name/classes.jar ] && unzip -q -o $out/aar/$name/classes.jar -d $out/classes -x 'META-INF/*' 2>/dev/null || true
    if [ -d $out/aar/$name/res ] && [ -n "$(ls -A $out/aar/$name/res)" ]; then
        res_args+=(-S $out/aar/$name/res)
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $out/aar/$name/AndroidManifest.xml))
    fi
done
mkdir -p $out/test-classes
for aar in $out/test-aars/*.aar; do
    unzip -p "$aar" classes.jar > $out/aar/test.jar
    unzip -q -o $out/aar/test.jar -d $out/test-classes -x 'META-INF/*' 2>/dev/null || true
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
    -F $out/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
