#!/bin/bash
# Installs the build (run "mvn -B install -DskipTests" first) into the tools' install folder.
set -e
cd "$(dirname "$0")"
DEST=/opt/sysavio/cms/scripts/sync_utils
mkdir -p $DEST/bin $DEST/conf $DEST/lib $DEST/work $DEST/log
rm -f $DEST/lib/*.jar
mvn -B -q -f sync-utils/pom.xml dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=$DEST/lib
cp sync-utils/target/sync-utils-*.jar $DEST/lib/
cp sync-utils/bin/*.sh stubs/bin/*.sh $DEST/bin/
cp sync-utils/conf/* $DEST/conf/
chmod +x $DEST/bin/*.sh
echo "Installed into $DEST"
