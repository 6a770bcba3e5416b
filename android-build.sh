#!/usr/bin/env bash
# The Android steps Maven has no plugin for (run by exec-maven-plugin in generate-sources): unpack
# the AARs' classes, compile the app's and the AARs' resources with Debian's aapt into R and
# target/resources.ap_, and tell Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T"/classes "$T"/test-classes "$T"/kotlin-classes "$T"/kapt-unused "$T"/generated-sources \
  "$T"/kaptStubs "$T"/kapt "$T"/res "$T"/aar
mkdir -p "$T"/classes "$T"/test-classes/com/android/tools "$T"/generated-sources/r "$T"/res/app "$T"/tmp

# $1 the AAR, $2 where its classes go
unpack() {
  local d=$T/aar/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'; done
  return 0
}

sources=(-S "$T"/res/app) packages=()
for aar in "$T"/aars/main/*.aar; do
  unpack "$aar" "$T"/classes
  d=$T/aar/$(basename "$aar" .aar)
  if [ -d "$d"/res ] && [ -n "$(ls -A "$d"/res)" ]; then
    # aapt v1 knows neither <id name=".."/> nor format= on android: attributes
    find "$d"/res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    sources+=(-S "$d"/res)
  fi
  [ -s "$d"/R.txt ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T"/aars/main/$(basename "$aar") ] || unpack "$aar" "$T"/test-classes
done

# The data binding compiler's DataBindingComponent (the app binds no adapters), compiled ahead
# since ViewDataBinding's signatures name it
mkdir -p "$T"/databinding
printf 'package androidx.databinding;\npublic interface DataBindingComponent {}\n' > "$T"/databinding/DataBindingComponent.java
javac -d "$T"/classes "$T"/databinding/DataBindingComponent.java

# aapt v1 has no navigation type: the graphs become xml resources named again as navigation, and
# every @+id of the app and the AARs is declared up front so that an @id used before its @+id links
cp -r src/main/res/. "$T"/res/app/
mkdir -p "$T"/res/app/xml "$T"/res/app/values
{
  echo '<resources>'
  for f in "$T"/res/app/navigation/*.xml; do
    n=$(basename "$f" .xml); mv "$f" "$T"/res/app/xml/; echo "<item type=\"navigation\" name=\"$n\">@xml/$n</item>"
  done
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$T"/aar/*/res | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$T"/res/app/values/generated_ids.xml
rmdir "$T"/res/app/navigation

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T"/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T"/resources.ap_

cat > "$T"/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.jalberix.wiatag
EOF
