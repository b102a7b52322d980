CREATE TABLE payments (id INTEGER PRIMARY KEY, project_id INTEGER, name TEXT, facture TEXT, timestamp INTEGER, amount REAL);
