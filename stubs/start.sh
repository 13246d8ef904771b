#!/usr/bin/env bash
# Starts the stand-ins from stubs/ (see README) and then the program, with settings pointing at them.
# usage: bash stubs/start.sh [program arguments, e.g. --xneo.user-id=u1 --xneo.mode=NET_DISK]
# RUN_DIR (default target/run) holds the app-data folder, the stand-ins' data and the working folder.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
[ -f target/local-transfer-service-1.0.0.jar ] || mvn -B -q -DskipTests package
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
run=${RUN_DIR:-$root/target/run}
mkdir -p "$run/appdata" "$run/stub-data"
export APPDATA="$run/appdata" appdata="$run/appdata"
cd "$run"
# CompressUtils runs "7z\7za.exe" under the working folder: Debian's 7za stands there
ln -sf "$(command -v 7za)" '7z\7za.exe'
# the Aspera engine runs aspera/ascp.exe under the working folder: the ascp stand-in stands there
mkdir -p aspera && ln -sf "$root/stubs/aspera/ascp" aspera/ascp.exe
java -Dstub.data="$run/stub-data" -cp "$root/target/test-classes:$root/target/classes:$(cat "$root/target/cp.txt")" \
    stubs.StubServers > stubs.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
sleep 2
java -jar "$root/target/local-transfer-service-1.0.0.jar" --xneo.user-id=user1 "$@"
