#!/usr/bin/env bash
# Called by the build (pom.xml) in generate-sources. Unpacks the AARs that Maven copied to
# target/aar/main and target/aar/test: their classes go to target/classes and target/test-classes.
# Then Debian's aapt links src/main/res with the AARs' res into target/resources.ap_ and writes the
# library R classes to target/generated-sources/aapt; the committed R classes of nl.torvelix and
# androidx.recyclerview stay, so their generated copies are deleted.
set -eu
shopt -s nullglob
t=target
unpack() { # $1: folder of .aar files, $2: classes folder, $3: a folder whose AARs are skipped
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    d="${a%.aar}"; [ -e "$3/${a##*/}" ] && continue; rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$2"; done
  done
}
unpack $t/aar/main $t/classes /
unpack $t/aar/test $t/test-classes $t/aar/main

res=(); pkgs=()
for d in $t/aar/main/*/; do
  if [ -d "$d/res" ]; then
    # aapt v1 with API 29 takes neither the short <id name=".."/> form nor android:lStar (API 31)
    sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|' -e '/name="android:lStar"/d' \
      "$d"/res/values/values.xml
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
g=$t/generated-sources/aapt
rm -rf $g; mkdir -p $g
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $g -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $g/nl/torvelix/R.java $g/androidx/recyclerview/R.java
# core's classes still read ColorStateListItem_android_lStar: give it the index of lStar
f=$g/androidx/core/R.java
i=$(sed -n 's/.*ColorStateListItem_lStar = \([0-9]*\);/\1/p' $f)
sed -i "s/\( *\)public static int ColorStateListItem_lStar = /\1public static int ColorStateListItem_android_lStar = $i;\n&/" $f
