#!/usr/bin/env bash
# Builds the app and runs its tests against the stub card service (as root: installs aapt if missing).
set -eu
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v python3 >/dev/null; then
  apt-get update && apt-get install -y aapt android-framework-res python3
fi
mkdir -p target
. stubs/cardservice/service.sh src/test/resources/cardservice-data.json
mvn -B test "$@"
