#!/usr/bin/env bash
# Starts the Kubernetes stand-in and the console against it: http://localhost:8080
# Settings: K8S_PORT (stand-in, 8443), PORT (console, 8080).
set -euo pipefail
cd "$(dirname "$0")"
export K8S_PORT=${K8S_PORT:-8443}
mvn -B -q install -DskipTests

(cd stubs/kubernetes && exec mvn -B -q exec:java -Dport="$K8S_PORT") &
trap 'kill 0' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$K8S_PORT") 2>/dev/null; do sleep 1; done

# The fabric8 client's own settings point the console at the stand-in.
export KUBERNETES_MASTER="http://127.0.0.1:$K8S_PORT" KUBERNETES_NAMESPACE=control-center
export KUBERNETES_AUTH_TRYKUBECONFIG=false KUBERNETES_AUTH_TRYSERVICEACCOUNT=false
cd 002_app && mvn -B -q spring-boot:run -Dspring-boot.run.profiles=local ${CONSOLE_ARGS:+-Dspring-boot.run.arguments="$CONSOLE_ARGS"}
