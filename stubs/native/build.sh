#!/bin/bash
# Builds each C stand-in of stubs/native (lib<Name>.so from <Name>.c) against the JDK's JNI
# headers and Debian's FFmpeg libraries. Called by the Maven build: build.sh <java.home> <out dir>.
set -e
java_home="$1"; out="$2"; dir="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
for src in "$dir"/*.c; do
  [ -e "$src" ] || continue
  name="$(basename "$src" .c)"
  gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/lib$name.so" "$src" -lavformat -lavcodec -lavutil -lpthread
done
