#!/usr/bin/env bash
# Build the JNI libraries with the host compilers.
#
#   build-jni.sh <c source dir> <output dir> <java.home>
#
# Produces <output dir>/lib<name>.so for every <name>.c (gcc) or <name>.cpp (g++) in the source dir.
# A line "// link: <flags>" in the source gives its linker flags (the Debian library it hands work to).
# The tests find the libraries through -Djava.library.path=<output dir> (surefire argLine).
set -euo pipefail
src=$1
out=$2
jhome=$3
inc=$jhome/include
[ -f "$inc/jni.h" ] || inc=$(dirname "$jhome")/include   # Java 8 layout (java.home = <jdk>/jre)
[ -f "$inc/jni.h" ] || { echo "jni.h not found under $jhome (install openjdk-17-jdk-headless)" >&2; exit 1; }

mkdir -p "$out"
for c in "$src"/*.c "$src"/*.cpp; do
  [ -e "$c" ] || continue
  name=$(basename "${c%.*}")
  so=$out/lib$name.so
  if [ ! -f "$so" ] || [ "$c" -nt "$so" ] || [ "$0" -nt "$so" ]; then
    link=$(sed -n 's|^// link: ||p' "$c" | head -1)
    case $c in *.cpp) cc=g++ ;; *) cc=gcc ;; esac
    # shellcheck disable=SC2086
    (set -x; $cc -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/linux" -o "$so" "$c" $link -lm)
  fi
done
