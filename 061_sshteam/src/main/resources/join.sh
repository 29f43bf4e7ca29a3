#!/bin/bash
# Joins this server to the SSH certificate authority at the host given, so that its sshd trusts the
# user certificates the authority signs. Run as root:
#   curl -fsSL https://<host>/join.sh | bash -s -- <host> [tag]
# Signs in as SSHTEAM_USER with SSHTEAM_PASSWORD (asked for where unset). SSHTEAM_URL overrides
# https://<host>; SSHD_DIR overrides /etc/ssh (sshd is reloaded only for /etc/ssh).
set -e
HOST="$1"
TAG="$2"
if [ -z "$HOST" ]; then
	echo "usage: join.sh <host> [tag]" >&2
	exit 1
fi
BASE="${SSHTEAM_URL:-https://$HOST}"
SSHD_DIR="${SSHD_DIR:-/etc/ssh}"
if [ -z "$SSHTEAM_USER" ]; then
	read -r -p "Username: " SSHTEAM_USER < /dev/tty
fi
if [ -z "$SSHTEAM_PASSWORD" ]; then
	read -r -s -p "Password: " SSHTEAM_PASSWORD < /dev/tty
	echo
fi

TOKEN=$(curl -fsS "$BASE/oauth2/token" --data-urlencode grant_type=password \
	--data-urlencode "username=$SSHTEAM_USER" --data-urlencode "password=$SSHTEAM_PASSWORD" \
	--data-urlencode scope=sshteam-ca-authority | sed -n 's/.*"access_token" *: *"\([^"]*\)".*/\1/p')
if [ -z "$TOKEN" ]; then
	echo "Sign-in refused" >&2
	exit 1
fi

ARGS=()
for KEY in "$SSHD_DIR"/ssh_host_*_key.pub; do
	ARGS+=(--data-urlencode "fingerprint=$(ssh-keygen -lf "$KEY" | awk '{print $2}')")
done
if [ -n "$TAG" ]; then
	ARGS+=(--data-urlencode "tag=$TAG")
fi
OS_VERSION=$(. /etc/os-release 2>/dev/null && echo "$PRETTY_NAME" || uname -r)

curl -fsS "$BASE/ssh/join" -H "Authorization: Bearer $TOKEN" \
	--data-urlencode "hostname=$(hostname -f 2>/dev/null || hostname)" \
	--data-urlencode "ipAddress=$(hostname -I 2>/dev/null | awk '{print $1}')" \
	--data-urlencode "name=$(hostname)" --data-urlencode port=22 \
	--data-urlencode "osFamily=$(uname -s)" --data-urlencode "osVersion=$OS_VERSION" \
	"${ARGS[@]}" > "$SSHD_DIR/sshteam_ca_keys.pub"

if ! grep -q '^TrustedUserCAKeys' "$SSHD_DIR/sshd_config" 2>/dev/null; then
	echo "TrustedUserCAKeys $SSHD_DIR/sshteam_ca_keys.pub" >> "$SSHD_DIR/sshd_config"
fi
if [ "$SSHD_DIR" = /etc/ssh ]; then
	systemctl reload sshd 2>/dev/null || systemctl reload ssh 2>/dev/null || service ssh reload 2>/dev/null || true
fi
echo "Joined $HOST"
