#!/bin/bash
# Installs (if missing) and starts the local PostgreSQL and creates the report database once:
# database report, schema report, logins report/report (owner) and reader/reader, loaded from sql/postgresql.sql.
# env RESET=1 drops and recreates the database.
set -e
cd "$(dirname "$0")/.."
command -v pg_ctlcluster >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql; }
V=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_ctlcluster $V main start 2>/dev/null || true
for i in $(seq 30); do pg_isready -q && break; sleep 1; done
sql() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
[ -z "$RESET" ] || sql -c "'DROP DATABASE IF EXISTS report'"
for u in report reader; do
  sql -tc "\"SELECT 1 FROM pg_roles WHERE rolname='$u'\"" | grep -q 1 || sql -c "\"CREATE ROLE $u LOGIN PASSWORD '$u'\""
done
# the blobs (large objects) one login writes are read by the others, as the table rows are
lo_shared() { sql -c "'ALTER DATABASE report SET lo_compat_privileges = on'"; }
sql -tc "\"SELECT 1 FROM pg_database WHERE datname='report'\"" | grep -q 1 && { lo_shared; exit 0; }
sql -c "'CREATE DATABASE report OWNER report'"
lo_shared
sql -d report -c "'CREATE SCHEMA report AUTHORIZATION report'"
export PGPASSWORD=report
PGOPTIONS=-csearch_path=report psql -q -v ON_ERROR_STOP=1 -h localhost -U report -d report -f sql/postgresql.sql
psql -q -h localhost -U report -d report -c "GRANT USAGE ON SCHEMA report TO reader;
  GRANT ALL ON ALL TABLES IN SCHEMA report TO reader; GRANT ALL ON ALL SEQUENCES IN SCHEMA report TO reader;"
