#!/usr/bin/env bash
# start-daemon.sh start|stop|admin ARGS...
#   start: prepares the install root LOGINSIGHT_HOME (default target/install) from every part's
#          application/ folder (settings, migrations, parsers, scripts) plus the Cassandra server
#          that build/cassandra/run.sh installs (the daemon's CassandraServerController starts it
#          itself from there), and runs com.vmware.loginsight.daemon.LogInsightDaemon in the
#          background. Data root PROJECTS_ROOT defaults to $LOGINSIGHT_HOME/projects.
#   stop:  asks the daemon to stop through the admin tool; kills the process if it does not answer.
#   admin: runs the admin tool (admintool.LICommandlineAdminTool) with the given arguments.
# Needs a built tree (mvn -B verify, or mvn process-classes: classes, jars and class-path file).
set -euo pipefail
repo=$(cd "$(dirname "$0")/.." && pwd)
export LOGINSIGHT_HOME=${LOGINSIGHT_HOME:-$repo/target/install}
export PROJECTS_ROOT=${PROJECTS_ROOT:-$LOGINSIGHT_HOME/projects}
export LOGINSIGHT_START=$repo/build/start-daemon.sh   # the daemon restarts through it (sbin/restart-command.py)
cpfile=$repo/target/daemon-classpath.txt
# AvailableChecks finds the Java production checks only in their jar (the pom's prodCheckLib jar).
prodchecks=$repo/target/loginsight-1.0-SNAPSHOT-prodCheckLib.jar
pidfile=$LOGINSIGHT_HOME/daemon.pid
truststore=$LOGINSIGHT_HOME/application/etc/3rd_config/truststore
cassandra=$repo/build/cassandra
cassandra_home=$LOGINSIGHT_HOME/application/lib/apache-cassandra-4.1.6
tomcat=$repo/build/tomcat
tomcat_home=$LOGINSIGHT_HOME/application/3rd_party/apache-tomcat

prepare() {
  mkdir -p "$LOGINSIGHT_HOME/application/bin" "$PROJECTS_ROOT/var"   # bin: agent packages, uploaded config data
  # Tomcat 9 from Maven Central; the parts' application/ folders add its templates and web app.
  [ -d "$tomcat/target/apache-tomcat-9.0.98" ] || mvn -B -q -f "$tomcat/pom.xml" package
  [ -d "$tomcat_home" ] || { mkdir -p "$tomcat_home"; cp -r "$tomcat/target/apache-tomcat-9.0.98"/. "$tomcat_home/"; }
  # The web UI's HTTP header security filter, whose anti-clickjacking and HSTS preload
  # TomcatController sets from the UI settings (LogUiConfig).
  grep -q httpHeaderSecurity "$tomcat_home/webapps/ROOT/WEB-INF/web.xml" || sed -i 's|</web-app>|  <filter><filter-name>httpHeaderSecurity</filter-name><filter-class>org.apache.catalina.filters.HttpHeaderSecurityFilter</filter-class>\
    <init-param><param-name>antiClickJackingEnabled</param-name><param-value>false</param-value></init-param>\
    <init-param><param-name>hstsPreload</param-name><param-value>false</param-value></init-param></filter>\
  <filter-mapping><filter-name>httpHeaderSecurity</filter-name><url-pattern>/*</url-pattern></filter-mapping>\
</web-app>|' "$tomcat_home/webapps/ROOT/WEB-INF/web.xml"
  for d in "$repo"/[0-9][0-9][0-9]_*/application; do
    cp -r "$d"/. "$LOGINSIGHT_HOME/application/"
  done
  chmod -R u+x "$LOGINSIGHT_HOME/application/sbin" 2>/dev/null || true
  # The log forwarder jar that cloud.CloudChannel loads, as the build packs it (pom: log-forwarder).
  local fwd=application/uber/log-forwarder-5.0.13.jar
  if [ ! -f "$LOGINSIGHT_HOME/$fwd" ]; then
    [ -f "$repo/target/install/$fwd" ] || mvn -B -q -o -f "$repo/pom.xml" antrun:run@log-forwarder
    [ "$repo/target/install" -ef "$LOGINSIGHT_HOME" ] || { mkdir -p "$LOGINSIGHT_HOME/application/uber"; cp "$repo/target/install/$fwd" "$LOGINSIGHT_HOME/$fwd"; }
  fi
  # This node's identifier (made once per install) goes on the settings' standalone daemon.
  mkdir -p "$PROJECTS_ROOT/config"
  # A fresh install starts from a user settings file, generation 1, holding only its own
  # encryption key (the security section), which stored secrets are encrypted with.
  ls "$PROJECTS_ROOT/config"/loginsight-config.xml#* >/dev/null 2>&1 || echo "<config><security><encryption-key value=\"$(head -c 24 /dev/urandom | base64)\"/></security></config>" > "$PROJECTS_ROOT/config/loginsight-config.xml#1"
  [ -s "$PROJECTS_ROOT/config/node-token" ] || cat /proc/sys/kernel/random/uuid > "$PROJECTS_ROOT/config/node-token"
  sed -i "s|<daemon host=\"127.0.0.1\" port=\"16520\">|<daemon host=\"127.0.0.1\" port=\"16520\" token=\"$(cat "$PROJECTS_ROOT/config/node-token")\">|" \
      "$LOGINSIGHT_HOME/application/etc/loginsight-config-base.xml"
  # Tomcat runs on the JDK that runs the daemon (JAVA_HOME = application/3rd_party).
  ln -sfn "$(dirname "$(readlink -f "$(command -v java)")")" "$LOGINSIGHT_HOME/application/3rd_party/bin"
  # Certificates the program accepts or trusts go to its own truststore (javax.net.ssl.trustStore,
  # which UrlConnectionManager reads first), a copy of the JDK's, never into the JDK's own.
  [ -f "$truststore" ] || cp "$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts" "$truststore"
  # Cassandra server files, laid out as build/cassandra/run.sh installs them.
  [ -d "$cassandra/target/lib" ] || mvn -B -q -f "$cassandra/pom.xml" package
  mkdir -p "$cassandra_home/lib" "$cassandra_home/logs"
  cp -r "$cassandra/dist/bin" "$cassandra/dist/conf" "$cassandra_home/"
  cp "$cassandra"/target/lib/*.jar "$cassandra_home/lib/"
  mvn -B -q -o -f "$repo/pom.xml" jar:jar@prodCheckLib
  [ "$cpfile" -nt "$repo/pom.xml" ] || mvn -B -q -o -f "$repo/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cpfile"
  # Tomcat runs the program's own classes (encrypted-password connector, session store).
  echo "CLASSPATH=\"$repo/target/classes:$(cat "$cpfile")\"" > "$tomcat_home/bin/setenv.sh"
  # Self-signed keystore for Tomcat and the certificate manager, under the importer's
  # syslog-ssl-keystore-password from the settings.
  local ks=$LOGINSIGHT_HOME/application/etc/3rd_config/keystore
  if [ ! -f "$ks" ]; then
    local pass
    pass=$(sed -n 's/.*<syslog-ssl-keystore-password value="\([^"]*\)".*/\1/p' "$LOGINSIGHT_HOME/application/etc/loginsight-config-base.xml")
    keytool -genkeypair -keystore "$ks" -storetype JKS -storepass "$pass" -keypass "$pass" -alias loginsight \
            -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" -ext "SAN=ip:127.0.0.1,dns:localhost" >/dev/null 2>&1
    cp "$ks" "$tomcat_home/conf/keystore"
  fi
}

java_run() {
  # The daemon's own tools (sbin/log_importer) run on the same classpath.
  export CLASSPATH="$repo/target/classes:$prodchecks:$(cat "$cpfile")"
  java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
       --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED \
       --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
       -DLOGINSIGHT_HOME="$LOGINSIGHT_HOME" -cp "$CLASSPATH" "$@"
}

case "${1:-}" in
  start)
    prepare
    # The daemon reads application/... (the API server's keystore, agents, scripts) from its
    # working directory: the install root.
    cd "$LOGINSIGHT_HOME"
    # The FIPS providers (etc/3rd_config/java.security) for the daemon and, through CATALINA_OPTS, Tomcat.
    export CATALINA_OPTS="-Djava.security.properties=$LOGINSIGHT_HOME/application/etc/3rd_config/java.security"
    # In FIPS mode (sbin/fips.sh made the BCFKS keystore) the JVM's default key manager, through which the
    # TLS syslog servers (syslog4j) open that keystore, reads it as BCFKS; the truststore keeps its type.
    keystore_type=()
    [ ! -f "$tomcat_home/conf/keystore.bcfks" ] || keystore_type=(-Djavax.net.ssl.keyStoreType=BCFKS)
    # Basic proxy credentials (commons.Proxy's Authenticator) also for HTTPS tunnels, which the JDK refuses by default.
    java_run -Xmx2g -Djavax.net.ssl.trustStore="$truststore" -Djdk.http.auth.tunneling.disabledSchemes= "$CATALINA_OPTS" "${keystore_type[@]}" com.vmware.loginsight.daemon.LogInsightDaemon > "$PROJECTS_ROOT/var/daemon.out" 2>&1 &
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
