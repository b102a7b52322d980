CREATE TABLE accounts (id INTEGER PRIMARY KEY, name TEXT, bank TEXT, iban TEXT, bic TEXT, currency TEXT, balance REAL);
CREATE TABLE cashflow (id INTEGER PRIMARY KEY, account_id INTEGER, project_id INTEGER, description TEXT, balance_before REAL, balance_after REAL, timestamp INTEGER, value REAL, document_path TEXT, user TEXT, type INTEGER, company_id INTEGER);
CREATE TABLE companies (id INTEGER PRIMARY KEY, name TEXT, cin TEXT, contact TEXT, phone TEXT, fax TEXT, email TEXT, web TEXT, address TEXT);
CREATE TABLE projects (id INTEGER PRIMARY KEY, name TEXT, path TEXT, year INTEGER, type INTEGER);
CREATE TABLE timesheets (id INTEGER PRIMARY KEY, project_id INTEGER, description TEXT, timestamp INTEGER, user TEXT, duration INTEGER);
