#!/bin/bash
# Runs every test (env TESTS=<regex> picks workbench test classes, SKIP_PLAIN=1 skips mvn verify, KEEP_DB=1 keeps the database): the plain JUnit tests (mvn verify, with the database) and the workbench tests inside the real
# workbench (a test fragment with a test application, started like the program). Starts Xvfb when $DISPLAY is unset.
set -e
cd "$(dirname "$0")/.."
if [ -z "$DISPLAY" ]; then
  Xvfb :98 -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 & export DISPLAY=:98; sleep 2
fi
export NO_AT_BRIDGE=1
if [ -n "$KEEP_DB" ]; then bash bin/db.sh; else RESET=1 bash bin/db.sh; fi
if [ -n "$SKIP_PLAIN" ]; then mvn -q -B -DskipTests package test-compile; else mvn -B verify; fi
# the test fragment: test classes, JUnit, and the list of workbench test classes
F=target/test-fragment; rm -rf $F; mkdir -p $F/META-INF
mvn -q -B dependency:copy-dependencies -DincludeScope=test -Dmdep.stripVersion=true -DoutputDirectory=$F/lib \
  -DincludeGroupIds=org.junit.jupiter,org.junit.platform,org.opentest4j,org.apiguardian
cp -r target/test-classes/. $F/
cp src/test/workbench/fragment.xml $F/
(cd $F && find . -path '*/workbench/*Test.class' | sed 's|^\./||;s|\.class$||;s|/|.|g' | grep -E "${TESTS:-.}" > tests.lst)
jar cfm target/de.vw.exam.client.report.manager.tests.jar src/test/workbench/MANIFEST.MF -C $F .
if [ -n "$KEEP_DB" ]; then bash bin/db.sh; else RESET=1 bash bin/db.sh; fi
SKIP_BUILD=1 APP=de.vw.exam.client.report.manager.testapp EXTRA_BUNDLES=target/de.vw.exam.client.report.manager.tests.jar \
  bin/start.sh
