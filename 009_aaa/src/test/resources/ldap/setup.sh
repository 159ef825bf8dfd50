#!/bin/bash
# Starts an OpenLDAP slapd on 127.0.0.1:<port> that answers like an Active Directory domain
# controller for corp.example (ad.schema beside this script; a root DSE naming the configuration
# container; users with
# sAMAccountName/userPrincipalName/memberOf, groups), for the Active Directory tests.
# Usage: setup.sh <work dir> <port>; writes <work dir>/slapd.pid. Stop: kill "$(cat <work dir>/slapd.pid)".
# The service account binds as "cn=svc,dc=corp,dc=example@corp.example": the code under test appends
# "@<domain>" to a bind name without '@', and slapd takes only DNs for a simple bind; that DN is the
# root of a second, empty database.
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
port=$2
here=$(cd "$(dirname "$0")" && pwd)
if ! command -v slapd >/dev/null && [ ! -x /usr/sbin/slapd ]; then
    DEBIAN_FRONTEND=noninteractive apt-get install -y slapd ldap-utils >/dev/null
fi
PATH=$PATH:/usr/sbin
schema=/etc/ldap/schema
rm -rf "$dir/db" "$dir/svc" && mkdir -p "$dir/db" "$dir/svc"
printf 'dn:\nconfigurationNamingContext: cn=Configuration,dc=corp,dc=example\n' > "$dir/rootdse.ldif"
cat > "$dir/slapd.conf" <<CONF
include $schema/core.schema
include $schema/cosine.schema
include $schema/inetorgperson.schema
include $here/ad.schema
modulepath /usr/lib/ldap
moduleload back_mdb
pidfile $dir/slapd.pid
rootDSE $dir/rootdse.ldif
database mdb
suffix "dc=example@corp.example"
rootdn "cn=svc,dc=corp,dc=example@corp.example"
rootpw SvcPass1
directory $dir/svc
database mdb
suffix "dc=corp,dc=example"
directory $dir/db
access to * by users read by anonymous auth
CONF
slapadd -f "$dir/slapd.conf" -b "dc=corp,dc=example" -l "$here/ad-users.ldif" >/dev/null
slapd -f "$dir/slapd.conf" -h "ldap://127.0.0.1:$port/"
for _ in $(seq 50); do
    [ -s "$dir/slapd.pid" ] && ldapsearch -x -H "ldap://127.0.0.1:$port/" -D "cn=svc,dc=corp,dc=example@corp.example" \
        -w SvcPass1 -b "dc=corp,dc=example" -s base >/dev/null 2>&1 && exit 0
    sleep 0.2
done
echo "slapd did not start on port $port" >&2
exit 1
