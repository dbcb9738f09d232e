#!/usr/bin/env bash
# Starts the stand-ins on 127.0.0.1 and leaves their pids in stubs/run/:
#   dynalite (npm): DynamoDB on 127.0.0.1:8000, in memory
#   cassandra-all (Maven Central): the real Cassandra server on 127.0.0.1:9042, fresh data each run
# Usage: bash stubs/start.sh [ddb] [cass]   (both when none is named)
set -eu
cd "$(dirname "$0")"
mkdir -p run
want="${*:-ddb cass}"
if [[ $want == *ddb* ]]; then
  [ -d node_modules/dynalite ] || npm install --no-audit --no-fund >/dev/null
  node node_modules/.bin/dynalite --host 127.0.0.1 --port 8000 --createTableMs 0 > run/dynalite.log 2>&1 &
  echo $! > run/dynalite.pid
fi
if [[ $want == *cass* ]]; then
  [ -s run/cassandra.cp ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=run/cassandra.cp
  rm -rf run/cassandra-data && mkdir -p run/cassandra-data
  java -Xms256m -Xmx256m -Xss512k -XX:+UseSerialGC -XX:TieredStopAtLevel=1 \
    --add-exports=java.base/sun.nio.ch=ALL-UNNAMED --add-exports=java.base/jdk.internal.ref=ALL-UNNAMED \
    --add-opens=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED \
    -Dcassandra.config="file://$PWD/cassandra.yaml" -Dcassandra.storagedir="$PWD/run/cassandra-data" \
    -Dlogback.configurationFile="$PWD/logback.xml" \
    -Dcassandra-foreground=yes -Dcassandra.memtable.row_overhead_size=180 \
    -cp "$(cat run/cassandra.cp)" org.apache.cassandra.service.CassandraDaemon > run/cassandra.log 2>&1 &
  echo $! > run/cassandra.pid
fi
# wait until each answers on its port
for p in 8000:dynalite 9042:cassandra; do
  [ -f "run/${p#*:}.pid" ] || continue
  for _ in $(seq 120); do (echo > "/dev/tcp/127.0.0.1/${p%%:*}") 2>/dev/null && break; sleep 1; done
done
