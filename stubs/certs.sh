#!/bin/bash
# Stand-in part: makes the self-signed certificate that the backend stand-in (stubs/backend.py) serves
# for the app's https host, and the trust store that runs and tests hand to the JVM.
# Usage: certs.sh OUTDIR
set -e
out=$1
[ -f "$out/truststore.jks" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=app.parking-service.example" \
	-addext "subjectAltName=DNS:app.parking-service.example,DNS:app.service.example,DNS:app.example,DNS:app.parking.example,DNS:pictures.example,DNS:app.parking-maps.example" \
	-keyout "$out/server.key" -out "$out/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias backend -file "$out/server.crt" -keystore "$out/truststore.jks" -storepass changeit >/dev/null
