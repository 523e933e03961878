#!/bin/bash
# STAND-IN for the portal (see src/main/java/com/quanetra/stub/portal/PortalStandIn.java).
# Usage: stubs/portal/start-portal.sh [port (5052)] [data file (stubs/portal/portal-data.xml)]
# Builds the stand-in if it is not built yet. Start the gateway with QUANETRA_PGW_HOST=localhost:<port>.
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
JAR="$DIR/target/portal-stub-1.0.0.jar"
[ -f "$JAR" ] || (cd "$DIR/../.." && mvn -B -q package -DskipTests -pl stubs/portal)
exec java -jar "$JAR" "${1:-5052}" "${2:-$DIR/portal-data.xml}"
