#!/usr/bin/env bash
# Explode AARs copied by maven-dependency-plugin; put their classes.jar (+ libs/*.jar) into
# target/classes (test-only AARs: target/test-classes); compile app res + every AAR res with aapt
# into R.java (app + each library package that has res) and target/resources.ap_.
# usage: aapt.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1 target=$2 fw=$3 ex=$2/aar/exploded gen=$2/generated-sources/r
rm -rf "$ex" "$gen"; mkdir -p "$ex" "$gen" "$target/classes" "$target/test-classes"
res=(-S "$base/src/main/res") pkgs=() assets=()
for scope in main test; do
  dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$ex/$(basename "$aar" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then (cd "$dest" && jar xf "$j"); fi; done
    if [ $scope = main ] && [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" "${res[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
