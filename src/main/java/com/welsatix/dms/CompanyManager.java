/*
 * Reads and writes rows of the companies table through the shared Database. COMPANY_FIELDS serves
 * as the column list both for new blank records and for saves.
 */
package com.welsatix.dms;

import com.welsatix.commons.db2.Database;
import com.welsatix.commons.db2.Record;

import java.util.List;

public class CompanyManager {
    public static final String TABLE_COMPANIES = "companies";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_CIN = "cin";
    public static final String FIELD_CONTACT = "contact";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_FAX = "fax";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_WEB = "web";
    public static final String FIELD_ADDRESS = "address";
    /**
     * saveCompany passes this list as the columns to write, so each name here has to be a column
     * of the companies table.
     */
    public static final String[] COMPANY_FIELDS = {
            FIELD_ID,
            FIELD_NAME,
            FIELD_CIN,
            FIELD_CONTACT,
            FIELD_PHONE,
            FIELD_FAX,
            FIELD_EMAIL,
            FIELD_WEB,
            FIELD_ADDRESS
    };

    private static CompanyManager instance;

    public static CompanyManager getInstance() {
        if (instance == null) {
            instance = new CompanyManager();
        }
        return instance;
    }

    public Record newCompany() {
        return new Record(COMPANY_FIELDS);
    }

    public Record loadCompany(int companyId) {
        List<Record> records = Database.getInstance().load("SELECT * FROM companies WHERE id = ?", companyId);
        // A null result and an empty result both give null; otherwise only the first row is
        // returned.
        if (records == null || records.size() < 1) {
            return null;
        }
        return records.get(0);
    }

    public boolean saveCompany(Record company) {
        return Database.getInstance().save(company, TABLE_COMPANIES, COMPANY_FIELDS);
    }

    public boolean deleteCompany(int companyId) {
        boolean result = Database.getInstance().save("DELETE FROM companies WHERE id = ?", companyId);
        // Cashflow references are cleared only after the company row is deleted. If the delete
        // fails, cashflow is left unchanged and false is returned. A failed update also returns
        // false, even though the row is already gone.
        if (result) {
            result = Database.getInstance().save("UPDATE cashflow SET company_id = NULL WHERE company_id = ?", companyId);
        }
        return result;
    }

    public List<Record> listCompanies() {
        return Database.getInstance().load("SELECT * FROM companies ORDER BY name");
    }
}
