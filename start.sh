#!/usr/bin/env bash
# Starts the stand-in chess server from stubs/ on a loopback port, then the MIDlet in
# MicroEmulator, the stand-in for a phone, pointed at it; closing the emulator stops both.
# Needs a display; on a machine without one: xvfb-run -s "-screen 0 640x560x24" ./start.sh
# Optional: PORT (8765) and VERSION, the version the server reports (2.7).
set -eu
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/ChessServer.java "$PORT" "${VERSION:-2.7}" &
SERVER_PID=$!
trap 'kill $SERVER_PID 2>/dev/null' EXIT
for _ in $(seq 100); do
  (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  sleep 0.2
done
# -noverify: MicroEmulator 2.0.1 rewrites the MIDlet's classes with an ASM that drops their
# stack map frames.
java -noverify -Ddorvolio.server="http://127.0.0.1:$PORT" \
  -cp "$(cat target/classpath.txt):emulator:target/mobile-chess-2.7.jar" \
  org.microemu.app.Main --device org/microemu/device/default/fullscreen.xml com.dorvolio.ChesscomMIDlet
