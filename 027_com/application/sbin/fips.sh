#!/usr/bin/env bash
# fips.sh --all --on [--restart] | --all --status: FIPS mode of this install, as commons.security.FIPS
# runs it. --on makes the BCFKS copy of Tomcat's keystore that FIPS mode reads and flags the switch
# (FIPS.initializeFIPSMode and SslCertificateManager then hand that keystore to the cluster);
# --restart then restarts the daemon. The FIPS providers come with every start (etc/3rd_config/java.security).
cd "$(dirname "$0")/.."
ks=3rd_party/apache-tomcat/conf/keystore
flag=/storage/core/loginsight/config/ssl_fips_mode_in_progress   # IInstallationNames.SSL_FIPS_MODE_IN_PROGRESS_FLAG
case " $* " in
  *" --status "*) [ -f $ks.bcfks ] && echo "BCFKS keystore $ks.bcfks" || echo "no BCFKS keystore" ;;
  *" --on "*)
    mkdir -p "$(dirname $flag)" && touch $flag
    pass=$(sed -n 's/.*<syslog-ssl-keystore-password value="\([^"]*\)".*/\1/p' etc/loginsight-config-base.xml)
    # keytool reports a successful import on stderr, which FIPS takes for a failure; only a failed one goes there.
    out=$(keytool -importkeystore -noprompt -srckeystore $ks -srcstorepass "$pass" -destkeystore $ks.bcfks -deststoretype BCFKS \
            -deststorepass "$pass" -providerpath "$(tr : '\n' <<< "$CLASSPATH" | grep /bc-fips-)" \
            -providerclass org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider 2>&1) && echo "$out" || echo "$out" >&2
    [[ " $* " != *" --restart "* ]] || sbin/restart-command.py ;;
esac
