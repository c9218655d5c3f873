#!/usr/bin/env bash
# Android build steps Maven cannot do by itself (run by maven-antrun-plugin at generate-sources):
#  1. unpack every AAR copied by maven-dependency-plugin to target/aars/{main,test}/NAME.aar;
#  2. extract each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs), so that javac and surefire see them;
#  3. run Debian's aapt (v1) over src/main/res + every AAR's res/ to write R.java for the SDK
#     package and every AAR package (--extra-packages) and the resource APK Robolectric loads.
set -euo pipefail
BASEDIR="$1"; TARGET="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$TARGET/generated-sources/aapt"

unpack() { # $1 = folder with *.aar, $2 = class output dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    # aapt v1 knows no <id name="x"/> (AAPT2 syntax); rewrite it as <item type="id" .../>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$2" && jar xf "$j")
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}
unpack "$TARGET/aars/main" "$TARGET/classes"
unpack "$TARGET/aars/test" "$TARGET/test-classes"

rm -rf "$GEN"; mkdir -p "$GEN"
args=(-S "$BASEDIR/src/main/res")
pkgs=()
for aar in "$TARGET"/aars/main/*.aar; do
  d="${aar%.aar}"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${args[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$TARGET/resources.apk"
