/*
 * Builds a Lucene boolean query and a sort order step by step. Each add method wraps its condition
 * in a clause and attaches it to one top-level BooleanQuery, most of them through addComponent,
 * which turns a Requirement into MUST, SHOULD or MUST_NOT. Free text is split by a shared
 * StandardAnalyzer. List items are matched as hex-encoded UTF-8 terms from termEncode, the same
 * encoding LuceneRepository uses when it indexes list fields. Callers build the query, then pass
 * getQuery and getSort to a searcher.
 */
package com.welsatix.dms.lucene;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

public class LuceneQuery
{
	/**
	 * Shared by every query and by LuceneRepository's writer, so search text is split the same way
	 * indexed text was; it is created once under the class lock in getAnalyzer.
	 */
	private static Analyzer analyzer;
	private BooleanQuery query = new BooleanQuery();
	/**
	 * Starts as the default Sort, which orders by relevance; setSort replaces its key list and
	 * addSort extends it.
	 */
	private Sort sort = new Sort();
	
	public static enum Requirement
	{
		OPTIONAL,
		MANDATORY,
		DISALLOWED
	}
	
	public static synchronized Analyzer getAnalyzer()
	{
		if (analyzer == null)
		{
			analyzer = new StandardAnalyzer(Version.LUCENE_36);
		}
		return analyzer;
	}
	
	public LuceneQuery()
	{
		
	}
	
	public LuceneQuery(LuceneQuery query, Requirement require)
	{
		add(query, require);
	}

	public Query getQuery()
	{
		return query;
	}
	
	public Sort getSort()
	{
		return sort;
	}
	
	public void add(LuceneQuery anotherQuery, Requirement require)
	{
	    // The other query's BooleanQuery object itself becomes the clause, so clauses added to it
	    // later also appear here.
	    addComponent(anotherQuery.query, require);
	}

	public void addText(String search, String... fields)
	{
		addText(search, Requirement.MANDATORY, fields);
	}
	
	/**
	 * Tokens combine with AND inside one field and fields combine with OR: "red car" over title
	 * and body gives (title:red AND title:car) OR (body:red AND body:car). If analysis yields no
	 * tokens, each per-field query has no clauses.
	 */
	public void addText(String search, Requirement require, String... fields)
	{
		BooleanQuery textQuery = new BooleanQuery();
        String[] terms = split(search);
		for (String field: fields)
		{
	        BooleanQuery item = new BooleanQuery();
	        for (String term: terms)
	        {
	            item.add(new TermQuery(new Term(field, term)), Occur.MUST);
	        }
		    textQuery.add(item, Occur.SHOULD);
		}
		addComponent(textQuery, require);
	}
	
	public void addNumber(int number, String... fields)
	{
		addRange(number, number, fields);
	}
	
	/**
	 * Bounds are inclusive, the fields combine with OR, and the whole range is always mandatory;
	 * addNumber passes one value twice, so 5 matches only 5.
	 */
	public void addRange(int min, int max, String... fields)
	{
		BooleanQuery query = new BooleanQuery();
		for (String field: fields)
		{
			query.add(NumericRangeQuery.newIntRange(field, min, max, true, true), Occur.SHOULD);	
		}
		addComponent(query, Requirement.MANDATORY);
	}
	
	public void addAntiRange(int min, int max, String field)
	{
		// Added straight to the top-level query as MUST_NOT on a single field, without going
		// through addComponent.
		query.add(NumericRangeQuery.newIntRange(field, min, max, true, true), Occur.MUST_NOT);
	}
	
	public void addListItem(String item, String field)
	{
	    addListItem(item, Requirement.MANDATORY, field);
	}

	public void addListItem(String item, Requirement require, String field)
	{
	    // The item is hex-encoded as list fields are stored, so it is compared as one exact term
	    // rather than as analyzed text.
	    addComponent(new TermQuery(new Term(field, termEncode(item))), require);
	}
	
	public void addListItems(String[] items, String field)
	{
		BooleanQuery query = new BooleanQuery();
		for (String item: items)
		{
		    query.add(new BooleanClause(new TermQuery(new Term(field, termEncode(item))), Occur.SHOULD));
		}
		addComponent(query, Requirement.MANDATORY);
	}
	
	public void addDateRange(Date from, Date to, String... fields)
	{
		// Dates become seconds since the epoch; a missing bound opens that side of the range, down
		// to 0 or up to Integer.MAX_VALUE.
		int fromTimestamp = from == null ? 0 : LuceneRepository.dateToInteger(from);
		int toTimestamp = to == null ? Integer.MAX_VALUE : LuceneRepository.dateToInteger(to);
		addRange(fromTimestamp, toTimestamp, fields);
	}
	
	public void matchAll()
	{
		addComponent(new MatchAllDocsQuery(), Requirement.MANDATORY);
	}
	
	public boolean isEmpty()
	{
		return !query.iterator().hasNext();
	}
	
	public void setSort(String field, boolean isNumeric, boolean reverse)
	{
		setSort(field, isNumeric, reverse, true);
	}
	
	public void addSort(String field, boolean isNumeric, boolean reverse)
	{
		setSort(field, isNumeric, reverse, false);
	}
	
	public void setSort(String field, boolean isNumeric, boolean reverse, boolean clearPrevious)
	{
		// A null field sorts by score; otherwise numeric fields sort as int and all others as
		// strings.
		int type = field == null ? SortField.SCORE : isNumeric ? SortField.INT : SortField.STRING ; 
		SortField sortField = new SortField(field, type, reverse);
		SortField[] oldFields = sort.getSort();
		// Clearing leaves a one-key array; otherwise the old keys are copied into an array one
		// longer, so the new key ranks last. Because the default Sort already holds the relevance
		// key, addSort on a fresh query still sorts by relevance first.
		SortField[] newFields = clearPrevious ? new SortField[1] : Arrays.copyOf(oldFields, oldFields.length + 1);
		newFields[newFields.length - 1] = sortField;
		sort.setSort(newFields);
	}
	
	private void addComponent(Query componentQuery, Requirement require)
	{
	    Occur occur;
	    switch (require)
	    {
	    case MANDATORY:
	        occur = Occur.MUST;
	        break;
            
        case OPTIONAL:
            occur = Occur.SHOULD;
            break;
            
        case DISALLOWED:
            occur = Occur.MUST_NOT;
            break;
            
        default:
        	// should never happen
        	return;
	    }
	    query.add(componentQuery, occur);
	}
	
    private String[] split(String query)
    {
        // Only tokenization is needed, so the field name is null; StandardAnalyzer lowercases and
        // drops stop words, so "The Car" yields just "car".
        TokenStream tokenStream = LuceneQuery.getAnalyzer().tokenStream(null, new StringReader(query));
        CharTermAttribute textAttribute = tokenStream.addAttribute(CharTermAttribute.class);
        ArrayList<String> tokens = new ArrayList<>();
        try
        {
            while (tokenStream.incrementToken())
            {
                tokens.add(textAttribute.toString());
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unexpected exception while reading string.");
        }
        String[] terms = new String[tokens.size()];
        tokens.toArray(terms);
        return terms;
    }
    
    public static String termEncode(String term)
    {
    	try
    	{
			// Hex digits of the UTF-8 bytes: "ab" becomes "6162" and "é" becomes "c3a9".
			return new String(Hex.encodeHex(term.getBytes("utf-8")));
		}
    	catch (UnsupportedEncodingException e)
		{
			// should never happen
			Logger.getLogger(LuceneQuery.class).error("Missing encoding: " + e.getMessage());
			return null;
		}
    }
    
    public static String termDecode(String term)
    {
    	try
    	{
			// Reverses termEncode; input that is not valid hex, such as an odd number of digits,
			// yields null.
			return new String(Hex.decodeHex(term.toCharArray()), "utf-8");
		}
    	catch (DecoderException e)
		{
    		return null;
		}
    	catch (UnsupportedEncodingException e)
		{
			// should never happen
			Logger.getLogger(LuceneQuery.class).error("Missing encoding: " + e.getMessage());
			return null;
		}
    }
    
    @Override
    public String toString()
    {
    	return "query: " + query + " sort: " + sort;
    }

}
