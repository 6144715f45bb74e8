#!/usr/bin/env bash
# Starts the stub backend (stubs/backend) with a key made here by keytool, runs the given
# command, then stops the backend. The JVM finds the stub hosts through stubs/hosts and trusts
# the key through stubs/backend/run/trust.p12 (see pom.xml's argLine).
set -e
cd "$(dirname "$0")/.."
run=stubs/backend/run
mkdir -p "$run"
if [ ! -f "$run/trust.p12" ]; then
	keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
		-dname CN=service.donate-app.example -ext SAN=dns:service.donate-app.example,dns:webapps.donations.example \
		-keystore "$run/server.p12" -storepass changeit -keypass changeit
	keytool -exportcert -alias backend -keystore "$run/server.p12" -storepass changeit -file "$run/server.cer"
	keytool -importcert -noprompt -alias backend -file "$run/server.cer" -storetype PKCS12 \
		-keystore "$run/trust.p12" -storepass changeit
fi
java stubs/backend/Backend.java stubs/backend/data "$run/server.p12" changeit > "$run/backend.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for i in $(seq 100); do
	grep -q "backend ready" "$run/backend.log" && break
	kill -0 $pid 2>/dev/null || { cat "$run/backend.log"; exit 1; }
	sleep 0.2
done
"$@"
