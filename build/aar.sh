#!/usr/bin/env bash
# Run by Maven (exec, generate-sources). Unpacks the AARs Maven resolved (lists written by
# dependency:build-classpath), puts their classes.jar on the class paths, links all res/ with aapt
# and tells Robolectric where the resource APK and manifest are.
set -euo pipefail
T=$PWD/target; U=$T/aar; mkdir -p $U $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
main=$(tr ':' ' ' < $T/aars-main.txt); all=$(tr ':' ' ' < $T/aars-test.txt)
S=(-S src/main/res); pk=()
for a in $all; do
  d=$U/$(basename $a .aar); out=$T/test-classes
  [[ " $main " == *" $a "* ]] && out=$T/classes
  [ -d $d ] || unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out
  [ $out = $T/classes ] || continue
  [ -d $d/res ] && S+=(-S $d/res)
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pk[*]}") \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
EOF
