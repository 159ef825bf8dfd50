#!/usr/bin/env bash
# Runs ../shared/settle while the copies of duplicated classes that are not built
# (build/not-built-copies.txt) stand aside, so that settle never returns the wrong copy.
set -euo pipefail
cd "$(git rev-parse --show-toplevel)"
aside=$(mktemp -d)
restore() {
  while read -r f; do
    [ -e "$aside/$f" ] && mkdir -p "$(dirname "$f")" && mv "$aside/$f" "$f"
  done < build/not-built-copies.txt
  rm -rf "$aside"
}
trap restore EXIT
while read -r f; do
  [ -e "$f" ] && mkdir -p "$aside/$(dirname "$f")" && mv "$f" "$aside/$f"
done < build/not-built-copies.txt
../shared/settle "$@"
