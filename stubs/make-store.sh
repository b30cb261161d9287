#!/usr/bin/env bash
# Writes a sample store for the stand-in of the Windows certificate store (WindowsMyProvider.java):
# a PKCS#12 file with one certificate for each way AppMain.approveCert treats an issuer, each on its
# own key pair and signed by a CA key with that issuer's exact name, and one certificate entry
# without a private key. keytool only.
# Usage: stubs/make-store.sh STORE.p12 PASSWORD
set -euo pipefail
store=$1 pass=$2
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
rm -f "$store"
kt() { keytool "$@" -storetype PKCS12 -storepass "$pass"; }

# issue ALIAS SUBJECT ISSUER [KEY-USAGE]: a key pair in the store, its certificate signed by the issuer's CA
issue() {
    kt -genkeypair -keystore "$work/ca.p12" -alias "$1-ca" -keyalg RSA -keysize 2048 -validity 3650 -dname "$3" -ext bc:c
    kt -genkeypair -keystore "$store" -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "$2"
    kt -certreq -keystore "$store" -alias "$1" |
        kt -gencert -keystore "$work/ca.p12" -alias "$1-ca" -validity 3650 -rfc ${4:+-ext "KeyUsage=$4"} > "$work/chain.pem"
    kt -exportcert -keystore "$work/ca.p12" -alias "$1-ca" -rfc >> "$work/chain.pem"
    kt -importcert -keystore "$store" -alias "$1" -file "$work/chain.pem" -noprompt
}

issue "ivo ivic--cezih" "CN=Ivo Ivic, UID=11111111119, O=cezih, C=hr" "O=cezih, C=hr" digitalSignature
issue "ana-fina" "CN=ANA HORVAT + SERIALNUMBER=HR22222222228.7.21, O=FIRMA D.O.O., OID.2.5.4.97=HR33333333337, L=ZAGREB, C=HR" \
    "CN=Fina Demo CA 2020, O=Financijska agencija, C=HR" nonRepudiation
issue "marko-akd" "CN=MARKO MARIC, SERIALNUMBER=PNOHR-44444444446, OU=Signature, O=TVRTKA D.O.O., OID.2.5.4.97=VATHR-55555555554, C=HR" \
    "CN=CERTILIA, OID.2.5.4.97=VATHR-58843087891, O=AKD d.o.o., C=HR" digitalSignature,keyEncipherment
issue "other" "CN=Petra Petric, O=Neki, C=HR" "CN=Neki CA, C=HR"

# certificate entry without a private key: the CEZIH CA's own certificate
kt -exportcert -keystore "$work/ca.p12" -alias "ivo ivic--cezih-ca" -file "$work/ca.cer"
kt -importcert -keystore "$store" -alias "cezih ca--nokey" -file "$work/ca.cer" -noprompt
