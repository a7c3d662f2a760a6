#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied every
# AAR dependency to target/aar. Unpacks the AARs, puts their classes into target/classes (so they are
# on the compile and test class paths) and compiles app + library resources with Debian's aapt against
# the API-29 framework-res.apk into target/resources.ap_ and R.java files (app + each library package).
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
[ -x /usr/bin/aapt ] && [ -x /usr/bin/unzip ] && [ -f $FW ] || { apt-get update -qq &&
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
T=target; res=(); pkgs=(); assets=()
mkdir -p $T/classes $T/generated-sources/r $T/ids/values
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# The AARs' resources were compiled by aapt2 for API 33; make them digestible for aapt 1 / API 29:
rm -rf $T/aar/*/res/*-v[3-9][0-9]  # API 30+ dirs (material: @android:color/system_*, android:lStar)
sed -i -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
  -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item name="\1" type="dimen">\2</item>|g' \
  $T/aar/*/res/values/values.xml
# aapt 1 wants every @+id declared up front (forward references inside library layouts)
{ echo '<resources>'; grep -rhoE '@\+id/\w+' src/main/res $T/aar/*/res | sort -u |
  sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'; echo '</resources>'; } > $T/ids/values/ids.xml
# the commit the build is made from, shown on the info screen
echo "<resources><string name=\"app_commit\">$(git rev-parse --short HEAD 2>/dev/null || echo -)</string></resources>" > $T/ids/values/commit.xml
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -S $T/ids "${assets[@]}" -I $FW -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
