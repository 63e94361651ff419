#!/bin/bash
# Maven puts no AAR on a class path: unpack their classes, and link all resources into R and the APK
# that Robolectric loads.
set -e
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
S="-S src/main/res"
P=""
for kind in main test; do
	out=$T/classes; [ $kind = test ] && out=$T/test-classes
	for aar in $T/aar/$kind/*.aar; do
		[ -e "$aar" ] || continue
		d=$T/aar/x/$(basename "$aar" .aar)
		unzip -qo "$aar" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
		[ $kind = test ] && continue
		if [ -d "$d/res" ]; then
			# aapt v1 rejects the <id name="x"/> shorthand
			find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
			S="$S -S $d/res"
			P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
		fi
	done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
	--extra-packages "${P#:}" -F $T/app.ap_
