#!/usr/bin/env bash
# Runs the app under Robolectric against the stand-in site server, taking a user's steps from
# standard input (see README). APP_SITE=http://host:port/ uses that server instead of the stand-in.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/test-classpath.txt < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false ${APP_SITE:+-Dapp.site=$APP_SITE} \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" app.AppLauncher
