package com.alvitra.ds.schema.constraint;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.schema.table.Table;

/**
 * The part of a foreign key that both of its tables share: the referencing (ref) table, the
 * referenced (main) table, their columns and indexes, and the referential actions.
 */
public class ConstraintCore {

    public NameManager.ObjectName mainTableName;

    public Table mainTable;
    public int[] mainCols;
    public Index mainIndex;

    public Table refTable;
    public int[] refCols;
    public Index refIndex;

    public int deleteAction;
    public int updateAction;
    public int matchType;
}
