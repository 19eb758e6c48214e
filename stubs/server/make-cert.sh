#!/bin/sh
# Makes the stand-in server's test certificate (see ShopServer.java):
#   OUTDIR/keystore.p12    the server's key and certificate, with every host name as a SAN
#   OUTDIR/truststore.p12  that certificate alone, for -Djavax.net.ssl.trustStore
# Both PKCS12, password "changeit". Existing files are left as they are.
set -eu
OUT="${1:?usage: make-cert.sh OUTDIR}"
KEYTOOL="${KEYTOOL:-keytool}"
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then KEYTOOL="$JAVA_HOME/bin/keytool"; fi
mkdir -p "$OUT"
KS="$OUT/keystore.p12"
TS="$OUT/truststore.p12"
if [ -f "$KS" ] && [ -f "$TS" ]; then
  echo "make-cert: $KS and $TS exist, kept"
  exit 0
fi
rm -f "$KS" "$TS" "$OUT/shopserver.crt"
SAN="dns:api.shoestore.example,dns:tracking-api.store.example,dns:images.shoestore.example,dns:www.shoestore.example,dns:api.shop.example,dns:localhost,ip:127.0.0.1"
"$KEYTOOL" -genkeypair -noprompt -alias shopserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.shoestore.example, OU=Stand-in, O=Shoe Store, C=MX" -ext "san=$SAN" \
  -storetype PKCS12 -keystore "$KS" -storepass changeit -keypass changeit
"$KEYTOOL" -exportcert -noprompt -rfc -alias shopserver -keystore "$KS" -storetype PKCS12 -storepass changeit \
  -file "$OUT/shopserver.crt"
"$KEYTOOL" -importcert -noprompt -alias shopserver -file "$OUT/shopserver.crt" \
  -storetype PKCS12 -keystore "$TS" -storepass changeit
echo "make-cert: wrote $KS and $TS (certificate also in $OUT/shopserver.crt, PEM)"
