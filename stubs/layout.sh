#!/usr/bin/env bash
# Stand-in: lays out a folder for the stand-in update server (UpdateServer.java) from the built jars.
# Usage: stubs/layout.sh <server folder> [version, default 200101] [beta version, default 200102]
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$stubs")
out=$1
version=${2:-200101}
beta=${3:-200102}
mkdir -p "$out/stapp"

# the launcher's supplement and update module
cp "$root/001_lanvenor/target/updatemod.jar" "$out/updatemod.jar"
cp "$out/updatemod.jar" "$out/updatemod-stapp.jar"
fingerprint() { keytool -list -v -keystore "$stubs/server.jks" -storepass changeme -alias stub 2>/dev/null | sed -n "s/^[[:space:]]*$1: //p"; }
printf 'FP_SHA1_1=%s\nFP_SHA256_1=%s\n' "$(fingerprint SHA1)" "$(fingerprint SHA256)" > "$out/trusted.properties"
cp "$out/trusted.properties" "$out/trusted-stapp.properties"

# the truststore that TruststoreUpdater fetches
cp "$root/002_kjupdate/src/main/resources/trustedCA.jks" "$out/stapp/trustedCA.jks"

# the app: the stand-in Start in app.jar, and a second file
classes=$(mktemp -d)
javac -d "$classes" "$stubs/Start.java"
printf 'version=%s\nversion.beta=%s\n' "$version" "$beta" > "$out/stapp/stapp.version"
for v in "$version" "$beta"; do
	dir="$out/stapp/$v"
	mkdir -p "$dir"
	jar cf "$dir/app.jar" -C "$classes" Start.class
	jar cf "$dir/res.zip" -C "$stubs" hosts
	: > "$dir/packfiles.lst"
	for f in app.jar res.zip; do
		echo "$f,$(($(stat -c %Y "$dir/$f") * 1000)),$(sha1sum "$dir/$f" | cut -d' ' -f1)" >> "$dir/packfiles.lst"
	done
done
rm -rf "$classes"
