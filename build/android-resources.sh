#!/bin/bash
# Unpacks the AARs, puts their classes into the build, and runs Debian's aapt over the app's and the AARs'
# resources and assets: R for com.welvovo and each library package, and the resource package Robolectric loads.
set -e
t=$1
cd "$(dirname "$0")/.."
rm -rf "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r"
unpack()
{
	local a=$1 d=$t/aar/$(basename "$1" .aar) into=$2
	mkdir -p "$d" && (cd "$d" && jar xf "$a")
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && (cd "$into" && jar xf "$j" && rm -rf META-INF)
	done
	return 0
}
res=() pkgs=()
for a in "$t"/aars/*.aar; do
	unpack "$a" "$t/classes"
	d=$t/aar/$(basename "$a" .aar)
	[ -d "$d/res" ] && res+=(-S "$d/res")
	[ -d "$d/assets" ] && res+=(-A "$d/assets")
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$t"/test-aars/*.aar; do
	[ -f "$a" ] && unpack "$a" "$t/test-aar-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
