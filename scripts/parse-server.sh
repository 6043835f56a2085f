#!/usr/bin/env bash
# Starts PostgreSQL and the Parse server that the app talks to (http://localhost:1337/parse/, the
# parse_server_url setting), with the app id of R.string.parse_app_id. Returns once it answers.
set -euo pipefail
cd "$(dirname "$0")/.."
APP_ID=$(sed -n 's/.*name="parse_app_id">\(.*\)<.*/\1/p' src/main/res/values/strings.xml)
MASTER_KEY=${PARSE_MASTER_KEY:-uq-master-key}
PG_PASSWORD=${PARSE_PG_PASSWORD:-uq-parse}

if curl -sf http://localhost:1337/parse/health > /dev/null; then
    exit 0
fi
service postgresql start > /dev/null
su postgres -c "psql -q -c \"ALTER USER postgres PASSWORD '$PG_PASSWORD'\""
su postgres -c "psql -lqt" | cut -d'|' -f1 | grep -qw parse || su postgres -c "createdb parse"

mkdir -p target
nohup npx parse-server --appId "$APP_ID" --masterKey "$MASTER_KEY" \
    --databaseURI "postgres://postgres:$PG_PASSWORD@127.0.0.1:5432/parse" \
    --serverURL http://localhost:1337/parse --port 1337 > target/parse-server.log 2>&1 &
for _ in $(seq 60); do
    if curl -sf http://localhost:1337/parse/health > /dev/null; then
        exit 0
    fi
    sleep 1
done
cat target/parse-server.log
exit 1
