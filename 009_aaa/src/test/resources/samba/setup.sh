#!/bin/bash
# Starts a Samba Active Directory domain controller (Debian's samba) for corp.example, LDAP only,
# on 127.0.0.1:389, for the Active Directory login test: it takes the "user@domain" simple binds
# the code under test makes, which slapd refuses (a simple bind name must be a DN there).
# Users svc (service account, SvcPass1!) and joe (JoePass1!, in group "LI Admins").
# Usage: setup.sh <work dir>; writes <work dir>/run/samba.pid. Stop: kill "$(cat <work dir>/run/samba.pid)".
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
if [ ! -x /usr/sbin/samba ] || [ ! -d /usr/share/samba/setup/ad-schema ]; then
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends samba samba-ad-dc samba-ad-provision ldap-utils >/dev/null
fi
rm -rf "$dir" && mkdir -p "$dir/run"
conf=$dir/etc/smb.conf
samba-tool domain provision --realm=CORP.EXAMPLE --domain=CORP --server-role=dc --dns-backend=NONE \
    --adminpass='Admin-Pass1!' --targetdir="$dir" --host-name=dc1 --host-ip=127.0.0.1 \
    --option="interfaces=lo" --option="bind interfaces only=yes" --option="server services=ldap" \
    --option="pid directory=$dir/run" --option="log file=$dir/log.%m" > "$dir/provision.log" 2>&1
sed -i 's/^\tserver services = ldap/&\n\tldap server require strong auth = no/' "$conf"
samba-tool user add svc 'SvcPass1!' -s "$conf" >/dev/null
samba-tool user add joe 'JoePass1!' --mail-address=joe@corp.example -s "$conf" >/dev/null
samba-tool group add 'LI Admins' -s "$conf" >/dev/null
samba-tool group addmembers 'LI Admins' joe -s "$conf" >/dev/null
samba -s "$conf"
for _ in $(seq 100); do
    ldapsearch -x -H ldap://127.0.0.1:389/ -D svc@corp.example -w 'SvcPass1!' -b DC=corp,DC=example -s base \
        >/dev/null 2>&1 && exit 0
    sleep 0.2
done
echo "samba did not start on 127.0.0.1:389" >&2
exit 1
