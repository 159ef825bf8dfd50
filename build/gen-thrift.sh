#!/usr/bin/env bash
# Generates the Java of every part's src/main/thrift/*.thrift into target/generated-sources/thrift
# and of src/test/thrift/*.thrift into target/generated-test-sources/thrift
# (thrift-compiler 0.17; include paths: every part's src/main/thrift).
# A type that a part already holds as Java (under src/main/java or src/excluded/java) keeps that
# copy; the generated file is dropped, except for the types listed in build/thrift-generated-wins.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/thrift
rm -rf "$out"
mkdir -p "$out"
shopt -s nullglob
inc=()
for d in */src/main/thrift; do inc+=(-I "$d"); done
for f in */src/main/thrift/*.thrift; do
  thrift "${inc[@]}" --gen java:generated_annotations=undated -out "$out" "$f"
done
wins=$(cat build/thrift-generated-wins.txt 2>/dev/null || true)
for g in $(cd "$out" && find . -name '*.java' | sed 's|^\./||'); do
  if grep -qxF "$g" <<<"$wins"; then continue; fi
  for p in */src/main/java/"$g" */src/excluded/java/"$g"; do
    rm -f "$out/$g"
    break
  done
done
tout=target/generated-test-sources/thrift
rm -rf "$tout"
mkdir -p "$tout"
for f in */src/test/thrift/*.thrift; do
  thrift "${inc[@]}" --gen java:generated_annotations=undated -out "$tout" "$f"
done
