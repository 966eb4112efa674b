#!/bin/sh
# Called by Maven (generate-sources) with the project and build folders and the framework-res.apk
# to link against. Maven puts no AAR on a class path: each AAR that target/aar holds is unpacked,
# its classes go to target/classes, and aapt links the app's res with every AAR's res into the
# resource package that Robolectric loads, writing the R classes of the AAR packages. The app keeps
# its own R.java, whose ids res/values/public.xml pins.
set -e
proje=$1; hedef=$2; cerceve=$3
cd "$hedef"
rm -rf aar-acik r
mkdir -p aar-acik r classes test-classes/com/android/tools
kaynak=''; paketler=''
for a in aar/*.aar; do
  d=aar-acik/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    kaynak="$kaynak -S $d/res"
    paketler="$paketler:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M "$proje/src/main/AndroidManifest.xml" -S "$proje/src/main/res" $kaynak \
  --extra-packages "${paketler#:}" -I "$cerceve" -J r -F resources.ap_
rm r/com/valrera/kalem/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.valrera.kalem\n' \
  "$hedef/resources.ap_" "$proje/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
