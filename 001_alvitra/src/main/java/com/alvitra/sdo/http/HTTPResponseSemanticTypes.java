package com.alvitra.sdo.http;

import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class maintains a list of 0-N mappings between an HTTP status code or codes, a XPATH or JPATH like location string
 * and a SemanticType.
 * The basic data structure of the list is
 * {a set of status codes SC} - {map xpath=>type}
 * Where xpath or jpath is used to define the position in the XML or JSON response.
 * Multiple status codes can be combined in one key, separated by '|'.
 * The wildcard status code of * is allowed as well to specify the types for all status codes. A value of //
 * denotes the root element.
 */
public class HTTPResponseSemanticTypes
{

    // Map of status code - to a map of JSON path - to semantic type.
    private final Map<String, Map<String, String>> map;

    /**
     * The given map is kept by reference, not copied, so changes made through this class are
     * visible to the caller's map and the reverse.
     */
    public HTTPResponseSemanticTypes(Map<String, Map<String,String>> map)
    {
        this.map = map;
    }

    /**
     * Sets the given semanticType for the root element ('//'), for all status codes.
     * This the same as set('*', '//', semanticType).
     */
    public void set(String semanticType)
    {
        set("//", semanticType);
    }

    /**
     * Sets the given semanticType, for the specified spath, for all status codes.
     * This is the same as set('*', spath, semanticType).
     *
     * @param semanticType The semantic type to associate with the given spath.
     * @param spath The spath for which the semantic type is being defined.
     */
    public void set(String spath, String semanticType)
    {
        set("*", spath, semanticType);
    }

    /**
     * Sets the given semanticType, for the given statusCode, for the given spath.
     * statusCode can be a single HTTP status code (e.g. 200, 304, etc.), and comprise multiple codes separated by '|'
     * (ex. 200|400), or can be '*' for any status code.
     *
     * @param statusCodePattern The status code pattern for which the given type is being created.
     * @param jPathLike JPath like locator to the data item being defined by the given semanticType.
     * @param semanticType The semantic type to associate with the given spath.
     */
    public void set(String statusCodePattern, String jPathLike, String semanticType)
    {
        // Trimming normalises the key so " 200 | 400 " and "200|400" find the same entry.
        statusCodePattern = trimStatusCodePattern(statusCodePattern);

        Map<String,String> mapForStatusCode = this.map.get(statusCodePattern);
        // A miss on the exact key may still mean the code sits inside a compound key such as
        // "200|400".
        if(mapForStatusCode == null)
        {
            // statusCodePattern is not found in existing pattern keys but it could be part of a compound
            // pattern key. It is important not to ignore these occurrences. If it is part of a compound
            // pattern key then the hash map for whole pattern must be split up, otherwise the map will be
            // shared between multiple status codes
            List<String> codes = splitStatusCodes(statusCodePattern);
            // Each code gets a map of its own, so setting "200|404" writes the same entry into two
            // separate maps rather than one shared map.
            for(String code : codes)
            {
                // This call ensures that the value for that code is not null and is unique.
                mapForStatusCode = getOrCreateMapForStatusCodeAndRemoveFromCompound(code);

                // Only the split-off map changes. For "200|400" holding {a=X}, setting 200 moves
                // the old map to "400" and gives "200" a copy {a=X}, which then gets the new
                // entry.
                mapForStatusCode.put(jPathLike, semanticType);
            }
        }
        else
        {
            // An exact key match, compound or not, is updated in place, so every code in that key
            // sees the change.
            mapForStatusCode.put(jPathLike, semanticType);
        }
    }

    /**
     * Assigns the whole image of values in the statusCodeValues map for the given statusCode.
     * statusCode can be a single HTTP status code (e.g. 200, 304, etc.), and comprise multiple codes separated by '|'
     * (ex. 200|400), or can be '*' for any status code.
     *
     * @param statusCode
     * @param responseSemanticTypes
     */
    public void set(String statusCode, Map<String, String> responseSemanticTypes)
    {
        // Same normalisation as the three-argument set, so spacing around '|' does not create a
        // second key.
        statusCode = trimStatusCodePattern(statusCode);

        Map<String,String> mapForStatusCode = this.map.get(statusCode);
        if(mapForStatusCode == null)
        {
            // statusCodePattern is not found in existing pattern keys but it could be part of a compound
            // pattern key. It is important not to ignore these occurrences. If it is part of a compound
            // pattern key then the hash map for whole pattern must be split up, otherwise the map will be
            // shared between multiple status codes
            List<String> staticCodeCodes = splitStatusCodes(statusCode);
            for(String staticCodeSingle : staticCodeCodes)
            {
                // This call ensures that the value for that code is not null and is unique.
                mapForStatusCode = getOrCreateMapForStatusCodeAndRemoveFromCompound(staticCodeSingle);

                // Note: replace all existing elements with the given responseSemanticTypes.
                mapForStatusCode.clear();
                // The entries are copied in, so later changes to responseSemanticTypes do not
                // reach this object.
                mapForStatusCode.putAll(responseSemanticTypes);
            }
        }
        else
        {
            // An exact key match is replaced wholesale; spaths missing from the new map are
            // dropped.
            mapForStatusCode.clear();
            mapForStatusCode.putAll(responseSemanticTypes);
        }
    }

    /**
     * Sets the whole image of values in the statusCodeValues map for all status codes.
     *
     * @param statusCodeValues
     */
    public void set(Map<String, String> statusCodeValues)
    {
        set("*", statusCodeValues);
    }

    /**
     * Gets the semantic type for the root element ('//') for any status code ('*').
     *
     * @return the semantic type for the root element ('//') for any status ('*'), or null, if there is no such element.
     */
    public String get()
    {
        // "//" is the root-element spath described in the class comment.
        return get("//");
    }

    /**
     * Gets the semantic type for the given spath for any status code ('*').
     *
     * @param jPathLike JPath like locator of the item being retrieved.
     * @return the semantic type for the given spath for any status ('*'), or null, if there is no such element.
     */
    public String get(String jPathLike)
    {
        // Looks up the "*" entry. Because get falls back to "*", this is also what any code
        // without its own entry resolves to.
        return get("*", jPathLike);
    }

    /**
     * Gets the semantic type for the given spath, for the given statusCode, or, if there is no such element,
     * for status code ('*').
     *
     * @param statusCode The HTTP status code for which to find the semantic type for the given spath.
     * @param jPathLike The JPath like locator to get the semantic type for.
     * @return The semantic type for the given spath, for the given statusCode, or, if there is no such element,
     * for status code ('*'), or null, if no such element exists.
     */
    public String get(String statusCode, String jPathLike)
    {
        // Both a direct key and a compound key containing the code count as a match.
        Pair<String,Map<String,String>> mapForStatusCodePair = getMapForStatusCode(statusCode);
        if(mapForStatusCodePair == null)
        {
            // The fallback applies only when no key covers the code at all. If a key covers the
            // code but lacks jPathLike, the result is null and "*" is not consulted.
            mapForStatusCodePair = getMapForStatusCode("*");
        }

        if(mapForStatusCodePair != null)
        {
            // Entries are looked up by exact string; no path matching or normalisation is done on
            // jPathLike.
            return mapForStatusCodePair.second.get(jPathLike);
        }

        // Null means neither the code nor "*" has a mapping.
        return null;
    }

    /**
     * Removes all values associated with the given statusCodePattern.
     *
     * @param statusCodePattern The statusCodePattern to remove.
     */
    public void remove(String statusCodePattern)
    {
        // For one code, the code is first split out of any compound key, so removing it leaves the
        // other codes of that key untouched.
        List<String> statusCodes = splitStatusCodes(statusCodePattern);
        if(statusCodes.size() == 1)
        {
            // Get ot create, will result in only one element under statusCodePattern, as split up key
            // if necessary.
            getOrCreateMapForStatusCodeAndRemoveFromCompound(statusCodePattern);
        }

        // Remove under exact-match
        this.map.remove(statusCodePattern);

        // Remove under trimmed-match.
        statusCodePattern = trimStatusCodePattern(statusCodePattern);
        // The first remove uses the raw pattern and this one the trimmed pattern, so a key stored
        // in either form is removed.
        this.map.remove(statusCodePattern);
    }

    /**
     * Removes the single mapping of the given spath for the given statusCodePattern.
     *
     * @param statusCodePattern The status code pattern to remove - exactly.
     * @param spath The spath to remove from the under statusCodePattern.
     */
    public void remove(String statusCodePattern, String spath)
    {
        // This method prunes keys whose map becomes empty, so get then falls back to "*" for those
        // codes.
        Map<String,String> mapForStatusCode = null;

        List<String> statusCodes = splitStatusCodes(statusCodePattern);
        // A single code is split out of any compound key before editing, so its siblings keep the
        // spath.
        if(statusCodes.size() == 1)
        {
            // Get ot create, will result in only one element under statusCodePattern, as split up key
            // if necessary.
            mapForStatusCode = getOrCreateMapForStatusCodeAndRemoveFromCompound(statusCodePattern);
            mapForStatusCode.remove(spath);
            if(mapForStatusCode.size() == 0)
            {
                // Removing the last spath also removes the key, because an empty map would still
                // block the "*" fallback in get.
                this.map.remove(trimStatusCodePattern(statusCodePattern));
            }
        }
        else
        {
            // Each code of a compound pattern is split out and edited on its own, so the original
            // compound key ends up broken apart.
            for(String statusCode : statusCodes)
            {
                mapForStatusCode = getOrCreateMapForStatusCodeAndRemoveFromCompound(statusCode);
                mapForStatusCode.remove(spath);

                if(mapForStatusCode.size() == 0)
                {
                    // statusCode here is already trimmed by splitStatusCodes, so it matches the
                    // key that was created.
                    this.map.remove(statusCode);
                }
            }
        }
    }

    /**
     * Removes all mappings for all status codes.
     */
    public void removeAll()
    {
        // This clears the map passed to the constructor as well, since it is held by reference.
        this.map.clear();
    }

    /**
     * Returns a shallow copy of the internal map of status code patterns to spath keyed semantic types.
     *
     * @return A copy of the internal map being managed.
     */
    public Map<String, Map<String, String>> getMap()
    {
        // Only the outer map is copied; the inner maps are the live instances, so edits to them
        // change this object.
        return new HashMap<>(this.map);
    }

    /**
     * Returns a map that belongs to statusCode alone, creating an empty one under that key if none
     * exists. Other codes in a compound key keep the original instance.
     */
    private Map<String, String> getOrCreateMapForStatusCodeAndRemoveFromCompound(String statusCode)
    {
        // Callers may pass untrimmed input, so trimming here keeps keys consistent with what
        // splitStatusCodes produces.
        statusCode = trimStatusCodePattern(statusCode);

        // A "*" argument only matches the literal "*" key; it is not expanded to other codes.
        Pair<String,Map<String,String>> mapForStatusCodePair = getMapForStatusCode(statusCode);
        if(mapForStatusCodePair == null)
        {
            Map<String, String> mapForStatusCode = new HashMap<>();
            this.map.put(statusCode, mapForStatusCode);

            return mapForStatusCode;
        }
        else
        {
            // Is it a compound key?  If not - BINGO.
            List<String> mapForStatusCodeCodesList = splitStatusCodes(mapForStatusCodePair.first);
            // A single-code key already owns its map, so no split is needed.
            if(mapForStatusCodeCodesList.size() == 1)
            {
                return mapForStatusCodePair.second;
            }

            // *** This looks BIZZARE - but it is need to preserve that map instances cannot be shared
            //     by multiple keys!!
            // *** VERY IMPORTANT OTHERWISE MAP INSTANCES ARE SHARED!!!!!!!!!!!!
            // Index under new key - old key - retain order.
            this.map.remove(mapForStatusCodePair.first);
            // Example: with key "200|400|500" and code "400", the old map is kept under "200|500"
            // and a copy goes under "400".
            mapForStatusCodeCodesList.remove(statusCode);
            // The remaining codes keep the original instance, so callers holding it still see
            // their codes' data.
            this.map.put(joinStatusCodes(mapForStatusCodeCodesList), mapForStatusCodePair.second);

            // Create new index
            Map<String, String> mapForStatusCode = new HashMap<>(mapForStatusCodePair.second);
            // A shallow copy is enough because the values are immutable Strings.
            this.map.put(statusCode, mapForStatusCode);

            return mapForStatusCode;
        }
    }

    // Finds the map for the given status code, either under an exactly matching key or under a
    // compound key ('|' separated) that contains the status code. Returns the key found with its map.
    private Pair<String,Map<String,String>> getMapForStatusCode(String statusCodePattern)
    {
        // Trimmed for the same reason as in set, so "200 " matches the key "200".
        statusCodePattern = trimStatusCodePattern(statusCodePattern);

        // 1-simple lookup
        Map<String,String> mapForStatusCode = this.map.get(statusCodePattern);
        if(mapForStatusCode != null)
        {
            // Direct match
            return new Pair<String,Map<String,String>>(statusCodePattern, mapForStatusCode);
        }
        else
        {
            // 2- check for compound keys.
            final String finalStatusCode = statusCodePattern;
            // findAny over a map has no defined order. If a code appears in two compound keys,
            // which key is returned is not fixed, although the split logic keeps each code under
            // one key.
            Map.Entry<String,Map<String,String>> entry = this.map.entrySet().stream()
                    .filter((e) -> splitStatusCodes(e.getKey()).contains(finalStatusCode))
                    .findAny()
                    .orElse(null);
            if(entry!=null)
            {
                return new Pair<String,Map<String,String>>(entry.getKey(), entry.getValue());
            }
        }

        return null;
    }

    /**
     * Each part is trimmed, so " 200 | 400" gives ["200", "400"], which contains() relies on.
     */
    private List<String> splitStatusCodes(String statusCodePattern)
    {
        return StringUtils.split(statusCodePattern, '|')
                .stream()
                .map((s) -> s.trim())
                .collect(Collectors.toList());
    }

    /**
     * Codes are joined in list order with no spaces, matching the form trimStatusCodePattern
     * produces.
     */
    private String joinStatusCodes(List<String> codes)
    {
        return codes.stream().collect(Collectors.joining("|"));
    }

    /**
     * A null pattern throws NullPointerException at trim().
     */
    private String trimStatusCodePattern(String statusCodePattern)
    {
        return StringUtils.split(statusCodePattern.trim(), '|')
                .stream()
                .map((s) -> s.trim())
                .collect(Collectors.joining("|"));
    }
}
