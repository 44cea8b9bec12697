#!/usr/bin/env bash
# Starts the stand-ins (Kubernetes, identity provider) and, against them, the console
# (http://localhost:8080) or, with "example", the starter's example app (http://localhost:8082).
# Settings: K8S_PORT (8443), OIDC_PORT (9090), PORT (the app's), ARGS (arguments for the app).
set -euo pipefail
cd "$(dirname "$0")"
export K8S_PORT=${K8S_PORT:-8443} OIDC_PORT=${OIDC_PORT:-9090}
mvn -B -q install -DskipTests

trap 'kill 0' EXIT
(cd stubs/kubernetes && exec mvn -B -q exec:java -Dport="$K8S_PORT") &
(cd stubs/oidc && SERVER_HOSTNAME=127.0.0.1 SERVER_PORT="$OIDC_PORT" JSON_CONFIG_PATH=config.json exec mvn -B -q exec:java) &
for port in "$K8S_PORT" "$OIDC_PORT"; do
  until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 1; done
done

# The fabric8 client's own settings point the apps at the Kubernetes stand-in.
export KUBERNETES_MASTER="http://127.0.0.1:$K8S_PORT" KUBERNETES_NAMESPACE=control-center
export KUBERNETES_AUTH_TRYKUBECONFIG=false KUBERNETES_AUTH_TRYSERVICEACCOUNT=false
if [ "${1:-}" = example ]; then
  cd 003_starter-example && mvn -B -q spring-boot:run ${ARGS:+-Dspring-boot.run.arguments="$ARGS"}
else
  cd 002_app && mvn -B -q spring-boot:run -Dspring-boot.run.profiles=local ${ARGS:+-Dspring-boot.run.arguments="$ARGS"}
fi
