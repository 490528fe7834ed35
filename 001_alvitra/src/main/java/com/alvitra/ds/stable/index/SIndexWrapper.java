package com.alvitra.ds.stable.index;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.ds.stable.utils.Selection;

import java.util.List;

/**
 * Wrapper for SIndex wrapping each call to a parent SIndex (so all underline wrapped method invoked)
 *
 *
 */
public class SIndexWrapper implements SIndex{

    /**
     * Every method delegates straight to this index; the wrapper adds no state or checks of its
     * own.
     */
    private SIndex parent;

    /**
     * The parent is not checked for null, so a null parent fails only on the first delegated call.
     */
    public SIndexWrapper(SIndex parent){
        this.parent = parent;
    }


    /**
     * builds this index with order according to comparator
     */
    @Override
    public void build(){
        parent.build();
    }

    /**
     * builds index with only rows given in selection as a parameter.
     *
     * @param selection
     */
    @Override
    public void build(Selection selection){
        parent.build(selection);
    }

    /**
     * removes all data from this index and makes it not built.
     */
    @Override
    public void reset(){
        parent.reset();
    }

    /**
     * is True if index is alraedy built, false otherwise.
     *
     * @return
     */
    @Override
    public boolean isBuilt(){
        return parent.isBuilt();
    }

    /**
     * Get size of index data in memory.
     *
     * @return
     */
    @Override
    public long sizeInMemoryData(){
        return parent.sizeInMemoryData();
    }

    /**
     * get size of index data and index metadata in memory
     *
     * @return
     */
    @Override
    public long sizeInMemoryFull(){
        return parent.sizeInMemoryFull();
    }

    /**
     * method that returns type of this index.
     *
     * @return
     */
    @Override
    public SIndexType getType(){
        return parent.getType();
    }

    /**
     * get size of index (number of indexed elements withing index)
     *
     * @return
     */
    @Override
    public int size(){
        return parent.size();
    }

    /**
     * return is index is unique (meaning that every index row has only one
     * matching table row)
     *
     * @return
     */
    @Override
    public boolean isUnique(){
        return parent.isUnique();
    }

    /**
     * is this index a primary key index
     *
     * @return
     */
    @Override
    public boolean isPrimaryKey(){
        return parent.isPrimaryKey();
    }

    /**
     * Invalidates this index, meaning it needs to be rebuilt before being used.
     */
    @Override
    public void invalidate(){
        parent.invalidate();
    }

    /**
     * checks if this index is valid (if true then it does not need to be rebuilt
     * for using)
     *
     * @return
     */
    @Override
    public boolean isValid(){
        return parent.isValid();
    }

    /**
     * get name of this index.
     *
     * @return
     */
    @Override
    public String getName(){
        return parent.getName();
    }

    /**
     * rename index
     *
     * @param name
     */
    @Override
    public void rename(String name){
        parent.rename(name);
    }

    /**
     * retrieve list of columns for which index is built.
     *
     * @return
     */
    @Override
    public List<Column> getColumns(){
        return parent.getColumns();
    }

    /**
     * method to remove columns from index, If column does not exits, nothing
     * happends. Returns true if collumn existed, and is now removed, false
     * otherwise
     *
     * @param columnToRemove
     * @return
     */
    @Override
    public boolean removeColumn(Column columnToRemove){
        return parent.removeColumn(columnToRemove);
    }

    /**
     * return ID representing ID of this index
     *
     * @return
     */
    @Override
    public String getId(){
        return parent.getId();
    }

    /**
     * method to setup additional metadata from columns after deserialization of
     * index is done. Should be called before index is being used.
     *
     * @param table
     */
    @Override
    public void buildColumnsMetadata(SnapshotTable table){
        parent.buildColumnsMetadata(table);
    }

    /**
     * method to retrieve size of index on disk (Including any leftovers of
     * deleted index)
     *
     * @return
     */
    @Override
    public long sizeOnDisk(){
        return parent.sizeOnDisk();
    }

    /**
     * method to set size of index on disk. It is used when index is
     * deserialized.
     *
     * @param sizeOnDisk
     */
    @Override
    public void setSizeOnDisk(long sizeOnDisk){
        parent.setSizeOnDisk(sizeOnDisk);
    }

    /**
     * get order (order list) for index (not all indexes support order setting)
     *
     * @return
     */
    @Override
    public List<Order> getOrder(){
        return parent.getOrder();
    }

    /**
     * iterator for iterating over rowIndex
     *
     * @return
     */
    @Override
    public IntIterator iterator(){
        return parent.iterator();
    }

    /**
     * This method return reversed iterator for iterating backward
     *
     * @return
     */
    @Override
    public IntIterator reverseIterator(){
        return parent.reverseIterator();
    }

    /**
     * Column change notifications go to the parent unchanged, so the parent alone decides whether
     * to update or reset.
     */
    @Override
    public void onColumnDataRemoved(int dataIndex){
        parent.onColumnDataRemoved(dataIndex);
    }

    @Override
    public void onColumnDataAppended(int dataIndex){
        parent.onColumnDataAppended(dataIndex);
    }

    @Override
    public void onColumnDataChanged(int dataIndex){
        parent.onColumnDataChanged(dataIndex);
    }

    @Override
    public void onColumnDataCleared(){
        parent.onColumnDataCleared();
    }

    /**
     * Returns the parent node view, so the walk reads the parent internals and not the wrapper.
     */
    @Override
    public RowIndexNode getRowIndexNode(){
        return parent.getRowIndexNode();
    }

    /**
     * This method will try to make all internal structures as small as possible
     * (remove free space) but at the time great deal that it will still work as
     * index that is full
     */
    @Override
    public void trimToSize(){
        parent.trimToSize();
    }

    /**
     * This is internal method needs to be called when snapshot is in defrag. It
     * will make structure of index good.
     *
     * @param moveMap
     * @param withTrim
     */
    @Override
    public void defrag(int[] moveMap, boolean withTrim){
        parent.defrag(moveMap, withTrim);
    }

    /**
     * This method checks if provided index can be applied to specific columns.
     * If yes, then, it is good index (as input it is art of secondary view with
     * column list).
     *
     * @param columnNames
     * @return
     */
    @Override
    public boolean isGoodForColumns(String[] columnNames){
        return parent.isGoodForColumns(columnNames);
    }

    /**
     * check if this index is ordered acording to provided order list
     *
     * @param order
     * @return
     */
    @Override
    public boolean isOrder(Order[] order){
        return parent.isOrder(order);
    }
}
