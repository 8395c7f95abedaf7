#!/usr/bin/env bash
# Runs a battle file headless in Debian's Robocode, with app.WaveBot loaded from target/classes,
# then prints the results. Usage: ./battle.sh battles/spinbot.battle (after mvn -B package).
set -e
root=$(cd "$(dirname "$0")" && pwd)
battle=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
work=$root/target/robocode
mkdir -p "$work/config" "$work/robots"
cp -r /usr/share/games/robocode/robots/. "$work/robots/"
echo "robocode.options.development.path=$root/target/classes" > "$work/config/robocode.properties"
java --add-opens java.base/sun.net.www.protocol.jar=ALL-UNNAMED -DWORKINGDIRECTORY="$work" -Djava.awt.headless=true \
    -cp /usr/share/java/robocode.jar robocode.Robocode -battle "$battle" -nodisplay -results "$work/results.txt"
cat "$work/results.txt"
