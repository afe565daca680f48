#!/usr/bin/env bash
# Starts the stand-ins (riak.py; social.py on graph.json), runs the command given, then stops them.
set -u
cd "$(dirname "$0")/.."
python3 stubs/riak.py & riak=$!
python3 stubs/social.py stubs/graph.json & social=$!
trap 'kill $riak $social 2>/dev/null' EXIT
for i in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/8098 && exec 4<>/dev/tcp/127.0.0.1/8099) 2>/dev/null && break
    sleep 0.2
done
"$@"
