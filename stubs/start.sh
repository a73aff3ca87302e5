#!/bin/sh
# Starts the web-service stand-in (server.py) afresh on 127.0.0.1:80 and :443; "start.sh stop" stops it.
# Makes once the self-signed certificate for the host names of stubs/hosts and the truststore that the tests use.
cd "$(dirname "$0")" && mkdir -p run
[ -f run/server.pid ] && kill "$(cat run/server.pid)" 2>/dev/null && sleep 1
rm -f run/server.pid
[ "$1" = stop ] && exit 0
up() { python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1/pages/inicio.html', timeout=2)" 2>/dev/null; }
if [ ! -f run/truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout run/key.pem -out run/cert.pem -subj /CN=services.eventos.example \
    -addext "subjectAltName=$(sed 's/^127.0.0.1 //; s/^/DNS:/; s/ /,DNS:/g' hosts)" 2>/dev/null &&
  keytool -importcert -noprompt -storetype PKCS12 -keystore run/truststore.p12 -storepass changeit -alias stubs -file run/cert.pem >/dev/null 2>&1 || exit 1
fi
nohup python3 server.py >run/server.log 2>&1 &
echo $! >run/server.pid
for i in $(seq 50); do up && exit 0; sleep 0.2; done
echo "server.py did not start, see stubs/run/server.log" >&2; exit 1
