#!/bin/sh
# Installa quanto serve (pacchetti Debian, PostgreSQL con il database di GeoNetwork),
# compila ed esegue tutti i test. Rieseguibile.
set -e
cd "$(dirname "$0")"
if [ "$(id -u)" = 0 ]; then SUDO=; AS_PG="runuser -u postgres --"; else SUDO=sudo; AS_PG="sudo -u postgres"; fi
$SUDO apt-get update -q
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q maven libhdf5-java libhdf5-jni bzip2 postgresql
$SUDO service postgresql start
PSQL="$AS_PG psql -q"
$PSQL -tc "SELECT 1 FROM pg_roles WHERE rolname='geonetwork'" | grep -q 1 \
  || $PSQL -c "CREATE ROLE geonetwork LOGIN PASSWORD 'geonetwork'"
$PSQL -tc "SELECT 1 FROM pg_database WHERE datname='geonetwork'" | grep -q 1 \
  || $PSQL -c "CREATE DATABASE geonetwork OWNER geonetwork"
PGPASSWORD=geonetwork psql -q -h localhost -U geonetwork -d geonetwork -f resource/geonetwork.sql
mvn -B package
