#!/usr/bin/env bash
# CI part of the HSM SDK over JNA, second part: libldap headers for the C stand-in's LDAP calls, slapd
# (started by the LDAP test itself, on loopback only) and the openssl tool (test CA and OCSP answers).
# slapd's package must not start the system-wide daemon: a policy-rc.d holds it back while installing.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
own_policy=
if [ ! -e /usr/sbin/policy-rc.d ]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
    chmod +x /usr/sbin/policy-rc.d
    own_policy=1
fi
apt-get install -y -qq libldap-dev slapd openssl > /dev/null
[ -n "$own_policy" ] && rm -f /usr/sbin/policy-rc.d
exit 0
