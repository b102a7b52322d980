CREATE TABLE events (id INTEGER PRIMARY KEY, project_id INTEGER, name TEXT, timestamp INTEGER, icon TEXT);
