#!/usr/bin/env bash
# link-peer.sh --host H --port P [--name N] [--fetch-to DIR] [--send FILE]...: runs the stand-in
# computer of the link (stubs/.../LinkPeerStandIn.kt) against a running link session. Builds first.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.excludeTypes=aar -Dmdep.outputFile=target/test.classpath
exec java -cp "target/test-classes:$(cat target/test.classpath)" com.lanlevio.futureai.stubs.LinkPeerStandInKt "$@"
