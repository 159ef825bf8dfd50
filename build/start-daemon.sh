#!/usr/bin/env bash
# start-daemon.sh start|stop|admin ARGS...
#   start: prepares the install root LOGINSIGHT_HOME (default target/install) from every part's
#          application/ folder (settings, migrations, parsers, scripts) plus the Cassandra server
#          that build/cassandra/run.sh installs (the daemon's CassandraServerController starts it
#          itself from there), and runs com.vmware.loginsight.daemon.LogInsightDaemon in the
#          background. Data root PROJECTS_ROOT defaults to $LOGINSIGHT_HOME/projects.
#   stop:  asks the daemon to stop through the admin tool; kills the process if it does not answer.
#   admin: runs the admin tool (admintool.LICommandlineAdminTool) with the given arguments.
# Needs a compiled tree (mvn -o compile).
set -euo pipefail
repo=$(cd "$(dirname "$0")/.." && pwd)
export LOGINSIGHT_HOME=${LOGINSIGHT_HOME:-$repo/target/install}
export PROJECTS_ROOT=${PROJECTS_ROOT:-$LOGINSIGHT_HOME/projects}
cpfile=$repo/target/daemon-classpath.txt
pidfile=$LOGINSIGHT_HOME/daemon.pid
cassandra=$repo/build/cassandra
cassandra_home=$LOGINSIGHT_HOME/application/lib/apache-cassandra-4.1.6

prepare() {
  mkdir -p "$LOGINSIGHT_HOME/application" "$PROJECTS_ROOT/var"
  for d in "$repo"/[0-9][0-9][0-9]_*/application; do
    cp -r "$d"/. "$LOGINSIGHT_HOME/application/"
  done
  chmod -R u+x "$LOGINSIGHT_HOME/application/sbin" 2>/dev/null || true
  # Cassandra server files, laid out as build/cassandra/run.sh installs them.
  [ -d "$cassandra/target/lib" ] || mvn -B -q -f "$cassandra/pom.xml" package
  mkdir -p "$cassandra_home/lib" "$cassandra_home/logs"
  cp -r "$cassandra/dist/bin" "$cassandra/dist/conf" "$cassandra_home/"
  cp "$cassandra"/target/lib/*.jar "$cassandra_home/lib/"
  [ -s "$cpfile" ] || mvn -B -q -o -f "$repo/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cpfile"
}

java_run() {
  java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
       --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED \
       --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
       -DLOGINSIGHT_HOME="$LOGINSIGHT_HOME" -cp "$repo/target/classes:$(cat "$cpfile")" "$@"
}

case "${1:-}" in
  start)
    prepare
    cd "$PROJECTS_ROOT"
    java_run -Xmx2g com.vmware.loginsight.daemon.LogInsightDaemon > "$PROJECTS_ROOT/var/daemon.out" 2>&1 &
    echo $! > "$pidfile"
    echo "daemon started (pid $(cat "$pidfile")), log: $PROJECTS_ROOT/var/runtime.log, output: $PROJECTS_ROOT/var/daemon.out" ;;
  stop)
    java_run com.vmware.loginsight.admintool.LICommandlineAdminTool stop || true
    if [ -f "$pidfile" ]; then
      pid=$(cat "$pidfile")
      for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
      kill "$pid" 2>/dev/null || true
      rm -f "$pidfile"
    fi
    [ ! -f "$cassandra_home/cassandra.pid" ] || LOGINSIGHT_HOME="$LOGINSIGHT_HOME" bash "$cassandra/run.sh" stop ;;
  admin)
    shift
    java_run com.vmware.loginsight.admintool.LICommandlineAdminTool "$@" ;;
  *) echo "usage: $0 start|stop|admin ARGS..." >&2; exit 2 ;;
esac
