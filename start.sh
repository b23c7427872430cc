#!/usr/bin/env bash
# The start command: builds what it needs, then starts the app under Robolectric with its stand-ins and runs the
# lines of an input file (or standard input).  Usage: bash start.sh [--main] [input file]
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.cp </dev/null >&2
cp=$(cat target/start.cp)
# the local Maven repository (where Robolectric finds android-all): the folder holding org/robolectric/android-all
repo=$(tr ':' '\n' <<<"$cp" | grep -m1 '/org/robolectric/android-all/' | sed 's|/org/robolectric/android-all/.*||')
exec java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$repo" -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$cp" com.jalvodor.smarthome.run.StartApp "$@"
