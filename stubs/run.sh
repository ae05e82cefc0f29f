#!/usr/bin/env bash
# bash stubs/run.sh COMMAND...
# Starts the stand-ins the app talks to, unless something already listens on their ports:
# Debian's mosquitto (MQTT, 127.0.0.1:1883) and stubs/server.py (Kuaizhan hosts on 127.0.0.1:80,
# push server on 127.0.0.1:1818). Waits until they answer, runs COMMAND, stops what it started,
# and exits with COMMAND's status.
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

if ! listening 1883; then
  command -v mosquitto >/dev/null || { echo "run.sh: mosquitto is not installed (apt-get install mosquitto)" >&2; exit 1; }
  # in the background of this script rather than -d, so that its pid is known without a pid file
  printf 'listener 1883 127.0.0.1\nallow_anonymous true\nlog_dest none\n' > "$tmp/mosquitto.conf"
  mosquitto -c "$tmp/mosquitto.conf" &
  mosq_pid=$!
fi
if ! listening 80; then
  python3 "$here/server.py" "$here/site.json" &
  server_pid=$!
fi

for _ in $(seq 100); do
  listening 1883 && listening 80 && listening 1818 && break
  sleep 0.1
done
listening 1883 && listening 80 && listening 1818 || { echo "run.sh: stubs did not start" >&2; exit 1; }

"$@"
