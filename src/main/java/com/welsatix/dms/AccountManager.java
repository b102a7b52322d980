/*
 * Stores bank accounts and their cashflow entries in the accounts and cashflow tables through the
 * Database singleton. It keeps each account's balance and the before/after balances of its entries
 * in step. saveExpense and deleteExpense write or remove an entry and then adjust the account,
 * while listExpenses and calculateProjectExpenses read the entries back with joins or sums. The
 * currency data sits in static fields that are filled only when an AccountManager is constructed,
 * so getExchangedValue, getCurrencyName and calculateProjectExpenses depend on an instance having
 * been created first.
 */
package com.welsatix.dms;

import com.welsatix.commons.db2.Database;
import com.welsatix.commons.db2.Record;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * getInstance creates the singleton lazily without synchronization, and every constructor call
 * builds the shared currency list anew.
 */
public class AccountManager {
	public static final String TABLE_ACCOUNTS = "accounts";
	public static final String TABLE_CASHFLOW = "cashflow";

	private static final String ACCOUNTS_DIR = "!ACCOUNTS!";

	public static final String FIELD_ID = "id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_BANK = "bank";
	public static final String FIELD_IBAN = "iban";
	public static final String FIELD_BIC = "bic";

	public static final String FIELD_CURRENCY = "currency";
	public static final String FIELD_BALANCE = "balance";

	public static final String FIELD_ACCOUNTID = "account_id";
	public static final String FIELD_PROJECTID = "project_id"; 
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_BEFORE = "balance_before";
	public static final String FIELD_AFTER = "balance_after";
	public static final String FIELD_TIMESTAMP = "timestamp";
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_DOCPATH = "document_path";
	public static final String FIELD_USER = "user";
	public static final String FIELD_COMPANYID = "company_id";
	public static final String FIELD_COMPANY_NAME = "company_name";
	public static final String FIELD_DATESTR = "date_string";
	public static final String FIELD_RATE = "rate";

	public static final String[] ACCOUNT_FIELDS = new String[] {
		FIELD_ID, FIELD_NAME, FIELD_BANK, FIELD_IBAN, FIELD_BIC, FIELD_CURRENCY, FIELD_BALANCE
	};

	public static final String[] CASHFLOW_FIELDS = new String[] {
		FIELD_ID, FIELD_ACCOUNTID, FIELD_PROJECTID, FIELD_DESCRIPTION, FIELD_BEFORE, FIELD_AFTER, FIELD_TIMESTAMP, FIELD_VALUE, FIELD_DOCPATH, FIELD_USER, FIELD_TYPE, FIELD_DATESTR, FIELD_COMPANYID, FIELD_COMPANY_NAME
	};

	/**
	 * These are the cashflow columns actually written. date_string and company_name from
	 * CASHFLOW_FIELDS are left out: the first only feeds the timestamp and the second comes from a
	 * join.
	 */
	public static final String[] CASHFLOW_DB_FIELDS = new String[] {
		FIELD_ID, FIELD_ACCOUNTID, FIELD_PROJECTID, FIELD_DESCRIPTION, FIELD_BEFORE, FIELD_AFTER, FIELD_TIMESTAMP, FIELD_VALUE, FIELD_DOCPATH, FIELD_USER, FIELD_TYPE, FIELD_COMPANYID
	};

	/**
	 * The type codes double as sign multipliers, so value * type is positive for income and
	 * negative for an expense; TYPE_ANY means no type filter.
	 */
	public static final int TYPE_ANY = 0;
	public static final int TYPE_INCOME = 1;
	public static final int TYPE_EXPENSE = -1;

	public static final String[] EXPENSE_TYPE_FIELDS = new String[] { FIELD_TYPE, FIELD_NAME };

	/**
	 * Pairs each type code with its display name.
	 */
	public static final List<Record> SUPPORTED_EXPENSE_TYPES = new LinkedList<>();

	static {
		SUPPORTED_EXPENSE_TYPES.add(new Record(EXPENSE_TYPE_FIELDS, new Object[] { TYPE_EXPENSE, "Разход" }));
		SUPPORTED_EXPENSE_TYPES.add(new Record(EXPENSE_TYPE_FIELDS, new Object[] { TYPE_INCOME, "Приход" }));
	}

	/**
	 * Each row holds id, unit and rate in CURRENCY_FIELDS order. Amounts are multiplied by the
	 * rate when converted, so sums end up in the first row's currency, whose rate is 1.0.
	 */
	private static final Object CURRENCIES[][] = new Object[][] {
		{ "bgn", "лв", 1.0 },
		{ "eur", "€", 1.95583 }
	};
	public static final String DEFAULT_CURRENCY = (String)CURRENCIES[0][0];

	public static final String[] CURRENCY_FIELDS = { FIELD_ID, FIELD_CURRENCY, FIELD_RATE };
	/**
	 * initCurrencies rebuilds these on every construction; the two maps give the unit and the rate
	 * for each currency id.
	 */
	public static List<Record> SUPPORTED_CURRENCIES = new LinkedList<>();
	public static Map<String,Object> SUPPORTED_CURRENCY_UNITS;
	public static Map<String,Object> SUPPORTED_CURRENCY_RATES;
	
	private static AccountManager instance;
	public static AccountManager getInstance() {
		if(instance==null) {
			instance = new AccountManager();
		}
		return instance;
	}

	private Logger logger = Logger.getLogger(getClass());

	public AccountManager() {
		initCurrencies();
	}

	public Record newAccount() {
		return new Record(ACCOUNT_FIELDS);
	}

	public Record loadAccount(int accountId) {
		List<Record> records = Database.getInstance().load("SELECT * FROM accounts WHERE id = ?", accountId);
		// Returns null when no row matches.
		if((records==null) || (records.size()<1)) {
			return null;
		}
		return records.get(0);
	}

	public boolean saveAccount(Record account) {
		return Database.getInstance().save(account, TABLE_ACCOUNTS, AccountManager.ACCOUNT_FIELDS);
	}

	public boolean deleteAccount(int accountId) {
		// The account row is deleted first, and its cashflow rows are deleted only if that
		// succeeds.
		boolean result = Database.getInstance().save("DELETE FROM accounts WHERE id = ?", accountId);
		if(!result) {
			return result;
		}
		return Database.getInstance().save("DELETE FROM cashflow WHERE account_id = ?", accountId);
	}

	public List<Record> listAccounts() {
		return Database.getInstance().load("SELECT * FROM accounts");
	}

	/**
	 * Expects account_id, type, value and date_string to be set. The new balance is before + type
	 * * value, e.g. a balance of 100 with an expense (type -1) of 30 gives 70, and both figures
	 * are stored on the entry. The entry is saved first, so the account balance changes only once
	 * the entry is stored.
	 */
	public boolean saveExpense(Record expense) {
		int accountId = expense.getIntegerField(FIELD_ACCOUNTID);
		int type = expense.getIntegerField(FIELD_TYPE);

		if((type!=TYPE_INCOME) && (type!=TYPE_EXPENSE)) {
			logger.error("Expense type should be either +1 or -1");
			return false;
		}

		Record account = loadAccount(accountId);
		if(account==null) {
			logger.error("Failed to load account for expense: " + accountId);
			return false;
		}
		double balanceBefore = account.getDoubleField(AccountManager.FIELD_BALANCE);

		double value = expense.getDoubleField(FIELD_VALUE);
		double balanceAfter = balanceBefore + type * value;

		expense.setField(FIELD_BEFORE, balanceBefore);
		expense.setField(FIELD_AFTER, balanceAfter);
		// The stored timestamp is derived from date_string with the same flag used for the lower
		// bound in listExpenses.
		expense.setField(FIELD_TIMESTAMP, DMSUtils.dateToTimestamp(expense.getDateField(FIELD_DATESTR), false));

		boolean result = Database.getInstance().save(expense, TABLE_CASHFLOW, AccountManager.CASHFLOW_DB_FIELDS);
		if(!result) {
			logger.error("Failed to register expense. Stop updating the account");
			return result;
		}

		account.setField(FIELD_BALANCE, balanceAfter);

		return Database.getInstance().save(account, TABLE_ACCOUNTS, AccountManager.ACCOUNT_FIELDS);
	}

	/**
	 * A null id or date, TYPE_ANY, or a negative limit each leaves out its filter, and results
	 * come newest first.
	 */
	public List<Record> listExpenses(Integer accountId, Integer projectId, Integer companyId, Date lower, Date upper, int type, int limit) {
		// Accounts are inner-joined for currency and name, while projects and companies are
		// left-joined so entries without them are still listed. "WHERE 1" lets each filter below
		// be appended with AND.
		StringBuilder query = new StringBuilder("SELECT ")
		.append(TABLE_CASHFLOW).append(".*, ")
		.append(TABLE_ACCOUNTS).append(".").append(FIELD_CURRENCY).append(", ")
			.append(TABLE_ACCOUNTS).append(".").append(FIELD_ID).append(" AS account_id, ")
			.append(TABLE_ACCOUNTS).append(".").append(FIELD_NAME).append(" AS account_name, ")
		.append("projects").append(".").append(FIELD_NAME).append(", ")
			.append("projects").append(".").append("path").append(", ")
		.append("companies").append(".").append(FIELD_NAME).append(" AS ").append(FIELD_COMPANY_NAME)
			.append(" FROM ")
			.append(TABLE_CASHFLOW).append(" INNER JOIN ").append(TABLE_ACCOUNTS)
				.append(" ON ").append(TABLE_CASHFLOW).append(".").append(FIELD_ACCOUNTID).append("=")
					.append(TABLE_ACCOUNTS).append(".").append(AccountManager.FIELD_ID)
			.append(" LEFT JOIN ").append("projects")
				.append(" ON ").append(TABLE_CASHFLOW).append(".").append(FIELD_PROJECTID).append("=")
					.append("projects").append(".").append(FIELD_ID)
			.append(" LEFT JOIN ").append("companies")
				.append(" ON ").append(TABLE_CASHFLOW).append(".").append(FIELD_COMPANYID).append("=")
					.append("companies").append(".").append(FIELD_ID)
			.append(" WHERE 1");
		// Up to seven arguments can be added, in the same order as their placeholders, and the
		// array is trimmed to argCount before the query runs.
		Object args[] = new Object[10];
		int argCount = 0;

		if(lower!=null) {
			long lowerStamp = DMSUtils.dateToTimestamp(lower,false);
			query.append(" AND ").append(FIELD_TIMESTAMP).append(" >= ?");
			args[argCount++] = Long.valueOf(lowerStamp);
		}

		if(upper!=null) {
			// Passing true widens upper to the end of its day, so the whole upper date
			// is included; lower uses false.
			long upperStamp = DMSUtils.dateToTimestamp(upper, true); 
			query.append(" AND ").append(FIELD_TIMESTAMP).append(" <= ?");
			args[argCount++] = Long.valueOf(upperStamp);
		}

		if(accountId!=null) {
			query.append(" AND ").append(FIELD_ACCOUNTID).append(" = ?");
			args[argCount++] = accountId;
		}

		if(projectId!=null) {
			query.append(" AND ").append(FIELD_PROJECTID).append(" = ?");
			args[argCount++] = projectId;
		}

		if(companyId!=null) {
			query.append(" AND ").append(FIELD_COMPANYID).append(" = ?");
			args[argCount++] = companyId;
		}

		if(type!=TYPE_ANY) {
			query.append(" AND ").append(TABLE_CASHFLOW).append(".").append(FIELD_TYPE).append(" = ?");
			args[argCount++] = type;
		}
		query.append(" ORDER BY ").append(FIELD_TIMESTAMP).append(" DESC");
		
		if(limit>=0) {
			query.append(" LIMIT ?");
			args[argCount++] = Integer.valueOf(limit);
		}
		
		Object[] argsArray = new Object[argCount];
		System.arraycopy(args, 0, argsArray, 0, argCount);

		return Database.getInstance().load(query.toString(), argsArray);
	}

	public double calculateProjectExpenses(int projectId, int type) {
		// Each group's SUM(value * type) is already signed, and the type condition is added only
		// when a specific type is asked for.
		List<Record> result = Database.getInstance().load("SELECT SUM(value * type) AS total, currency FROM cashflow INNER JOIN accounts ON accounts.id = account_id GROUP BY project_id, currency, type HAVING project_id = ?" + (type==TYPE_ANY ? "" : " AND type = " + type), projectId);
		if((result==null) || result.isEmpty()) {
			return 0;
		}

		double total = 0;
		// Each currency group is converted before adding, e.g. income of 100 eur and an expense of
		// 50 bgn give 100 * 1.95583 - 50 = 145.583.
		for(Record record : result) {
			double value = record.getDoubleField("total");
			total += getExchangedValue(value, record.getStringField(FIELD_CURRENCY));
		}
		return total;
	}

	public static String getCurrencyName(String currencyId) {
		// Maps a currency id to its unit, e.g. "eur" to "€"; an unknown id gives null.
		return Record.lookup(SUPPORTED_CURRENCIES, AccountManager.FIELD_ID, FIELD_CURRENCY, currencyId);
	}

	public File getAccountDir(int accountId) {
		// Creates the folder <doc root>/!ACCOUNTS!/<accountId> on first use and returns it either
		// way.
		File baseDir = new File(Configuration.getInstance().getDocRoot(), ACCOUNTS_DIR);
		File accountDir = new File(baseDir, Integer.toString(accountId));
		if(!accountDir.exists()) {
			accountDir.mkdirs();
		}
		return accountDir;
	}

	public Record loadExpense(int expenseId) {
		return Database.getInstance().loadFirst("SELECT * FROM " + TABLE_CASHFLOW + " WHERE " + FIELD_ID + " = ?", expenseId);
	}

	/**
	 * Entries of the same account with a higher id are treated as later. The signed amount, value
	 * * type, is taken off their before/after balances and off the account balance, and only then
	 * is the row deleted. For example, an expense of 30 gives -30, so later balances rise by 30.
	 * Each step runs only if the previous one succeeded.
	 */
	public boolean deleteExpense(int expenseId) {
		Record expense = loadExpense(expenseId);
		if(expense==null) {
			return false;
		}
		double value = expense.getDoubleField(FIELD_VALUE);
		value *= expense.getDoubleField(FIELD_TYPE);
		int accountId = expense.getIntegerField(FIELD_ACCOUNTID);

		// shift the balances of all later entries of the account
		boolean result = Database.getInstance().save("UPDATE " + TABLE_CASHFLOW + " SET " + FIELD_BEFORE + "=" + FIELD_BEFORE + " - " + value +", " + FIELD_AFTER + "=" + FIELD_AFTER + " - " + value + " WHERE " + FIELD_ACCOUNTID + " = ? AND " + FIELD_ID + " > ?", accountId, expenseId);
		if(!result) {
			return false;
		}
		result = Database.getInstance().save("UPDATE " + TABLE_ACCOUNTS + " SET " + FIELD_BALANCE + "=" + FIELD_BALANCE + " - " + value + " WHERE " + FIELD_ID + " = ?", accountId);
		if(!result) {
			return false;
		}
		return Database.getInstance().save("DELETE FROM " + TABLE_CASHFLOW + " WHERE " + FIELD_ID + " = ?", expenseId);
	}

	/**
	 * Builds a fresh list and fresh maps from CURRENCIES and replaces the static fields, so each
	 * construction resets them.
	 */
	public void initCurrencies() {
		List<Record> currencies = new LinkedList<>();
		for(Object[] currency : CURRENCIES) {
			currencies.add(new Record(CURRENCY_FIELDS, currency));
		}
		SUPPORTED_CURRENCIES = currencies;
		SUPPORTED_CURRENCY_UNITS = Record.recordsToMap(currencies, FIELD_ID, FIELD_CURRENCY);
		SUPPORTED_CURRENCY_RATES = Record.recordsToMap(currencies, FIELD_ID, FIELD_RATE);
	}

	public static double getExchangedValue(double value, String currency) {
		return getExchangedValue(value, currency, null);
	}

	/**
	 * Multiplies by the source rate and, when a target currency is given, divides by its rate: 10
	 * eur gives 19.5583 in bgn, and converting eur to eur gives 10 again. An unknown currency
	 * throws IllegalArgumentException.
	 */
	public static double getExchangedValue(double value, String fromCurrency, String toCurrency) {
		Double rate = (Double)SUPPORTED_CURRENCY_RATES.get(fromCurrency);
		if(rate == null) {
			throw new IllegalArgumentException("Unknown currency: " + fromCurrency);
		}
		value *= rate;
		if(toCurrency!=null) {
			rate = (Double)SUPPORTED_CURRENCY_RATES.get(toCurrency);
			if(rate == null) {
				throw new IllegalArgumentException("Unknown currency: " + toCurrency);
			}
			value /= rate;
		}
		return value;
	}

	public static double sumCashflow() {
		return 0;
	}
}
