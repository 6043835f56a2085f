#!/usr/bin/env bash
# Builds the app and runs every test: npm pieces, the Parse server, then Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules ] || npm ci --no-audit --no-fund
bash scripts/parse-server.sh
mvn -B test
