#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aars: its classes go into target/classes, which puts
# them on the compile and test class paths (Maven puts no AAR on a class path). Then aapt compiles
# the app's resources with the AARs' into target/ndial.ap_ and writes R for the app and each AAR.
set -euo pipefail
cd "$(dirname "$0")/../target"
mkdir -p classes aar aar-res generated-sources/r
packages=()
resources=()
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "aar/$name" && mkdir -p "aar/$name"
  (cd "aar/$name" && jar xf "../../$aar")
  if [ -f "aar/$name/classes.jar" ]; then (cd classes && jar xf "../aar/$name/classes.jar"); fi
  if [ -s "aar/$name/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "aar/$name/res" ] && [ -n "$(ls -A "aar/$name/res")" ]; then
    # aapt v1 refuses <id name="x"/> in values files; the same id as an item is accepted.
    rm -rf "aar-res/$name" && cp -r "aar/$name/res" "aar-res/$name"
    find "aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "aar-res/$name")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" \
  -I framework/android-all-14.jar -J generated-sources/r -F ndial.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
