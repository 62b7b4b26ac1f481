#!/usr/bin/env bash
# Builds the library, encrypts the sample classes under the example's own key, starts the
# stand-in code base server on a free local port, runs the example against it, and stops it.
# Usage: example/run.sh [KEY_TEXT [CLASS_NAME...]]   (default: the example's key, Greeting Squares)
set -eu
cd "$(dirname "$0")/.."
own_key="q83vASNFZ4mrze8BI0VniQ=="
key=${1:-$own_key}
[ $# -gt 0 ] && shift
[ $# -gt 0 ] || set -- Greeting Squares

work=target/example
rm -rf "$work" && mkdir -p "$work/samples" "$work/encrypted" "$work/main"
mvn -B -q compile > "$work/build.log" 2>&1 || { cat "$work/build.log"; exit 1; }
javac -nowarn -XDsuppressNotes -d "$work/samples" example/Greeting.java example/Squares.java
javac -nowarn -XDsuppressNotes -cp target/classes -d "$work/main" example/Example.java
hex=$(printf %s "$own_key" | base64 -d | od -An -tx1 | tr -d ' \n')
for file in "$work"/samples/*.class; do
	name=$(basename "$file" .class)
	openssl enc -aes-128-ecb -K "$hex" -in "$file" -out "$work/encrypted/$name.enc"
done

java stubs/CodeBaseServer.java 0 > "$work/server.log" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q '^code base ' "$work/server.log" 2>/dev/null; do kill -0 $server || exit 1; sleep 0.2; done
codebase=$(sed -n 's/^code base //p' "$work/server.log")

java -Djava.awt.headless=false -cp "target/classes:$work/main" Example "$codebase" "$work/encrypted" "$key" "$@"
echo "-- the stand-in code base server received:"
cat "$work/server.log"
