#!/bin/sh
# Starts Robocode on battles/landedex.battle with the robot built by `mvn package`;
# arguments are passed on, e.g. -nodisplay -results FILE.
set -e
cd "$(dirname "$0")"
mkdir -p target/robocode/robots
cp -r /usr/share/games/robocode/robots/. target/landedex-*.jar target/robocode/robots/
exec java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
    -DWORKINGDIRECTORY=target/robocode -cp /usr/share/java/robocode.jar robocode.Robocode \
    -battle "$PWD/battles/landedex.battle" "$@"
