-- The schema at the newest migration's version.
CREATE TABLE database_version (
  version VARCHAR(255) NOT NULL
);

INSERT INTO database_version (version) VALUES ('1.1.0');
