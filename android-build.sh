#!/usr/bin/env bash
# What Maven cannot do for an Android build, run by pom.xml in generate-sources:
# unpack the AARs' classes onto the class paths, merge their resources with the app's through
# Debian's aapt into target/resources.ap_, compile the libraries' R classes, check that aapt gives
# the ids written in src/main/java/com/tordaro/installer/R.java, build the tests' APK and write
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

T=$PWD/target
rm -rf "$T/aars/unpacked" "$T/aapt-gen" "$T/lib-r"
mkdir -p "$T/aars/unpacked" "$T/classes" "$T/test-classes" "$T/aapt-gen" "$T/lib-r"

res_args=(); packages=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aars/unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt v1 rejects <id name=".."/> and the API 31 attribute android:lStar
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
        -e 's|android:lStar|android_lStar|g' {} +
      res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/aapt-gen" --extra-packages "$extra"

# The libraries' R classes are needed at run time; the app's R is src/main/java's R.java.
find "$T/aapt-gen" -name R.java ! -path '*/com/tordaro/installer/*' > "$T/lib-r/sources.txt"
javac -nowarn -d "$T/classes" @"$T/lib-r/sources.txt"

# Each id in R.java must be the one that aapt gave.
status=0
while read -r type name id; do
  got=$(awk -v t="$type" -v n="$name" '
    $0 ~ "class " t " " { inside = 1 } inside && $0 ~ "^    }" { inside = 0 }
    inside && $0 ~ "int " n "=" { sub(/.*=/, ""); sub(/;.*/, ""); print }' \
    "$T/aapt-gen/com/tordaro/installer/R.java")
  if [ "$got" != "$id" ]; then
    echo "R.java: $type.$name is $id, aapt gave ${got:-nothing}" >&2; status=1
  fi
done < <(awk '/class [a-z]+ \{/ { type = $5 } /int [A-Za-z_]+ = / {
  sub(/;/, "", $6); print type, $4, $6 }' src/main/java/com/tordaro/installer/R.java)
[ $status -eq 0 ] || exit 1

# A real APK for the tests
aapt package -f -M src/test/apk/AndroidManifest.xml -I "$FRAMEWORK" -F "$T/test-classes/hello.apk"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.tordaro.installer
PROPS
