#!/usr/bin/env bash
# Run by pom.xml with the AARs: unpacks their classes into target/classes, compiles the resources
# with Debian's aapt into target/app.apk and R for the app and every AAR's package.
set -euo pipefail
aars=target/aar gen=target/generated-sources/r
rm -rf "$aars" "$gen" && mkdir -p "$aars" "$gen" target/classes
res=() packages=()
for aar in "$@"; do
  dir=$aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  # the old support libraries clash with androidx: their classes and R only
  [[ $aar == */com/android/support/* || ! -d $dir/res ]] || res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/app.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -S src/main/res "${res[@]}"
javac -nowarn -d target/classes $(find "$gen" -name R.java)
