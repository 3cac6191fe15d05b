UPDATE database_version SET version = '1.1.0';
