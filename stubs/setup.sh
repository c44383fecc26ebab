#!/bin/bash
# Sets up the stand-ins on this machine and starts them (idempotent): PostgreSQL with database
# ttv, host names dbserver and cms-es, the TLS certificates, the CMS's ElasticSearch.properties and
# two Elasticsearch nodes: the local cluster (cms-es, transport 9300, http 9200) and the remote
# primary (transport 9301, http 9201). Needs the tools installed (install.sh).
# "stubs/setup.sh stop" stops the nodes it started, by pid, and PostgreSQL.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
LIB=/opt/sysavio/cms/scripts/sync_utils/lib
CONF=/opt/sysavio/cms/scripts/sync_utils/conf
RUN=/var/tmp/sync-stubs
CERTS=/usr/share/elasticsearch/config/certs
PG=$(ls /usr/lib/postgresql 2>/dev/null | sort -n | tail -1)

if [ "$1" = stop ]; then
    for pidfile in $RUN/*.pid; do
        [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null || true
        rm -f "$pidfile"
    done
    [ -n "$PG" ] && pg_ctlcluster "$PG" main stop || true
    exit 0
fi

# PostgreSQL, database ttv for user wfs
if [ -z "$PG" ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
    PG=$(ls /usr/lib/postgresql | sort -n | tail -1)
fi
pg_lsclusters -h | grep -q online || pg_ctlcluster "$PG" main start
psql_admin() { su postgres -c "psql -tAc \"$1\""; }
[ "$(psql_admin "select 1 from pg_roles where rolname = 'wfs'")" = 1 ] || psql_admin "create role wfs login password 'CHANGE_ME'"
[ "$(psql_admin "select 1 from pg_database where datname = 'ttv'")" = 1 ] || psql_admin "create database ttv owner wfs"
PGPASSWORD=CHANGE_ME PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U wfs -d ttv -f "$HERE/schema.sql"

# Host names the tools name
for host in dbserver cms-es; do
    grep -qE "^[^#]*[[:space:]]$host([[:space:]]|$)" /etc/hosts || echo "127.0.0.1 $host" >> /etc/hosts
done

# TLS: one CA and one certificate a cluster, used by the node and by its clients
mkdir -p $CERTS
for prefix in "" "remote."; do
    [ -f "$CERTS/${prefix}tls.crt" ] && continue
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=${prefix}cms-es-ca" \
        -keyout "$CERTS/${prefix}ca.key" -out "$CERTS/${prefix}ca.crt" 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -subj "/CN=${prefix}cms-es" \
        -keyout "$CERTS/${prefix}tls.key" -out "$CERTS/${prefix}tls.csr" 2>/dev/null
    printf "subjectAltName=DNS:cms-es,DNS:localhost,IP:127.0.0.1\nextendedKeyUsage=serverAuth,clientAuth\n" > "$CERTS/${prefix}ext.cnf"
    openssl x509 -req -days 3650 -in "$CERTS/${prefix}tls.csr" -CA "$CERTS/${prefix}ca.crt" -CAkey "$CERTS/${prefix}ca.key" \
        -CAcreateserial -extfile "$CERTS/${prefix}ext.cnf" -out "$CERTS/${prefix}tls.crt" 2>/dev/null
done

mkdir -p /opt/sysavio/cms/conf/contentMgmt
cp "$HERE/ElasticSearch.properties" /opt/sysavio/cms/conf/contentMgmt/

# Elasticsearch nodes
mkdir -p $RUN
start_node() { # name transport-port http-port cert-prefix
    curl -s "127.0.0.1:$3" > /dev/null && return 0
    nohup java -Xmx384m -cp "$CONF:$LIB/*" stubs.ElasticsearchNode "$1" "$2" "$3" "$4" "$RUN/$1" > "$RUN/$1.log" 2>&1 &
    echo $! > "$RUN/$1.pid"
}
start_node cms-es 9300 9200 "$CERTS/"
start_node remote-es 9301 9201 "$CERTS/remote."
for port in 9200 9201; do
    for i in $(seq 1 90); do
        curl -s "127.0.0.1:$port/_cluster/health?wait_for_status=yellow" > /dev/null && break
        sleep 1
    done
    curl -sf "127.0.0.1:$port" > /dev/null || { echo "Elasticsearch on $port did not start, see $RUN"; exit 1; }
done
echo "Stand-ins are up: PostgreSQL (ttv), Elasticsearch on 9300/9200 and 9301/9201."
