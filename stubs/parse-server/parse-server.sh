#!/bin/bash
# Starts (or stops) the real parse-server from npm on a local PostgreSQL database, for the app's Parse loaders.
# Usage: stubs/parse-server/parse-server.sh start|stop   (the app's settings point at http://localhost:1337/parse/)
set -e
here=$(cd "$(dirname "$0")" && pwd)
pgdata=${PGDATA_DIR:-/tmp/zenmelor-pg}; pgport=5433; log=/tmp/zenmelor-parse.log
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
case "$1" in
start)
  if [ ! -d "$pgdata" ]; then
    mkdir -p "$pgdata"; [ "$(id -u)" = 0 ] && chown postgres "$pgdata"
    as_pg $pgbin/initdb -D "$pgdata" -U postgres -A trust >/dev/null
  fi
  as_pg $pgbin/pg_ctl -D "$pgdata" -o "-p $pgport -k /tmp" -l "$pgdata.log" -w status >/dev/null 2>&1 \
    || as_pg $pgbin/pg_ctl -D "$pgdata" -o "-p $pgport -k /tmp" -l "$pgdata.log" -w start >/dev/null
  as_pg $pgbin/psql -h /tmp -p $pgport -U postgres -tc "select 1 from pg_database where datname='parse'" | grep -q 1 \
    || as_pg $pgbin/createdb -h /tmp -p $pgport -U postgres parse
  [ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
  if ! curl -s http://localhost:1337/parse/health | grep -q ok; then
    cd "$here"  # parse-server writes its logs/ here
    nohup "$here/node_modules/.bin/parse-server" --appId zenmelor --masterKey zenmelor-local-master \
      --databaseURI "postgres://postgres@localhost:$pgport/parse" --port 1337 --mountPath /parse --allowClientClassCreation true \
      > $log 2>&1 &
    echo $! > /tmp/zenmelor-parse.pid
    for i in $(seq 60); do curl -s http://localhost:1337/parse/health | grep -q ok && break; sleep 1; done
  fi
  curl -s http://localhost:1337/parse/health | grep -q ok || { tail -20 $log; exit 1; }
  echo "parse-server up at http://localhost:1337/parse/";;
stop)
  [ -f /tmp/zenmelor-parse.pid ] && kill "$(cat /tmp/zenmelor-parse.pid)" 2>/dev/null || true
  rm -f /tmp/zenmelor-parse.pid
  as_pg $pgbin/pg_ctl -D "$pgdata" -w stop >/dev/null 2>&1 || true;;
*) echo "usage: $0 start|stop"; exit 2;;
esac
