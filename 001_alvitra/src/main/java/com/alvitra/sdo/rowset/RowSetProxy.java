package com.alvitra.sdo.rowset;

import com.alvitra.ds.jdbc.JDBCResultSet;
import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.ds.navigator.RowSetNavigatorDataTable;
import com.alvitra.sef.dispatcher.AbstractRowSetProxy;

import java.io.Closeable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 *  RowSet proxy that allows access to a large result set without having to bring
 *  all the data to the client at a time.
 */
public class RowSetProxy extends AbstractRowSetProxy implements Closeable {

	/**
	 * Scrolling is allowed only when the constructor found the source result set could move by
	 * absolute position; otherwise every backward or absolute move throws.
	 */
	private boolean isScrollable = false;
	/**
	 * offset is the zero-based index in the full result of the first row held in rows; -1 means
	 * the page was dropped by beforeFirst and nothing is loaded. currentRow indexes into rows, so
	 * the absolute row is offset + currentRow.
	 */
	private int fetchSize, offset;
        private boolean isClosed = false;

	/**
	 *  Default constructor.
	 */
	private RowSetProxy(){}

	/**
	 *  Constructs a new <code>RowSetProxy</code> object with <code>RowMetaData</code>
	 *
	 *  @see com.alvitra.sdo.rowset.RowMetaData
	 *  @param meta  RowMetaData object
	 */
	public RowSetProxy(RowMetaData meta){
		this.meta = meta;
		// Called before the proxy is used, as populateData builds each Row against this proxy as
		// its meta data provider.
		meta.setHash();
		this.rows =  new ArrayList();
		this.currentRow = -1; // Position cursor before first row
	}

	/**
	 *  Constructs a new <code>RowSetProxy</code> object with initial <code>RowSet</code>
	 *
	 *  @see com.alvitra.sdo.rowset.RowSet
	 *  @param rs the row set
	 */
	public RowSetProxy(RowSet rs){
		meta = rs.meta;
		// The given row set's list is shared, not copied, so later page fetches clear and refill
		// it.
		rows = rs.rows;
		currentRow = -1;
	}

	/**
	 * Constructs a proxy for the given result set, using the rows and
	 * meta data of the given row set as the first page.
	 */
	protected RowSetProxy(ResultSet  resultSet, RowSet rs) throws SQLException {
		 // The source's fetch size becomes the page size for every later fetchRows call.
		 fetchSize = resultSet.getFetchSize();
		 offset = 0;
		// Check if result set is scrollable using try catch.
		// A forward only result set throws an exception.
		try {
			isScrollable = true;
			// A data table navigator is treated as forward-only without probing, and the throw
			// lands in the catch below.
			if ((resultSet instanceof JDBCResultSet) &&
				  (((JDBCResultSet) resultSet).getNavigator() instanceof RowSetNavigatorDataTable)){
				// fast path this is a data table so skip trying to move backward.
				throw new Exception();
			}
			resultSet.absolute(0);
			if (rs.getRowCount() != 0) {
				// Probes a backward and a forward absolute move; any failure marks the proxy
				// forward-only. The cursor is left after the rows already held as the first page,
				// so later fetches continue from there.
				resultSet.absolute(rs.getRowCount());
			}
		} catch (Exception e) {
			isScrollable = false;
		}

		meta = rs.meta;
		rows = rs.rows;
		currentRow = -1;

	}
        
	/**
	 *  Fills this <code>RowSetProxy</code> object with actual data
	 *
	 *  @param data  the actual data
	 */
	protected void populateData(Object[][] data) throws SQLException {

		// The old page is dropped first, so a null page leaves the proxy empty rather than stale.
		rows.clear();
		if (data == null) return; // return when there is no data to fill with

		for (int i=0; i<data.length; i++) {
			Row row = new Row((MetaDataProvider) this);
			// Row columns are 1-based while the data array is 0-based, hence c-1.
			for (int c=1; c<=data[i].length; c++) {
				try {
                                    Object currentElement = data[i][c-1];
                                    // LOB proxies get this proxy as accessor so their content can
                                    // be fetched through it later, and are stored raw instead of
                                    // going through setColumn.
                                    if (currentElement instanceof AbstractRowSetLobProxy)
                                    {                                 
                                        ((AbstractRowSetLobProxy)currentElement).setAccessor(this);
                                        row.setRawColumn(c, currentElement);
                                    } else {
                                        row.setColumn(c, currentElement);
                                    }
                                        
				} catch (Exception e) {
					// Only the message survives; the cause is not kept.
					throw new SQLException(e.getMessage());
				}
			}
			super.addToRowSet(row);
		}
	}

	/**
	 * Fetches the number of rows defined in <code>fetchSize</code>
	 *
	 * @param  fetchFrom  row to fetch from (offset)
	 */
	private void fetchRows(int fetchFrom) throws SQLException {
		// offset changes before the remote call, so a failing fetch still leaves it moved; callers
		// that need the old state back use backupRowsAndOffset.
		offset = fetchFrom;
		Object result = invokeMethodWithReturn("fetchRows", fetchFrom, fetchSize);
		// A reply of plain row objects is turned into a 2-D array sized by the column count; each
		// row must have at least that many elements or arraycopy throws.
		if (!(result instanceof Object[][]) && (result instanceof Object[]))
		{
			Object[][] convert = new Object[((Object[])result).length][this.getMeta().getColumnCount()];
			for (int j=0; j<((Object[])result).length; j++)
			{
				Object currentRow = ((Object[])result)[j];
				System.arraycopy(currentRow, 0, convert[j], 0, convert[j].length);
			}
			result = convert;
		}
		populateData((Object[][])result);
	}

	/**
	 * Returns whether this <code>RowSetProxy</code> object is scrollable or 
	 * forward-only.
	 *
	 * @return <code>true</code> if this <code>RowSetProxy</code> is scrollable;
	 *         <code>false</code> if it is forward-only
	 */
	public boolean isScrollable() {
		return this.isScrollable;
	}

	/**
	 * Sets whether this <code>RowSetProxy</code> object is scrollable or forward-only.
	 *
	 * @param  newValue <code>true</code> if this <code>RowSetProxy</code> is scrollable;
	 *         <code>false</code> if it is forward-only
	 */
	public void setIsScrollable(boolean newValue) {
		isScrollable = newValue;
	}

	/**
	 * Moves the cursor to the given row number in
	 * this <code>RowSetProxy</code> object.
	 *
	 * <p>If the given row number is negative, the cursor will move to
	 * an absolute row position with respect to
	 * the end of this <code>RowSetProxy</code> object.  For example,
	 * calling <code>absolute(-1)</code> positions the
	 * cursor on the last row; calling <code>absolute(-2)</code>
	 * moves the cursor to the next-to-last row, and so on.
	 * @param row the number of the row to which the cursor should move.  A
	 *        positive number moves the cursor to the given row number with
	 *        respect to the beginning of the result set.  The first row is
	 *        row 0, the second is row 1, and so on.  A negative number moves
	 *        the cursor to the given row number with respect to the end of
	 *        the result set, so that <code>absolute(-1)</code> positions
	 *        the cursor on the last row, <code>absolute(-2)</code>
	 *        indicates the next-to-last row, and so on.
	 * @exception <code>SQLException</code> if this
	 *            <code>RowSetProxy</code> is not scrollable or when this
	 *            <code>RowSetProxy</code> is closed
	 */
	@Override
	public boolean absolute(int row)
		throws SQLException
	{
		checkNotClosed();
		checkIsScrollable();

		if (row < 0) {
			// Negative rows are resolved on the server and turned into a zero-based index: a
			// server row 100 becomes 99.
			boolean isOnServer = (Boolean) invokeMethodWithReturn("absolute", row);
			if (!isOnServer) return false;
			int serverRow = (Integer) invokeMethodWithReturn("getRow");
			row = serverRow - 1;
		}
		// A target inside the loaded page moves the cursor locally without a round trip. Example:
		// offset 50, 20 rows held, row 63 gives currentRow 13.
		if ( (offset >= 0) && (row >= offset) && (row < (offset + rows.size()))) {
			currentRow = row - offset;
			// An empty page here means offset was reached with nothing cached, so the page is
			// reloaded from offset.
			if (rows.size() == 0) fetchRows(offset);
			return true;
		}
		try {
			Object result = invokeMethodWithReturn("absolute", row);
			if ((result instanceof Boolean) && ((Boolean)result).booleanValue()) {
				// After a successful server move the page is refetched starting at the target row,
				// which becomes index 0.
				fetchRows(row);
				currentRow = 0;
				return true;
			}
			currentRow = -1;
			return false;
		} catch (SQLException e) {
			currentRow = -1;
			throw e;
		}
	}

	/**
	 * Moves the cursor to the front of
	 * this <code>RowSetProxy</code> object, just before the first row.
	 *
	 * @exception SQLException if this <code>RowSetProxy</code> is closed
	 *            or the result set type is <code>TYPE_FORWARD_ONLY</code>
	 */
	@Override
	public void beforeFirst()
		throws SQLException
	{
		checkNotClosed();
		// On the first page the cursor can rewind locally, which also works for forward-only
		// proxies.
		if (offset == 0) {
			currentRow = -1;
			return;
		}
		checkIsScrollable();
		currentRow = -1;

		if (offset != 0) {
			currentRow = -1;
			// Later pages are dropped and offset set to -1 so relative and nextPage restart from
			// the first row.
			offset = -1;
			rows.clear();
		}
	}

	/**
	 * Moves the cursor to the end of
	 * this <code>RowSetProxy</code> object, just after the
	 * last row.
	 *
	 * @exception SQLException if a database access error occurs
	 *            or the result set type is <code>TYPE_FORWARD_ONLY</code>
	 */
	@Override
	public void afterLast()
		throws SQLException
	{
	  checkNotClosed();
		checkIsScrollable();
		// The cursor ends up one past the last row by moving onto the last row and then calling
		// next.
		if (!last()) {
			throw new SQLException("Failed to navigate to the last.");
		}
		next();
	}

	/**
	 * Moves the cursor to the first row in
	 * this <code>RowSetProxy</code> object.
	 *
	 * @return <code>true</code> if the cursor is on a valid row;
	 *         <code>false</code> if there are no rows in this
     *         <code>RowSetProxy</code> object
	 * @exception SQLException if a database access error occurs
	 *            or the result set type is <code>TYPE_FORWARD_ONLY</code>
	 */
	@Override
	public boolean first()
		throws SQLException
	{
		checkNotClosed();

		// Only the page at offset 0 already holds the first row; later pages need a scrollable
		// refetch.
		if (offset == 0) {
			currentRow = 0;
			return true;
		}
		checkIsScrollable();
		return absolute(0);
	}

	/**
	 * Moves the cursor to the last row in
	 * this <code>RowSetProxy</code> object.
	 *
	 * @return <code>true</code> if the cursor is on a valid row;
	 *         <code>false</code> if there are no rows in this
	 *         <code>RowSetProxy</code> object
	 * @exception SQLException if a database access error occurs
	 *            or the result set type is <code>TYPE_FORWARD_ONLY</code>
	 */
	@Override
	public boolean last()
		throws SQLException
	{
		checkNotClosed();
		checkIsScrollable();
		boolean isLast = ((Boolean) invokeMethodWithReturn("last")).booleanValue();
		if (!isLast) return false;
		int row = ((Integer) invokeMethodWithReturn("getRow")).intValue();
		// getRow is 1-based on the server while absolute here takes 0-based rows.
		return absolute(row-1);
	}

	/**
	 * Moves the cursor a relative number of rows, either positive or negative.
	 *
	 * <p>Negative numbers move the cursor backward from the current position,
	 * positive numbers move the cursor forward.
	 *
	 * @param rows an <code>int</code> specifying the number of rows to
	 *        move from the current row; a positive number moves the cursor
	 *        forward; a negative number moves the cursor backward
	 * @return <code>true</code> if the cursor is on a row;
	 *         <code>false</code> otherwise
	 * @exception SQLException if a database access error occurs
	 *            or the result set type is <code>TYPE_FORWARD_ONLY</code>
	 */
	@Override
	public boolean relative(int rows)
		throws SQLException
	{

		checkNotClosed();
		checkIsScrollable();
		// After beforeFirst() reset the page, start again from the first row.
		if (offset == -1 && currentRow == -1) {
			return absolute(0);
		}
		// A target before row 0 fails and leaves the cursor before the page.
		if ((offset >= 0) && (offset + currentRow + rows >= 0)) {
			boolean success = false;
			// Moving back from the top of a page that is not the first one needs a fetch.
			if ((rows < 0) && (currentRow <= 0) && (offset > 0)) {
				// Example: offset 100, fetchSize 20, rows -1: first loads from 80, then
				// absolute(100+20-1) = 119 is outside that page and refetches from 119.
				if (fetchSize > 0 && fetchSize < offset) {
					success = absolute(offset - fetchSize);
					if (success) {
						success = absolute(offset + fetchSize + rows);
					}
				} else {
					// With no full page before offset, the proxy goes back to row 0 and then to
					// the target; the second result is not returned.
					int tempRelative = offset + rows;
					success = absolute(0);
					if (success) {
						absolute(tempRelative);
					}
				}
				return success;
			} else {
				return absolute(offset + currentRow+rows);
			}
		}
		currentRow = -1;
		return false;
	}

	/**
	 * Moves the cursor to the previous row in this
	 * <code>RowSetProxy</code> object.
	 *
	 * @return <code>true</code> if the cursor is on a valid row;
	 *         <code>false</code> if there are no more rows
	 * @exception SQLException if a database access error occurs
	 *            or the result set type is <code>TYPE_FORWARD_ONLY</code>
	 */
	@Override
	public boolean previous()
		throws SQLException
	{
		checkNotClosed();
		checkIsScrollable();
		return relative(-1);
	}

	/**
	 *
	 * Determines whether the cursor is after the last row in
	 * this <code>RowSetProxy</code> object.
	 *
	 * @return <code>true</code> if the cursor is after the last row;
	 *         <code>false</code> if the cursor is at any other position or the
     *         result set contains no rows
	 * @exception SQLException if a database access error occurs or
	 * if the result set is closed.
	 */
	@Override
	public boolean isAfterLast()
		throws SQLException
	{
                checkNotClosed();

		if (currentRow == rows.size()) {
			return ((Boolean) invokeMethodWithReturn("isAfterLast")).booleanValue();
		}
		return false;
	}

	/**
	 * Determines whether the cursor is before the first row in
	 * this <code>RowSetProxy</code> object.
	 *
	 * @return <code>true</code> if the cursor is before the first row;
	 *         <code>false</code> if the cursor is at any other position
     *         or the result set contains no rows
	 */
	@Override
	public boolean isBeforeFirst()
	{

		return ((currentRow < 0) && (offset <= 0));
	}

	/**
	 * Determines whether the cursor is on the first row of
	 * this <code>RowSetProxy</code> object.
	 *
	 * @return <code>true</code> if the cursor is on the first row;
	 *         <code>false</code> otherwise
	 * @exception none
	 */
	@Override
	public boolean isFirst() {
		return ((currentRow == 0) && (offset == 0));
	}

	/**
	 * Determines whether the cursor is on the last row of
	 * this <code>RowSetProxy</code> object.
	 *
	 * @return <code>true</code> if the cursor is on the last row;
	 *         <code>false</code> otherwise
	 * @exception SQLException if a database access error occurs or
	 * if the result set is closed.
	 *
	 */
	@Override
	public boolean isLast()
		throws SQLException
	{
		checkNotClosed();
		//Initially rows.size is zero
		if ((rows.size() > 0) && (currentRow == rows.size()-1))
		return ((Boolean) invokeMethodWithReturn("isLast")).booleanValue();

		return false;
	}

	/**
	 * Moves the cursor down one row from its current position.
	 * A <code>RowSetProxy</code> cursor is initially positioned
	 * before the first row; the first call to the method
	 * <code>next</code> makes the first row the current row; the
	 * second call makes the second row the current row, and so on.
	 *
	 * @return <code>true</code> if the new current row is valid;
	 *         <code>false</code> if there are no more rows
	 * @exception SQLException if a database access error occurs
	 *            or the result set is closed
	 * @see #isBeforeFirst
	 */
	@Override
	public boolean next()
		throws SQLException
	{
		checkNotClosed();
		if (isScrollable) {
			boolean success = relative(1);
			// A failed step past the end parks the cursor one past the page, which is what
			// isAfterLast checks.
			if (!success && offset >= 0 && currentRow == -1) currentRow = rows.size();
			return success;
		}

		// Forward-only: stepping inside the page needs no fetch; the comparison is always true
		// once the guard holds.
		if ((offset >= 0) && (currentRow >= -1) && (currentRow < rows.size()-1)) return (++currentRow >= -1);

		try {
			// The next page starts right after the last row read, at offset + currentRow + 1.
			fetchRows(offset + currentRow + 1);
			currentRow = 0;
			if (rows.size() != 0) return true;
			return false;
		} catch (SQLException e) {
			currentRow = -1;
			throw e;
		}
	}

	/**
	 * Retrieves the current row number which maps to the
	 * row number in the underlying result set from the data source containing the
	 * data for this <code>RowSet</code>.
     * The first row is number 1,
	 * the second number 2, and so on.
	 *
	 * @return the current row number; <code>0</code> if there is no current row
	 */
	@Override
	public int getRow()
		throws SQLException
	{
		// getRow is 1-based: offset 40 with currentRow 2 gives row 43.
		if (isBeforeFirst() || isAfterLast()) return 0;
		return offset + currentRow + 1;
	}

	/**
	 * Releases this <code>RowSetProxy</code> object's remote
	 * resources immediately.
	 */
	@Override
	public void close()
	{
		try {
			// A failure to close remotely is ignored, so the object cache entry is still erased
			// and the proxy marked closed.
			invokeMethod("close");
		} catch (SQLException e) {}
		SLDataspaceCall call = new SLDataspaceCall(0L, "eraseFromObjectCache", new Object[]{ Long.valueOf(proxyHelper.getId())});
		 invokeRequest("e.sys.sl.DataspaceCall", call);
                isClosed = true;
	}
        
        @Override
        public boolean isClosed()
        {
            return isClosed;
        }

	/**
	 * Retrieves the fetch size for this
	 * <code>RowSetProxy</code> object.
	 *
	 * @return the fetch size for this <code>RowSetProxy</code> object
	 * @exception none
	 */
	@Override
	public int getFetchSize()
		throws SQLException
	{
		return fetchSize;
	}

	/**
	 * Sets the number of rows that should
	 * be fetched when more rows are
	 * needed for this <code>RowSetProxy</code> object.
	 * The fetch size may be changed at any time.
	 *
	 * @param rows the number of rows to fetch
	 */
	@Override
	public void setFetchSize(int rows)
		throws SQLException
	{
		fetchSize = rows;
	}
	
	@Override
	public void setPageSize(int size) throws SQLException{
		    setFetchSize(size);
	}
    
	/**
	 * Retrieves the number of rows to bring back 
     * to the client from the server when <code>next</code> is needed
     * to be called.
	 *
	 * @return a int
	 *
	 */
	@Override
	public int getPageSize() throws SQLException{
		return getFetchSize();
	}
	

	@Override
	public Row getCurrentRow() throws SQLException {
       if(this.currentRow < 0 || this.currentRow >= this.rows.size())
        {
            throw new SQLException("Row not set.");            
        }
        return this.rows.get(this.currentRow);       
    }
    @Override
    public Row getRowAt(int index) throws SQLException {
        // index is a 1-based absolute row and must lie in the loaded page: offset 40 with 10 rows
        // accepts 41 to 50.
        if(index < (1+this.offset) || index > (this.rows.size()+this.offset))
        {
            throw new SQLException("Row index is out of range.");            
        }
        return this.rows.get(index - 1 - this.offset);       

    }
    @Override
    public RowSet asRowSet() throws SQLException {
        RowSet rowSet = new RowSet(this.meta);
        // The current page and every later one are copied, and each page's LOBs are fetched before
        // the next page replaces them, as their content comes through this proxy. The proxy is
        // closed afterwards.
        rowSet.addAll(this);
        //force lobs to be fetched on first pass  and add data into RowSet
        this.fetchAllRowSetLobs();

        while(this.nextPage())
        {
            rowSet.addAll(this);
            //force lobs to be fetched and add data into RowSet
            this.fetchAllRowSetLobs();
        }
        close();
        return rowSet;
    }
	@Override
	public boolean nextPage() throws SQLException{
	    checkNotClosed();
	    Object[] backup = backupRowsAndOffset();
        boolean  nextPageExist;
        try {
            // After beforeFirst the first page is treated as already read, so the next page starts
            // at rows.size().
            if (offset == -1 && currentRow == -1) offset = 0; // force offset to zero to indicate
            // that the first page was already fetched.
            fetchRows(offset + rows.size());

            if (rows.size() != 0){
                currentRow = 0;
                nextPageExist = true;
            } else {
                // An empty next page keeps the previous page and position instead of leaving the
                // proxy empty.
                restoreRowsAndOffset(backup);
                nextPageExist = false;
            }
            return nextPageExist;
        } catch (SQLException e) {
            restoreRowsAndOffset(backup);
            String errorMessage = e.getMessage();
            // The remote error about an invalid cursor position means there is no next page, not a
            // failure.
            if (errorMessage.indexOf("Failed to set cursor position to ") != -1) {
                return false;
            }
            throw e;
        }
            
	}
	
	@Override
	public boolean previousPage() throws SQLException{
        // offset -1 passes this test, and relative then reloads from the first row.
        if (offset == 0) return false;
        Object[] backup = backupRowsAndOffset();
		int toRow;
        boolean  previousPageExist;
        try {
            // compute the value to go to a row in previous page
            toRow = -currentRow;
            if (fetchSize > 0 && fetchSize < offset) {
                // go to the beginning of previous page
                toRow = toRow - fetchSize;
            } else {
                // go to the very first row.
                toRow = toRow - offset;
            }
            previousPageExist = relative(toRow);
            if (!previousPageExist) {
                restoreRowsAndOffset(backup);
            }
            return previousPageExist;
        } catch (SQLException e) {
            restoreRowsAndOffset(backup);
            throw e;
        }
            
	}
	
	/**
     * Saves the current rows, current row and offset before advancing to another page.
     * If the retrieval of the page fails, the previous values can be restored.
     * @return Values of rows, current row and offset.
     */
    private Object[] backupRowsAndOffset() {
		Object[] backup = new Object[3];
		// The list is copied because fetchRows clears and refills rows in place.
		backup[0] = new ArrayList(rows);
		backup[1] = Integer.valueOf(currentRow);
		backup[2] = Integer.valueOf(offset);
		return backup;
	}
	
	/**
     * Restores the rows, current row and offset saved before advancing to another page.
     * @param backup Values of rows, current row and offset.
     */
	private void restoreRowsAndOffset(Object[] backup) {
		rows = (List) backup[0];
		currentRow = ((Integer) backup[1]).intValue();
		offset = ((Integer) backup[2]).intValue();
	}
	
	/**
     * Checks whether the RowSetProxy is scrollable or not. Throws SQLException if it is forward-only.
     */
	private void checkIsScrollable() throws SQLException {
          if (!isScrollable) {
            throw new SQLException("RowSet is forward only.");
          }
  }

	private void checkNotClosed() throws SQLException {
            if (isClosed){
                throw new SQLException("RowSet is closed.");
            }   
        }


       	protected Object invokeRowSetMethodWithReturn(long hashId, String selector) throws SQLException 
        {
            return super.invokeMethodWithReturn(selector, new Object[]{hashId});
        }

	protected Object invokeRowSetBlobMethodWithReturn(long hashId, String methodName, Object[] params) throws  SQLException
	{
		return super.invokeMethodWithReturn("invokeRowSetBlobMethod", makeRowSetBlobMethodParmas(hashId, methodName, params));
	}
	
	protected void invokeRowSetBlobMethod(long hashId, String methodName, Object[] params) throws SQLException 
        {
		super.invokeMethod("invokeRowSetBlobMethod", makeRowSetBlobMethodParmas(hashId, methodName, params));
	}

	protected Object[] makeRowSetBlobMethodParmas(long hashId, String methodName, Object[] params) {
	        Object[] parmas = new Object[3];
                parmas[0] = Long.valueOf(hashId);
                parmas[1] = methodName;
                parmas[2] = params;
		return parmas;
	}

    @Override
    protected Object getCurrentPosition()
    {
        return new Object[] {Integer.valueOf(offset),  Integer.valueOf(currentRow)};
    }

    @Override
    protected void restoreCurrentPosition(Object object) throws SQLException
    {
        // The page is reloaded from the saved offset before the saved index within it is restored.
        absolute(((Integer) ((Object[]) object)[0]).intValue());
        currentRow = ((Integer) ((Object[]) object)[1]).intValue();
    }


}
