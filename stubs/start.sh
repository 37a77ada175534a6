#!/usr/bin/env bash
# Starts what the service runs against on this machine, each where it is not running yet:
# Debian's redis-server, and the stand-ins of stubs/java in one JVM (MongoDB on 27017, WeChat Pay
# on 9443, the platform's services on 9100), which log to stubs/standins.log.
set -e
cd "$(dirname "$0")/.."
up() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
up 6379 || redis-server --daemonize yes
if ! up 9100; then
    mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/stubs.classpath -Dmdep.includeScope=test
    nohup java -cp "target/test-classes:$(cat target/stubs.classpath)" standin.StandIns > stubs/standins.log 2>&1 &
    for i in $(seq 60); do up 9100 && break; sleep 1; done
fi
up 27017 && up 9443 && up 9100 && echo "stand-ins running"
