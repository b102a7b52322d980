/*
 * Stores Record objects as documents in a Lucene index on disk and answers LuceneQuery searches
 * with records rebuilt from stored fields. Every write goes through the single IndexWriter and
 * then drops the shared searcher, so the next read reopens a near-real-time reader that sees the
 * write. Readers are reference-counted, so a reset does not close one still in use. Beside the
 * index, ehcache keeps one set of distinct values for each field marked cached; update adds to
 * these sets, and a full match-all search rebuilds them at construction and on periodic refresh.
 * Subclasses supply the RecordPrototype that fixes field names and types.
 */
package com.welsatix.dms.lucene;

import com.welsatix.commons.db2.FieldDescriptor;
import com.welsatix.commons.db2.FieldType;
import com.welsatix.commons.db2.Record;
import com.welsatix.commons.db2.RecordPrototype;
import com.welsatix.dms.DMSUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

public abstract class LuceneRepository
{
	/**
	 * Holds the record id, indexed unanalyzed so get, update and delete can find a record by exact
	 * term.
	 */
	public static final String FIELD_ID = "$ID$";
	/**
	 * Holds the record's error list, serialized like list fields and written only when the list is
	 * non-empty.
	 */
	public static final String FIELD_ERRORS = "$ERRORS$";	
	private static final int MAX_SEARCH_RESULTS = 10000;
	/**
	 * Number of distinct values kept per cached field before least-frequently-used eviction.
	 */
	private static final int MAX_CACHED_FIELD_VALUES = 100;
	private static Logger logger = Logger.getLogger(LuceneRepository.class); 

    /**
     * Loads each record only when next is called, fetching its stored document through the
     * repository; a null TopDocs becomes an empty result.
     */
    private static class TopDocsIterator implements Iterator<Record>
    {
        private TopDocs docs;
        private LuceneRepository repository;
        private int index = 0;
        
        public TopDocsIterator(TopDocs docs, LuceneRepository repository)
        {
            this.docs = docs == null ? new TopDocs(0, new ScoreDoc[0], 0) : docs;
            this.repository = repository;
        }

        @Override
        public boolean hasNext()
        {
            return this.index < docs.scoreDocs.length;
        }

        @Override
        public Record next()
        {
            // The index moves past the hit before loading it, so a failed load that returns null
            // still advances the iterator.
            int docId = docs.scoreDocs[index++].doc;
            return repository.get(docId);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
    
    private IndexWriter indexWriter;
    private IndexSearcher indexSearcher;
    private Analyzer analyzer = LuceneQuery.getAnalyzer();
    
    private boolean autoCommit = true;
    private CacheManager fieldCacheManager;
    private Directory directory;
    /**
     * Zero makes the first call to periodicallyUpdateFieldCache refresh for any interval smaller
     * than the current epoch seconds.
     */
    private long lastFieldCacheUpdateTimestampSeconds = 0;
    
    public LuceneRepository(File path) throws IOException
    {
        directory = new SimpleFSDirectory(path);
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36, analyzer);
        indexWriter = new IndexWriter(directory, config);
                
        CacheManager.create();        
        Configuration managerConf = new Configuration();
        // Each repository gets its own manager, told apart by naming it after the absolute index
        // path.
        managerConf.setName(path.getAbsolutePath());
        fieldCacheManager = CacheManager.newInstance(managerConf);
        
        // Cache names equal field names, which cacheRecord and getCachedFieldValues rely on to
        // read the matching record field.
        for (FieldDescriptor desc: getPrototype().getFields())
        {
        	if (desc.isCached())
        	{
       			Cache fieldCache = new Cache(
       					new CacheConfiguration(desc.getName(), MAX_CACHED_FIELD_VALUES).memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LFU));
       			fieldCacheManager.addCache(fieldCache);
        	}
        }
        
        // The caches start empty, so they are filled from every record already in the index.
        updateFieldCache();
    }
    
    protected abstract RecordPrototype getPrototype();
    
    private synchronized IndexSearcher getSearcher() throws IOException
    {
        if (indexSearcher == null)
        {
            // Opened from the writer with deletes applied, so writes not yet committed are
            // visible; every caller must decRef the returned reader in a finally block.
            indexSearcher = new IndexSearcher(IndexReader.open(indexWriter, true));
        }
        // Each caller holds the reader until it gives up its reference, so a reset cannot close it
        // while it is in use.
        indexSearcher.getIndexReader().incRef();
        return indexSearcher;
    }
    
    /**
     * Dropping the searcher makes the next read reopen it, so it sees the latest writes; its reader
     * is closed once no caller holds it.
     */
    private synchronized void resetSearcher() throws IOException
    {
        if (indexSearcher != null)
        {
            indexSearcher.getIndexReader().decRef();
        }
        indexSearcher = null;
    }
    
    public void add(Record record) throws IOException
    {
        // Same as update: a record with an existing id replaces the old one instead of being
        // duplicated.
        update(record);
    }
    
    private Record get(int docId)
    {
    	// An IOException is logged and turns into a null record instead of propagating.
    	Document doc = null;
		try
		{
			IndexSearcher searcher = getSearcher();
			try
			{
				doc = searcher.doc(docId);
			}
			finally
			{
				searcher.getIndexReader().decRef();
			}
		}
		catch (IOException e)
		{
			logger.error("Failed getting document from index! " + e.getMessage());
		}
    	if (doc != null)
    	{
    		Record record = new Record(getPrototype());
    		importLuceneDocumentInRecord(doc, record);
    		return record;
    	}
    	else
    		return null;
    }
    
    public Record get(String id) throws IOException
    {
        IndexSearcher searcher = getSearcher();
        TopDocs foundDocs;
        try
        {
            // Exact id lookup limited to one hit; the reader is released before the record is
            // loaded, and null comes back when no document has this id.
            foundDocs = searcher.search(new TermQuery(new Term(FIELD_ID, id)), 1);
        }
        finally
        {
            searcher.getIndexReader().decRef();
        }
        if (foundDocs.totalHits > 0)
            return get(foundDocs.scoreDocs[0].doc);
        else
            return null;
    }

    public void update(Record record) throws IOException
    {
        // remove record from index
        delete(record.getId(), false);
        
        // add record to index
        Document doc = new Document();
        importRecordInLuceneDocument(record, doc);
        indexWriter.addDocument(doc);
        
        // With auto-commit off the change stays pending until commit, yet the reset below still
        // makes it searchable through the near-real-time reader.
        if (autoCommit)
        {
            commit();
        }
        
        // Only adds this record's values; values it no longer holds stay cached until the next
        // full refresh.
        cacheRecord(record);
        
        resetSearcher();
    }
    
    /**
     * Each non-empty cached field's web form becomes a key with a null value, so each cache acts
     * as a set. A get on an existing key counts as a hit, which LFU eviction uses to keep
     * frequently seen values.
     */
    private void cacheRecord(Record record)
    {
    	for (String name: fieldCacheManager.getCacheNames())
    	{
    		Cache cache = fieldCacheManager.getCache(name);
    		if (!record.isEmpty(name))
    		{
    			String value = record.getFieldForWeb(name);
    			if (cache.get(value) == null)
    			{
    				cache.put(new Element(value, null));
    			}
    		}
    	}
    }
    
    private void updateFieldCache() throws IOException
    {
    	// Clearing first drops values that no record holds any more; the match-all search has no
    	// result limit.
    	fieldCacheManager.clearAll();
    	LuceneQuery query = new LuceneQuery();
    	query.matchAll();
    	Iterator<Record> records = search(query);
    	while (records.hasNext())
    	{
    		cacheRecord(records.next());
    	}
    }
    
	public void periodicallyUpdateFieldCache(int secondsBetweenUpdates) throws IOException
	{
		long timestampSeconds = System.currentTimeMillis() / 1000;
		long secondsSinceLastUpdate = timestampSeconds - lastFieldCacheUpdateTimestampSeconds;
		// Strict comparison: with a 60-second interval and a last refresh at 1000, a call at 1060
		// does nothing and one at 1061 refreshes.
		if (secondsSinceLastUpdate > secondsBetweenUpdates)
		{
			lastFieldCacheUpdateTimestampSeconds = timestampSeconds;
			updateFieldCache();
		}
	}
        
    public void delete(String id, boolean commit) throws IOException
    {
        // A missing id deletes nothing; the searcher is reset even when the delete is not
        // committed.
        indexWriter.deleteDocuments(getIdTerm(id));
        if (commit)
        {
            indexWriter.commit();
        }
        resetSearcher();
    }

    public void delete(String id) throws IOException
    {
        delete(id, true);
    }
    
    public void clear() throws IOException
    {
        // Committed and reset at once, whatever autoCommit is set to.
        indexWriter.deleteAll();
        indexWriter.commit();
        resetSearcher();
    }
    
    public Iterator<Record> search(LuceneQuery query) throws IOException
    {
    	return search(query, Integer.MAX_VALUE);
    }
    
    public Iterator<Record> search(LuceneQuery query, int limit) throws IOException
    {
        TopFieldDocs docs = null;
        // A null query gives an empty iterator instead of an error.
        if (query != null)
        {
            IndexSearcher searcher = getSearcher();
            try
            {
                // Hits are collected and sorted now, but each record is loaded later by the
                // iterator.
                docs = searcher.search(query.getQuery(), limit, query.getSort());
            }
            finally
            {
                searcher.getIndexReader().decRef();
            }
        }
        return new TopDocsIterator(docs, this);
    }

    public int count(LuceneQuery query) throws IOException
    {
    	if (query != null)
        {
            IndexSearcher searcher = getSearcher();
            try
            {
                // totalHits counts every matching document, even though at most MAX_SEARCH_RESULTS
                // hits are collected.
                return searcher.search(query.getQuery(), MAX_SEARCH_RESULTS).totalHits;
            }
            finally
            {
                searcher.getIndexReader().decRef();
            }
        }
        else
        	return 0;
    }
    
	public void close() throws IOException
	{
		// The writer closes first, then the searcher's own reader reference is dropped, before the
		// directory they share is closed.
		indexWriter.close();		
		resetSearcher();
		directory.close();
		fieldCacheManager.shutdown();
	}
    
    public void setAutoCommit(boolean autoCommit)
    {
        this.autoCommit = autoCommit;
    }
    
    public void commit() throws IOException
    {
        indexWriter.commit();
    }
    
    private Term getIdTerm(String id)
    {
        return new Term(FIELD_ID, id);
    }
            
    private static void importLuceneDocumentInRecord(Document doc, Record record)
    {
        // Only stored fields come back, so fields written with Store.NO never reach the record.
        record.clear();
        for (Fieldable field: doc.getFields())
        {
        	String name = field.name();
            if (name.equals(FIELD_ID))
            {
                record.setId(field.stringValue());
                continue;
            }
            // There is no continue here, so the errors field also goes through the descriptor
            // lookup below and is skipped only if the prototype has no field of that name.
            if (name.equals(FIELD_ERRORS))
            {
                record.setErrors(restoreList(field.stringValue()));
            }
            Object value = null;
            FieldDescriptor desc = record.getPrototype().getField(field.name());
            if (desc == null)
            {
                continue;
            }
            FieldType type = desc.getType();
            if (type == FieldType.String)
            {
                value = field.stringValue();
            }
            else if (type == FieldType.StringOnlyIndexed)
            {
            	value = field.stringValue();
            }
            else if (type == FieldType.Integer)
            {
                value = ((NumericField)field).getNumericValue();
            }
            else if (type == FieldType.List)
            {
                value = restoreList(field.stringValue());
            }
            else if (type == FieldType.Date)
            {
            	// stored as seconds since epoch
            	value = new Date(((Integer)((NumericField)field).getNumericValue()).intValue() * 1000L);
            }
            else if (type == FieldType.Boolean)
            {
            	value = Boolean.parseBoolean(field.stringValue());
            }
            record.setField(name, type.toString(value));
        }
    }
    
    private static String[] restoreList(String value)
    {
        // Splits on the spaces that serializeList writes; an item that is not valid hex decodes to
        // null.
        String[] values = DMSUtils.split(value, " ");
        for (int index = 0; index < values.length; index++)
        {
        	values[index] = LuceneQuery.termDecode(values[index]);
        }
        return values;
    }
    
    private static String serializeList(String[] list)
    {
    	// Each item is hex-encoded and followed by a space, so ["ab", "c"] becomes "6162 63 ";
    	// spaces inside items cannot break the split, and the terms match what addListItem
    	// searches for.
    	StringBuilder sb = new StringBuilder();
    	for (String item: list)
    	{
    		sb.append(LuceneQuery.termEncode(item));
    		sb.append(' ');
    	}
        return sb.toString();
    }
            
    private static void importRecordInLuceneDocument(Record record, Document doc)
    {
        // Null values are left out; Integer and Date become indexed numeric fields so
        // LuceneQuery's range queries can match them, and dates are stored as seconds.
        for (String name: record.getFieldNames())
        {
            Object value = record.getParsedField(name);
            FieldType type = record.getType(name);
            if (value != null)
            {
                if (type == FieldType.String)
                {
                    doc.add(new Field(name, (String)value, Field.Store.YES, Field.Index.ANALYZED));
                }
                else if (type == FieldType.StringOnlyIndexed)
                {
                    doc.add(new Field(name, (String)value, Field.Store.NO, Field.Index.ANALYZED));
                }
                else if (type == FieldType.List)
                {
                    String list = serializeList((String[])value);
                    doc.add(new Field(name, list, Field.Store.YES, Field.Index.ANALYZED));
                }
                else if (type == FieldType.Integer)
                {
                    NumericField field = new NumericField(name, Field.Store.YES, true);
                    field.setIntValue((Integer)value);
                    doc.add(field);
                }
                else if (type == FieldType.Date)
                {
                    NumericField field = new NumericField(name, Field.Store.YES, true);
                    field.setIntValue(dateToInteger((Date)value));
                    doc.add(field);
                }
                else if (type == FieldType.Boolean)
                {
                    doc.add(new Field(name, value.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                }
            }
        }
        // The id is added after all fields and unanalyzed, so it stays one exact term.
        doc.add(new Field(FIELD_ID, record.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        String[] errors = record.getErrors();
        if (errors.length > 0)
        {
        	doc.add(new Field(FIELD_ERRORS, serializeList(errors), Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
    }
    
    public static int dateToInteger(Date value)
    {
    	// Milliseconds are cut to whole seconds, so 1,999 ms becomes 1; reading a date multiplies
    	// back by 1000.
    	return (int)(value.getTime() / 1000);
    }

    public HashMap<String, String[]> getCachedFieldValues()
	{		
		// Maps each field name to its cache's keys in sorted order; the keys are the web forms
		// added by cacheRecord.
		HashMap<String, String[]> results = new HashMap<String, String[]>();
		for (String name: fieldCacheManager.getCacheNames())
		{
			Cache cache = fieldCacheManager.getCache(name);
			if (cache != null)
			{
                List<?> values = cache.getKeys();

                Iterator<?> iter = values.iterator();
                String[] result = new String[values.size()];
                for (int index = 0; index < result.length; index++)
                {
                    result[index] = (String)iter.next();
                }
                Arrays.sort(result);
                results.put(name, result);
			}
		}
		return results;
	}
    
    public HashMap<String, String[]> getCachedFieldValues(Record currentRecord)
	{
    	HashMap<String, String[]> cachedFieldValues = getCachedFieldValues();
    	HashMap<String, String[]> returnFieldValues = new HashMap<String, String[]>();
		for (String key: cachedFieldValues.keySet())
		{
			String[] values = cachedFieldValues.get(key);
			String currentValue = currentRecord.getFieldForWeb(key);
			// A value the cache lacks is appended after the sorted ones, so it comes last; a field
			// whose getField is null adds nothing.
			if (currentRecord.getField(key) != null && !ArrayUtils.contains(values, currentValue))
			{
				values = ArrayUtils.add(values, currentValue);
			}
			returnFieldValues.put(key, values);
		}
		return returnFieldValues;
	}
}
