/*
 * Records allow and deny rules for names, each mapped to a method mask. The key "*" means every
 * name, the value "*" means every method, and specific methods are upper-case and joined with "|",
 * as in "GET|POST". Exclusions are checked before inclusions, and an empty or absent inclusion map
 * allows everything not excluded. The include and exclude builders return this, so calls can be
 * chained.
 */
package com.alvitra.sef.network.http.server.swagger.dataspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AccessList {
    private Map<String, String> included;
    private Map<String, String> excluded;

    /**
     * True only for exactly one non-wildcard included name and no exclusions. getSingleName relies
     * on this to return that name.
     */
    public boolean isSingleName() {
        return (excluded == null || excluded.size() == 0) && included != null && included.size() == 1 && !included.containsKey("*");
    }

    public String getSingleName() {
        if (isSingleName())
            return included.keySet().stream().findAny().get();
        return null;
    }

    /**
     * Returns included names minus excluded names, or an empty list when inclusions are empty or
     * contain "*". Method masks are ignored.
     */
    public List<String> getExactNames() {
        List<String> exactNames = new ArrayList<>();
        if (included != null && included.size() > 0 && !included.containsKey("*")) {
            exactNames = new ArrayList<>(included.keySet());
            if (excluded != null) {
                exactNames.removeAll(excluded.keySet());
            }
        }
        return exactNames;
    }

    /**
     * Filters a caller's list. An excluded "*" empties it, otherwise excluded names are removed
     * and, unless "*" is included, only included names are kept. For [a, b, c] with excluded {b}
     * and included {a, b}, the result is [a].
     */
    public List<String> getExact(List<String> names) {
        List<String> exactNames = new ArrayList<>(names);
        if (excluded != null) {
            if (excluded.containsKey("*")) {
                exactNames.clear();
                return exactNames;
            }
            exactNames.removeAll(excluded.keySet());
        }
        if (included != null && !included.containsKey("*")) {
            exactNames = exactNames.stream().filter(d -> included.containsKey(d)).collect(Collectors.toList());
        }
        return exactNames;
    }

    /**
     * An included "*" counts as allow-all only with the mask "*". {"*": "GET"} is not all-allowed.
     */
    public boolean isAllAllowed() {
        return (excluded == null || excluded.size() == 0) && (included == null || included.size() == 0 || (included.containsKey("*") && included.get("*").equals("*")));
    }

    public boolean isAllowed(String name) {

        if (excluded != null) {
            if (excluded.containsKey("*") || excluded.containsKey(name))
                return false;
        }
        if (included != null && included.size() != 0) {
            if (!included.containsKey("*") && !included.containsKey(name))
                return false;
        }
        return true;
    }

    /**
     * A name passes if neither "*" nor the name is excluded for this method, and, when there are
     * inclusions, "*" or the name is included for it. With included {"orders": "GET|PUT"},
     * ("orders", "get") is allowed because the method is upper-cased, and ("orders", "POST") is
     * not.
     */
    public boolean isAllowed(String name, String method) {
        if (excluded != null) {
            if ((excluded.containsKey("*") && isMethodHere(excluded.get("*"), method)) || (excluded.containsKey(name) && isMethodHere(excluded.get(name), method))) {
                return false;
            }
        }
        if (included != null && included.size() != 0) {
            if ((!included.containsKey("*") || !isMethodHere(included.get("*"), method)) && (!included.containsKey(name) || !isMethodHere(included.get(name), method))) {
                return false;
            }
        }
        return true;
    }

    public boolean isExcluded(String name) {
        if (excluded != null) {
            if (excluded.containsKey("*") || excluded.containsKey(name))
                return true;
        }
        return false;
    }

    public boolean isExcluded(String name, String method) {
        if (excluded != null) {
            if ((excluded.containsKey("*") && isMethodHere(excluded.get("*"), method)) || (excluded.containsKey(name) && isMethodHere(excluded.get(name), method))) {
                return true;
            }
        }
        return false;
    }

    public AccessList include(String... names) {
        return include(Arrays.asList(names));
    }

    public AccessList include(List<String> names) {
        if (included == null) included = new HashMap<>();
        names.stream().forEach(name -> included.put(name, "*"));
        return this;
    }

    public AccessList includeWithMethod(String name, String method) {
        included = addTo(name, method, included);
        return this;
    }

    public AccessList exclude(String... names) {
        return exclude(Arrays.asList(names));
    }

    public AccessList exclude(List<String> names) {
        if (excluded == null) excluded = new HashMap<>();
        names.stream().forEach(name -> excluded.put(name, "*"));
        return this;
    }

    public AccessList excludeWithMethod(String name, String method) {
        excluded = addTo(name, method, excluded);
        return this;
    }

    /**
     * Merges a method into a name's mask. "GET" plus "post" gives "GET|POST". Adding "*" replaces
     * the mask, an existing "*" is kept, and a method already present by substring is not
     * repeated.
     */
    private Map<String, String> addTo(String name, String method, Map<String, String> map) {
        if (map == null) map = new HashMap<>();
        method = method.toUpperCase();
        String mask = map.get(name);
        if (mask != null) {
            if (method.equals("*")) {
                mask = method;
            } else if (!mask.equals("*") && !mask.contains(method)) {
                mask = mask + "|" + method;
            }
        } else {
            mask = method;
        }
        map.put(name, mask);
        return map;
    }

    /**
     * Matches by substring of the mask, so "PUT" is found in "GET|PUT".
     */
    private boolean isMethodHere(String mask, String method) {
        return mask.equals("*") || mask.contains(method.toUpperCase());
    }
}
