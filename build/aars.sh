#!/usr/bin/env bash
# Unpacks the classes of every AAR that Maven copied to target/aars into target/classes,
# which puts them on the compile and test class paths (Maven puts no AAR on a class path).
set -euo pipefail
cd "$(dirname "$0")/../target"
mkdir -p classes aar
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "aar/$name" && mkdir -p "aar/$name"
  (cd "aar/$name" && jar xf "../../$aar")
  if [ -f "aar/$name/classes.jar" ]; then (cd classes && jar xf "../aar/$name/classes.jar"); fi
done
