#!/bin/bash
# Starts the stand-ins for the app's outside servers in the background: prosody (XMPP, 5222), dynalite
# (DynamoDB, 4567), s3rver (S3, 4568) and the web-service stand-in (8480). Pids and logs go to $STUBS_DATA
# (default stubs/data); $STUBS_HOST (default localhost) is where the node servers listen. Needs Debian's
# prosody and `npm ci` in stubs/. stop.sh stops them.
set -e
cd "$(dirname "$0")"
mkdir -p "${STUBS_DATA:-data}/prosody"
export STUBS_DATA="$(cd "${STUBS_DATA:-data}" && pwd)" STUBS_HOST="${STUBS_HOST:-localhost}"

start() { # NAME PORT COMMAND...
	local name=$1 port=$2
	shift 2
	if [ -f "$STUBS_DATA/$name.pid" ] && kill -0 "$(cat "$STUBS_DATA/$name.pid")" 2>/dev/null; then
		return
	fi
	"$@" > "$STUBS_DATA/$name.log" 2>&1 &
	echo $! > "$STUBS_DATA/$name.pid"
	for i in $(seq 150); do
		(echo > "/dev/tcp/$STUBS_HOST/$port") 2>/dev/null && return
		sleep 0.2
	done
	echo "$name does not answer on port $port, see $STUBS_DATA/$name.log" >&2
	exit 1
}

# prosody's certificate for $STUBS_HOST (self-signed; prosody finds it in its certificates folder) and a
# trust store holding it, which the tests' JVM trusts (pom.xml), so the app's chat can require TLS
if [ ! -f "$STUBS_DATA/truststore.jks" ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$STUBS_HOST" 2>/dev/null \
		-keyout "$STUBS_DATA/prosody/$STUBS_HOST.key" -out "$STUBS_DATA/prosody/$STUBS_HOST.crt"
	keytool -importcert -noprompt -alias prosody -file "$STUBS_DATA/prosody/$STUBS_HOST.crt" \
		-keystore "$STUBS_DATA/truststore.jks" -storepass changeit > /dev/null
fi

start prosody 5222 prosody --config "$PWD/prosody/prosody.cfg.lua" -F
start dynamodb 4567 node dynamodb.js
start s3 4568 node s3.js
start webservice 8480 node webservice.js
