#!/usr/bin/env bash
# Starts the stand-in server (stubs/) with the plugin jar: bash stubs/start.sh [server folder, default run]
# Console lines are read from standard input (see README); end of input stops the server.
set -e
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(echo /usr/lib/jvm/temurin-25-jdk-*)}
dir=${1:-run}
mvn -q -f stubs install -DskipTests >&2
mvn -q package -DskipTests >&2
mkdir -p "$dir/plugins"
cp target/solviria-*.jar "$dir/plugins/"
exec "$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" org.bukkit.craftbukkit.Main "$dir"
