#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator on a 320x240 screen. With no DISPLAY set it starts
# Xvfb on :99 first (screenshots: DISPLAY=:99 import -window root shot.png; keys: xdotool).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:99
  Xvfb :99 -screen 0 640x480x24 >/dev/null 2>&1 &
  sleep 1
  echo "Xvfb started on DISPLAY=:99"
fi
emulator="${HOME}/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
exec java -cp "$emulator" org.microemu.app.Main --resizableDevice 320 240 \
  --appclasspath target/game.jar GameMidlet --propertiesjad game.jad
