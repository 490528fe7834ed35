/*
 * Maps dot-separated filter strings to lists of objects and answers which objects are tagged by
 * filters matching a concrete dotted pattern. Filters without metacharacters go into a hash map
 * keyed by their exact text; the others are stored as a tree of FilterItem nodes, one level per
 * token, with children split by token kind. Lookups walk the tree breadth-first, keeping the set
 * of items reached so far and advancing it one pattern token at a time. Removal prunes bottom-up,
 * setting emptied lists, child maps and the root back to null, and isEmpty and hasChildItems
 * depend on that.
 */
package com.alvitra.lib.filter;

import com.alvitra.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterMap<T> {

    /**
     * FilterItem - Each instance of this inner class represents a single token position in the hierarchy
     * built from the inserted complex filters. Children are grouped by the kind of token leading to them,
     * and the objects list holds the objects of the filters that end at this item.
     *
     * note that a given FilterItem can have no tagged object, but just a set of descendants.
     */
    private static class FilterItem<T> {

        FilterItem<T> sharpChild = null; // child for '#' token

        FilterItem<T> wildcardChild = null; // child for '*' token

        WildcardMap<FilterItem<T>> negatedSharpedChilds = null; // '!' tokens containing '#'

        WildcardMap<FilterItem<T>> negatedWildcardedChilds = null; // '!' tokens containing '*'

        Map<String, FilterItem<T>> negatedSimpleChilds = null; // plain '!' tokens

        WildcardMap<FilterItem<T>> sharpedChilds = null; // tokens containing '#'

        WildcardMap<FilterItem<T>> wildcardedChilds = null; // tokens containing '*'

        /**
         * Children for plain tokens without metacharacters, looked up by exact token text.
         */
        Map<String, FilterItem<T>> simpleChilds = null;

        /**
         * Objects of the filters whose last token ends at this item; null rather than empty when
         * there are none, because removeComplex nulls the list once its last object goes.
         */
        List<T> objects = null;

        /**
         * A child map that empties is set back to null by removeComplex, so one null check per
         * field tells whether any branch remains.
         */
        boolean hasChildItems(){
            return (sharpChild != null || wildcardChild != null || negatedSharpedChilds != null ||
                    negatedWildcardedChilds != null || negatedSimpleChilds != null || sharpedChilds != null ||
                    wildcardedChilds != null || simpleChilds != null);
        }

        /**
         * An empty item holds nothing and can be unlinked from its parent; removeComplex passes
         * this fact up its recursion.
         */
        boolean isEmpty(){
            return (objects == null && !hasChildItems());
        }
    }


    //
    // simple filters mapping table
    //
    private Map<String, List<T> > simpleFilters = new HashMap<String, List<T>>();

    /**
     * Created lazily by the first putComplex and set back to null when removal empties it or on
     * clear, so null means no complex filters are stored.
     */
    private FilterItem<T> complexFiltersRoot = null; // root of the complex filters hierarchy


    public FilterMap(){

    }

    /**
     * Collects objects from both stores into a new list the caller owns: complex matches first,
     * then the exact-text entry. Returns null, not an empty list, when nothing matches, since a
     * result list is only allocated on the first hit. An object can appear more than once when
     * several stored filters match.
     */
    public List<T> get(String pattern){
        List<T> simpleResult = simpleFilters.get(pattern);
        List<T> result = null;

        if(complexFiltersRoot != null){
            List<FilterItem<T>> currentItems = new ArrayList<FilterItem<T>>();
            currentItems.add(complexFiltersRoot);

            List<T> complexResult = getComplex(pattern, currentItems);
            if(complexResult != null){
                if(simpleResult != null){
                    // complexResult was allocated by add, so appending to it leaves the stored
                    // lists untouched.
                    complexResult.addAll(simpleResult);
                }
                result = complexResult;
            }
            else if(simpleResult != null){
                // Copied so the caller cannot change the stored list through the result.
                result = new ArrayList<T>(simpleResult);
            }
        }
        else if(simpleResult != null){
            result = new ArrayList<>(simpleResult);
        }

        return result;
    }

    public void put(String filter, T object) throws FilterFormatException{
        checkNull(filter);

        // The string form is skipped because only the parsed filters are used here.
        put(new CompositeFilter(filter, false /*init string form*/), object);
    }

    /**
     * Each component Filter is routed by its own hasMetacharacters flag, so one composite can
     * spread over both stores; a component without metacharacters such as "a.b" is stored under
     * its exact text "a.b".
     */
    public void put(CompositeFilter compositeFilter, T object){
        for(Filter filter : compositeFilter.filters){
            if(!filter.hasMetacharacters){
                putSimple(filter.stringForm, object);
            }
            else{
                putComplex(filter.tokens, object);
            }
        }
    }

    public void remove(String filter, T object) throws FilterFormatException {
        checkNull(filter);

        remove(new CompositeFilter(filter, false /*init string form*/), object);
    }

    /**
     * Mirrors put: plain components leave the simple map, the others are pruned from the tree.
     * Removing an object that was never stored under that filter changes nothing.
     */
    public void remove(CompositeFilter compositeFilter, T object){
        for(Filter filter : compositeFilter.filters){
            if(!filter.hasMetacharacters){
                removeSimple(filter.stringForm, object);
            }
            else if(complexFiltersRoot != null){
                // True means the root itself ended empty, so the whole tree is dropped and isEmpty
                // stays correct.
                if (removeComplex(filter.tokens, object, complexFiltersRoot, 0)) {
                    complexFiltersRoot = null;
                }
            }
        }
    }

    // does any stored filter match the given pattern?
    public boolean contains(String pattern){
        // removeSimple drops a key once its list empties, so a present key means at least one
        // object is stored.
        boolean result = simpleFilters.containsKey(pattern);

        if(!result && complexFiltersRoot != null){
            List<FilterItem<T>> currentItems = new ArrayList<FilterItem<T>>();
            currentItems.add(complexFiltersRoot);

            return containsComplex(StringUtils.split(pattern, '.'), currentItems, 0);
        }

        return result;
    }

    // is any of the given filters stored here?
    public boolean containsFilter(String filter) throws FilterFormatException{
        checkNull(filter);

        // Tests whether one of the filters was itself stored, by exact text or identical token
        // path, not whether it matches anything: containsFilter("a.b") checks only the simple map,
        // so a stored wildcard filter is never found this way.
        return containsFilter(new CompositeFilter(filter, false /*init string form*/));
    }

    public boolean containsFilter(CompositeFilter compositeFilter) {
        for(Filter filter : compositeFilter.filters){
            if(!filter.hasMetacharacters){
                if(simpleFilters.containsKey(filter.stringForm)){
                    return true;
                }
            }
            else if(complexFiltersRoot != null){
                // containsFilterComplex starts from complexFiltersRoot without a null check, which
                // is why the root is tested first.
                if(containsFilterComplex(filter.tokens)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Relies on removeSimple dropping emptied keys and on remove nulling an emptied root.
     */
    public boolean isEmpty(){
        return (simpleFilters.isEmpty() && complexFiltersRoot == null);
    }

    public void clear(){
        simpleFilters.clear();
        complexFiltersRoot = null;
    }

    /**
     * Putting an object already in the list moves it to the end instead of adding a second copy;
     * List.remove compares with equals.
     */
    protected void putSimple(String filter, T object){
        List<T> objects = simpleFilters.get(filter);
        if(objects != null){
            objects.remove(object); // avoid duplication...
            objects.add(object);
        }
        else{
            objects = new ArrayList<>();
            objects.add(object);

            simpleFilters.put(filter, objects);
        }
    }

    /**
     * Walks the tree along the token list, creating each missing node or child map on the way,
     * then tags the node reached by the last token. The branch is chosen in a fixed order:
     * isSharp, isWildcard, then isNegated with hasSharp before hasWildcard, then hasSharp and
     * hasWildcard for plain tokens; removeComplex and containsFilterComplex test the flags in the
     * same order and must stay aligned. Example: tokens plain "a" then a bare wildcard create
     * root.simpleChilds["a"] and its wildcardChild, and the object goes into that child's list.
     */
    protected void putComplex(List<FilterToken> tokens, T object) {
        if (complexFiltersRoot == null) {
            complexFiltersRoot = new FilterItem<T>();
        }

        FilterItem<T> currentItem = complexFiltersRoot;
        for (FilterToken token : tokens) {
            if (token.isSharp) {
                if (currentItem.sharpChild == null) {
                    currentItem.sharpChild = new FilterItem<T>();
                }
                currentItem = currentItem.sharpChild;
            } else if (token.isWildcard) {
                if (currentItem.wildcardChild == null) {
                    currentItem.wildcardChild = new FilterItem<T>();
                }
                currentItem = currentItem.wildcardChild;
            } else if (token.isNegated) {
                if (token.hasSharp) {
                    if(currentItem.negatedSharpedChilds == null){
                        currentItem.negatedSharpedChilds = new WildcardMap<FilterItem<T>>('#');
                    }
                    // Children in a WildcardMap are stored under the token's literal name;
                    // getByKey fetches that exact entry, while get is what lookups use to match a
                    // pattern token.
                    if(!currentItem.negatedSharpedChilds.containsKey(token.name)){
                        currentItem.negatedSharpedChilds.put(token.name, new FilterItem<>());
                    }
                    currentItem = currentItem.negatedSharpedChilds.getByKey(token.name);
                } else if (token.hasWildcard) {
                    if(currentItem.negatedWildcardedChilds == null){
                        currentItem.negatedWildcardedChilds = new WildcardMap<FilterItem<T>>('*');
                    }
                    if(!currentItem.negatedWildcardedChilds.containsKey(token.name)){
                        currentItem.negatedWildcardedChilds.put(token.name, new FilterItem<>());
                    }
                    currentItem = currentItem.negatedWildcardedChilds.getByKey(token.name);
                } else {
                    if(currentItem.negatedSimpleChilds == null){
                        currentItem.negatedSimpleChilds = new HashMap<>();
                    }
                    if(!currentItem.negatedSimpleChilds.containsKey(token.name)){
                        currentItem.negatedSimpleChilds.put(token.name, new FilterItem<T>());
                    }
                    currentItem = currentItem.negatedSimpleChilds.get(token.name);
                }
            } else {
                if (token.hasSharp) {
                    if(currentItem.sharpedChilds == null){
                        currentItem.sharpedChilds = new WildcardMap<FilterItem<T>>('#');
                    }
                    if(!currentItem.sharpedChilds.containsKey(token.name)){
                        currentItem.sharpedChilds.put(token.name, new FilterItem<T>());
                    }
                    currentItem = currentItem.sharpedChilds.getByKey(token.name);
                } else if (token.hasWildcard) {
                    if(currentItem.wildcardedChilds == null){
                        currentItem.wildcardedChilds = new WildcardMap<FilterItem<T>>('*');
                    }
                    if(!currentItem.wildcardedChilds.containsKey(token.name)){
                        currentItem.wildcardedChilds.put(token.name, new FilterItem<>());
                    }
                    currentItem = currentItem.wildcardedChilds.getByKey(token.name);
                } else {
                    if(currentItem.simpleChilds == null) {
                        currentItem.simpleChilds = new HashMap<>();
                    }
                    if(!currentItem.simpleChilds.containsKey(token.name)){
                        currentItem.simpleChilds.put(token.name, new FilterItem<>());
                    }
                    currentItem = currentItem.simpleChilds.get(token.name);
                }
            }
        }

        // An empty token list tags the root itself.
        if(currentItem.objects == null){
            currentItem.objects = new ArrayList<>();
        }
        else {
            currentItem.objects.remove(object); // avoid duplication...
        }
        currentItem.objects.add(object);
    }

    /**
     * Drops the key once its list empties, keeping the rule that stored lists are never empty.
     */
    protected void removeSimple(String filter, T object) {
        Collection<T> objects = simpleFilters.get(filter);
        if(objects != null){
            objects.remove(object);
            if(objects.isEmpty()){
                simpleFilters.remove(filter);
            }
        }

    }

    /**
     * Recursive counterpart of putComplex: follows the same branch for the token at tokenIndex and
     * returns true only when currentItem ended with no objects and no children, so its caller can
     * unlink it. Each level then nulls its emptied child map and passes the signal on only if it
     * is empty too. A path that does not exist, or an object missing from the final list, yields
     * false with nothing changed.
     */
    protected boolean removeComplex(List<FilterToken> tokens, T object, FilterItem<T> currentItem, int tokenIndex) {
        if(tokenIndex < tokens.size()){
            // tokenIndex is advanced here so the recursive call works on the next token.
            FilterToken token = tokens.get(tokenIndex++);

            if(token.isSharp){
                if(currentItem.sharpChild != null){
                    if(removeComplex(tokens, object, currentItem.sharpChild, tokenIndex)){
                        // The child is unlinked before the emptiness check so isEmpty sees the
                        // updated state.
                        currentItem.sharpChild = null;
                        if(currentItem.isEmpty()){
                            return true;
                        }
                    }
                }
            }
            else if(token.isWildcard){
                if(currentItem.wildcardChild != null){
                    if(removeComplex(tokens, object, currentItem.wildcardChild, tokenIndex)){
                        currentItem.wildcardChild = null;
                        if(currentItem.isEmpty()){
                            return true;
                        }
                    }
                }
            }
            else if(token.isNegated) {
                if (token.hasSharp) {
                    if(currentItem.negatedSharpedChilds != null){
                        FilterItem<T> childItem = currentItem.negatedSharpedChilds.getByKey(token.name);
                        if(childItem != null){
                            if(removeComplex(tokens, object, childItem, tokenIndex)){
                                currentItem.negatedSharpedChilds.removeByKey(token.name);
                                if(currentItem.negatedSharpedChilds.isEmpty()){
                                    currentItem.negatedSharpedChilds = null;
                                }
                                if(currentItem.isEmpty()){
                                    return true;
                                }
                            }
                        }
                    }
                } else if (token.hasWildcard) {
                    if(currentItem.negatedWildcardedChilds != null){
                        FilterItem<T> childItem = currentItem.negatedWildcardedChilds.getByKey(token.name);
                        if(childItem != null){
                            if(removeComplex(tokens, object, childItem, tokenIndex)){
                                currentItem.negatedWildcardedChilds.removeByKey(token.name);
                                if(currentItem.negatedWildcardedChilds.isEmpty()){
                                    currentItem.negatedWildcardedChilds = null;
                                }
                                if(currentItem.isEmpty()){
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    if(currentItem.negatedSimpleChilds != null){
                        FilterItem<T> childItem = currentItem.negatedSimpleChilds.get(token.name);
                        if(childItem != null){
                            if(removeComplex(tokens, object, childItem, tokenIndex)){
                                currentItem.negatedSimpleChilds.remove(token.name);
                                if(currentItem.negatedSimpleChilds.isEmpty()){
                                    currentItem.negatedSimpleChilds = null;
                                }
                                if(currentItem.isEmpty()){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (token.hasSharp) {
                    if(currentItem.sharpedChilds != null){
                        FilterItem<T> childItem = currentItem.sharpedChilds.getByKey(token.name);
                        if(childItem != null){
                            if(removeComplex(tokens, object, childItem, tokenIndex)){
                                currentItem.sharpedChilds.removeByKey(token.name);
                                if(currentItem.sharpedChilds.isEmpty()){
                                    currentItem.sharpedChilds = null;
                                }
                                if(currentItem.isEmpty()){
                                    return true;
                                }
                            }
                        }
                    }
                } else if (token.hasWildcard) {
                    if(currentItem.wildcardedChilds != null){
                        FilterItem<T> childItem = currentItem.wildcardedChilds.getByKey(token.name);
                        if(childItem != null){
                            if(removeComplex(tokens, object, childItem, tokenIndex)){
                                currentItem.wildcardedChilds.removeByKey(token.name);
                                if(currentItem.wildcardedChilds.isEmpty()){
                                    currentItem.wildcardedChilds = null;
                                }
                                if(currentItem.isEmpty()){
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    if(currentItem.simpleChilds != null){
                        FilterItem<T> childItem = currentItem.simpleChilds.get(token.name);
                        if(childItem != null){
                            if(removeComplex(tokens, object, childItem, tokenIndex)){
                                currentItem.simpleChilds.remove(token.name);
                                if(currentItem.simpleChilds.isEmpty()){
                                    currentItem.simpleChilds = null;
                                }
                                if(currentItem.isEmpty()){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            // Reached when the path is missing or the child still holds something; no pruning
            // happens above this level.
            return false;
        }
        else if(currentItem.objects != null){
            currentItem.objects.remove(object);
            if(currentItem.objects.isEmpty()){
                currentItem.objects = null;
                if(!currentItem.hasChildItems()){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the stored list itself, not a copy, or null when the exact text is absent.
     */
    protected Collection<T> getSimple(String pattern){
        return simpleFilters.get(pattern);
    }

    /**
     * Splits the pattern at each '.' with indexOf instead of building a token list, feeding every
     * token to processToken with the items reached so far. Objects of children that end the match
     * early are gathered during the walk; objects of the items reached after the last token are
     * added at the end. Example: "a.b" gives token "a" with end 1, then "b" with end 3; end then
     * becomes 4, past the length 3, which ends the loop.
     */
    protected List<T> getComplex(String pattern, List<FilterItem<T>> currentItems){

        List<T> result = null;

        int iTokenBegin = 0;
        int iTokenEnd = 0;

        // advance the set of matched items token by token through the pattern
        while(iTokenEnd <= pattern.length()){
            iTokenEnd = pattern.indexOf('.', iTokenBegin);

            if(iTokenEnd < 0){
                // last token
                iTokenEnd = pattern.length();
            }

            List<FilterItem<T>> matchedItems = new ArrayList<>();
            result = processToken(pattern.substring(iTokenBegin, iTokenEnd), currentItems, matchedItems, result);

            // Returning early keeps whatever objects were already gathered from children that end
            // the match.
            if(!matchedItems.isEmpty()) {
                iTokenEnd += 1; // skip dot (if any)
                iTokenBegin = iTokenEnd;
                currentItems = matchedItems;
            }
            else{
                // no item matched this token
                return result;
            }
        }

        // gather any objects inside the currently matched items
        for(FilterItem<T> item : currentItems){
            // Only items reached after the final token count here, so a filter ending at an
            // earlier level does not match a longer pattern: tokens plain "a" then wildcard do not
            // match "a.b.c", because the wildcard child has no children for "c".
            if(item.objects != null){
                result = add(item.objects, result);
            }

        }

        return result;
    }

    /**
     * Matches one pattern token against every current item, appending next-level items to
     * matchedItems and adding straight into result the objects of children that end the match
     * here: a bare '#' child, '!' children containing '#', and children containing '#'. A bare '#'
     * child is only consulted while a further token is processed, so tokens plain "a" then '#'
     * match "a.b" at token "b" but do not match "a". One item can contribute through several
     * branches at once.
     */
    protected List<T> processToken(String token, List<FilterItem<T>> currentItems, List<FilterItem<T>> matchedItems, List<T> result){

        // gather subset of matched items for current token
        for(FilterItem<T> item : currentItems) {

            // specialized matching by '#' and '*' wildcard characters.
            if (item.sharpChild != null) {
                // consume pattern in one shot: no matched items!
                result = add(item.sharpChild.objects, result);
            }

            // A bare '*' child stands for exactly one token whatever its text, so it always joins
            // the next level.
            if (item.wildcardChild != null) {
                matchedItems.add(item.wildcardChild); // stateful fork by '*'
            }

            // generic branch matching

            // '!' combined with '#'
            if (item.negatedSharpedChilds != null) {
                // The objects of whatever getNegated returns are taken at once, so this kind of
                // child ends the match at this level like a bare '#'.
                List<FilterItem<T>> addedChilds = item.negatedSharpedChilds.getNegated(token);
                if(addedChilds != null){
                    for(FilterItem<T> addedChild : addedChilds){
                        result = add(addedChild.objects, result);
                    }
                }
            }

            // '!' combined with '*'
            if (item.negatedWildcardedChilds != null) {
                // These children advance to the next token, like a bare '*' child.
                List<FilterItem<T>> addedChilds = item.negatedWildcardedChilds.getNegated(token);
                if(addedChilds != null){
                    matchedItems.addAll(addedChilds);
                }
            }

            // '!'
            if (item.negatedSimpleChilds != null) {
                // Example: negated children "x" and "y" with token "x" advance only "y", and token
                // "z" advances both; removal happens on a copy, so the stored tree stays
                // unchanged.
                Map<String, FilterItem<T>> addedChilds = item.negatedSimpleChilds;
                // copy the map only when the current token has to be excluded
                if(item.negatedSimpleChilds.containsKey(token)){
                    addedChilds = new HashMap<>(item.negatedSimpleChilds);
                    addedChilds.remove(token);
                }

                // all other negated children match the current token
                matchedItems.addAll(addedChilds.values());
            }

            // '#' combined with other characters
            if (item.sharpedChilds != null) {
                // Uses get, not getByKey, so the token is matched against the stored keys;
                // matching children end here and only their objects are taken.
                List<FilterItem<T>> sharpedChildItems = item.sharpedChilds.get(token);
                if(sharpedChildItems != null) {
                    for(FilterItem<T> sharpedChild : sharpedChildItems) {
                        result = add(sharpedChild.objects, result);
                    }
                }
            }

            // '*'-wildcarded tokens
            if (item.wildcardedChilds != null) {
                List<FilterItem<T>> wildcardedChildItems = item.wildcardedChilds.get(token);
                if(wildcardedChildItems != null){
                    matchedItems.addAll(wildcardedChildItems);
                }
            }

            // finally, get possible advance child for current item
            if (item.simpleChilds != null) {
                // Exact text lookup, the same rule as the simple map but one level deeper.
                FilterItem<T> childItem = item.simpleChilds.get(token);
                if (childItem != null) {
                    matchedItems.add(childItem);
                }
            }
        }
        return result;
    }

    /**
     * Allocates the result on first use, so a lookup with no hits yields null; stored objects are
     * copied into the result list, which the caller owns.
     */
    protected List<T> add(List<T> objects, List<T> result){
        if(result == null){
            result = new ArrayList<T>();
        }
        result.addAll(objects);

        return result;
    }

    /**
     * Boolean form of getComplex over pre-split tokens, recursing once per token with the set of
     * matched items. It returns true at once when a current item has a bare '#' child, a '!' child
     * containing '#' for the token, or a child containing '#' that matches the token, without
     * checking that those children hold objects; otherwise, after the last token, some reached
     * item must hold objects.
     */
    protected boolean containsComplex(List<String> tokens, List<FilterItem<T>> currentItems, int tokenIndex){

        // Stays true only when all tokens were consumed; a token that matches nothing sets it
        // false and the answer is false.
        boolean status = true;

        // recursively consume tokens to advance through sub-trees
        if(tokenIndex < tokens.size()) {
            List<FilterItem<T>> matchedItems = new ArrayList<FilterItem<T>>();

            String token = tokens.get(tokenIndex++);
            for(FilterItem<T> item : currentItems){
                // '#' child item matches the rest of the pattern.
                if(item.sharpChild != null){
                    // consume pattern in one shot: no matched items!
                    return true;
                }

                // '*' child item matches the current token.
                if(item.wildcardChild != null){
                    matchedItems.add(item.wildcardChild); // stateful fork by '*'
                }

                // generic branch matching

                // '!' combined with '#'
                if (item.negatedSharpedChilds != null) {
                    List<FilterItem<T>> addedChilds = item.negatedSharpedChilds.getNegated(token);
                    if(addedChilds != null){
                        return true;
                    }
                }

                // '!' combined with '*'
                if (item.negatedWildcardedChilds != null) {
                    List<FilterItem<T>> addedChilds = item.negatedWildcardedChilds.getNegated(token);
                    if(addedChilds != null){
                        matchedItems.addAll(addedChilds);
                    }
                }

                // '!'
                if (item.negatedSimpleChilds != null) {
                    Map<String, FilterItem<T>> addedChilds = item.negatedSimpleChilds;
                    // copy the map only when the current token has to be excluded
                    if(item.negatedSimpleChilds.containsKey(token)){
                        addedChilds = new HashMap<>(item.negatedSimpleChilds);
                        addedChilds.remove(token);
                    }

                    // all other negated children match the current token
                    matchedItems.addAll(addedChilds.values());
                }

                // '#' combined with other characters
                if (item.sharpedChilds != null) {
                    List<FilterItem<T>> sharpedChildItems = item.sharpedChilds.get(token);
                    if(sharpedChildItems != null){
                        return true;
                    }
                }

                // '*'-wildcarded tokens
                if (item.wildcardedChilds != null) {
                    List<FilterItem<T>> wildcardedChildItems = item.wildcardedChilds.get(token);
                    if(wildcardedChildItems != null) {
                        matchedItems.addAll(wildcardedChildItems);
                    }
                }

                // finally, get possible advance child for current item
                if (item.simpleChilds != null) {
                    FilterItem<T> childItem = item.simpleChilds.get(token);
                    if (childItem != null) {
                        matchedItems.add(childItem);
                    }
                }
            }

            if(matchedItems.isEmpty()){
                // no item matched this token
                status = false;
            }
            else {
                // Recursion depth grows with the number of tokens in the pattern.
                return containsComplex(tokens, matchedItems, tokenIndex);
            }
        }

        // all tokens consumed: does any matched item hold objects?
        if(status){
            for(FilterItem<T> item : currentItems){
                if(item.objects != null){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Follows the tree by exact token kind and name, as putComplex built it, with no pattern
     * matching. A '#' token returns true as soon as a bare '#' child exists, ignoring later tokens
     * and whether that child holds objects; any other path must end at an item with objects.
     * Callers must ensure complexFiltersRoot is non-null, as containsFilter does.
     */
    protected boolean containsFilterComplex(List<FilterToken> tokens){

        FilterItem<T> currentItem = complexFiltersRoot;
        for (FilterToken token : tokens) {
            if (token.isSharp) {
                if (currentItem.sharpChild != null) {
                    return true;
                }
                else{
                    return false;
                }
            }
            else if (token.isWildcard) {
                if (currentItem.wildcardChild != null) {
                    currentItem = currentItem.wildcardChild;
                }
                else{
                    return false;
                }
            }
            else if (token.isNegated) {
                if (token.hasSharp) {
                    if(currentItem.negatedSharpedChilds != null && currentItem.negatedSharpedChilds.containsKey(token.name)){
                        currentItem = currentItem.negatedSharpedChilds.getByKey(token.name);
                    }
                    else{
                        return false;
                    }
                } else if (token.hasWildcard) {
                    if(currentItem.negatedWildcardedChilds != null && currentItem.negatedWildcardedChilds.containsKey(token.name)){
                        currentItem = currentItem.negatedWildcardedChilds.getByKey(token.name);
                    }
                    else{
                        return false;
                    }
                } else {
                    if(currentItem.negatedSimpleChilds != null && currentItem.negatedSimpleChilds.containsKey(token.name)){
                        currentItem = currentItem.negatedSimpleChilds.get(token.name);
                    }
                    else {
                        return false;
                    }
                }
            }
            else {
                if (token.hasSharp) {
                    if(currentItem.sharpedChilds != null && currentItem.sharpedChilds.containsKey(token.name)){
                        currentItem = currentItem.sharpedChilds.getByKey(token.name);
                    }
                    else{
                        return false;
                    }
                } else if (token.hasWildcard) {
                    if(currentItem.wildcardedChilds != null && currentItem.wildcardedChilds.containsKey(token.name)){
                        currentItem = currentItem.wildcardedChilds.getByKey(token.name);
                    }
                    else{
                        return false;
                    }
                } else {
                    if(currentItem.simpleChilds != null && currentItem.simpleChilds.containsKey(token.name)){
                        currentItem = currentItem.simpleChilds.get(token.name);
                    }
                    else {
                        return false;
                    }
                }
            }
        }

        return currentItem.objects != null;
    }

    /**
     * Runs before parsing so a null filter goes to FilterUtils.throwFilterFormatException instead
     * of into the CompositeFilter constructor.
     */
    static protected void checkNull(String filter) throws FilterFormatException {
        if(filter == null){
            FilterUtils.throwFilterFormatException(filter);
        }
    }
}
