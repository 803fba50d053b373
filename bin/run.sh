#!/usr/bin/env bash
# Starts the ApplicationRunner from bin/, the working directory that the ../res/config/ paths
# imply. Build first with: mvn -B package -DskipTests
cd "$(dirname "$0")"
exec java -cp "../target/common-1.0-SNAPSHOT.jar:../target/lib/*" no.dravivio.common.as.ApplicationRunner "$@"
