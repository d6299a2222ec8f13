#!/usr/bin/env bash
# Builds both bundles, lays out Apache Karaf under target/ with them and starts it there.
# Arguments go to bin/karaf: none for its console, "server" to run without one.
set -e
cd "$(dirname "$0")"
mvn -B -q -f stubs/pom.xml install
mvn -B -q -Pkaraf package -DskipTests
KARAF_HOME=target/apache-karaf-4.4.10
# Karaf's ports stay on this machine
sed -i 's/^sshHost *=.*/sshHost = 127.0.0.1/' "$KARAF_HOME/etc/org.apache.karaf.shell.cfg"
exec bash "$KARAF_HOME/bin/karaf" "$@"
