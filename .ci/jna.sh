#!/usr/bin/env bash
# CI part of the HSM SDK over JNA: gcc, make and OpenSSL's libcrypto headers for the C stand-in in stubs/native.
set -euo pipefail
apt-get install -y -qq gcc make libssl-dev > /dev/null
