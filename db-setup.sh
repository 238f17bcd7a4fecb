#!/bin/sh
# Installs MariaDB if missing, starts it, creates the database "cs" and its user, loads the schema.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS cs; CREATE USER IF NOT EXISTS 'cs'@'localhost' IDENTIFIED BY 'cs'; GRANT ALL ON cs.* TO 'cs'@'localhost';"
mariadb cs < src/main/resources/schema.sql
