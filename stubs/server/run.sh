#!/bin/sh
# One command to start the stand-in back end (see ShopServer.java):
#   stubs/server/run.sh [WORKDIR] [PORT]
# Makes the test certificate in WORKDIR (default /tmp/shopserver), compiles the server into
# WORKDIR/classes with Gson 2.10.1 from the local Maven repository (fetched with
# `mvn dependency:get` when missing) and runs it in the foreground on 127.0.0.1:PORT (default 443).
set -eu
HERE="$(cd "$(dirname "$0")" && pwd)"
WORK="${1:-/tmp/shopserver}"
PORT="${2:-443}"
GSON="$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar"
if [ ! -f "$GSON" ]; then
  mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.10.1
fi
"$HERE/make-cert.sh" "$WORK"
rm -rf "$WORK/classes"
javac -encoding UTF-8 -d "$WORK/classes" -cp "$GSON" $(find "$HERE/src" -name '*.java')
exec java -Dshop.data="$HERE/data" -cp "$WORK/classes:$GSON" stubs.server.ShopServer "$WORK/keystore.p12" "$PORT"
