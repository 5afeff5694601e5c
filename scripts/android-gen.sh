#!/usr/bin/env bash
# What the Android Gradle plugin would do, run by Maven in generate-sources: unpacks the AARs that
# Maven copied to target/aar/, puts their classes on the class paths, runs Debian's aapt for R and
# the resources apk, and writes the BuildConfig that async-storage's Java sources read.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/android
mkdir -p "$gen/com/reactnativecommunity/asyncstorage" $t/classes $t/test-classes
extra=() res=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$aar.d
    if [ ! -d "$d" ]; then
      unzip -qo "$aar" AndroidManifest.xml classes.jar 'libs/*.jar' 'res/*' -d "$d" || [ $? = 11 ]
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out
      done
    fi
    # the R classes of the libraries that have resources are generated here, as for an app
    if [ $kind = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J "$gen" -F $t/resources.ap_
cat > "$gen/com/reactnativecommunity/asyncstorage/BuildConfig.java" <<'JAVA'
package com.reactnativecommunity.asyncstorage;

public final class BuildConfig {
  public static final Long AsyncStorage_db_size = 6L;
  public static final boolean AsyncStorage_useDedicatedExecutor = false;
}
JAVA
