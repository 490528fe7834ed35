/*
 * Exposes one fixed, process-wide method cache covering the summarizer, snapshot and column types,
 * filled once in a static initializer when this class is initialized. Each of the four lookups
 * forwards to the shared RPLMethodsCacheImpl, so every instance sees the same data and no call
 * adds classes. Each type is stored under its own key with its full inherited list, so exact
 * lookups work for each listed interface, implementation and wrapper, while the WithInherited
 * lookups collect across all registered subtypes of the class asked about.
 */
package com.alvitra.ds.stable.rplmethod;

import com.alvitra.ds.stable.aggregate.Summarizer;
import com.alvitra.ds.stable.columns.BooleanColumn;
import com.alvitra.ds.stable.columns.BooleanColumnImpl;
import com.alvitra.ds.stable.columns.BooleanColumnWrapper;
import com.alvitra.ds.stable.columns.CategoryColumn;
import com.alvitra.ds.stable.columns.CategoryColumnImpl;
import com.alvitra.ds.stable.columns.CategoryColumnWrapper;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.DateColumn;
import com.alvitra.ds.stable.columns.DateColumnImpl;
import com.alvitra.ds.stable.columns.DateColumnWrapper;
import com.alvitra.ds.stable.columns.DateTimeColumn;
import com.alvitra.ds.stable.columns.DateTimeColumnImpl;
import com.alvitra.ds.stable.columns.DateTimeColumnWrapper;
import com.alvitra.ds.stable.columns.DecimalColumn;
import com.alvitra.ds.stable.columns.DecimalColumnImpl;
import com.alvitra.ds.stable.columns.DecimalColumnWrapper;
import com.alvitra.ds.stable.columns.DoubleColumn;
import com.alvitra.ds.stable.columns.DoubleColumnImpl;
import com.alvitra.ds.stable.columns.DoubleColumnWrapper;
import com.alvitra.ds.stable.columns.FloatColumn;
import com.alvitra.ds.stable.columns.FloatColumnImpl;
import com.alvitra.ds.stable.columns.FloatColumnWrapper;
import com.alvitra.ds.stable.columns.IntColumn;
import com.alvitra.ds.stable.columns.IntColumnImpl;
import com.alvitra.ds.stable.columns.IntColumnWrapper;
import com.alvitra.ds.stable.columns.LongColumn;
import com.alvitra.ds.stable.columns.LongColumnImpl;
import com.alvitra.ds.stable.columns.LongColumnWrapper;
import com.alvitra.ds.stable.columns.ShortColumn;
import com.alvitra.ds.stable.columns.ShortColumnImpl;
import com.alvitra.ds.stable.columns.ShortColumnWrapper;
import com.alvitra.ds.stable.columns.StringColumn;
import com.alvitra.ds.stable.columns.StringColumnImpl;
import com.alvitra.ds.stable.columns.StringColumnWrapper;
import com.alvitra.ds.stable.columns.TimeColumn;
import com.alvitra.ds.stable.columns.TimeColumnImpl;
import com.alvitra.ds.stable.columns.TimeColumnWrapper;
import com.alvitra.ds.stable.table.Snapshot;
import com.alvitra.ds.stable.table.SnapshotSlice;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.table.SnapshotView;

import java.util.List;

public class SnapshotRPLMethodsCache implements RPLMethodsCache {
    /**
     * Static and shared by all instances; it is written only during static initialization, after
     * which it is only read through the synchronized lookups.
     */
    private static RPLMethodsCacheImpl cache = new RPLMethodsCacheImpl();
    static {
        // Each call reflects over its class independently of earlier calls, so the order of these
        // registrations changes no stored list; a listed class without annotated methods gets no
        // entry.
        cache.addMethodsForClass(Summarizer.class);

        cache.addMethodsForClass(Snapshot.class);
        cache.addMethodsForClass(SnapshotTable.class);
        cache.addMethodsForClass(SnapshotSlice.class);
        cache.addMethodsForClass(SnapshotView.class);

        // Interfaces, implementations and wrappers are listed separately because lookupMethod
        // matches the exact key only: asking with IntColumnImpl.class finds nothing unless
        // IntColumnImpl itself was registered.
        cache.addMethodsForClass(Column.class);
        cache.addMethodsForClass(BooleanColumn.class);
        cache.addMethodsForClass(BooleanColumnImpl.class);
        cache.addMethodsForClass(BooleanColumnWrapper.class);
        cache.addMethodsForClass(CategoryColumn.class);
        cache.addMethodsForClass(CategoryColumnImpl.class);
        cache.addMethodsForClass(CategoryColumnWrapper.class);
        cache.addMethodsForClass(StringColumn.class);
        cache.addMethodsForClass(StringColumnImpl.class);
        cache.addMethodsForClass(StringColumnWrapper.class);
        cache.addMethodsForClass(ShortColumn.class);
        cache.addMethodsForClass(ShortColumnImpl.class);
        cache.addMethodsForClass(ShortColumnWrapper.class);
        cache.addMethodsForClass(IntColumn.class);
        cache.addMethodsForClass(IntColumnImpl.class);
        cache.addMethodsForClass(IntColumnWrapper.class);
        cache.addMethodsForClass(LongColumn.class);
        cache.addMethodsForClass(LongColumnImpl.class);
        cache.addMethodsForClass(LongColumnWrapper.class);
        cache.addMethodsForClass(FloatColumn.class);
        cache.addMethodsForClass(FloatColumnImpl.class);
        cache.addMethodsForClass(FloatColumnWrapper.class);
        cache.addMethodsForClass(DoubleColumn.class);
        cache.addMethodsForClass(DoubleColumnImpl.class);
        cache.addMethodsForClass(DoubleColumnWrapper.class);
        cache.addMethodsForClass(DecimalColumn.class);
        cache.addMethodsForClass(DecimalColumnImpl.class);
        cache.addMethodsForClass(DecimalColumnWrapper.class);
        cache.addMethodsForClass(DateColumn.class);
        cache.addMethodsForClass(DateColumnImpl.class);
        cache.addMethodsForClass(DateColumnWrapper.class);
        cache.addMethodsForClass(DateTimeColumn.class);
        cache.addMethodsForClass(DateTimeColumnImpl.class);
        cache.addMethodsForClass(DateTimeColumnWrapper.class);
        cache.addMethodsForClass(TimeColumn.class);
        cache.addMethodsForClass(TimeColumnImpl.class);
        cache.addMethodsForClass(TimeColumnWrapper.class);
    }
    /**
     * Exact-class lookup; a class outside the list above, such as an unlisted subclass, yields an
     * empty list.
     */
    @Override
    public List<RPLMethodInfo> lookupMethod(Class<?> parent, String name) {
        return cache.lookupMethod(parent, name);
    }

    /**
     * Gathers matches from every registered class assignable to parent, so an interface parent
     * pulls in its registered implementations and the same method may come back several times.
     */
    @Override
    public List<RPLMethodInfo> lookupMethodWithInherited(Class<?> parent, String name) {
        return cache.lookupMethodWithInherited(parent, name);
    }

    @Override
    public List<RPLMethodInfo> listMethods(Class<?> parent) {
        return cache.listMethods(parent);
    }

    /**
     * The returned list is new on each call, but its RPLMethodInfo elements are the stored ones.
     */
    @Override
    public List<RPLMethodInfo> listMethodsWithInherited(Class<?> parent) {
        return cache.listMethodsWithInherited(parent);
    }
}
