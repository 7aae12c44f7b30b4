#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric, with the stub card service up; prints its screen.
set -eu
cd "$(dirname "$0")"
mkdir -p target
. stubs/cardservice/service.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
