#!/bin/bash
# Stops the Parse server and the PostgreSQL that start.sh started.
cd "$(dirname "$0")"
if [ -f server.pid ]; then
  p=$(cat server.pid)
  if ps -o args= -p "$p" | grep -q 'node index.js'; then
    kill "$p"
    for i in $(seq 10); do kill -0 "$p" 2>/dev/null || break; sleep 1; done
  fi
  rm -f server.pid
fi
if [ -f pg.started ]; then pg_ctlcluster 15 main stop && rm -f pg.started; fi
exit 0
