#!/bin/bash
# Starts PostgreSQL (Debian cluster 15/main) and the Parse server; safe to run again. Run as root.
set -e
cd "$(dirname "$0")"
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
  pg_lsclusters -h | grep -q '^15 main ' || pg_createcluster 15 main
  pg_ctlcluster 15 main start
  touch pg.started # stop.sh stops only a PostgreSQL we started
  for i in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
fi
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE velrero LOGIN PASSWORD ''velrero''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'velrero')\gexec
SELECT 'CREATE DATABASE velrero OWNER velrero' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'velrero')\gexec
\c velrero
SET client_min_messages = warning;
CREATE EXTENSION IF NOT EXISTS postgis;
SQL
[ -d node_modules ] || npm ci --no-audit --no-fund
health() { curl -sf http://127.0.0.1:1337/parse/health | grep -q '"ok"'; }
if ! health; then
  setsid nohup node index.js >> server.log 2>&1 < /dev/null &
  echo $! > server.pid
  for i in $(seq 60); do health && break; kill -0 "$(cat server.pid)" 2>/dev/null || break; sleep 1; done
fi
health || { echo "Parse server did not come up; see server/server.log" >&2; exit 1; }
echo "Parse server up at http://127.0.0.1:1337/parse"
