# JVM settings for bin/cassandra on JDK 17 (CASSANDRA_HOME is set by bin/cassandra); the tools in
# bin use only JDK17_OPTS.
MAX_HEAP_SIZE="1G"
HEAP_NEWSIZE="256M"
JVM_OPTS="${JVM_OPTS:-} -Xms512m -Xmx${MAX_HEAP_SIZE} -Xss256k"
JVM_OPTS="$JVM_OPTS -javaagent:$CASSANDRA_HOME/lib/jamm-0.3.2.jar -Djdk.attach.allowAttachSelf=true"
JVM_OPTS="$JVM_OPTS -Dcassandra.jmx.local.port=7199"
for m in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch jdk.unsupported/sun.misc \
         java.rmi/sun.rmi.registry java.rmi/sun.rmi.server java.management.rmi/com.sun.jmx.remote.internal.rmi java.sql/java.sql; do
  JDK17_OPTS="${JDK17_OPTS:-} --add-exports $m=ALL-UNNAMED"
done
for m in java.base/java.lang java.base/java.lang.reflect java.base/java.lang.module java.base/java.io java.base/java.nio \
         java.base/java.util java.base/java.util.concurrent java.base/java.util.concurrent.atomic java.base/java.net \
         java.base/sun.nio.ch java.base/jdk.internal.loader java.base/jdk.internal.ref java.base/jdk.internal.reflect \
         java.base/jdk.internal.math java.base/jdk.internal.module java.base/jdk.internal.util.jar java.base/jdk.internal.misc \
         jdk.management/com.sun.management.internal; do
  JDK17_OPTS="$JDK17_OPTS --add-opens $m=ALL-UNNAMED"
done
JVM_OPTS="${JVM_OPTS:-} $JDK17_OPTS"
# JVM_OPTS="$JVM_OPTS -Djava.rmi.server.hostname=<public name>"
