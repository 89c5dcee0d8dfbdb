#!/usr/bin/env bash
# Builds the MIDlet and runs it in MicroEmulator, the stand-in for a phone. Needs a display;
# on a machine without one: xvfb-run -s "-screen 0 640x560x24" ./start.sh
set -eu
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# -noverify: MicroEmulator 2.0.1 rewrites the MIDlet's classes with an ASM that drops their
# stack map frames.
java -noverify -cp "$(cat target/classpath.txt):emulator:target/mobile-chess-2.7.jar" \
  org.microemu.app.Main --device org/microemu/device/default/fullscreen.xml com.dorvolio.ChesscomMIDlet
