/*
 * Holds triples in insertion order as an ArrayList and derives views from them by one of the three
 * parts: subject, predicate or object. Each grouping, lookup, graph, comparison or diff passes a
 * part getter to a shared private helper, so the three public variants of each operation differ
 * only in the getter they pass. Nothing is cached, so every lookup rebuilds its grouping from the
 * current list. The diff methods return the triples found on one side only, matched either by
 * whole triple or by part.
 */
package com.alvitra.sdo.tuple;

import com.alvitra.sdo.CloneableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TripleSet extends ArrayList<Triple> implements CloneableObject {

    public TripleSet(){
        super();
    }

    /**
     * Shallow copy: the new list holds the same Triple instances as the argument, unlike clone.
     */
    public TripleSet(TripleSet tripleSet){
        super(tripleSet);
    }

    // parts

    public Set<Object> getSubjects(){
        return getPart(Triple::getSubject);
    }

    public Set<Object> getPredicates(){
        return getPart(Triple::getPredicate);
    }

    public Set<Object> getObjects(){
        return getPart(Triple::getObject);
    }

    /**
     * Distinct values of the chosen part; list order and duplicates are lost.
     */
    private Set<Object> getPart(Function<Triple,Object> func){
        return stream().map(func).collect(Collectors.toSet());
    }

    // transpose

    public Map<Object,TripleSet> toSubjectMap(){
        return toMap(Triple::getSubject);
    }

    public Map<Object,TripleSet> toPredicateMap(){
        return toMap(Triple::getPredicate);
    }

    public Map<Object,TripleSet> toObjectMap(){
        return toMap(Triple::getObject);
    }

    /**
     * Groups triples by the chosen part, and each group keeps its triples in list order. Example:
     * (a,p,x),(b,p,y),(a,q,z) grouped by subject gives a→[(a,p,x),(a,q,z)] and b→[(b,p,y)].
     */
    private Map<Object,TripleSet> toMap(Function<Triple,Object> keyFunc){
        Map<Object,TripleSet> result = new HashMap<>();
        forEach(triple -> result.computeIfAbsent(keyFunc.apply(triple),k->new TripleSet()).add(triple));
        return result;
    }

    public Map<Object, TupleSet> toSubjectTupleSet(){
        return toTupleSet(Triple::getSubject,Triple::getPredicate,Triple::getObject);
    }

    public Map<Object, TupleSet> toPredicateTupleSet(){
        return toTupleSet(Triple::getPredicate,Triple::getSubject,Triple::getObject);
    }

    public Map<Object, TupleSet> toObjectTupleSet(){
        return toTupleSet(Triple::getObject,Triple::getSubject,Triple::getPredicate);
    }

    /**
     * Works like toMap, but each grouped triple becomes a Tuple of its other two parts, with key
     * and value taken by the two extra getters in that order.
     */
    private Map<Object,TupleSet> toTupleSet(Function<Triple,Object> keyFunc, Function<Triple,Object> tupleKeyFunc, Function<Triple,Object> tupleValueFunc){
        Map<Object,TupleSet> result = new HashMap<>();
        forEach(triple -> result.computeIfAbsent(keyFunc.apply(triple),k->new TupleSet())
                .add(new Tuple(tupleKeyFunc.apply(triple),tupleValueFunc.apply(triple))));
        return result;
    }

    // get

    public TripleSet getSubject(String subject){
        return getSubjectTriples(subject);
    }

    /**
     * Rebuilds the whole subject grouping on every call and returns null, not an empty set, when
     * no triple has this subject.
     */
    public TripleSet getSubjectTriples(String subject){
        return toSubjectMap().get(subject);
    }

    /**
     * Returns null when the subject is absent; otherwise the tuples are (predicate, object) pairs
     * in list order.
     */
    public TupleSet getSubjectTuples(String subject){
        return toSubjectTupleSet().get(subject);
    }

    public TripleSet getObject(String object){
        return getObjectTriples(object);
    }

    public TripleSet getObjectTriples(String object){
        return toObjectMap().get(object);
    }

    public TupleSet getObjectTuples(String object){
        return toObjectTupleSet().get(object);
    }

    public TripleSet getPredicate(String predicate){
        return getPredicateTriples(predicate);
    }

    public TripleSet getPredicateTriples(String predicate){
        return toPredicateMap().get(predicate);
    }

    public TupleSet getPredicateTuples(String predicate){
        return toPredicateTupleSet().get(predicate);
    }

    // graph

    public Map<Object, Map<Object,Object>> toSubjectGraph(){
        return toGraph(Triple::getSubject,Triple::getPredicate,Triple::getObject);
    }

    public Map<Object, Map<Object,Object>> toPredicateGraph(){
        return toGraph(Triple::getPredicate,Triple::getSubject,Triple::getObject);
    }

    public Map<Object, Map<Object,Object>> toObjectGraph(){
        return toGraph(Triple::getObject,Triple::getSubject,Triple::getPredicate);
    }

    /**
     * Each inner map keeps one value per inner key, so when two triples share both the outer and
     * the inner part, the later one wins. Example: (a,p,x) then (a,p,y) by subject gives a→{p→y}.
     */
    private Map<Object,Map<Object,Object>> toGraph(Function<Triple,Object> keyFunc, Function<Triple,Object> mapKeyFunc, Function<Triple,Object> mapValueFunc){
        Map<Object,Map<Object,Object>> result = new HashMap<>();
        forEach(triple -> result.computeIfAbsent(keyFunc.apply(triple),k-> new HashMap<>()).put(mapKeyFunc.apply(triple),mapValueFunc.apply(triple)));
        return result;
    }

    // equals

    public boolean equalsBySubjects(TripleSet tripleSet){
        return equalsByPart(tripleSet,Triple::getSubject);
    }

    public boolean equalsByPredicates(TripleSet tripleSet){
        return equalsByPart(tripleSet,Triple::getPredicate);
    }

    public boolean equalsByObjects(TripleSet tripleSet){
        return equalsByPart(tripleSet,Triple::getObject);
    }

    /**
     * Compares the parts at the same positions, so order matters and sizes must match. Parts of
     * this set must not be null, since equals is called on them.
     */
    private boolean equalsByPart(TripleSet tripleSet, Function<Triple,Object> keyFunc){
        if(size() == tripleSet.size()){
            Iterator<Triple> iterator1 = iterator();
            Iterator<Triple> iterator2 = tripleSet.iterator();

            while(iterator1.hasNext()){
                if(!keyFunc.apply(iterator1.next()).equals(keyFunc.apply(iterator2.next())))
                    return false;
            }

            return true;
        }

        return false;
    }

    // diff

    public TripleSet diff(TripleSet tripleSet){
        // Symmetric difference that counts duplicates: each triple of this set cancels at most one
        // equal triple of the argument, matched by Triple.equals. Example: this [a,a,b] and
        // argument [a,c]: the first a removes a from the copy, the second a and b stay, then the
        // leftover c is appended, giving [a,b,c].
        LinkedList<Triple> list = new LinkedList<>(tripleSet);
        // The filter removes from the copy as a side effect, so it relies on running in sequence
        // over this list.
        TripleSet result = stream().filter(triple -> !list.remove(triple)).collect(Collectors.toCollection(TripleSet::new));
        result.addAll(list);

        return result;
    }

    public TripleSet diffBySubjects(TripleSet tripleSet){
        return diffByPart(tripleSet,TripleSet::toSubjectMap);
    }

    public TripleSet diffByPredicates(TripleSet tripleSet){
        return diffByPart(tripleSet,TripleSet::toPredicateMap);
    }

    public TripleSet diffByObjects(TripleSet tripleSet){
        return diffByPart(tripleSet,TripleSet::toObjectMap);
    }

    /**
     * Keeps whole groups: first the triples whose part value occurs only in this set, then those
     * whose part value occurs only in the argument. Example by subject: this {s1,s2} and argument
     * {s2,s3} gives all s1 triples of this plus all s3 triples of the argument; s2 triples drop
     * out even if they differ. Group order follows HashMap iteration, not list order.
     */
    private TripleSet diffByPart(TripleSet tripleSet, Function<TripleSet,Map<Object, TripleSet>> transposeFunc){
        Map<Object,TripleSet> map1 = transposeFunc.apply(this);
        Map<Object,TripleSet> map2 = transposeFunc.apply(tripleSet);

        // Removing each shared key from map2 here leaves map2 with only the argument's own keys
        // for the next step. Groups are never empty, so a null return means the key was absent.
        TripleSet result = map1.entrySet().stream().filter(e->map2.remove(e.getKey())==null).flatMap(e->e.getValue().stream()).collect(Collectors.toCollection(TripleSet::new));
        map2.values().forEach(result::addAll);

        return result;
    }

    // override

    @Override
    public TripleSet clone() {
        // Builds a new set from each triple's clone, unlike the copy constructor, which shares the
        // instances.
        TripleSet tripleSet = new TripleSet();
        forEach(t->tripleSet.add(t.clone()));
        return tripleSet;
    }

}
