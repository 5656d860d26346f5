#!/usr/bin/env bash
# Install the Debian packages the Maven build needs besides Maven and the JDK (idempotent, quiet when
# everything is there; needs root):
#   aapt, android-framework-res  resources and R (scripts/android-prepare.sh)
#   gcc, g++, unzip              the JNI libraries (scripts/build-jni.sh) and the AARs
#   lib*-dev                     the Debian libraries the JNI glue hands its work to
#   ffmpeg                       the tests make their .opus, .wv, .aiff and .m4a inputs with it
set -euo pipefail
pkgs=(aapt android-framework-res gcc g++ libc6-dev unzip
      libsoundtouch-dev libresample1-dev libtag1-dev libmp3lame-dev libogg-dev libvorbis-dev libflac-dev
      libsndfile1-dev libavformat-dev libavcodec-dev libswresample-dev libavutil-dev libmpg123-dev
      libopusfile-dev libwavpack-dev
      ffmpeg)
missing=()
for p in "${pkgs[@]}"; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'install ok installed' || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q --no-install-recommends "${missing[@]}"
fi
