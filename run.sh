#!/usr/bin/env bash
# The start: builds the mod and the stand-ins in stubs/, then starts the stand-in client through the Fabric Loader
# stand-in, which applies the mod's mixins and calls its entrypoint.
# Usage: ./run.sh <assets folder> [command file]    (without a file, commands are read from standard input)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
export MAVEN_OPTS="${MAVEN_OPTS:-} --sun-misc-unsafe-memory-access=allow"
mvn -q -B -f "$here/pom.xml" compile dependency:build-classpath \
    -Dmdep.outputFile="$here/target/classpath.txt" -Dmdep.includeScope=runtime >&2
exec "$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED --sun-misc-unsafe-memory-access=allow \
    -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" net.fabricmc.loader.impl.Knot "$@"
