#!/usr/bin/env bash
# Starts the app for a manual try on this machine: the API server stand-in (apistub, HTTPS API
# root + HTTP proxy for the fixed hosts) in the background, then MicroEmulator's window with the
# MIDlet in the foreground; the stand-in is stopped when the emulator exits.
# Run from anywhere: bash stubs/start.sh
# Environment: STUB_HTTPS_PORT (8443), STUB_PROXY_PORT (8080), GPS_POSITION (52.5200,13.4050),
# TWIBBLE_HOME (target/emulator-home: the emulator's user.home, RMS and file system roots),
# MAVEN_REPO (~/.m2/repository).
# In the app's Options, set the API root to https://127.0.0.1:<STUB_HTTPS_PORT>, user alice,
# password wonderland (accounts: stubs/seed.txt).
set -euo pipefail

cd "$(dirname "$0")/.."
HTTPS_PORT="${STUB_HTTPS_PORT:-8443}"
PROXY_PORT="${STUB_PROXY_PORT:-8080}"
M2="${MAVEN_REPO:-${HOME}/.m2/repository}"
EMU_JAR="$M2/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
JSR75_JAR="$M2/org/microemu/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar"
TLS_DIR="target/stub-tls"
EMU_HOME="${TWIBBLE_HOME:-$PWD/target/emulator-home}"

if [ ! -f target/twibble.jad ]; then
    mvn -q -DskipTests package
fi
for f in target/twibble.jar target/twibble.jad target/twibble-stubs.jar "$EMU_JAR" "$JSR75_JAR"; do
    if [ ! -f "$f" ]; then
        echo "start.sh: missing $f (build with: mvn -DskipTests package)" >&2
        exit 1
    fi
done

STUB_LOG="target/apistub.log"
java -Djava.awt.headless=true -cp target/twibble-stubs.jar apistub.ApiStub \
    stubs/seed.txt "$TLS_DIR" "$HTTPS_PORT" "$PROXY_PORT" >"$STUB_LOG" 2>&1 &
STUB_PID=$!
cleanup() {
    kill "$STUB_PID" 2>/dev/null || true
    wait "$STUB_PID" 2>/dev/null || true
}
trap cleanup EXIT
trap 'exit 130' INT TERM

# the stand-in prints its ports once both listeners are bound
for i in $(seq 1 120); do
    if ! kill -0 "$STUB_PID" 2>/dev/null; then
        echo "start.sh: the API stand-in did not start:" >&2
        cat "$STUB_LOG" >&2
        exit 1
    fi
    if grep -q "^apistub proxy port:" "$STUB_LOG"; then
        break
    fi
    if [ "$i" = 120 ]; then
        echo "start.sh: the API stand-in did not come up within 60 s (log: $STUB_LOG)" >&2
        exit 1
    fi
    sleep 0.5
done
echo "API stand-in running (log: $STUB_LOG): API root https://127.0.0.1:$HTTPS_PORT, user alice, password wonderland"

mkdir -p "$EMU_HOME"
EMU=(java
    -Djavax.net.ssl.trustStore="$PWD/$TLS_DIR/trust.p12" -Djavax.net.ssl.trustStorePassword=changeit
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PROXY_PORT"
    -Dmicroedition.location.version=1.0 -Dgps.position="${GPS_POSITION:-52.5200,13.4050}"
    -Duser.home="$EMU_HOME"
    -cp "$EMU_JAR:$JSR75_JAR:target/twibble-stubs.jar"
    org.microemu.app.Main --rms file --impl org.microemu.cldc.file.FileSystem target/twibble.jad)
if [ -z "${DISPLAY:-}" ]; then
    xvfb-run -a -s "-screen 0 800x600x24" "${EMU[@]}"
else
    "${EMU[@]}"
fi
