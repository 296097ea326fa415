#!/usr/bin/env bash
# Builds the tool and runs its tests: installs Debian's PostgreSQL and Xvfb when missing,
# starts the server, creates the test role and database when absent, then runs Maven under an X display
# with stubs/ on PATH.
set -euo pipefail
cd "$(dirname "$0")"
DB_NAME=${DB_NAME:-dumptool}
DB_USER=${DB_USER:-dumptool}
DB_PASSWORD=${DB_PASSWORD:-dumptool}
SUDO=$([ "$(id -u)" = 0 ] || echo sudo)

missing=()
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
command -v xvfb-run >/dev/null || missing+=(xvfb xauth)
if [ ${#missing[@]} -gt 0 ]; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq "${missing[@]}"
fi

read -r version cluster port status _ < <(pg_lsclusters -h | head -n 1)
[ "$status" = online ] || $SUDO pg_ctlcluster "$version" "$cluster" start
psql_admin() { $SUDO -u postgres psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ -n "$SUDO" ] || psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" = 1 ] \
  || psql_admin "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'"
[ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" = 1 ] \
  || psql_admin "CREATE DATABASE $DB_NAME OWNER $DB_USER"

PATH="$PWD/stubs:$PATH" xvfb-run -a mvn -B test "$@" \
  -Ddb.url="jdbc:postgresql://localhost:$port/$DB_NAME" -Ddb.user="$DB_USER" -Ddb.password="$DB_PASSWORD"
