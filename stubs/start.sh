#!/usr/bin/env bash
# Starts what NCP core needs on this machine, then the program itself:
#  - ZooKeeper (org.apache.zookeeper.server.ZooKeeperServerMain) on localhost:2181
#  - Kafka (kafka.Kafka from org.apache.kafka:kafka_2.13) on localhost:9092
#  - the resource service stand-in (stubs/ResourceService.java) on localhost:8091
# Both servers are the real ones, taken from Maven Central through the project's pom (test
# scope); their data lives in a temporary folder. Everything stops when the program stops.
set -euo pipefail
cd "$(dirname "$0")/.."

RUN_DIR=$(mktemp -d /tmp/ncp-run.XXXXXX)
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$RUN_DIR/cp.txt"
CP=$(cat "$RUN_DIR/cp.txt")
mkdir -p target && echo "$CP" > target/servers.cp
JAVA_LOG=(-Dlogback.configurationFile=stubs/logback.xml)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait 2>/dev/null' EXIT

wait_port() {
    for _ in $(seq 1 60); do
        (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
        sleep 1
    done
    echo "port $1 did not open; logs in $RUN_DIR" >&2
    exit 1
}

java "${JAVA_LOG[@]}" -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain 2181 "$RUN_DIR/zk" > "$RUN_DIR/zookeeper.log" 2>&1 &
pids+=($!)
wait_port 2181

cat > "$RUN_DIR/server.properties" <<PROPS
broker.id=0
listeners=PLAINTEXT://localhost:9092
log.dirs=$RUN_DIR/kafka
zookeeper.connect=localhost:2181
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
java "${JAVA_LOG[@]}" -cp "$CP" kafka.Kafka "$RUN_DIR/server.properties" > "$RUN_DIR/kafka.log" 2>&1 &
pids+=($!)
wait_port 9092

java stubs/ResourceService.java 8091 stubs/data > "$RUN_DIR/resource.log" 2>&1 &
pids+=($!)
wait_port 8091

echo "ZooKeeper, Kafka and the resource stand-in are up; logs in $RUN_DIR"
mvn -B -q package -DskipTests
java -jar target/ncp-core-1.0.0.jar
