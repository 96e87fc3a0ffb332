#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window.
# The stand-ins of stubs/ (camera, MMS) come first on the class path, before MicroEmulator.
# Extra arguments go to java before the main class, e.g. -Dfacewarp.camera.picture=me.jpg
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
# the phone's memory card root c:/ with the photo folder the app looks in first
mkdir -p "$HOME/.microemulator/filesystem/c:/pictures"
exec java "$@" -cp "target/facewarp-1.0-stubs.jar:$(cat target/classpath.txt)" \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
    --appclasspath target/facewarp-1.0.jar FaceWarpJava
