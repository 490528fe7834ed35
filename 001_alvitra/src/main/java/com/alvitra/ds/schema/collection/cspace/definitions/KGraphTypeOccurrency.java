/*
 * Min/max count range for an assertion rule, with factory methods for common shapes. toString
 * gives the compact text form used in DEFINE KGRAPH output. MAX marks an unbounded maximum.
 */
package com.alvitra.ds.schema.collection.cspace.definitions;

import com.alvitra.ds.stable.rplmethod.RPLMethod;

public class KGraphTypeOccurrency {
    private int minOccurs;
    private int maxOccurs;

    public final static int MAX = Integer.MAX_VALUE;

    /**
     * Values are stored as given, with no check that min is at most max or that either is
     * non-negative.
     */
    public KGraphTypeOccurrency(int minOccurs, int maxOccurs) {
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    @RPLMethod(description = "Creates occurency which defines exactly one association.")
    public static KGraphTypeOccurrency exact(int n) {
        return new KGraphTypeOccurrency(n, n);
    }

    @RPLMethod(description = "Creates occurency which defines min and max number of associations.")
    public static KGraphTypeOccurrency fromTo(int minOccurs, int maxOccurs) {
        return new KGraphTypeOccurrency(minOccurs, maxOccurs);
    }

    @RPLMethod(description = "Creates occurency which defines min number of associations.")
    public static KGraphTypeOccurrency from(int minOccurs) {
        // Uses Integer.MAX_VALUE, the same value as MAX, to mean no upper bound.
        return new KGraphTypeOccurrency(minOccurs,  Integer.MAX_VALUE);
    }

    @RPLMethod(description = "Creates occurency which defines max number of associations.")
    public static KGraphTypeOccurrency upTo(int maxOccurs) {
        return new KGraphTypeOccurrency(0, maxOccurs);
    }


    @Override
    public String toString() {
        // exact(2) prints (2: 2) and upTo(3) prints (0: 3). from(1) prints (1: N), since an
        // unbounded max shows as N.
        return "(" + minOccurs + ": " + (maxOccurs != Integer.MAX_VALUE ? maxOccurs : "N") + ")";
    }
}
