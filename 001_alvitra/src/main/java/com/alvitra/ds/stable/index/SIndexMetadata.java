package com.alvitra.ds.stable.index;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.utils.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Class that represents metadata for all SIndexes. In case SIndex needs more
 * metadata that can be added through this one, then it should extend it.
 *
 *
 */
public class SIndexMetadata {

    /**
     * All fields are captured once from the index at construction, so later changes to the index
     * are not reflected here.
     */
    private final String id;
    private final String name;
    private final boolean built;
    private final List<String> columns = new ArrayList<>();
    /**
     * Not final because getOrder fills it lazily when it is null.
     */
    private List<Order> order;
    private final int size;
    private final SIndexType type;
    private final boolean isUnique;
    private final boolean isPrimaryKey;

    /**
     * Copies the index state, keeping only column names so the metadata holds no reference to
     * Column objects.
     */
    public SIndexMetadata(final SIndex sIndex) {
        this.id = sIndex.getId();
        this.name = sIndex.getName();
        this.built = sIndex.isBuilt();
        for (final Column c : sIndex.getColumns()) {
            columns.add(c.name());
        }
        this.size = sIndex.size();
        this.type = sIndex.getType();
        this.isUnique = sIndex.isUnique();
        this.isPrimaryKey = sIndex.isPrimaryKey();
        // Copied into a new list so later changes to the index order list do not show here; this
        // throws if getOrder returns null.
        this.order = new ArrayList<>(sIndex.getOrder());
    }

    /**
     * Returns name of index
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Returns list of column names for which index is created
     *
     * @return
     */
    public List<String> getColumns() {
        return columns;
    }

    /**
     * Returns ID of index
     *
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * Return true if index is built, false otherwise
     *
     * @return
     */
    public boolean isBuilt() {
        return built;
    }

    /**
     * Return size of index
     *
     * @return
     */
    public int getSize() {
        return size;
    }

    /**
     * Return type of index
     *
     * @return
     */
    public SIndexType getType() {
        return type;
    }

    /**
     * Return if index is unuque
     *
     * @return
     */
    public boolean isUnique() {
        return isUnique;
    }

    /**
     * Return if index is primary key index
     *
     * @return
     */
    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    /**
     * Return List of order (ASC/DESC). If order is missing, return list of ASC
     * for all columns.
     *
     * @return
     */
    public List<Order> getOrder() {
        // Fallback for metadata without an order: one ASC per column, e.g. columns [a, b] give
        // [ASC, ASC]. It is cached after the first call.
        if (this.order == null) {
            this.order = columns.stream().map(c -> Order.ASC).collect(Collectors.toList());
        }
        return order;
    }

}
