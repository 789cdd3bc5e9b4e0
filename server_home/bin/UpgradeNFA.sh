#!/bin/sh
# Stand-in for the host product's upgrade script: the real one applies (-update) or reverts (-revert) a service
# pack and starts the server again. This one only records what it was asked in ../logs/upgrade.log.
home="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$home/logs"
echo "$(date '+%Y-%m-%d %H:%M:%S') $*" >> "$home/logs/upgrade.log"
echo "UpgradeNFA $* recorded in $home/logs/upgrade.log"
