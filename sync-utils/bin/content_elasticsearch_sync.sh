#!/bin/bash
# content_elasticsearch_sync: the title sync (TitleManagerMain), run from the install folder.
# exec, so that the pid its caller records is the sync's own.
cd "$(dirname "$0")/.." || exit 1
exec java -cp "conf:lib/*" com.ericsson.utils.title.TitleManagerMain "$@"
