-- Database of the ComApp (rennevik.comapp.DB_mysql). Loading it again keeps what is there.
CREATE DATABASE IF NOT EXISTS rennevik;
USE rennevik;

CREATE TABLE IF NOT EXISTS servers (
	id INT AUTO_INCREMENT PRIMARY KEY,
	ip VARCHAR(64),
	port INT,
	max_connections INT,
	current_connections BIGINT,
	load_type VARCHAR(32),
	load_parameter VARCHAR(64),
	load_value DOUBLE,
	first_time BIGINT,
	last_time BIGINT
);

CREATE TABLE IF NOT EXISTS clients (
	id INT AUTO_INCREMENT PRIMARY KEY,
	ip VARCHAR(64),
	port INT,
	priority INT,
	requested_ip VARCHAR(64),
	requested_port INT,
	first_time BIGINT,
	last_time BIGINT,
	first_signal BIGINT,
	last_signal BIGINT
);

-- DB_mysql writes the ressource ids itself; two clients may add the same ressource at once
CREATE TABLE IF NOT EXISTS ressources (
	id INT,
	type VARCHAR(32),
	name VARCHAR(255),
	parameter VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS client_ressources (
	client_id INT,
	ressource_id INT
);

CREATE TABLE IF NOT EXISTS server_ressources (
	server_id INT,
	ressource_id INT
);

-- DB_mysql connects over TCP to localhost with this account
CREATE USER IF NOT EXISTS 'l7sdntestuser'@'%' IDENTIFIED BY 'root';
GRANT ALL PRIVILEGES ON rennevik.* TO 'l7sdntestuser'@'%';
