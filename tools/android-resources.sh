#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that Maven copied to
# target/aars/{main,test}, puts their jars on the class path (target/classes, target/test-classes),
# runs Debian's aapt over src/main/res and the libraries' res to make and compile R and the resource
# apk, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/r"
stamp="$T/aar/.stamp"
if [ ! -f "$stamp" ] || [ -n "$(find pom.xml src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null | head -1)" ]; then
  rm -rf "$T/aar"/* "$T/assets"; mkdir -p "$T/assets"
  res=() pkgs=(com.getcapacitor.android)
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for a in "$T/aars/$scope"/*.aar; do
      [ -e "$a" ] || continue
      [ $scope = test ] && [ -e "$T/aars/main/$(basename "$a")" ] && continue
      d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
      [ $scope = main ] || continue
      [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
      if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
        # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar (framework-res is API 29).
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
          -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
          -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    done
  done
  cp -r "$CAP/assets/." "$T/assets/"
  [ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
  rm -rf "$T/generated-sources/r"/*
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
  # R classes are compiled here, not as a source root: src/main/java holds copies of some of them.
  find "$T/generated-sources/r" -name R.java | xargs javac -nowarn --release 17 -d "$T/classes"
  touch "$stamp"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.garravan.app
P
