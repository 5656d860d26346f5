#!/usr/bin/env bash
# Turn the AARs Maven resolved into something javac, aapt and Robolectric can use.
#
#   android-prepare.sh <project basedir> <build dir (target)>
#
# Inputs : <target>/aar/*.aar        main AARs      (maven-dependency-plugin:copy-dependencies)
#          <target>/test-aar/*.aar   test-only AARs (androidx.test:monitor etc. from Robolectric)
#          <basedir>/src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Outputs: <target>/aar/<name>/                  each AAR unpacked (classes.jar, res/, assets/, R.txt, ...)
#          <target>/classes/                     classes of every main AAR (classes.jar + libs/*.jar)
#          <target>/test-classes/                classes of every test AAR
#          <target>/generated-sources/r/         R.java for the app and for every library package, with
#                                                final (constant) ids, as ButterKnife needs
#          <target>/merged-assets/               assets of all AARs + the app's (app wins)
#          <target>/resources.ap_                aapt's resource apk: resources.arsc, compiled xml,
#                                                binary manifest and assets/ -> Robolectric
# (Robolectric reads the text manifest straight from src/main/AndroidManifest.xml, see test_config.properties)
set -euo pipefail

base=$1
out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
gen=$out/generated-sources/r
assets=$out/merged-assets
apk=$out/resources.ap_

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool not found: run scripts/install-build-deps.sh" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "$fw not found: run scripts/install-build-deps.sh" >&2; exit 1; }

# --- 1. unpack AARs and extract their classes -----------------------------------------------------
# unpack <aar dir> <classes dir>: each X.aar -> X/ ; X/classes.jar and X/libs/*.jar -> classes dir
unpack() {
  local dir=$1 classes=$2 f d
  mkdir -p "$classes"
  for f in "$dir"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    # the stamp lives in target/classes too, so a recompile-from-scratch (classes dir wiped) re-extracts
    if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ] || [ ! -f "$classes/.aar-$(basename "$d")" ]; then
      rm -rf "$d"
      unzip -q -o "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        # exit status 11 = nothing left after -x (e.g. the empty support-v4 umbrella jar)
        [ -f "$j" ] && { unzip -q -o "$j" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
      done
      touch "$d/.unpacked" "$classes/.aar-$(basename "$d")"
    fi
  done
}
unpack "$out/aar" "$out/classes"
unpack "$out/test-aar" "$out/test-classes"

# --- 2. aapt --------------------------------------------------------------------------------------
stamp=$out/aapt.stamp
inputs=("$manifest" "$base/src/main/res" "$out/aar" "$0")
[ -d "$base/src/main/assets" ] && inputs+=("$base/src/main/assets")
if [ -f "$stamp" ] && [ -f "$apk" ] && [ -d "$gen" ] && [ -z "$(find "${inputs[@]}" -newer "$stamp" -print -quit)" ]; then
  echo "aapt: up to date"
  exit 0
fi

rm -rf "$gen" "$assets" "$apk"
mkdir -p "$gen" "$assets"

res_args=()
packages=()
for d in "$out"/aar/*/; do
  d=${d%/}
  # library resources go after the app's own -S: aapt gives the first -S precedence, so the app
  # overrides libraries; --auto-add-overlay lets the later -S add new resources.
  # androidx.* (brought by play-services-ads) holds the support library's resources under the same
  # names, which aapt refuses twice; its R classes still come from --extra-packages below.
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ] && [[ $(basename "$d") != androidx.* ]]; then
    res_args+=(-S "$d/res")
  fi
  # library assets (e.g. the mikepenz typeface fonts under assets/fonts/)
  if [ -d "$d/assets" ]; then
    cp -R "$d/assets/." "$assets/"
  fi
  # An R class is needed for every library whose code may use R. Old AGP put the resources of a
  # library's dependencies into its R as well, so the test is a non-empty R.txt, not a res/ folder.
  if [ -s "$d/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
if [ -d "$base/src/main/assets" ]; then
  cp -R "$base/src/main/assets/." "$assets/"
fi
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# No --non-constant-id: the ids must be compile-time constants (ButterKnife @BindView(R.id.x), switch).
set -x
aapt package -f -m \
  -M "$manifest" \
  -I "$fw" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --auto-add-overlay \
  --extra-packages "$extra" \
  -A "$assets" \
  -J "$gen" \
  -F "$apk"
{ set +x; } 2>/dev/null

touch "$stamp"
echo "aapt: wrote $apk and R.java for $(find "$gen" -name R.java | wc -l) packages"
