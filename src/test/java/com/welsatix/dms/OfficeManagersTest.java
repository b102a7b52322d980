/*
 * Exercises the timesheet, account and company managers against one set of data roots that
 * TestRoots creates once for the whole class. Helpers save records through the managers and assert
 * that each save returns true. fields() flattens a result list into one field's values, so
 * ordering and filtering can be compared as plain lists. Each test uses its own project ids and
 * account or company names, which keeps its rows apart from the other tests' rows in the shared
 * store.
 */
package com.welsatix.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welsatix.commons.db2.Record;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class OfficeManagersTest {
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
	}

	private static List<Object> fields(List<Record> records, String name) {
		List<Object> values = new LinkedList<>();
		for (Record record : records) {
			values.add(record.getField(name));
		}
		return values;
	}

	/**
	 * saveAccount and saveCompany only report success, so the new id is looked up here by name,
	 * which must be unique across the class; a name that is not listed fails the test with an
	 * AssertionError.
	 */
	private static int idOf(List<Record> records, String name) {
		for (Record record : records) {
			if (name.equals(record.getStringField("name"))) {
				return record.getIntegerField("id");
			}
		}
		throw new AssertionError("Not listed: " + name);
	}

	private static void saveTimesheet(int projectId, String user, String time, int hours) {
		Record timesheet = TimesheetManager.getInstance().newTimesheet();
		timesheet.setField(TimesheetManager.FIELD_PROJECTID, projectId);
		timesheet.setField(TimesheetManager.FIELD_USER, user);
		// The timestamp is stored in milliseconds, parsed from day-month-year text.
		timesheet.setField(TimesheetManager.FIELD_TIMESTAMP, DMSUtils.parseDate(time).getTime());
		timesheet.setField(TimesheetManager.FIELD_DURATION, hours);
		assertTrue(TimesheetManager.getInstance().saveTimesheet(timesheet));
	}

	@Test
	public void timesheetsFilterByDaysProjectAndUser() {
		TimesheetManager manager = TimesheetManager.getInstance();
		saveTimesheet(101, "anna", "09.03.2024 23:59:59", 2);
		saveTimesheet(101, "anna", "10.03.2024 00:00:00", 3);
		saveTimesheet(101, "boris", "12.03.2024 23:59:59", 4);
		saveTimesheet(101, "anna", "13.03.2024 00:00:00", 1);
		saveTimesheet(102, "anna", "11.03.2024 10:00:00", 5);
		Date lower = DMSUtils.parseDate("10.03.2024");
		Date upper = DMSUtils.parseDate("12.03.2024");
		String duration = TimesheetManager.FIELD_DURATION;
		// The range is 10.03 to 12.03, with project 0 and no user. The rows at 09.03 23:59:59 and
		// 13.03 00:00 fall outside, while 12.03 23:59:59 is kept, so the upper day counts in full.
		// Rows come newest first, giving 4, 5, 3.
		assertEquals(Arrays.asList(4, 5, 3), fields(manager.listTimesheets(lower, upper, 0, null), duration));
		assertEquals(Arrays.asList(4, 3), fields(manager.listTimesheets(lower, upper, 101, null), duration));
		// Only anna's rows in range remain: project 102 (5) and project 101 (3).
		assertEquals(Arrays.asList(5, 3), fields(manager.listTimesheets(lower, upper, 0, "anna"), duration));
		// Null dates leave the range open, and an empty user matches everyone just as null does,
		// so all four rows of project 101 come back newest first.
		assertEquals(Arrays.asList(1, 4, 3, 2), fields(manager.listTimesheets(null, null, 101, ""), duration));

		// The project total sums durations across users, 2 + 3 + 4 + 1 = 10, and a project with no
		// timesheets gives 0.
		assertEquals(10, manager.calculateProjectDuration(101));
		assertEquals(0, manager.calculateProjectDuration(103));
		List<Record> hours = manager.getWorkingHoursForProject(101);
		assertEquals(Arrays.asList("anna", "boris"), fields(hours, TimesheetManager.FIELD_USER));
		// Per-user totals for project 101: anna 2 + 3 + 1 = 6, boris 4.
		assertEquals(Arrays.asList(6, 4), fields(hours, "hours"));
	}

	private static int saveAccount(String name, String currency) {
		AccountManager manager = AccountManager.getInstance();
		Record account = manager.newAccount();
		account.setField(AccountManager.FIELD_NAME, name);
		account.setField(AccountManager.FIELD_CURRENCY, currency);
		account.setField(AccountManager.FIELD_BALANCE, 0.0);
		assertTrue(manager.saveAccount(account));
		return idOf(manager.listAccounts(), name);
	}

	private static int saveCompany(String name) {
		CompanyManager manager = CompanyManager.getInstance();
		Record company = manager.newCompany();
		company.setField(CompanyManager.FIELD_NAME, name);
		assertTrue(manager.saveCompany(company));
		return idOf(manager.listCompanies(), name);
	}

	private static void saveExpense(int accountId, Integer projectId, Integer companyId, int type, double value, String date) {
		Record expense = new Record(AccountManager.CASHFLOW_FIELDS);
		expense.setField(AccountManager.FIELD_ACCOUNTID, accountId);
		expense.setField(AccountManager.FIELD_PROJECTID, projectId);
		expense.setField(AccountManager.FIELD_COMPANYID, companyId);
		expense.setField(AccountManager.FIELD_TYPE, type);
		expense.setField(AccountManager.FIELD_VALUE, value);
		expense.setField(AccountManager.FIELD_DATESTR, date);
		assertTrue(AccountManager.getInstance().saveExpense(expense));
	}

	private static List<Object> values(List<Record> expenses) {
		return fields(expenses, AccountManager.FIELD_VALUE);
	}

	@Test
	public void balancesFollowIncomeExpenseAndDeletion() {
		AccountManager manager = AccountManager.getInstance();
		int account = saveAccount("Main", "bgn");
		saveExpense(account, null, null, AccountManager.TYPE_INCOME, 100, "01.03.2024");
		saveExpense(account, null, null, AccountManager.TYPE_EXPENSE, 30, "05.03.2024");
		// Income of 100 minus an expense of 30 leaves a stored balance of 70.
		assertEquals(70.0, manager.loadAccount(account).getDoubleField(AccountManager.FIELD_BALANCE), 1e-9);
		List<Record> rows = manager.listExpenses(account, null, null, null, null, AccountManager.TYPE_ANY, -1);
		// Rows come newest first, each with the running balance after it: 70 after the 05.03
		// expense, 100 after the 01.03 income.
		assertEquals(Arrays.asList(70.0, 100.0), fields(rows, AccountManager.FIELD_AFTER));

		assertTrue(manager.deleteExpense(rows.get(1).getIntegerField(AccountManager.FIELD_ID)));
		assertEquals(-30.0, manager.loadAccount(account).getDoubleField(AccountManager.FIELD_BALANCE), 1e-9);
		rows = manager.listExpenses(account, null, null, null, null, AccountManager.TYPE_ANY, -1);
		// Deleting the older income row recomputes both the account balance and the remaining
		// row's running values, which now start at 0 and end at -30.
		assertEquals(Arrays.asList(0.0), fields(rows, AccountManager.FIELD_BEFORE));
		assertEquals(Arrays.asList(-30.0), fields(rows, AccountManager.FIELD_AFTER));
	}

	@Test
	public void expensesAreListedByEachFilter() {
		AccountManager manager = AccountManager.getInstance();
		int main = saveAccount("Filters main", "bgn");
		int other = saveAccount("Filters other", "bgn");
		int company = saveCompany("Filters Ltd");
		saveExpense(main, 401, company, AccountManager.TYPE_INCOME, 10, "01.04.2024");
		saveExpense(main, 402, null, AccountManager.TYPE_EXPENSE, 20, "02.04.2024");
		saveExpense(main, 401, null, AccountManager.TYPE_EXPENSE, 30, "03.04.2024");
		saveExpense(other, 401, null, AccountManager.TYPE_INCOME, 40, "04.04.2024");
		int any = AccountManager.TYPE_ANY;
		// Each filter left null is ignored. Filtered by account main alone, the rows come newest
		// first as 30, 20, 10, and the value field reads back as a double.
		assertEquals(Arrays.asList(30.0, 20.0, 10.0), values(manager.listExpenses(main, null, null, null, null, any, -1)));
		// Filtered by project 401, the list spans both accounts and includes the 40 from the other
		// account.
		assertEquals(Arrays.asList(40.0, 30.0, 10.0), values(manager.listExpenses(null, 401, null, null, null, any, -1)));
		List<Record> byCompany = manager.listExpenses(null, null, company, null, null, any, -1);
		assertEquals(Arrays.asList(10.0), values(byCompany));
		assertEquals(Arrays.asList("Filters Ltd"), fields(byCompany, AccountManager.FIELD_COMPANY_NAME));
		Date lower = DMSUtils.parseDate("02.04.2024");
		Date upper = DMSUtils.parseDate("03.04.2024");
		// Both date bounds are inclusive: 02.04 and 03.04 are kept, while 01.04 and 04.04 are not.
		assertEquals(Arrays.asList(30.0, 20.0), values(manager.listExpenses(main, null, null, lower, upper, any, -1)));
		assertEquals(Arrays.asList(30.0), values(manager.listExpenses(null, 401, null, null, null, AccountManager.TYPE_EXPENSE, -1)));
		assertEquals(Arrays.asList(40.0, 10.0), values(manager.listExpenses(null, 401, null, null, null, AccountManager.TYPE_INCOME, -1)));
		// A limit of 2 keeps the two newest rows, whereas -1 in the calls above returns every row.
		assertEquals(Arrays.asList(30.0, 20.0), values(manager.listExpenses(main, null, null, null, null, any, 2)));
	}

	@Test
	public void projectExpensesAreSummedInLeva() {
		AccountManager manager = AccountManager.getInstance();
		int leva = saveAccount("Leva", "bgn");
		int euro = saveAccount("Euro", "eur");
		saveExpense(euro, 501, null, AccountManager.TYPE_INCOME, 50, "01.05.2024");
		saveExpense(euro, 501, null, AccountManager.TYPE_EXPENSE, 10, "02.05.2024");
		saveExpense(leva, 501, null, AccountManager.TYPE_EXPENSE, 20, "03.05.2024");
		// Amounts are summed in leva, with euro amounts multiplied by 1.95583, and expenses count
		// as negative: -(10 × 1.95583 + 20) ≈ -39.56.
		assertEquals(-(10 * 1.95583 + 20), manager.calculateProjectExpenses(501, AccountManager.TYPE_EXPENSE), 1e-9);
		// With any type, the euro income is added as well: (50 - 10) × 1.95583 - 20 ≈ 58.23.
		assertEquals(40 * 1.95583 - 20, manager.calculateProjectExpenses(501, AccountManager.TYPE_ANY), 1e-9);
		assertEquals(0, manager.calculateProjectExpenses(502, AccountManager.TYPE_ANY), 0);

		// Exchanging from leva to euro divides by the same rate: 19.5583 / 1.95583 = 10.
		assertEquals(10.0, AccountManager.getExchangedValue(19.5583, "bgn", "eur"), 1e-9);
		assertEquals("€", AccountManager.getCurrencyName("eur"));
		try {
			// An unknown currency makes getExchangedValue throw IllegalArgumentException, which
			// the empty catch accepts.
			AccountManager.getExchangedValue(1, "usd");
			throw new AssertionError("An unknown currency was exchanged");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void deletedCompanyLeavesItsCashFlowUnlinked() {
		CompanyManager companies = CompanyManager.getInstance();
		int zeta = saveCompany("Zeta Build");
		int alpha = saveCompany("Alpha Trade");
		List<Object> names = fields(companies.listCompanies(), CompanyManager.FIELD_NAME);
		// Zeta is saved first yet listed after Alpha, so the listing does not follow insert order.
		assertTrue(names.indexOf("Alpha Trade") < names.indexOf("Zeta Build"));
		assertEquals("Alpha Trade", companies.loadCompany(alpha).getStringField(CompanyManager.FIELD_NAME));

		int account = saveAccount("Company account", "bgn");
		saveExpense(account, null, zeta, AccountManager.TYPE_EXPENSE, 5, "01.06.2024");
		int expense = AccountManager.getInstance().listExpenses(account, null, null, null, null, AccountManager.TYPE_ANY, -1)
				.get(0).getIntegerField(AccountManager.FIELD_ID);
		assertTrue(companies.deleteCompany(zeta));
		assertNull(companies.loadCompany(zeta));
		assertFalse(fields(companies.listCompanies(), CompanyManager.FIELD_NAME).contains("Zeta Build"));
		// Deleting the company keeps its cash-flow row but clears that row's company id.
		assertNull(AccountManager.getInstance().loadExpense(expense).getField(AccountManager.FIELD_COMPANYID));
	}
}
