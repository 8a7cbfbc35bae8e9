#!/bin/bash
# Starts the licence and update stand-ins on localhost, then the program (under Xvfb when there is
# no display); stops the stand-ins when the program exits. Extra arguments go to Maven (e.g. -D...).
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
export PATH="$JAVA_HOME/bin:$PATH"
"$JAVA_HOME/bin/java" stubs/LicenseServerStub.java 18790 & lic=$!
"$JAVA_HOME/bin/java" stubs/UpdateServerStub.java 18791 stubs/update & upd=$!
trap 'kill $lic $upd 2>/dev/null' EXIT
run=(mvn -B -q compile exec:exec "$@")
if [ -z "$DISPLAY" ]; then run=(xvfb-run -a "${run[@]}"); fi
"${run[@]}"
