/*
 * Stores messages as records in a Lucene-backed repository and builds the per-user queries that
 * read them back. sendMessage expands the to list, whose entries encode users or groups, into a
 * flat recipients list of user ids before it adds the record. Per-user state lives in the was_read
 * and was_deleted lists: markRead and markDeleted extend them, and the queries test them.
 * getInstance opens one shared instance on the configured message root and returns it until
 * destroyInstance closes it.
 */
package com.welsatix.dms.lucene;

import com.welsatix.commons.db.Row;
import com.welsatix.commons.db2.FieldDescriptor;
import com.welsatix.commons.db2.FieldType;
import com.welsatix.commons.db2.Record;
import com.welsatix.commons.db2.RecordPrototype;
import com.welsatix.dms.Configuration;
import com.welsatix.dms.DMSUtils;
import com.welsatix.dms.UserManager;
import com.welsatix.dms.lucene.LuceneQuery.Requirement;
import com.welsatix.dms.validation.NotEmptyValidator;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MessageRepository extends LuceneRepository {

	public static final String FIELD_FROM = "from";
	public static final String FIELD_TO = "to";
	public static final String FIELD_SUBJECT = "subject";
	public static final String FIELD_BODY = "body";
	public static final String FIELD_TIMESTAMP = "timestamp";
	public static final String FIELD_PRIORITY = "priority";
	public static final String FIELD_RECIPIENTS = "recipients";
	public static final String FIELD_WAS_DELETED = "was_deleted";
	public static final String FIELD_WAS_READ = "was_read";
	public static final String FIELD_SYSTEM = "system";
	public static final String FIELD_FILE = "file";
	
	/**
	 * Field layout of every message record. Only to and subject carry a NotEmptyValidator.
	 * recipients, was_deleted and was_read are lists of user ids that this class fills in, not the
	 * sender.
	 */
	public static final RecordPrototype PROTOTYPE = new RecordPrototype(
			new FieldDescriptor(FIELD_FROM, FieldType.String, null),
			new FieldDescriptor(FIELD_TO, FieldType.List, new NotEmptyValidator("До")),
			new FieldDescriptor(FIELD_SUBJECT, FieldType.String, new NotEmptyValidator("Относно")),
			new FieldDescriptor(FIELD_BODY, FieldType.String, null),
			new FieldDescriptor(FIELD_TIMESTAMP, FieldType.Date, null),
			new FieldDescriptor(FIELD_PRIORITY, FieldType.Boolean, null),
			new FieldDescriptor(FIELD_RECIPIENTS, FieldType.List, null),
			new FieldDescriptor(FIELD_WAS_DELETED, FieldType.List, null),
			new FieldDescriptor(FIELD_WAS_READ, FieldType.List, null),
			new FieldDescriptor(FIELD_SYSTEM, FieldType.Boolean, null),
			new FieldDescriptor(FIELD_FILE, FieldType.String, null));
	
	/**
	 * Shared repository, opened lazily by getInstance. Both static accessors are synchronized on
	 * the class, so opening and closing never interleave.
	 */
	private static MessageRepository instance = null;
	private static Logger logger = Logger.getLogger(MessageRepository.class);
	
	
	public MessageRepository(File path) throws IOException {
		super(path);
	}
	
	@Override
	protected RecordPrototype getPrototype() {
		return PROTOTYPE;
	}
	
	/**
	 * Opens the repository on first use. If opening throws, the error is logged, the field stays
	 * null and null is returned, so the next call tries again.
	 */
	public static synchronized MessageRepository getInstance() {
		if (instance == null) {
			try {
				instance = new MessageRepository(Configuration.getInstance().getMessageRoot());
			} catch (IOException e) {
				logger.error("Failed to initialize message repository: " + e.getMessage());
			}
		}
		return instance;
	}
	
	/**
	 * Closes the shared instance and clears the field, so getInstance afterwards opens the
	 * repository again.
	 */
	public static synchronized void destroyInstance() {
		if (instance != null) {
			try {
				instance.close();
			} catch (IOException e) {
				logger.error("Failed closing the repository: " + e.getMessage());
			}
			instance = null;
		}
	}
	
	public void sendMessage(Record message) throws IOException {
		Set<String> sentTo = new HashSet<String>();
		Set<String> groups = new HashSet<String>();
		// Each entry of to is tried first as an encoded user and, only if that fails, as an
		// encoded group. Entries that decode to neither are ignored.
		String[] recipients = (String[])message.getParsedField(FIELD_TO);
		for (String to : recipients) {
			String user = UserManager.decodeUser(to);
			if (user != null) {
				if (!sentTo.contains(user)) {
					sentTo.add(user);
				}
			} else {
				String group = UserManager.decodeGroup(to);
				if (group != null) {
					groups.add(group);
				}
			}
		}
		// Walks every user once and adds those who belong to any requested group. Users already
		// named directly are skipped, and the break stops at the first matching group. Example: to
		// names user a and group g, users a and b are in g and c is not, so recipients becomes {a,
		// b}.
		Iterator<Row> iter = UserManager.getInstance().getUsers();
		while (iter.hasNext()) {
			Row userRow = iter.next();
			String user = (String)userRow.get("id");
			if (sentTo.contains(user)) {
				continue;
			}
			for (String group : UserManager.getInstance().getUserGroups(userRow)) {
				if (groups.contains(group)) {
					sentTo.add(user);
					break;
				}
			}
		}
		// recipients must be set before add and before getMessageDescription, which reads it. Its
		// order follows the HashSet and is unspecified.
		message.setField(FIELD_RECIPIENTS, DMSUtils.toStrings(sentTo));
		add(message);
		Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Sent message " + getMessageDescription(message, false)));
	}
	
	/**
	 * Builds the log text from the sender, the expanded recipients and the subject. It adds the
	 * web-formatted timestamp only when includeTime is set.
	 */
	private String getMessageDescription(Record message, boolean includeTime) {
		return "from " + message.getField("from") + " to {" +
				StringUtils.join((String[])message.getParsedField(FIELD_RECIPIENTS), ", ") +
				"}" + (includeTime ? " sent on: " + message.getFieldForWeb(FIELD_TIMESTAMP) : "") +
				" with subject: " + message.getField(FIELD_SUBJECT);
	}
	
	@Override
	public void delete(String id) throws IOException {
		// The message is loaded only so the log line can describe it. A missing id skips the log
		// but is still passed to super.delete.
		Record message = get(id);
		if (message != null) {
			Logger.getLogger(getClass()).info(DMSUtils.formatUserAction("Deleted message " + getMessageDescription(message, true)));
		}
		super.delete(id);
	}
	
	/**
	 * Default query, incoming messages only, as used by getUserMessages and getUnreadMessageCount.
	 */
	public LuceneQuery getUserQuery(String user) {
		return getUserQuery(user, true, false);
	}
	
	/**
	 * The incoming part matches messages whose recipients hold the user and whose was_deleted does
	 * not; the outgoing part matches the user in from. Each part is optional inside the inner
	 * query, and the wrapper makes that inner query mandatory. Clauses added later to the returned
	 * query, as in getUnreadMessageCount, apply on top of it. Results are sorted on timestamp.
	 */
	public LuceneQuery getUserQuery(String user, boolean isIncoming, boolean isOutgoing) {
		LuceneQuery query = new LuceneQuery();
		if (isIncoming) {
			LuceneQuery incomingQuery = new LuceneQuery();
			incomingQuery.addListItem(user, Requirement.DISALLOWED, FIELD_WAS_DELETED);
			incomingQuery.addListItem(user, Requirement.MANDATORY, FIELD_RECIPIENTS);
			query.add(incomingQuery, Requirement.OPTIONAL);
		}
		if (isOutgoing) {
			query.addText(user, Requirement.OPTIONAL, FIELD_FROM);
		}
		LuceneQuery userQuery = new LuceneQuery(query, Requirement.MANDATORY);
		userQuery.setSort(FIELD_TIMESTAMP, true, true);
		return userQuery;
	}
	
	public Iterator<Record> getUserMessages(String user, int limit) throws IOException {
		return this.search(getUserQuery(user), limit);
	}
	
	/**
	 * Adds the reader to the message's was_read list and rewrites the record through update, so
	 * read state is kept per user.
	 */
	public void markRead(String id, String byUser) throws IOException {
		Record message = get(id);
		message.addListItem(FIELD_WAS_READ, byUser);
		this.update(message);
	}

	/**
	 * Adds byUser to was_deleted, which removes the message from that user's incoming query. The
	 * record stays for other recipients, and the outgoing query does not test was_deleted.
	 */
	public void markDeleted(String id, String byUser) throws IOException {
		Record message = get(id);
		message.addListItem(FIELD_WAS_DELETED, byUser);
		this.update(message);
	}

	/**
	 * Adds a clause that excludes messages whose was_read holds the user to the incoming-only
	 * query, then counts the matches.
	 */
	public int getUnreadMessageCount(String user) throws IOException {
		LuceneQuery query = getUserQuery(user);
		query.addListItem(user, Requirement.DISALLOWED, FIELD_WAS_READ);
		return this.count(query);
	}

}
