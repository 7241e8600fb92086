#!/usr/bin/env bash
# Starts the Redis servers the tests and examples use, all on 127.0.0.1, no persistence:
#   stand-alone 16379 (password pw; the default user also takes RedisTest's own password),
#   sentinel: master 16380 (password pw) and sentinel 26380 (no password) monitoring "mymaster",
#   cluster: 3 masters 17001-17003 (password pw).
# Idempotent: a server that already answers is left alone. Installs Debian's redis-server if missing.
set -euo pipefail
command -v redis-server >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null; }
dir=${REDIS_DIR:-/tmp/security-redis}
mkdir -p "$dir"
cli() { redis-cli -h 127.0.0.1 --no-auth-warning "$@"; }
up() { [ "$(cli -p "$1" -a pw ping 2>/dev/null)" = PONG ] || [ "$(cli -p "$1" ping 2>/dev/null)" = PONG ]; }
start() { # port, extra args
  local p=$1; shift
  up "$p" && return 0
  mkdir -p "$dir/$p"; rm -f "$dir/$p"/*
  redis-server --port "$p" --bind 127.0.0.1 --save '' --appendonly no --daemonize yes --dir "$dir/$p" \
    --logfile "$dir/$p/log" --pidfile "$dir/$p/pid" "$@"
}
wait_for() { for _ in $(seq 100); do eval "$1" && return 0; sleep 0.2; done; echo "redis: timeout: $1" >&2; return 1; }

start 16379 --requirepass pw
start 16380 --requirepass pw --masterauth pw
if ! up 26380; then
  mkdir -p "$dir/26380"; rm -f "$dir/26380"/*
  printf 'port 26380\nbind 127.0.0.1\ndir %s\nsentinel monitor mymaster 127.0.0.1 16380 1\nsentinel auth-pass mymaster pw\n' \
    "$dir/26380" > "$dir/26380/sentinel.conf"
  redis-server "$dir/26380/sentinel.conf" --sentinel --daemonize yes --logfile "$dir/26380/log" --pidfile "$dir/26380/pid"
fi
for p in 17001 17002 17003; do start $p --requirepass pw --masterauth pw --cluster-enabled yes --cluster-config-file nodes.conf; done

wait_for 'up 16379 && up 16380 && up 26380 && up 17001 && up 17002 && up 17003'
cli -p 16379 -a pw acl setuser default on '><REDIS_PASSWORD>' >/dev/null
wait_for '[ -n "$(cli -p 26380 sentinel get-master-addr-by-name mymaster 2>/dev/null)" ]'
ok() { cli -p "$1" -a pw cluster info 2>/dev/null | grep -q 'cluster_state:ok'; }
if ! { ok 17001 && ok 17002 && ok 17003; }; then
  for p in 17001 17002 17003; do cli -p $p -a pw flushall >/dev/null; cli -p $p -a pw cluster reset hard >/dev/null; done
  cli -a pw --cluster create 127.0.0.1:17001 127.0.0.1:17002 127.0.0.1:17003 --cluster-replicas 0 --cluster-yes >/dev/null
fi
wait_for 'ok 17001 && ok 17002 && ok 17003'
echo "redis: 16379, 16380+26380 (mymaster), 17001-17003 up"
