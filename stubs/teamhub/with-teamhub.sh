#!/usr/bin/env bash
# Runs a command (the tests) with the team-hub stand-in started beside it, and stops it after.
cd "$(dirname "$0")/../.."
python3 stubs/teamhub/teamhub.py & server=$!
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.1; done
"$@"; status=$?
kill $server 2>/dev/null
exit $status
