/*
 * Renders rows from a RowSet, a single Row or a RowArray as a fixed-width text table with an
 * optional header line and dashed divider. Each public print method wraps its source in two
 * callbacks, one advancing to the next row and one fetching a column by 1-based index, and hands
 * them to printInternal. printInternal reads a batch of rows into strings through getRowData,
 * which grows the per-column widths in the shared maxWidth array, and then printRowData writes
 * them out. The header and divider are printed once, after the first batch, so their widths come
 * from that batch. Cells go to the configurable stream, or to streams registered per column name,
 * and printing stops early if an InterruptableStream reports interruption.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.ds.types.FacetsUtils;
import com.alvitra.ds.types.FlobInfo;
import com.alvitra.tools.console.InterruptableStream;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RowSetPrinter
{
	/**
	 * Always false, so print and println are only skipped when a caller passes true, and batches
	 * use the 60-row minimum.
	 */
	private static final boolean HTML_MODE = false;

	private static final String DIVIDER ="----------------------------------------------------------------------------------------------------------------------------------";
	private static final String SPACES   ="                                                                                                                                  ";
	/**
	 * The default cap equals the divider length, so at the default width a divider is never
	 * shortened by divider().
	 */
	public static final int DEFAULT_MAX_COLUMN_WIDTH = DIVIDER.length();

	/**
	 * Wraps System.out by default. setPrintStream, printToString and doPseudoPrint replace it and
	 * leave the new stream in place for later calls.
	 */
	private PrintStream stream = new PrintStream(System.out);
	/**
	 * Streams keyed by column name. printColumn sends a cell to one of these instead of the main
	 * stream, without the indent.
	 */
	private Map<String,PrintStream> columnStreams = new HashMap<String,PrintStream>();
	/**
	 * Prefix written by every print and println call, not only at line starts, so each column
	 * fragment printed through print also carries it.
	 */
	private String indent = "";
    private int maxColumnWidth = DEFAULT_MAX_COLUMN_WIDTH;
    /**
     * Widths of the output columns from the most recent print, indexed from 0. printInternal
     * allocates this array, getRowData widens it, and getMaxColumnWidth reads it afterwards.
     */
    private int [] maxWidth;
    private boolean suppressHeader = false;
    /**
     * Text substituted for any cell whose formatted value is null.
     */
    private String nullRep = "NULL";
    private TimeZone timezone = TimeZone.getDefault();

    /**
     * Returns this so calls can be chained. getRowData uses the zone when it formats dates and
     * times.
     */
    public RowSetPrinter timezone(TimeZone timezone) {
        this.timezone = timezone;
        return this;
    }

    /**
     * TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a mistyped ID silently
     * formats in GMT.
     */
    public RowSetPrinter timezone(String timezone) {
        this.timezone = TimeZone.getTimeZone(timezone);
        return this;
    }

    /**
     * The indent is stored in the field, so it also applies to every later print call until it is
     * replaced.
     */
    public synchronized void print(RowSet rowSet, String indent)
    {
		this.indent = indent;
		print(rowSet);
	}

	public int getMaxColumnWidth()
    {
		  return maxColumnWidth;
	}

	/**
	 * Caps every column's display width. Widths computed from the data may exceed this cap and are
	 * cut down only when printed.
	 */
	public synchronized void setMaxColumnWidth(int maxColumnWidth) {
		  this.maxColumnWidth = maxColumnWidth;
	}
	
	public String getNullIdentifier()
	{
	    return nullRep;
	}
	
	public void setNullIdentifier(String nullRep)
	{
	    this.nullRep = nullRep;
	}
	
	public void setSuppressHeader(boolean suppressHeader)
	{
	    this.suppressHeader = suppressHeader;
	}
	
	public boolean isSuppressHeader()
	{
	    return suppressHeader;
	}
	
	public void setPrintStream(PrintStream stream) {
		this.stream = stream;
	}
	
	public void setColumnPrintStream(String name, PrintStream printStream) {
		this.columnStreams.put(name, printStream);
	}

	/**
	 * Only an InterruptableStream can stop a print early. With any other stream, printing runs to
	 * the end of the data.
	 */
	private boolean isStreamInterrupted() {
		return	stream instanceof InterruptableStream && ((InterruptableStream)stream).isInterrupted();
	}

	/**
	 * Points the printer's stream at an in-memory buffer and leaves it there, so later print calls
	 * on this instance also write into that buffer. The bytes are decoded with the platform
	 * default charset.
	 */
	public synchronized String printToString(RowSet rowSet)
	{
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		setPrintStream(new PrintStream(os));
		print(rowSet);
		return os.toString();
	}

	public synchronized void print(RowSet rowSet)
	{
		// Print the data
	    try
	    {
	        // Rewinds the cursor so printing starts at the first row wherever the caller left it.
	        // getObject is then called with 1-based column indexes.
	        rowSet.beforeFirst();
	        printInternal(rowSet, rowSet.getFetchSize(), rowSet::next, rowSet::getObject);
	    }
	    catch (Exception exception)
	    {
	    	// Failures are logged and not rethrown, so the caller gets no signal that the output
	    	// is incomplete.
	    	Trace.logException(this, exception, false);
	    }
	}

    public synchronized void print(Row row)
    {
        // Print the data
        try
        {
            // The one-element array lets the lambda change state. The first call returns true and
            // every later call returns false, so the single row is read once.
            final boolean[] next = {true};
            printInternal(row, 10, () ->
            { if (!next[0]) return false; else { next[0] = false; return true; } } , row::getColumn);
        }
        catch (Exception exception)
        {
            Trace.logException(this, exception, false);
        }
    }

    public synchronized void print(RowArray array)
    {
        // Print the data
        try
        {
            final DataRow[] current = {null};
            Iterator<DataRow> iter = array.iteratorByEntry();
            // current[0] holds the entry the last next call moved to, and the column lambda reads
            // from it. A fetch size of 10 is raised by printInternal to batches of 60 rows.
            printInternal(array, 10,
                    () -> { if (iter.hasNext()) { current[0] = iter.next(); return true; } return false; },
                    i -> current[0].getColumn(i));
        }
        catch (Exception exception)
        {
            Trace.logException(this, exception, false);
        }
    }

    /**
     * Advances the source to its next row and returns false when none remain. This lets
     * printInternal drive a RowSet, a Row or a RowArray in the same way.
     */
    interface NextProvider {
        Boolean get() throws SQLException;
    }

    /**
     * Returns the raw value of column i, counted from 1, in the row the last NextProvider call
     * moved to.
     */
    interface RowObjectsProvider {
        Object get(Integer i) throws SQLException, RowException;
    }

	/**
	 * Reads the column metadata first, then repeats a cycle: load a batch of row strings, print
	 * them, refill. The header is printed only before the first batch. The cycle ends when a
	 * refill is empty or the stream is interrupted.
	 */
	private synchronized void printInternal(MetaDataProvider metaDataProvider, int fetchSize, NextProvider next,
                                            RowObjectsProvider rowObjectsProvider) throws Exception {
		int[] incCols=null;
		boolean binary=false;

		int cols = metaDataProvider.getMeta().getColumnCount();

	    maxWidth = new int[cols];
		for (int i=0; i<maxWidth.length; i++) maxWidth[i]=0;

		boolean[] rightJust = new boolean[cols];
		boolean[] autonulls = new boolean[cols];
        int[] dataType = new int[cols];

		String[] headerArray = new String[cols];

		// outIndex tracks the output column, which equals i-1 unless incCols filters columns out.
		int outIndex = -1;
		for(int i=1;i<=cols;i++)
		{
			if (incCols != null)
			{
				boolean skip = true;
				for(int incCol : incCols)
				{
					if(i == incCol)
					{
						skip = false;
					}
				}

				if(skip) continue;
			}

			if (! suppressHeader)
			{
				try
				{
					// The index is evaluated before getColumnName runs. If that call throws,
					// outIndex already points at this column, so the fallback name lands in the
					// right slot.
					headerArray[++outIndex] = metaDataProvider.getMeta().getColumnName(i);
				} catch (MetaDataException error ) {
					headerArray[outIndex] = "UNKNOWN_COLUMN";
				}
				
				// A header name seeds the width only when it fits within maxColumnWidth. A longer
				// name leaves the width to the data and is truncated when printed.
				if ((headerArray[outIndex].length() > maxWidth[outIndex]) &&
				    (headerArray[outIndex].length() <= maxColumnWidth))
					maxWidth[outIndex] = headerArray[outIndex].length();
			}
			else
			{
				// With the header suppressed, headerArray stays filled with nulls and the widths
				// come from the data alone.
				outIndex++;
			}

			try
			{
				dataType[outIndex] = metaDataProvider.getMeta().getColumnSQLType(i);
			} catch (MetaDataException error)
			{
				// An unknown type falls back to VARCHAR, which getRowData formats through its
				// default branch.
				dataType[outIndex] = Types.VARCHAR;
			}

			rightJust[outIndex] = false;
			autonulls[outIndex] = true;

		}

		try
		{
			List<String[]> rows = new ArrayList<String[]>();

			int loadCount = -1;
			// Example: fetchSize 10 gives batches of 60 rows and fetchSize 100 gives batches of
			// 100. A value of 0 or less leaves -1, which never counts down to 0, so every row is
			// read in one batch.
			if (fetchSize > 0)
			{
				loadCount = Math.max(fetchSize, HTML_MODE?30:60);
			}

			// The first batch is read before the header is printed, so the header and divider
			// widths reflect this batch's data.
			while (loadCount!=0 && next.get())
			{
				rows.add(getRowData(rowObjectsProvider, metaDataProvider.getMeta().getColumnCount(), incCols, binary, dataType, maxWidth));
				if (loadCount > 0) loadCount--;
			}


			// The header and divider are printed once. Rows from later batches may widen maxWidth,
			// but only the rows printed after them use the new widths.
			if ((cols > 0) && (! suppressHeader))
			{
			    for (int i=0; i<headerArray.length; i++)
		        {
		        	int currentColumnWidth = maxWidth[i];
		        	if (currentColumnWidth > maxColumnWidth) currentColumnWidth = maxColumnWidth;
		            // doPad is false only for a left-justified last column, so header lines end
		            // without trailing spaces.
		            print((i>0?spaces(2):"")+pad(truncate(headerArray[i], currentColumnWidth),
		            							 currentColumnWidth,
		            							 rightJust[i],
		            							 (i < headerArray.length-1) || rightJust[i])
		                  ,HTML_MODE);
		        }

		        println("",HTML_MODE);

		        for (int i=0; i<headerArray.length; i++)
		        {
		        	int currentColumnWidth = maxWidth[i];
		    	    if (currentColumnWidth > maxColumnWidth)
		    	    {
		    	    	currentColumnWidth = maxColumnWidth;
		    	    }

		            print((i>0?spaces(2):"")+divider(currentColumnWidth),HTML_MODE);
		        }

		        println("",HTML_MODE);
		    }


			// Each pass prints the buffered batch and then refills it. The loop ends when a refill
			// returns no rows or the stream reports interruption.
			boolean interrupted = false;
			while(!interrupted)
			{
				for(int i=0;i<rows.size();i++)
				{
					String[] rowData = rows.get(i);

					printRowData(metaDataProvider, rowData, maxWidth, rightJust);

					if(isStreamInterrupted())
					{
						interrupted = true;
						break;
					}
				}

				if(interrupted) break;

				loadCount = -1;
				if (fetchSize > 0)
				{
					loadCount = Math.max(fetchSize, HTML_MODE?30:60);
				}

				rows.clear();
				while(loadCount!=0 && next.get())
				{
					// Checked before each fetch, so an interrupted stream also stops further reads
					// from the source.
					if(isStreamInterrupted())
					{
						interrupted = true;
						break;
					}

					rows.add(getRowData(rowObjectsProvider, metaDataProvider.getMeta().getColumnCount(), incCols, binary, dataType, maxWidth));
					if (loadCount > 0) loadCount--;

				}

				// An empty refill means the source is exhausted.
				if(rows.size()==0) break;
			}
		} catch (SQLException ex) {
			Trace.logException(this, ex, false);
		}
	}

	/**
	 * Converts one row into display strings, one per output column, and widens maxWidth wherever a
	 * cell is longer than the width recorded so far. Null values become nullRep.
	 */
	private String[] getRowData(RowObjectsProvider rowObjectProvider, int columnCount, int[] incCols, boolean binary, int[] dataType, int[] maxWidth) throws SQLException, RowException {
		int cols = columnCount;
		int outIndex = -1;
		String[] fieldArray = new String[cols];

		for(int i=1;i<=cols;i++)
		{
			if (incCols != null)
			{
				boolean skip = true;
				for(int incCol : incCols)
				{
					if(i == incCol)
					{
						skip = false;
					}
				}

				if(skip) continue;
			}

		    outIndex++;
		    String val = null;

		    if (!binary)
		    {
		        switch (dataType[outIndex])
		        {
                    // Approximation only: nested arrays are not handled.
                    case Types.ARRAY:
                    // Handled the same way as Types.ARRAY.
                    case 50:
                        if (rowObjectProvider.get(i) != null)
                        {
                            // An array value is cast to Object[] and its elements are joined, with
                            // strings single-quoted. For example, "a" and 1 render as
                            // ARRAY['a',1]. A value that is not an array uses toString.
                            if (rowObjectProvider.get(i).getClass().isArray())
                            {
                                Object[] data = (Object[]) rowObjectProvider.get(i);
                                StringBuilder builder = new StringBuilder();
                                boolean first = true;
                                builder.append("ARRAY[");
                                for (Object dataVal : data)
                                {
                                    if (first)
                                    {
                                        first = false;
                                    }
                                    else
                                    {
                                        builder.append(',');
                                    }
                                    if (dataVal instanceof String) {
                                        builder.append('\'').append(dataVal).append('\'');
                                    } else {
                                        builder.append(dataVal);
                                    }
                                }
                                builder.append("]");
                                val = builder.toString();
                            }
                            else
                            {
                                val = rowObjectProvider.get(i).toString();
                            }
                        }
                        break;
    		        case Types.TIMESTAMP:
    		        case Types.DATE:
    		            // A value that is neither a Timestamp nor a Date leaves val null, so the
    		            // cell shows nullRep.
    		            if (rowObjectProvider.get(i) instanceof Timestamp)
    		            {
                            Timestamp ts = ((Timestamp) rowObjectProvider.get(i));
    		                val = ts == null ? null : DataspaceDateTime.getSqlTimestampString(ts, timezone);
    		            }
    		            else
    		            if (rowObjectProvider.get(i) instanceof Date)
    		            {
                            Date date = ((Date) rowObjectProvider.get(i));
    		                val = date == null ? null : DataspaceDateTime.getSqlDateString((date).getTime(), timezone);
    		            }

    		            // For DATE columns only, a fractional part made entirely of zeros is
    		            // dropped. A value ending in ".000" loses that suffix, while ".500" is
    		            // kept. With no dot, dotAt is -1, the dotAt > 1 test fails and the value
    		            // is unchanged.
    		            if (dataType[outIndex] != Types.TIMESTAMP &&
    		                val != null)
    		            {
	                            int dotAt = val.lastIndexOf('.');
    		                    boolean foundEmptySeconds = true;
    		                    for (int z=dotAt+1; z<val.length(); z++)
    		                    {
    		                        if (val.charAt(z) != '0')
    		                        {
    		                            foundEmptySeconds = false;
    		                            break;
    		                        }
    		                    }

    		                    // Drop an all-zero fractional part
    		                    if (dotAt > 1 && foundEmptySeconds)
    		                {
                                val = val.substring(0, dotAt);
                            }
    		            }
    		            break;
    		        case Types.TIME:
    		            // A value that is not a Time leaves val null, so the cell shows nullRep.
    		            if (rowObjectProvider.get(i) instanceof Time)
    		            {
                            Time time = ((Time) rowObjectProvider.get(i));
    		                val = time == null ? null : DataspaceDateTime.getSqlTimeString(time.getTime(), timezone);
                        }
                        break;
		            default:
		                // Dispatch is by runtime class. Timestamp, Time and java.sql.Date all
		                // extend java.util.Date, so the java.util.Date test has to come after them
		                // or it would catch each of them.
		                Object object = rowObjectProvider.get(i);
    		            if (object instanceof Timestamp)
    		            {
    		                val = DataspaceDateTime.getSqlTimestampString(((Timestamp)object), timezone);
							break;
						}
    		            else if (object instanceof Time)
						{
							val = DataspaceDateTime.getSqlTimeString(((Time)object).getTime(), timezone);
							break;
						}
    		            else if (object instanceof Date)
						{
							val = DataspaceDateTime.getSqlDateString(((Date)object).getTime(), timezone);
							break;
						}
						else if (object instanceof java.util.Date)
						{
							val = DataspaceDateTime.getJavaDateTimeString(((java.util.Date)object), timezone);
							break;
						}
		                else
        	   		       if(object instanceof FlobInfo)
		                   {
        	   		       	   // A FLOB value shows only its id, not its contents.
        	   		       	   val = "[ FLOB "+((FlobInfo)object).getId()+" ]";
		                   }
        	   		       else
		                   {
        	   		       	   if(object instanceof Facets) {
        						   val = FacetsUtils.facetsToString((Facets)object);
        					   } else if(object instanceof Aspects) {
        						   val = FacetsUtils.aspectsToString((Aspects)object);
        						} else {
        							if (object != null)
        							{
        								val = object.toString();
        							}
        						}
		                   }
		                break;
    		    }
		    }

		    if (val == null)
		    {
		        fieldArray[outIndex] = nullRep;
		    }
		    else
		    {
		        fieldArray[outIndex] = val;
		    }

		    // The recorded width is the longest line of a multi-line value, because printRowData
		    // prints each line separately.
		    int currentMaxWidth = fieldArray[outIndex].length();

		    // 10 is the newline character. Each segment after the first line is counted with its
		    // leading newline, so "ab\ncde" measures 4: the first line is 2 and the trailing rest
		    // is 6-2=4. A value that starts with a newline (index 0) skips this step and counts
		    // its full length.
		    int index = fieldArray[outIndex].indexOf(10);
		    if (index > 0)
		    {
		        int rest = currentMaxWidth-index;
		        currentMaxWidth = index;

		        while (index > 0)
		        {
		           int next = fieldArray[outIndex].indexOf(10, index+1);
		           if (next > 0)
		           {
		               if ((next-index)>currentMaxWidth)
		               {
		                   currentMaxWidth = (next-index);
		               }

		               rest-=(next-index);
		           }

		           index = next;
		        }

		        if (rest > currentMaxWidth)
		        {
		            currentMaxWidth = rest;
		        }
		    }

		    // maxWidth is the array shared with printInternal, and widths here only ever grow.
		    if (maxWidth != null && currentMaxWidth>maxWidth[outIndex])
		    {
		        maxWidth[outIndex] = currentMaxWidth;
		    }
		}
		return fieldArray;
	}

	private void println(String s, boolean printHtml)
    {
		if (HTML_MODE || printHtml)
        {
			return;
		}
        if (stream != null)
        {
        	stream.println(indent+s);
        }
	}

    private void print(String s, boolean printHtml)
    {
        if (HTML_MODE || printHtml)
        {
            return;
        }
        if (stream != null)
        {
        	stream.print(indent+s);
        }
    }

    void printColumn(String name, String s, boolean printHtml)
    {
    	// Only cells whose column name has a registered stream bypass the main stream, and those
    	// writes omit the indent.
    	PrintStream columnStream = name != null ? columnStreams.get(name) : null;

    	if(columnStream != null)
    	{
    		columnStream.print(s);
    	}
    	else
    	{
    		print(s, printHtml);
    	}
    }

	/**
	 * Prints one row, possibly across several output lines. Each pass prints the next line of
	 * every column that still has text and blanks for the finished ones, then ends the line.
	 * columnsPrinted counts the columns not yet finished, so the loop stops once every cell's last
	 * line is out.
	 */
	private void printRowData(MetaDataProvider metaDataProvider, String[] row, int[] maxWidth, boolean[] rightJust) throws MetaDataException
    {
	    // Works on a copy because entries of temp are consumed as lines are printed, which leaves
	    // the caller's row strings intact.
	    String[] temp = new String[row.length];
	    System.arraycopy(row, 0, temp, 0, row.length);

	    int columnsPrinted = row.length;
        while (columnsPrinted > 0)
        {
            for (int i=0; i<temp.length; i++)
            {
            	// Looked up for each cell to pick a per-column stream. It is null when no metadata
            	// is available.
            	String columnName = metaDataProvider != null && metaDataProvider.getMeta() != null ? metaDataProvider.getMeta().getColumnName(i+1) : null;

                String current = temp[i];
                int columnWidth = maxWidth[i];
                if (columnWidth > maxColumnWidth) columnWidth = maxColumnWidth;

                if (current != null)
                {
                    int index = current.indexOf(10);
                    if (index != -1)
                    {
                        current = current.substring(0,index);
                        // The text after the newline stays in temp for the next pass, so this
                        // column is not yet counted as finished.
                        temp[i] = temp[i].substring(index+1);

                        // 13 is a carriage return. Text from the last one onward is dropped, so a
                        // CRLF line ending does not reach the output.
                        index = current.lastIndexOf(13);
                        if (index > 0)
                        {
                        	current = current.substring(0, index);
                        }
                        
                        if (current.length() > columnWidth)
                        {
                            current = current.substring(0, columnWidth-3);
                            current += "...";
                        }

                        printColumn(columnName, (i > 0 ? spaces(2) : "") +
                                pad(current, columnWidth, rightJust[i],
                                        (i < row.length - 1) || rightJust[i]), false);
                    }
                    else
                    {
                        if (current.length() > columnWidth)
                        {
                            // Example: width 5 and value "abcdefg" keep min(4, 2) = 2 characters
                            // and add "...", giving "ab...", which exactly fills the width.
                            current = current.substring(0, Math.max(0, Math.min(current.length()-3, columnWidth-3)));
                            current += "...";
                        }

                        printColumn(columnName, (i > 0 ? spaces(2) : "") +
                            pad(current, columnWidth, rightJust[i], (i<row.length-1) || rightJust[i]), false);
                        columnsPrinted--;
                        temp[i] = null;
                    }
                }
                else
                {
                    // A finished column still prints its blank space so later columns stay
                    // aligned. This blank goes to the main stream even when the column has its own
                    // stream.
                    print((i>0?spaces(2):"") +spaces(columnWidth),HTML_MODE);
                }
           }

           println("", HTML_MODE);
        }
    }

	private String spaces(int len)
	{
	    // A request longer than SPACES returns the whole constant, so padding is capped at that
	    // length.
	    return (len > SPACES.length() ? SPACES : SPACES.substring(0,len));
	}

	/**
	 * Keeps length-4 characters plus "...", one short of length. A 12-character header at width 10
	 * becomes 6 characters plus "...", 9 in all.
	 */
	private String truncate(String source, int length) {
		if (source == null) return null;
		if (source.length() > length) return source.substring(0,length-4)+"...";
		return source;
    }


    /**
     * Right-justifying pads with spaces on the left, otherwise on the right. A string already at
     * or over fullLen is returned unchanged.
     */
    private String pad(String inString, int fullLen, boolean rightJustify, boolean doPad)
    {
        if (! doPad) return inString;

        int len = fullLen-inString.length();
        if (len < 1) return inString;

        String pad = spaces(len);
        return (rightJustify?pad:"")+inString+(rightJustify?"":pad);
    }


    /**
     * A length beyond DIVIDER returns the full constant.
     */
    public static String divider(int len){
        return (len > DIVIDER.length() ? DIVIDER : DIVIDER.substring(0,len));
    }

    /**
     *  Causes no output to be printed.
     *  This causes the RowSetPrinter to generate its internal data structures to allows
     *  methods such as getDivider(int) and getMaxColumnWidth(int) to function as expected.
     *  This can be used when the caller has their own method for generating the output.
     */
    public synchronized RowSetPrinter doPseudoPrint(RowSet rowSet)
    {
        // The null stream persists after this call, so later print calls also produce no output
        // until setPrintStream supplies a new stream.
        this.stream = null;
        print(rowSet);
        return this;
    }

    /**
     *  Gets the maximum column width of the specified column number.
     *  This is not necessarily the display width of the column, since the user
     *  can deliberately choose to set the maximum display width using
     *  setMaxColumnWidth(int)
     *
     *  @param iColumn  the number of the column to return the size of.
     *
     *  @return the max displayed size of the specified column.
     */
    public int getMaxColumnWidth(int iColumn)
    {
        // iColumn is counted from 1. maxWidth exists only after a print call has run, so one must
        // come first.
        return Math.min(maxWidth[iColumn-1], maxColumnWidth);
    }

    /**
     *  Gets a string which can be printed out in the console that looks like this:
     *  -------------------------------
     *
     *  The string that is returned is the width of the data in the column.
     *  Should be used after a call to doPseudoPrint(RowSet).
     *
     *  @param iColumn  the column number to return the divider string for.
     *
     *  @return a String that looks like -------------------
     */
    public String getDivider(int iColumn)
    {
        return divider(getMaxColumnWidth(iColumn));
    }
}
