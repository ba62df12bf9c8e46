-- The server's tables (HSQLDB), created on a fresh start where they are missing.
CREATE TABLE IF NOT EXISTS kmsInfo (infoKey VARCHAR(64) PRIMARY KEY, infoValue VARCHAR(255));
