-- Stand-in for the Snort alert database that the ofrest_enabler module asks in mode WHITE: only the
-- tables and columns of its query, and the account DB_mysql connects with (the module's password).
CREATE DATABASE IF NOT EXISTS snort;
USE snort;

CREATE TABLE IF NOT EXISTS event (cid INT, signature INT, timestamp DATETIME);
CREATE TABLE IF NOT EXISTS iphdr (cid INT, ip_src VARCHAR(64), ip_dst VARCHAR(64));
CREATE TABLE IF NOT EXISTS tcphdr (cid INT, tcp_sport INT, tcp_dport INT);

CREATE USER IF NOT EXISTS 'l7sdntestuser'@'%' IDENTIFIED BY '<db-password>';
GRANT SELECT ON snort.* TO 'l7sdntestuser'@'%';
