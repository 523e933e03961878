#!/bin/bash
# STAND-IN for the gateway device (its own files), for machines that are not the device.
# Starts the program (../../start.sh) as root in a private mount namespace where:
#   /etc and /var/log are overlays whose changes go to <run folder>/device/, so /etc/staticip.conf
#     and /var/log/frontview can be written without touching this machine's own files;
#   /etc/release names the root file system's release (PACKAGE="root", VERSION="1.0.0") if missing;
#   /etc/init.d/network is a script that only notes the restart in /var/log/network.log;
#   /proc/sys/dev is a tmpfs holding boot/info with the serial number (QUANETRA_SERIAL);
#   /dev is an overlay too (changes in <run folder>/device/dev), with /dev/led a plain file for the
#     manufacturing test's LEDs;
#   /root is an overlay too (the manufacturing test's flash check writes there);
#   the manufacturing test's Ethernet check pings this machine (core.mfgtest.ping.address) with the
#     device's ping, busybox's (first on the PATH, from <run folder>/device/bin);
#   /usr/sbin is an overlay too (changes in <run folder>/device/sbin) holding the device's
#     /usr/sbin/setmac and /usr/sbin/sethomeid: without an argument each prints the current value
#     (MAC, Z-Wave home ID), with one it keeps it as the new value (in <run folder>/device/).
# The code's fixed paths thus work unchanged.
set -e
HOME_DIR="$(cd "$(dirname "$0")/../.." && pwd)"
export QUANETRA_RUN="${QUANETRA_RUN:-$HOME_DIR/run}"
D="$QUANETRA_RUN/device"
mkdir -p "$D/etc" "$D/etc.work" "$D/log" "$D/log.work" "$D/dev" "$D/dev.work" "$D/root" "$D/root.work" "$D/sbin" "$D/sbin.work" "$D/bin"
ln -sf "$(command -v busybox)" "$D/bin/ping"
[ -f "$D/mac" ] || cat /sys/class/net/*/address | grep -v 00:00:00:00:00:00 | head -n 1 > "$D/mac"
[ -f "$D/homeid" ] || echo 00C0FFEE > "$D/homeid"
export D HOME_DIR
export QUANETRA_SERIAL="${QUANETRA_SERIAL:-4HM00012345}"
export JAVA_TOOL_OPTIONS="$JAVA_TOOL_OPTIONS -Dcore.mfgtest.ping.address=127.0.0.1"
exec unshare -m bash -c '
  set -e
  mount --make-rprivate /
  mount -t overlay overlay -o lowerdir=/etc,upperdir="$D/etc",workdir="$D/etc.work" /etc
  mount -t overlay overlay -o lowerdir=/var/log,upperdir="$D/log",workdir="$D/log.work" /var/log
  mount -t tmpfs tmpfs /proc/sys/dev
  mount -t overlay overlay -o lowerdir=/dev,upperdir="$D/dev",workdir="$D/dev.work" /dev
  mount -t overlay overlay -o lowerdir=/root,upperdir="$D/root",workdir="$D/root.work" /root
  mount -t overlay overlay -o lowerdir=/usr/sbin,upperdir="$D/sbin",workdir="$D/sbin.work" /usr/sbin
  for s in setmac:mac sethomeid:homeid; do
    printf "#!/bin/sh\n[ -z \"\$1\" ] || echo \"\$1\" > \"$D/${s#*:}\"\ncat \"$D/${s#*:}\"\n" > /usr/sbin/${s%%:*}
    chmod +x /usr/sbin/${s%%:*}
  done
  export PATH="$D/bin:$PATH"
  [ -f /dev/led ] || printf "\0" > /dev/led
  mkdir -p /proc/sys/dev/boot /var/log/frontview /etc/init.d
  echo "serial: $QUANETRA_SERIAL" > /proc/sys/dev/boot/info
  [ -f /etc/staticip.conf ] || printf "DHCP=ENABLED\n" > /etc/staticip.conf
  [ -f /etc/release ] || printf "PACKAGE=\"root\"\nVERSION=\"1.0.0\"\n" > /etc/release
  printf "#!/bin/sh\necho \"network \$1 \$(date)\" >> /var/log/network.log\n" > /etc/init.d/network
  chmod +x /etc/init.d/network
  exec "$HOME_DIR/start.sh"'
