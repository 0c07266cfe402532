#!/bin/bash
# Starts the backend stand-in (BackendServer.java) on 127.0.0.1, ports 443 (https) and 80 (http),
# first making its certificate and the trust store the app's JVM is given, when they are missing.
set -e
cd "$(dirname "$0")/../.."
dir=target/backend
mkdir -p "$dir"
if [ ! -f "$dir/trust.p12" ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.service.example \
    -ext SAN=dns:www.service.example,dns:www.api-server.example,dns:www.app-backend.example,dns:www.host.example \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias backend -keystore "$dir/server.p12" -storepass changeit -file "$dir/backend.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias backend -file "$dir/backend.cer" -keystore "$dir/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
exec java stubs/server/BackendServer.java "$dir/server.p12"
