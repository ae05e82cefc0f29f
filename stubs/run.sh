#!/usr/bin/env bash
# bash stubs/run.sh COMMAND...
# Starts the stand-ins the app talks to, unless something already listens on their ports:
# Debian's mosquitto (MQTT over TLS, 127.0.0.1:8883) and stubs/server.py (Kuaizhan hosts on
# 127.0.0.1:80, push server over HTTPS on 127.0.0.1:1818). Waits until they answer, runs
# COMMAND, stops what it started, and exits with COMMAND's status. The push server's certificate
# (push.service.example) is made once in stubs/tls/; the tests' JVM trusts it (tls/trust.p12).
set -u
here=$(cd "$(dirname "$0")" && pwd)
tmp=$(mktemp -d)
server_pid= mosq_pid=

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

stop() {
  [ -n "$server_pid" ] && kill "$server_pid" 2>/dev/null && wait "$server_pid" 2>/dev/null
  [ -n "$mosq_pid" ] && kill "$mosq_pid" 2>/dev/null && wait "$mosq_pid" 2>/dev/null
  rm -rf "$tmp"
}
trap stop EXIT
trap 'exit 130' INT TERM

tls="$here/tls"
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=push.service.example \
    -addext subjectAltName=DNS:push.service.example -keyout "$tls/key.pem" -out "$tls/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias push -file "$tls/cert.pem" -keystore "$tls/trust.p12" \
    -storetype PKCS12 -storepass changeit 2>/dev/null
fi

if ! listening 8883; then
  command -v mosquitto >/dev/null || { echo "run.sh: mosquitto is not installed (apt-get install mosquitto)" >&2; exit 1; }
  # in the background of this script rather than -d, so that its pid is known without a pid file;
  # as the user running this script, so that it reads the key that this script made
  printf 'user %s\nlistener 8883 127.0.0.1\ncertfile %s\nkeyfile %s\nallow_anonymous true\nlog_dest none\n' \
    "$(id -un)" "$tls/cert.pem" "$tls/key.pem" > "$tmp/mosquitto.conf"
  mosquitto -c "$tmp/mosquitto.conf" &
  mosq_pid=$!
fi
if ! listening 80; then
  python3 "$here/server.py" "$here/site.json" 127.0.0.1 80 1818 "$tls/cert.pem" "$tls/key.pem" &
  server_pid=$!
fi

for _ in $(seq 100); do
  listening 8883 && listening 80 && listening 1818 && break
  sleep 0.1
done
listening 8883 && listening 80 && listening 1818 || { echo "run.sh: stubs did not start" >&2; exit 1; }

"$@"
