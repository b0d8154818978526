#!/usr/bin/env bash
# Prepares the stand-ins of the app's servers before the tests run (Maven, generate-test-resources):
# a self-signed key for every stand-in host, a truststore holding its certificate, and the Node
# packages of the Firebase Realtime Database stand-in.
# Arg: the output folder (target/stubs).
set -euo pipefail
out=$1
mkdir -p "$out"
if [ ! -f "$out/stubs.p12" ] || [ ! -f "$out/truststore.p12" ]; then
  rm -f "$out/stubs.p12" "$out/truststore.p12" "$out/stubs.crt"
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=tablet.service.example" \
    -ext "SAN=dns:tablet.service.example,dns:uploads.example,dns:smtp.gmail.com,dns:newjob-feed.example,dns:tracker-store.example,dns:localhost,ip:127.0.0.1,ip:127.0.0.2" \
    -storetype PKCS12 -keystore "$out/stubs.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias stubs -keystore "$out/stubs.p12" -storepass changeit -rfc -file "$out/stubs.crt"
  keytool -importcert -noprompt -alias stubs -file "$out/stubs.crt" \
    -storetype PKCS12 -keystore "$out/truststore.p12" -storepass changeit
fi
if [ -f stubs/firebase/package-lock.json ] && [ ! -d stubs/firebase/node_modules ]; then
  npm ci --prefix stubs/firebase --no-audit --no-fund
fi
