#!/bin/sh
# Starts/stops the stand-in servers on loopback: the backend (stubs/server/backend.py) and the XMPP
# chat server (Debian's prosody with stubs/prosody/prosody.cfg.lua).
#   run-servers.sh start <run dir> [backend port] [xmpp port]   (ports default to free ones)
#   run-servers.sh stop <run dir>
# start returns once both answer and leaves in <run dir>: backend.port, xmpp.port and servers.env
# (BACKEND_PORT, BACKEND_URL, XMPP_HOST, XMPP_PORT), plus *.pid and *.log; the backend checks purchases
# against the base64 public key in <run dir>/iab_key, when there is one.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mode=$1 run=$2
[ -n "$run" ] || { echo "usage: $0 start|stop <run dir> [backend port] [xmpp port]" >&2; exit 2; }

if [ "$mode" = stop ]; then
    for name in backend xmpp; do
        if [ -f "$run/$name.pid" ]; then
            pid=$(cat "$run/$name.pid")
            kill "$pid" 2>/dev/null || true
            for _ in 1 2 3 4 5 6 7 8 9 10; do kill -0 "$pid" 2>/dev/null && sleep 0.3 || break; done
            rm -f "$run/$name.pid"
        fi
    done
    exit 0
fi
[ "$mode" = start ] || { echo "unknown mode: $mode" >&2; exit 2; }

mkdir -p "$run/xmpp-data" "$run/uploads"
run=$(cd "$run" && pwd)
rm -f "$run/backend.port" "$run/xmpp.port" "$run/servers.env"
xmpp_port=${4:-$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
export XMPP_PORT=$xmpp_port XMPP_DATA="$run/xmpp-data" XMPP_HOST=localhost XMPP_CONFIG="$here/prosody/prosody.cfg.lua"
export BACKEND_UPLOADS="$run/uploads" BACKEND_IAB_KEY_FILE="$run/iab_key"  # the store's public key, if the operator puts one there

prosody --config "$XMPP_CONFIG" -F >"$run/xmpp.log" 2>&1 </dev/null &
echo $! >"$run/xmpp.pid"
python3 "$here/server/backend.py" "${3:-0}" "$run/backend.port" >"$run/backend.log" 2>&1 </dev/null &
echo $! >"$run/backend.pid"

# wait until both accept connections (up to 20 s)
if python3 - "$run" "$xmpp_port" <<'EOF'
import os, socket, sys, time
run, xmpp_port = sys.argv[1], int(sys.argv[2])
def up(port):
    try:
        socket.create_connection(('127.0.0.1', port), 1).close()
        return True
    except OSError:
        return False
for _ in range(200):
    port_file = os.path.join(run, 'backend.port')
    if os.path.exists(port_file) and up(int(open(port_file).read())) and up(xmpp_port):
        sys.exit(0)
    time.sleep(0.1)
sys.exit('stand-in servers did not start; see %s/*.log' % run)
EOF
then :; else sh "$0" stop "$run"; exit 1; fi
backend_port=$(cat "$run/backend.port")
echo "$xmpp_port" >"$run/xmpp.port"
cat >"$run/servers.env" <<EOF
BACKEND_PORT=$backend_port
BACKEND_URL=http://127.0.0.1:$backend_port/
XMPP_HOST=localhost
XMPP_PORT=$xmpp_port
EOF
cat "$run/servers.env"
