#!/bin/sh
# Unpacks every AAR's classes into target/classes, generates the protobuf classes,
# and runs aapt once over the app's resources and every AAR's resources (R classes + resources.ap_).
set -e
T=target
mkdir -p $T/classes $T/aar-x $T/generated-sources/r $T/generated-sources/proto
RES=""
PKGS="com.welnemex.accounts"
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar-x/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
chmod +x $T/protoc/protoc
$T/protoc/protoc -Isrc/main/proto --java_out=$T/generated-sources/proto src/main/proto/*.proto
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --custom-package com.welnemex.application.chroma --extra-packages "$PKGS" -F $T/resources.ap_
# The app keeps its own hand-written Manifest class for the custom permission.
rm -f $T/generated-sources/r/com/welnemex/application/chroma/Manifest.java
