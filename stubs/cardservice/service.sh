# Sourced by test.sh and start.sh: starts the stub card service in the background with the data
# files given as arguments, waits until it listens, and stops it when the calling script exits.
python3 "$(dirname "${BASH_SOURCE[0]}")/cardservice.py" "$@" > target/cardservice.log 2>&1 &
SERVICE_PID=$!
trap 'kill $SERVICE_PID 2>/dev/null' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $SERVICE_PID 2>/dev/null || { cat target/cardservice.log; echo "card service did not start" >&2; exit 1; }
  sleep 0.2
done
