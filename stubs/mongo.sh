#!/usr/bin/env bash
# Puts records into the running Mongo stand-in and prints them:
#   stubs/mongo.sh insert COLLECTION JSON    stubs/mongo.sh find COLLECTION [JSON]
cd "$(dirname "$0")/.."
exec java -cp "target/test-classes:$(cat target/stubs.classpath)" standin.MongoStandIn "$@"
