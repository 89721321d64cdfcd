#!/bin/sh
# Starts the local ejabberd (server/ejabberd.yml) on 127.0.0.1; safe to call when it already runs.
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)
RUN="$ROOT/target/ejabberd"
mkdir -p "$RUN/spool" "$RUN/logs"
chown -R ejabberd:ejabberd "$RUN"
CTL="ejabberdctl --config $ROOT/server/ejabberd.yml --ctl-config $ROOT/server/ejabberdctl.cfg --spool $RUN/spool --logs $RUN/logs"
if $CTL status >/dev/null 2>&1; then
  echo "ejabberd already running"
  exit 0
fi
$CTL start
$CTL started
echo "ejabberd started"
