package com.alvitra.lib.filter;

import com.alvitra.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Map to store filter-object pairs where filter can be both with metacharacters and with simple text.
 * It uses Filter class to parse filter string.
 * If no metacharacters are presented, pair is stored in simple HashMap to increase access speed,
 * otherwise it is stored in the filter tree.
 */
public class FilterSingleMap<T> {
	private Map<String, T> simpleFilters = new HashMap<String, T>();
	private FilterItem<T> complexFiltersRoot = null;

	/**
	 * Get object to which either filter or filter about to which thisName is related.
	 * If filter has no metacharacters result is object of simple filter.
	 * If filter is presented and includes thisFilter than result is object of complex filter.
	 * 
	 * @param thisName
	 * @return	Object associated with filter that defines included pair to thisName
	 */
	public List<T> get(String thisName) {
		List<T> result = null;
		// Exact names are looked up in the hash map. Filters with metacharacters are then matched
		// against the tree, so one name can return several objects.
		T simpleResult = simpleFilters.get(thisName);
		if (simpleResult != null) {
			result = new ArrayList<T>();
			result.add(simpleResult);
		}
		
		if (complexFiltersRoot != null) {
			List<FilterItem<T>> currentItems = new ArrayList<FilterItem<T>>();
			currentItems.add(complexFiltersRoot);
			result = getComplex(thisName, currentItems, result);
		}
		// Returns null when nothing matched, never an empty list.
		return result;
	}

	/**
	 * Get object of exactly this filter.
	 * 
	 * @param thisFilter
	 * @return	Object associated with thisFilter pair or null if such pair does not exist.
	 * @throws FilterFormatException
	 */
	public T getByFilter(String thisFilter) throws FilterFormatException {
		return getByFilter(new Filter(thisFilter));
	}

	/**
	 * Get object associated with passed filter.
	 * 
	 * @param filter
	 * @return	Object associated with thisFilter pair or null if such pair does not exist.
	 */
	public T getByFilter(Filter filter) {
		// Filters without metacharacters are stored only in simpleFilters, so the map lookup alone
		// decides the answer.
		if (! filter.hasMetacharacters) {
			return simpleFilters.get(filter.stringForm);
		} else if (complexFiltersRoot != null) {
			return getByFilterComplex(filter.tokens);
		} else {
			return null;
		}
	}

	/**
	 * Store filter-object pair.
	 * 
	 * @param filterString, object
	 * @throws FilterFormatException
	 */
	public void put(String filterString, T object) throws FilterFormatException {
		put(new Filter(filterString), object);
	}

	/**
	 * Store filter-object pair.
	 * 
	 * @param filter, object
	 */
	public void put(Filter filter, T object) {
		if (! filter.hasMetacharacters) {
			putSimple(filter.stringForm, object);
		} else {
			putComplex(filter.tokens, object);
		}
	}

	/**
	 * Remove filter-object pair.
	 * 
	 * @param filterString
	 * @throws FilterFormatException
	 */
	public void remove(String filterString) throws FilterFormatException {
		remove(new Filter(filterString));
	}

	/**
	 * Remove filter-object pair.
	 * 
	 * @param filter
	 */
	public void remove(Filter filter) {
		if (! filter.hasMetacharacters) {
			removeSimple(filter.stringForm);
		} else if (complexFiltersRoot != null) {
			// A true result means the root became empty, so the tree is dropped and isEmpty stays
			// accurate.
			if (removeComplex(filter.tokens, complexFiltersRoot, 0))
				complexFiltersRoot = null;
		}
	}

	/**
	 * Determines whether this set contains at least one pair that filter includes thisName. 
	 * 
	 * @param thisName
	 * @return	true if thisName is included to at least one filter of storage filters. false otherwise.
	 */
	public boolean contains(String thisName) {
		boolean result = simpleFilters.containsKey(thisName);
		// The tree is searched only when no exact simple key matched.
		if (! result && complexFiltersRoot != null) {
			List<FilterItem<T>> currentItems = new LinkedList<FilterItem<T>>();
			currentItems.add(complexFiltersRoot);
			// contains splits on '.' through StringUtils, while get scans for dots itself. Both
			// treat the name as dot-separated levels.
			return containsComplex(StringUtils.split(thisName, '.'), currentItems, 0);
		}
		return result;
	}

	/**
	 * Determines whether this set contains pair with specified Filter object.
	 * 
	 * @param thisFilter string
	 * @return	true if thisFilter exists in this set. false otherwise.
	 * @throws FilterFormatException
	 */
	public boolean containsFilter(String thisFilter) throws FilterFormatException {
		return containsFilter(new Filter(thisFilter));
	}
	
	/**
	 * Determines whether this set contains pair with specified Filter object.
	 * 
	 * @param filter object
	 * @return	true if thisFilter exists in this set. false otherwise.
	 */
	
	public boolean containsFilter(Filter filter) {
		if (! filter.hasMetacharacters) {
			if (simpleFilters.containsKey(filter.stringForm)) {
				return true;
			}
		} else if (complexFiltersRoot != null) {
			if (containsFilterComplex(filter.tokens))
				return true;
		}
		return false;
	}
	
	/**
	 * isEmpty
	 * 
	 * @return true if there is no filters in this list.
	 */
	public boolean isEmpty() {
		return (simpleFilters.isEmpty() && complexFiltersRoot == null);
	}
	
	/**
	 * clear
	 * 
	 * Removes all filters.
	 */
	public void clear() {
		simpleFilters.clear();
		complexFiltersRoot = null;
	}

    /**
     * One tree node. Each branch kind has its own child field, and maps stay null until first
     * used. A node is removable only when it has no object and every child field is null.
     */
    private static class FilterItem<T> {
        FilterItem<T> sharpChild = null;
        FilterItem<T> wildcardChild = null;
        WildcardMap<FilterItem<T>> negatedSharpedChilds = null;
        WildcardMap<FilterItem<T>> negatedWildcardedChilds = null;
        Map<String, FilterItem<T>> negatedSimpleChilds = null;
        WildcardMap<FilterItem<T>> sharpedChilds = null;
        WildcardMap<FilterItem<T>> wildcardedChilds = null;
        Map<String, FilterItem<T>> simpleChilds = null;
        T object = null;
        
        boolean hasChildItems() {
        	return (sharpChild != null || wildcardChild != null || negatedSharpedChilds != null || negatedWildcardedChilds != null || negatedSimpleChilds != null ||
        	sharpedChilds != null || wildcardedChilds != null || simpleChilds != null);
        }
        
        boolean isEmpty() {
        	return (object == null && ! hasChildItems());
        }
    }
    
	/**
	 * Putting object associated with simple filter string. If filter string does not match simple filter, this method may cause inconsistence.
	 * 
	 * @param filter, object
	 */
    private void putSimple(String filter, T object) {
    	simpleFilters.put(filter, object);
    }

    /**
     * Putting object associated to tokens defined in filter string structure. It presumed that this method is called from this class only.
     *
     * @param tokens, object
     */
    private void putComplex(List<FilterToken> tokens, T object) {
    	// Nodes along the path are created on demand. Putting the same filter again overwrites the
    	// object at the final node.
    	if (complexFiltersRoot == null)
    		complexFiltersRoot = new FilterItem<T>();
		FilterItem<T> currentItem = complexFiltersRoot;
        for (FilterToken token : tokens) {
            if (token.isSharp) {        // A filter which matches any one-level name except absent
                if (currentItem.sharpChild == null)
                	currentItem.sharpChild = new FilterItem<T>();
                currentItem = currentItem.sharpChild;
            } else if (token.isWildcard) {      // A filter which matches any name except absent
                if (currentItem.wildcardChild == null)
                	currentItem.wildcardChild = new FilterItem<T>();
                currentItem = currentItem.wildcardChild;
            } else if (token.isNegated) {          // Negated prefix filter. May be metacharacter valued
            	if (token.hasSharp) {
                    if (currentItem.negatedSharpedChilds == null)
                        currentItem.negatedSharpedChilds = new WildcardMap<FilterItem<T>>('#');
                    if (! currentItem.negatedSharpedChilds.containsKey(token.name))
                        currentItem.negatedSharpedChilds.put(token.name, new FilterItem<T>());
                    currentItem = currentItem.negatedSharpedChilds.getByKey(token.name);
            	} else if (token.hasWildcard) {
                    if (currentItem.negatedWildcardedChilds == null)
                        currentItem.negatedWildcardedChilds = new WildcardMap<FilterItem<T>>('*');
                    if (! currentItem.negatedWildcardedChilds.containsKey(token.name))
                        currentItem.negatedWildcardedChilds.put(token.name, new FilterItem<T>());
                    currentItem = currentItem.negatedWildcardedChilds.getByKey(token.name);
            	} else {
	                if (currentItem.negatedSimpleChilds == null)
	                    currentItem.negatedSimpleChilds = new HashMap<String, FilterItem<T>>();
	                if (! currentItem.negatedSimpleChilds.containsKey(token.name))
	                    currentItem.negatedSimpleChilds.put(token.name, new FilterItem<T>());
	                currentItem = currentItem.negatedSimpleChilds.get(token.name);
            	}
            } else if (token.hasSharp) {            // Prefix to be filtered with metacharacter (one level match)
            	if (currentItem.sharpedChilds == null)
            		currentItem.sharpedChilds = new WildcardMap<FilterItem<T>>('#');
            	if (! currentItem.sharpedChilds.containsKey(token.name))
            		currentItem.sharpedChilds.put(token.name, new FilterItem<T>());
            	currentItem = currentItem.sharpedChilds.getByKey(token.name);
            } else if (token.hasWildcard) {      // Prefix to be filtered with metacharacter (many level match)
            	if (currentItem.wildcardedChilds == null)
            		currentItem.wildcardedChilds = new WildcardMap<FilterItem<T>>('*');
            	if (! currentItem.wildcardedChilds.containsKey(token.name))
            		currentItem.wildcardedChilds.put(token.name, new FilterItem<T>());
            	currentItem = currentItem.wildcardedChilds.getByKey(token.name);
            } else {
                if (currentItem.simpleChilds == null)
                    currentItem.simpleChilds = new HashMap<String, FilterItem<T>>();
                if (! currentItem.simpleChilds.containsKey(token.name))
                    currentItem.simpleChilds.put(token.name, new FilterItem<T>());
                currentItem = currentItem.simpleChilds.get(token.name);
            }
        }
        currentItem.object = object;
    }
    
    /**
     * Remove simple filter from filter list. This method is used by some other methods. If passed filter was not simple, this method may left set in inconsistence state.
     * 
     * @param filter
     */
    private void removeSimple(String filter) {
    	simpleFilters.remove(filter);
    }

    /**
     * Recursively removing tokens from filter tree
     *
     * @param tokens filter taken from input filter string
     * @param currentItem current node of filter tree
     * @param tokenIndex index of current part of filter tree
     */
    private boolean removeComplex(List<FilterToken> tokens, FilterItem<T> currentItem, int tokenIndex) {
    	// Tokens are read one level per call. After the last token, the recursion clears the
    	// object at the node reached.
    	if (tokenIndex < tokens.size()) {
	        FilterToken token = tokens.get(tokenIndex++);
	        if (token.isSharp) {        // A filter which matches any one-level name except absent
	        	if (currentItem.sharpChild != null) {
	        		// A true return means the child became empty, so it is detached. The parent
	        		// then reports itself as removable only if it is now empty too.
	        		if (removeComplex(tokens, currentItem.sharpChild, tokenIndex)) {
	        			currentItem.sharpChild = null;
	        			if (currentItem.isEmpty())
	        				return true;
	        		}
	        	}
	        } else if (token.isWildcard) {      // A filter which matches any sequence of names
	        	if (currentItem.wildcardChild != null) {
	        		if (removeComplex(tokens, currentItem.wildcardChild, tokenIndex)) {
	        			currentItem.wildcardChild = null;
	        			if (currentItem.isEmpty())
	        				return true;
	        		}
	        	}
	        } else if (token.isNegated) {          // Negated prefix filter. May be metacharacter valued
				if (token.hasSharp) {
		        	if (currentItem.negatedSharpedChilds != null) {
		        		FilterItem<T> childItem = currentItem.negatedSharpedChilds.getByKey(token.name);
		        		if (childItem != null && removeComplex(tokens, childItem, tokenIndex)) {
		        			currentItem.negatedSharpedChilds.removeByKey(token.name);
		        			// A branch map left empty is set back to null, because hasChildItems
		        			// treats any non-null map as holding children.
		        			if (currentItem.negatedSharpedChilds.isEmpty())
		        				currentItem.negatedSharpedChilds = null;
		        			if (currentItem.isEmpty())
		        				return true;
		        		}
		            }
				} else if (token.hasWildcard) {
		        	if (currentItem.negatedWildcardedChilds != null) {
		        		FilterItem<T> childItem = currentItem.negatedWildcardedChilds.getByKey(token.name);
		        		if (childItem != null && removeComplex(tokens, childItem, tokenIndex)) {
		        			currentItem.negatedWildcardedChilds.removeByKey(token.name);
		        			if (currentItem.negatedWildcardedChilds.isEmpty())
		        				currentItem.negatedWildcardedChilds = null;
		        			if (currentItem.isEmpty())
		        				return true;
		        		}
		            }
				} else {
		            if (currentItem.negatedSimpleChilds != null) {
		                FilterItem<T> childItem = currentItem.negatedSimpleChilds.get(token.name);
		                if (childItem != null && removeComplex(tokens, childItem, tokenIndex)) {
		            		currentItem.negatedSimpleChilds.remove(token.name);
		            		if (currentItem.negatedSimpleChilds.isEmpty())
		            			currentItem.negatedSimpleChilds = null;
		            		if (currentItem.isEmpty())
		        				return true;
		                }
		            }
				}
	        } else if (token.hasSharp) {            // Prefix to be filtered with metacharacter (one level match)
	        	if (currentItem.sharpedChilds != null) {
	        		FilterItem<T> childItem = currentItem.sharpedChilds.getByKey(token.name);
	        		if (childItem != null && removeComplex(tokens, childItem, tokenIndex)) {
	        			currentItem.sharpedChilds.removeByKey(token.name);
	        			if (currentItem.sharpedChilds.isEmpty())
	        				currentItem.sharpedChilds = null;
	        			if (currentItem.isEmpty())
	        				return true;
	        		}
	            }
	        } else if (token.hasWildcard) {      // Prefix to be filtered with metacharacter (many level match)
	        	if (currentItem.wildcardedChilds != null) {
	        		FilterItem<T> childItem = currentItem.wildcardedChilds.getByKey(token.name);
	        		if (childItem != null && removeComplex(tokens, childItem, tokenIndex)) {
	        			currentItem.wildcardedChilds.removeByKey(token.name);
	        			if (currentItem.wildcardedChilds.isEmpty())
	        				currentItem.wildcardedChilds = null;
	        			if (currentItem.isEmpty())
	        				return true;
	        		}
	            }
	        } else {
	            if (currentItem.simpleChilds != null) {
	                FilterItem<T> childItem = currentItem.simpleChilds.get(token.name);
	                if (childItem != null && removeComplex(tokens, childItem, tokenIndex)) {
		        		currentItem.simpleChilds.remove(token.name);
		        		if (currentItem.simpleChilds.isEmpty())
		        			currentItem.simpleChilds = null;
		        		if (currentItem.isEmpty())
		        			return true;
	                }
	            }
	        }
        } else {
        	// A node that still has children stays in the tree after its object is cleared. Only
        	// an empty leaf is reported upward for removal.
        	if (currentItem.object != null) {
        		currentItem.object = null;
        		if (! currentItem.hasChildItems())
        			return true;
        	}
        }
		return false;
	}

    /**
     * Getting objects of all filters(complex), matched to passed string
     * 
     * @param pattern, currentItems, result
     * @return	all complex filters included to pattern
     */
    private List<T> getComplex(String pattern, List<FilterItem<T>> currentItems, List<T> result) {
    	// Dots split the name into levels, and each pass walks one level down the tree. For "a.b"
    	// the first token is "a" (0..1) and the second is "b" (2..3). The loop ends once iTokenEnd
    	// passes the length, which happens after the last token has been handled.
    	int iTokenBegin = 0, iTokenEnd = 0;
    	while (iTokenEnd <= pattern.length()) {
    		// If the name has no dot, or on its last segment, indexOf returns -1 and the token
    		// runs to the end of the string.
    		iTokenEnd = pattern.indexOf('.', iTokenBegin);
    		if (iTokenEnd < 0)
    			iTokenEnd = pattern.length();
			List<FilterItem<T>> matchedItems = new ArrayList<FilterItem<T>>();
    		result = processToken(pattern.substring(iTokenBegin,iTokenEnd), currentItems, matchedItems, result);
    		// No node matched this level, so no deeper filter can match either. Objects already
    		// added for sharp children (one-level filters) are kept.
    		if (matchedItems.isEmpty())
    			return result;
    		currentItems = matchedItems;
    		iTokenBegin = iTokenEnd + 1;
    		// This step makes iTokenEnd exceed the length after the last segment, which stops the
    		// loop. Only a later indexOf can bring it back into range.
    		++iTokenEnd;
    	}
    	// Objects stored on nodes reached by the full name match it exactly at the last level.
    	for (FilterItem<T> item : currentItems) {
    		if (item.object != null) {
    			result = add(item.object, result);
    		}
    	}
    	return result;
    }

    /**
     * Getting objects of all filters(complex), matched to passed filter, called from getComplex method
     * 
     * @param token, currentItems, result
     * @return	all complex filters included by token and currentItems init of complexFiltersRoot
     */
    private List<T> processToken(String token, List<FilterItem<T>> currentItems, List<FilterItem<T>> matchedItems, List<T> result) {
		for (FilterItem<T> item : currentItems) {
			// A bare sharp child matches this one segment, so its object goes into the result
			// straight away. This adds the child's object even when it is null.
			if (item.sharpChild != null)
				result = add(item.sharpChild.object, result);
			// A wildcard child is carried to the next level rather than collected here, so the
			// name must still have more segments.
			if (item.wildcardChild != null)
				matchedItems.add(item.wildcardChild);
			if (item.negatedSharpedChilds != null) {
	            List<FilterItem<T>> addedChilds = item.negatedSharpedChilds.getNegated(token);
				if (addedChilds != null)
					for (FilterItem<T> addedChild: addedChilds)
						result = add(addedChild.object, result);
			}
			if (item.negatedWildcardedChilds != null) {
	            List<FilterItem<T>> addedChilds = item.negatedWildcardedChilds.getNegated(token);
				if (addedChilds != null)
					matchedItems.addAll(addedChilds);
			}
            // A negated simple child matches every token except its own name. The map is copied
            // before removal so the stored map is left untouched.
            if (item.negatedSimpleChilds != null) {
            	Map<String, FilterItem<T>> addedChilds = item.negatedSimpleChilds;
            	// With one negated entry "x" and token "y", that child is kept; with token "x", it
            	// is dropped.
            	if (item.negatedSimpleChilds.containsKey(token)) {
            		addedChilds = new HashMap<String, FilterItem<T>>(item.negatedSimpleChilds);
            		addedChilds.remove(token);
            	}
                matchedItems.addAll(addedChilds.values());
            }
	        // Sharped children end at this level, so their objects are added now. Wildcarded
	        // children, which span levels, go on to the next level instead.
	        if (item.sharpedChilds != null) {
	            List<FilterItem<T>> sharpedChildItems = item.sharpedChilds.get(token);
	            if (sharpedChildItems != null)
	            	for (FilterItem<T> sharpedChild : sharpedChildItems) {
	            		result = add(sharpedChild.object, result);
	            	}
	        }
	        if (item.wildcardedChilds != null) {
	            List<FilterItem<T>> wildcardedChildItems = item.wildcardedChilds.get(token);
	            if (wildcardedChildItems != null)
	            	matchedItems.addAll(wildcardedChildItems);
	        }
	        if (item.simpleChilds != null) {
	        	FilterItem<T> childItem = item.simpleChilds.get(token);
	        	if (childItem != null)
	        		matchedItems.add(childItem);
	        }
        }
		return result;
    }
    
    /**
     * The result list is created lazily, so get returns null when nothing matched.
     */
    private List<T> add(T object, List<T> result) {
    	if (result == null)
			result = new ArrayList<T>();
    	result.add(object);
    	return result;
    }
    
    /**
     * getByFilterComplex Getting objects associated with passed complex filter.
     * 
     * @param tokens
     * @return	objects(one-level) assicated with tokens or null if such object does not exist in the complexFiltersRoot
     */
    private T getByFilterComplex(List<FilterToken> tokens) {
		// When a token has no matching child, the walk stays on the current node instead of
		// stopping. The object returned can therefore belong to a shorter prefix of the filter.
		FilterItem<T> currentItem = complexFiltersRoot;
        for (FilterToken token : tokens) {
            if (token.isSharp) {        // A filter which matches any one-level name
                if (currentItem.sharpChild != null)
                	currentItem = currentItem.sharpChild;
            } else if (token.isWildcard) {      // A filter which matches any sequence of names
                if (currentItem.wildcardChild != null)
                	currentItem = currentItem.wildcardChild;
            } else if (token.isNegated) {          // Negated prefix filter. May be metacharacter valued
				if (token.hasSharp) {
		        	if (currentItem.negatedSharpedChilds != null && currentItem.negatedSharpedChilds.containsKey(token.name))
		        		currentItem = currentItem.negatedSharpedChilds.getByKey(token.name);
				} else if (token.hasWildcard) {
		        	if (currentItem.negatedWildcardedChilds != null && currentItem.negatedWildcardedChilds.containsKey(token.name))
		        		currentItem = currentItem.negatedWildcardedChilds.getByKey(token.name);
				} else {
		            if (currentItem.negatedSimpleChilds != null && currentItem.negatedSimpleChilds.containsKey(token.name))
		            	currentItem = currentItem.negatedSimpleChilds.get(token.name);
				}
	        } else if (token.hasSharp) {            // Prefix to be filtered with metacharacter (one level match)
	        	if (currentItem.sharpedChilds != null && currentItem.sharpedChilds.containsKey(token.name))
	        		currentItem = currentItem.sharpedChilds.getByKey(token.name);
	        } else if (token.hasWildcard) {      // Prefix to be filtered with metacharacter (many level match)
	        	if (currentItem.wildcardedChilds != null && currentItem.wildcardedChilds.containsKey(token.name))
	        		currentItem = currentItem.wildcardedChilds.getByKey(token.name);
	        } else {
	            if (currentItem.simpleChilds != null && currentItem.simpleChilds.containsKey(token.name))
	            	currentItem = currentItem.simpleChilds.get(token.name);
	        }
        }
        return currentItem.object;
	}

    /**
     * containsComplex Determines whether or not this set contains at least one filter that includes the name split into tokens. 
     * 
     * @param tokens, currentItems, tokenIndex
     * @return	true if the name is included in at least one of storage	filters
     */
    private boolean containsComplex(List<String> tokens, List<FilterItem<T>> currentItems, int tokenIndex) {
    	boolean status = true;
    	if (tokenIndex < tokens.size()) {
    		List<FilterItem<T>> matchedItems = new LinkedList<FilterItem<T>>();
    		String token = tokens.get(tokenIndex++);
    		for (FilterItem<T> item : currentItems) {
    			// Any bare sharp child under the current nodes means a filter matches this
    			// segment, so the method returns at once with no further checks.
    			if (item.sharpChild != null)
    				return true;
    			if (item.wildcardChild != null)
    				matchedItems.add(item.wildcardChild);
    			if (item.negatedSharpedChilds != null) {
                    List<FilterItem<T>> addedChilds = item.negatedSharpedChilds.getNegated(token);
    				if (addedChilds != null)
    					return true;
    			}
    			if (item.negatedWildcardedChilds != null) {
                    List<FilterItem<T>> addedChilds = item.negatedWildcardedChilds.getNegated(token);
    				if (addedChilds != null)
    					matchedItems.addAll(addedChilds);
    			}
                if (item.negatedSimpleChilds != null) {
                	Map<String, FilterItem<T>> addedChilds = item.negatedSimpleChilds;
                	if (item.negatedSimpleChilds.containsKey(token)) {
                		addedChilds = new HashMap<String, FilterItem<T>>(item.negatedSimpleChilds);
                		addedChilds.remove(token);
                	}
                    matchedItems.addAll(addedChilds.values());
                }
    	        if (item.sharpedChilds != null) {
    	            List<FilterItem<T>> sharpedChildItems = item.sharpedChilds.get(token);
    	            if (sharpedChildItems != null)
    		            return true;
    	        }
    	        if (item.wildcardedChilds != null) {
    	            List<FilterItem<T>> wildcardedChildItems = item.wildcardedChilds.get(token);
    	            if (wildcardedChildItems != null)
    	            	matchedItems.addAll(wildcardedChildItems);
    	        }
    	        if (item.simpleChilds != null) {
    	        	FilterItem<T> childItem = item.simpleChilds.get(token);
    	        	if (childItem != null)
    	        		matchedItems.add(childItem);
    	        }
            }
        
    		// No node was reached at this level, so no filter can include the name.
    		if (matchedItems.isEmpty())
    			return false;
    		// The recursion returns true only if a node at the final level holds an object. That
    		// result then flows back up through the status check below.
    		status = containsComplex(tokens, matchedItems, tokenIndex);
    	}
		// At an inner level, status comes from the deeper call, and this check returns true only
		// if a current node also holds an object. With no tokens left, status stays true, so the
		// check tests the nodes reached by the full name.
		if (status) {
			for (FilterItem<T> item : currentItems) {
				if (item.object != null)
					return true;
			}
		}
		return false;
    }

    /**
     * containsFilterComplex determines whether complex this filter is included in at least one of storage filters.
     * 
     * @param tokens
     * @return	true if passed complex filter is included (exactly this filter) in at least one of storage filters. false otherwise.
     */
    private boolean containsFilterComplex(List<FilterToken> tokens) {
		FilterItem<T> currentItem = complexFiltersRoot;
        for (FilterToken token : tokens) {
            if (token.isSharp) {        // A filter which matches any one-level name
                // A sharp token returns true as soon as a sharp child exists, without reading the
                // rest of the tokens or checking that any object is stored.
                if (currentItem.sharpChild != null)
                	return true;
            } else if (token.isWildcard) {      // A filter which matches any sequence of names
                if (currentItem.wildcardChild != null) {
                	currentItem = currentItem.wildcardChild;
                    continue;
                }
            } else if (token.isNegated) {          // Negated prefix filter. May be metacharacter valued
				if (token.hasSharp) {
		        	if (currentItem.negatedSharpedChilds != null && currentItem.negatedSharpedChilds.containsKey(token.name)) {
		        		currentItem = currentItem.negatedSharpedChilds.getByKey(token.name);
		                continue;
		        	}
				} else if (token.hasWildcard) {
		        	if (currentItem.negatedWildcardedChilds != null && currentItem.negatedWildcardedChilds.containsKey(token.name)) {
		        		currentItem = currentItem.negatedWildcardedChilds.getByKey(token.name);
		                continue;
		        	}
				} else {
		            if (currentItem.negatedSimpleChilds != null && currentItem.negatedSimpleChilds.containsKey(token.name)) {
		            	currentItem = currentItem.negatedSimpleChilds.get(token.name);
		                continue;
		            }
				}
	        } else if (token.hasSharp) {            // Prefix to be filtered with metacharacter (one level match)
	        	if (currentItem.sharpedChilds != null && currentItem.sharpedChilds.containsKey(token.name)) {
	        		currentItem = currentItem.sharpedChilds.getByKey(token.name);
	                continue;
	        	}
	        } else if (token.hasWildcard) {      // Prefix to be filtered with metacharacter (many level match)
	        	if (currentItem.wildcardedChilds != null && currentItem.wildcardedChilds.containsKey(token.name)) {
	        		currentItem = currentItem.wildcardedChilds.getByKey(token.name);
	                continue;
	        	}
	        } else {
	            if (currentItem.simpleChilds != null && currentItem.simpleChilds.containsKey(token.name)) {
	            	currentItem = currentItem.simpleChilds.get(token.name);
	                continue;
	            }
	        }
            // Each branch either moves down with continue or drops through to here. Any token with
            // no matching child ends the search with false.
            return false;
        }
        // A path that exists but holds no object is only an intermediate node, not a stored
        // filter.
        return currentItem.object != null;
    }

}
