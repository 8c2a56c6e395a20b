#!/usr/bin/env bash
# The app's chat server: Debian's prosody on localhost:5222 with scripts/prosody.cfg.lua, data in $TMPDIR/epctracker-chat-server.
# Usage: scripts/chat-server.sh start|stop. start installs prosody if missing, registers the REST stand-in's users
# (stubs/server/data.json) as the app logs them in (XMPP user and password "company.login", lower case), and returns
# once the port answers; when the server is already up it only registers the users.
set -euo pipefail
cd "$(dirname "$0")/.."
export CHAT_SERVER_DIR="${CHAT_SERVER_DIR:-${TMPDIR:-/tmp}/epctracker-chat-server}"
CFG="$PWD/scripts/prosody.cfg.lua"
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
case "${1:-start}" in
stop)
  [ -f "$CHAT_SERVER_DIR/prosody.pid" ] && kill "$(cat "$CHAT_SERVER_DIR/prosody.pid")" 2>/dev/null || true
  exit 0 ;;
start)
  if ! command -v prosody >/dev/null; then
    [ "$(id -u)" = 0 ] && SUDO= || SUDO=sudo
    $SUDO apt-get update -qq && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
  fi
  # the package may run the system's own prosody (/etc/prosody) on 5222: stop it, this one takes the port
  if [ -f /run/prosody/prosody.pid ]; then
    systemctl disable --now prosody 2>/dev/null || service prosody stop 2>/dev/null || true
  fi
  mkdir -p "$CHAT_SERVER_DIR"
  python3 - stubs/server/data.json <<'PY' | while read -r user; do
import json, sys
for u in json.load(open(sys.argv[1]))["users"]: print((u["company"] + "." + u["login"]).lower())
PY
    prosodyctl --config "$CFG" --root register "$user" localhost "$user" >/dev/null
  done
  up && exit 0
  nohup prosody --config "$CFG" >"$CHAT_SERVER_DIR/stdout.log" 2>&1 &
  for _ in $(seq 100); do up && exit 0; sleep 0.1; done
  echo "chat server did not start; see $CHAT_SERVER_DIR/prosody.log" >&2; exit 1 ;;
esac
