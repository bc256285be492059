#!/usr/bin/env bash
# Stages the sources the build takes (src/main/java less the files named in left-out.txt),
# unpacks the AARs' classes and resources, then compiles the resources with aapt into target/.
set -euo pipefail
t=target; rm -rf $t/aar-x $t/generated-sources/r $t/java-src; mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
cp -r src/main/java $t/java-src; mkdir -p src/main/assets
sed -e 's/#.*//' left-out.txt | while read -r f; do [ -z "$f" ] || rm "$t/java-src/$f"; done
S=(); P=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar-x/$n; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E -e 's/<attr format="[a-z|]+" name="android:/<attr name="android:/g' -e 's/<id name=/<item type="id" name=/g' {} +
    S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralroza.lyricmusic
P
