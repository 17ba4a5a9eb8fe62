#!/bin/bash
# Stops the stand-in servers that start.sh started (pids under $STUBS_DATA, default stubs/data).
cd "$(dirname "$0")"
STUBS_DATA="${STUBS_DATA:-data}"
for name in webservice s3 dynamodb prosody; do
	[ -f "$STUBS_DATA/$name.pid" ] || continue
	pid=$(cat "$STUBS_DATA/$name.pid")
	kill "$pid" 2>/dev/null
	for i in $(seq 50); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.1
	done
	rm -f "$STUBS_DATA/$name.pid"
done
