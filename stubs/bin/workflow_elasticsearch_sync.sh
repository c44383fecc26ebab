#!/bin/bash
# Stand-in for the workflow synchronizer's start script: runs the WoRdbmsToEsSynchronizer
# stand-in from the install folder. exec, so that the pid its caller records is the java one.
cd "$(dirname "$0")/.." || exit 1
exec java -cp "conf:lib/*" com.sysavio.workflow.driver.search.elasticsearch.util.sync.WoRdbmsToEsSynchronizer "$@"
