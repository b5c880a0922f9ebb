#!/bin/bash
# Run by pom.xml: unpacks each AAR that Maven copied into target/aar, puts its classes into
# target/classes and compiles src/main/res with every AAR's res/ through Debian's aapt.
set -e
cd target
mkdir -p classes gen
res=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "../$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
