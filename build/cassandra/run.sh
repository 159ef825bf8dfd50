#!/usr/bin/env bash
# run.sh start|stop: installs the Cassandra server (jars from pom.xml, files from dist/) where the
# daemon looks for it, $LOGINSIGHT_HOME/application/lib/apache-cassandra-4.1.6 (LOGINSIGHT_HOME
# defaults to target/install here), and starts or stops it on loopback. Data: <install>/data.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=${LOGINSIGHT_HOME:-$here/target/install}
home=$root/application/lib/apache-cassandra-4.1.6
pidfile=$home/cassandra.pid

install() {
  [ -d "$here/target/lib" ] || mvn -B -q -f "$here/pom.xml" package
  mkdir -p "$home/lib" "$home/logs"
  cp -r "$here/dist/bin" "$here/dist/conf" "$home/"
  cp "$here"/target/lib/*.jar "$home/lib/"
}

case "${1:-}" in
  start)
    install
    "$home/bin/cassandra" -f > "$home/logs/stdout.log" 2>&1 &
    echo $! > "$pidfile"
    for _ in $(seq 120); do
      if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then echo "cassandra up (pid $(cat "$pidfile"))"; exit 0; fi
      kill -0 "$(cat "$pidfile")" 2>/dev/null || { tail -50 "$home/logs/stdout.log"; exit 1; }
      sleep 1
    done
    echo "cassandra did not open 127.0.0.1:9042"; exit 1 ;;
  stop)
    [ -f "$pidfile" ] || exit 0
    pid=$(cat "$pidfile")
    kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 1; done
    rm -f "$pidfile" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
