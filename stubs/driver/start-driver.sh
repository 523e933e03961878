#!/bin/bash
# STAND-IN for a device driver (see src/main/java/com/quanetra/stubs/driver/Driver.java).
# Usage: stubs/driver/start-driver.sh NAME [socket|http]
# Connects the driver NAME (ipc, lon1, zwave1, zigbee, ...) to the started program through the
# project's client pipe of that type (default socket): the socket port QUANETRA_XSP_PORT (5051),
# or http://localhost:QUANETRA_HTTP_PORT (5050)/fcp. Runs until it is stopped.
set -e
HOME_DIR="$(cd "$(dirname "$0")/../.." && pwd)"
D="$HOME_DIR/stubs/driver/target"
[ -f "$D/driver-stub-1.0.0.jar" ] || (cd "$HOME_DIR" && mvn -B -q package -DskipTests)
exec java -Dcore.pipe.type="${2:-socket}" -Dcore.xsp.port="${QUANETRA_XSP_PORT:-5051}" \
  -Dcore.pipe.url="localhost:${QUANETRA_HTTP_PORT:-5050}" \
  -cp "$D/driver-stub-1.0.0.jar:$D/lib/*" com.quanetra.stubs.driver.Driver "$1"
