#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that the dependency plugin copied,
# puts their classes on the class paths, links all resources with Debian's aapt into
# target/resources.ap_ and writes the R classes of the app and of each library.
set -euo pipefail
base=$1
target=$2
unpacked=$target/aars-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes"

for scope in main test; do
  [ -d "$target/aars/$scope" ] || continue
  if [ $scope = main ]; then out=$target/classes; else out=$target/test-classes; fi
  for aar in $(find "$target/aars/$scope" -name '*.aar' | sort); do
    dir=$unpacked/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" ; fi
    done
  done
done

# Library resources that aapt 1 cannot read as published.
lib_res=()
for res in $(find "$unpacked/main" -mindepth 2 -maxdepth 2 -type d -name res | sort); do
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*" (name="android:[A-Za-z]+")/<attr \1/g' \
    -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
  find "$res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
  lib_res+=(-S "$res")
done

aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${lib_res[@]}" \
  -F "$target/resources.ap_"

# Each library's R extends the app's R classes, which are left open for that.
app_r=$(find "$gen" -name R.java)
app_package=$(sed -n 's/^package \(.*\);/\1/p' "$app_r")
sed -i 's/public static final class/public static class/' "$app_r"
types=$(sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' "$app_r")
for manifest in "$unpacked"/main/*/AndroidManifest.xml; do
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
  if [ -z "$package" ] || [ "$package" = "$app_package" ]; then continue; fi
  mkdir -p "$gen/${package//.//}"
  {
    echo "package $package;"
    echo "public final class R {"
    for type in $types; do echo "  public static final class $type extends $app_package.R.$type {}"; done
    echo "}"
  } > "$gen/${package//.//}/R.java"
done
