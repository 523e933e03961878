#!/bin/bash
# Starts the gateway: the Felix OSGi framework with the project's bundles, the HttpService
# (Jetty, port 5050) and the LogService. The run folder (default ./run) holds all it writes.
# QUANETRA_RUN, QUANETRA_HTTP_PORT and QUANETRA_XSP_PORT (default 5051) override the defaults;
# QUANETRA_PGW_HOST (host:port) points the portal gateway at a portal, e.g. the stand-in.
set -e
HOME_DIR="$(cd "$(dirname "$0")" && pwd)"
RUN="${QUANETRA_RUN:-$HOME_DIR/run}"
[ -f "$HOME_DIR/launcher/target/felix.jar" ] || (cd "$HOME_DIR" && mvn -B -q verify -DskipTests)
mkdir -p "$RUN"
cd "$RUN"
exec java -Dquanetra.home="$HOME_DIR" -Dquanetra.run="$RUN" \
  -Dorg.osgi.service.http.port="${QUANETRA_HTTP_PORT:-5050}" -Dcore.http.port="${QUANETRA_HTTP_PORT:-5050}" \
  -Dcore.xsp.port="${QUANETRA_XSP_PORT:-5051}" ${QUANETRA_PGW_HOST:+-Dcore.pgw.host="$QUANETRA_PGW_HOST"} \
  -Dfelix.config.properties="file:$HOME_DIR/launcher/conf/config.properties" \
  -Dfelix.system.properties="file:$HOME_DIR/launcher/conf/system.properties" \
  -jar "$HOME_DIR/launcher/target/felix.jar"
