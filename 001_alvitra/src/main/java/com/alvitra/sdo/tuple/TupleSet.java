/*
 * A list of key-value tuples that may hold several tuples with the same key. Lookups scan the
 * whole list and return every match in list order, and clone copies each tuple through its own
 * clone.
 */
package com.alvitra.sdo.tuple;

import com.alvitra.sdo.CloneableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class TupleSet extends ArrayList<Tuple> implements CloneableObject {

    /**
     * @return map of each key to its value; for repeated keys the last value wins.
     */
    public Map<Object,Object> toMap(){
        Map<Object,Object> r = new HashMap<>();
        forEach(tuple->r.put(tuple.getKey(), tuple.getValue()));
        return r;
    }

    /**
     * Returns an empty list, never null, when no tuple has the key.
     */
    public List<Object> get(Object key){
        return stream().filter(tuple -> tuple.equalsByKey(key))
                       .map(Tuple::getValue)
                       .collect(Collectors.toList());
    }

    /**
     * The result holds the same Tuple instances as this set, so changing one changes both.
     */
    public TupleSet getTuples(Object key){
        TupleSet t = new TupleSet();
        stream().filter(tuple -> tuple.equalsByKey(key))
                .forEach(t::add);
        return t;
    }


    public Set<Object> getKeys(){
        return stream().map(Tuple::getKey).collect(Collectors.toSet());
    }

    public Set<Object> getValues(){
        return stream().map(Tuple::getValue).collect(Collectors.toSet());
    }

    @Override
    public TupleSet clone() {
        TupleSet tupleSet = new TupleSet();
        forEach(t->tupleSet.add(t.clone()));
        return tupleSet;
    }

    /**
     * Uses Objects.equals, so a null key matches tuples whose key is null.
     */
    private static boolean equalsByKey(Tuple tuple, Object key){
        return Objects.equals(tuple.getKey(), key);
    }

}
