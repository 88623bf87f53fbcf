#!/bin/sh
# Stand-in for the vendor's update server, not part of the product: makes a self-signed certificate for
# vendor.example (for server.py) and a Java truststore holding it (for the program), in certs/, which git ignores.
set -e
cd "$(dirname "$0")"
mkdir -p certs
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=vendor.example -addext subjectAltName=DNS:vendor.example \
    -keyout certs/vendor.example.key -out certs/vendor.example.crt
rm -f certs/truststore.p12
keytool -importcert -noprompt -alias vendor.example -file certs/vendor.example.crt \
    -keystore certs/truststore.p12 -storetype PKCS12 -storepass changeit
