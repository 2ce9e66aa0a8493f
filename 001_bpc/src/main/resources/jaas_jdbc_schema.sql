-- Tables of the JDBC identity provider that jaas_jdbc_queries.properties reads and writes
-- (PostgreSQL and MariaDB). Roles of a group are stored as roles of the user name '_g_:' + group.
CREATE TABLE IF NOT EXISTS users (
  username VARCHAR(255) NOT NULL PRIMARY KEY,
  password VARCHAR(512) NOT NULL,
  firstname VARCHAR(255),
  lastname VARCHAR(255),
  email VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS roles (
  username VARCHAR(255) NOT NULL,
  role VARCHAR(255) NOT NULL,
  PRIMARY KEY (username, role)
);
CREATE TABLE IF NOT EXISTS user_groups (
  username VARCHAR(255) NOT NULL,
  group_name VARCHAR(255) NOT NULL,
  PRIMARY KEY (username, group_name)
);
