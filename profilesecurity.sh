#!/bin/sh
# Runs ProfileSecurity from the built classes (build them first, see README.md), passing the
# arguments as given. Works from any working directory.
dir=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$dir/target/classes" ProfileSecurity "$@"
