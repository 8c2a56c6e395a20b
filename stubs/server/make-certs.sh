#!/bin/sh
# Stands in for the app's REST/upload server: makes its small CA and the localhost certificate.
# Writes server.p12 (password epctracker: key, cert and CA chain), ca.pem, and the app's trusted CA file.
set -e
cd "$(dirname "$0")"
P=epctracker; T=$(mktemp -d)
keytool -genkeypair -keystore $T/ca.p12 -storepass $P -alias ca -keyalg RSA -keysize 2048 -validity 7300 \
  -dname "CN=EPCTracker Stub CA" -ext bc:c -ext ku:c=keyCertSign,cRLSign
keytool -exportcert -keystore $T/ca.p12 -storepass $P -alias ca -rfc -file ca.pem
rm -f server.p12
keytool -genkeypair -keystore server.p12 -storepass $P -alias server -keyalg RSA -keysize 2048 -validity 7300 -dname "CN=localhost"
keytool -certreq -keystore server.p12 -storepass $P -alias server -file $T/server.csr
keytool -gencert -keystore $T/ca.p12 -storepass $P -alias ca -infile $T/server.csr -outfile $T/server.pem -rfc -validity 7300 \
  -ext san=dns:localhost,ip:127.0.0.1 -ext eku=serverAuth -ext ku:c=digitalSignature,keyEncipherment
cat ca.pem $T/server.pem > $T/chain.pem
keytool -importcert -keystore server.p12 -storepass $P -alias ca -file ca.pem -noprompt
keytool -importcert -keystore server.p12 -storepass $P -alias server -file $T/chain.pem -noprompt
mkdir -p ../../src/main/res/raw && cp ca.pem ../../src/main/res/raw/sectigochain
rm -rf $T
