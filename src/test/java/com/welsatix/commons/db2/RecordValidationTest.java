/*
 * Checks that records report validation errors in field order, with Bulgarian messages. It covers
 * the invoice prototype's own rules, numeric and integer bounds added per field, and a disjunctive
 * validator that accepts a value when any of its options does. The shared test roots are created
 * once before the tests.
 */
package com.welsatix.commons.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welsatix.dms.TestRoots;
import com.welsatix.dms.lucene.InvoiceRepository;
import com.welsatix.dms.validation.DateValidator;
import com.welsatix.dms.validation.DisjunctiveValidator;
import com.welsatix.dms.validation.IntegerValidator;
import com.welsatix.dms.validation.NumericValidator;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordValidationTest {
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		root = TestRoots.create();
	}

	@Test
	public void invoiceReportsEmptyRequiredFieldAndBadDate() {
		Record invoice = new Record(InvoiceRepository.PROTOTYPE);
		// 30.02.2024 is no real day, while 29.02.2024 below is one, since 2024 is a leap year.
		invoice.setField("date", "30.02.2024");
		invoice.setField("deadline_date", "15.03.2024");
		// Whitespace-only text counts as empty for the required description, yet the empty
		// paid_date raises no error.
		invoice.setField("description", "  ");
		invoice.setField("paid_date", "");
		// A decimal comma is accepted in the value.
		invoice.setField("value", "100,50");
		invoice.setField("tax", "20");
		invoice.setField("company_name", "Acme");
		invoice.setField("issud_to_name", "Beta");
		invoice.setField("file", "invoice.pdf");
		assertFalse(invoice.isValid());
		assertArrayEquals(new String[] {
				"Полето 'Дата' съдържа невалидна дата: 30.02.2024",
				"Полето 'Описание' не може да бъде празно" }, invoice.getErrors());

		invoice.setField("date", "29.02.2024");
		invoice.setField("description", "Design");
		assertTrue(invoice.isValid());
		assertEquals(0, invoice.getErrors().length);

		// paid_date may be empty, but once it has text that text must be a valid date.
		invoice.setField("paid_date", "soon");
		assertFalse(invoice.isValid());
		assertArrayEquals(new String[] { "Полето 'Дата на плащане' съдържа невалидна дата: soon" }, invoice.getErrors());
	}

	@Test
	public void numbersAreCheckedForFormAndBounds() {
		Record record = new Record(new String[] { "amount", "count" });
		record.addValidator("amount", new NumericValidator("Сума", 0f, 100f));
		record.addValidator("count", new IntegerValidator("Брой", 1, null), true);
		record.setField("amount", "12abc");
		record.setField("count", "2.5");
		assertFalse(record.isValid());
		assertArrayEquals(new String[] {
				"Стойността на полето 'Сума' трябва да бъде число по-голямо от 0.0 и по-малко от 100.0",
				"Стойността на полето 'Брой' трябва да бъде цяло число по-голямо от 1" }, record.getErrors());

		record.setField("amount", "100,5");
		// Only the amount fails here, since 100,5 is above the bound of 100; the empty count adds
		// no error.
		record.setField("count", "");
		assertFalse(record.isValid());
		assertEquals(1, record.getErrors().length);

		// Surrounding spaces are accepted. A count of 1 passes although the message says "greater
		// than 1", so the lower bound includes 1.
		record.setField("amount", " 99,5 ");
		record.setField("count", "1");
		assertTrue(record.isValid());
	}

	@Test
	public void disjunctionPassesWhenAnyOptionPasses() {
		Validator deadline = new DisjunctiveValidator("Срок", new DateValidator("Срок"), new IntegerValidator("Срок", 1, 365));
		// %n and %v are replaced by the field name and the value, as the expected message shows.
		deadline.setErrorTemplate("Полето '%n' трябва да е дата или брой дни: %v");
		Record record = new Record(new String[] { "deadline" });
		record.addValidator("deadline", deadline);
		record.setField("deadline", "30");
		assertTrue(record.isValid());
		record.setField("deadline", "01.04.2024");
		assertTrue(record.isValid());
		// 400 is neither a date nor within 1 to 365, so every option fails and the template
		// message is reported.
		record.setField("deadline", "400");
		assertFalse(record.isValid());
		assertArrayEquals(new String[] { "Полето 'Срок' трябва да е дата или брой дни: 400" }, record.getErrors());
	}
}
