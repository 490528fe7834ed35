/*
 * Holds a mapping definition: source mapping objects, each with a distinct alias, one target, an
 * ordered list of mapping rules, validation flags, a default dataspace, a version number and an
 * opaque byte array. Source methods enforce alias uniqueness through MappingObject.getAlias, while
 * rule methods act as a plain ordered list with index-based editing.
 */
package com.alvitra.omf.mapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SemanticMap {

    /**
     * Public and non-final; SemanticMapRepositoryUtils reads it on every call, so changing it
     * redirects all repository operations.
     */
    public static String SEMANTIC_MAP_OBJECTS_NAMESPACE = "/mapper";

    private List<MappingObject> sources = new ArrayList<>();
    private MappingObject target = new MappingObject();
    private List<MappingRule> mappingRules = new ArrayList<>();

    private boolean  validateSource = false;
    private boolean  validateTarget = false;
    private String defaultDataspace = "TSPACE.SDS";

    private int version = 0;
    private byte[] ux = new byte[0];

    public boolean canValidateSource() {
        return validateSource;
    }

    public void setValidateSource(boolean validateSource) {
        this.validateSource = validateSource;
    }

    public boolean canValidateTarget() {
        return validateTarget;
    }

    public void setValidateTarget(boolean validateTarget) {
        this.validateTarget = validateTarget;
    }

    public String getDefaultDataspace() {
        return defaultDataspace;
    }

    public void setDefaultDataspace(String defaultDataspace) {
        this.defaultDataspace = defaultDataspace;
    }

    public List<MappingObject> getSources() {
        return sources;
    }

    /**
     * Checks the new list on its own for duplicate aliases before replacing the old list; two
     * sources with the same semantic type and no alias collide, because getAlias falls back to the
     * type.
     */
    public void setSources(List<MappingObject> sources) {
        Set<String> aliases = new HashSet<>();
        for(MappingObject obj : sources) {
            if(!aliases.add(obj.getAlias())) {
                throw new IllegalArgumentException("Sources with duplicate aliases are not allowed.");
            }
        }
        this.sources = sources;
    }

    /**
     * Compares the new alias against each stored source and throws before adding on the first
     * match.
     */
    public void addSource(MappingObject source) {
        Iterator<MappingObject> iter = sources.iterator();
        while(iter.hasNext()) {
            MappingObject obj = iter.next();
            if(obj.getAlias().equals(source.getAlias())) {
                throw new IllegalArgumentException("Mapping Object with alias '" + source.getAlias() + "' already added.");
            }
        }
        sources.add(source);
    }

    /**
     * Adds sources one at a time, so a duplicate in the middle throws after the earlier entries
     * have already been added.
     */
    public void addSources(List<MappingObject> sources) {
        sources.forEach(this::addSource);
    }

    /**
     * Removes only the first source with that alias and does nothing when none matches.
     */
    public void removeSource(String alias) {
        Iterator<MappingObject> iter = sources.iterator();
        while(iter.hasNext()) {
            MappingObject obj = iter.next();
            if(obj.getAlias().equals(alias)) {
                iter.remove();
                break;
            }
        }
    }

    public MappingObject getTarget() {
        return target;
    }

    public void setTarget(MappingObject target) {
        this.target = target;
    }

    public List<MappingRule> getMappingRules() {
        return mappingRules;
    }

    public void addMappingRule(MappingRule rule) {
        mappingRules.add(rule);
    }

    public void addMappingRules(List<MappingRule> rules) {
        mappingRules.addAll(rules);
    }

    public void removeMappingRule(MappingRule rule) {
        mappingRules.remove(rule);
    }

    public void clearMappingRules() {
        mappingRules.clear();
    }

    /**
     * Inserts at the given index and shifts later rules up; the index must be between 0 and the
     * current size.
     */
    public void addMappingRule(int ruleNumber, MappingRule rule) {
        mappingRules.add(ruleNumber, rule);
    }

    public void setMappingRules(List<MappingRule> rules) {
        mappingRules = rules;
    }

    /**
     * Removes by position, shifting later rules down.
     */
    public void removeMappingRule(int ruleNumber) {
        mappingRules.remove(ruleNumber);
    }

    /**
     * Swaps the first rule equal to old for nu at the same position, keeping rule order; nothing
     * happens when old is absent.
     */
    public void updateMappingRule(MappingRule old, MappingRule nu) {
        for(int i = 0; i < mappingRules.size(); i++) {
            if(mappingRules.get(i).equals(old)) {
                mappingRules.remove(i);
                mappingRules.add(i, nu);
                break;
            }
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns the stored array itself, an empty array by default.
     */
    public byte[] getUX() {
        return ux;
    }

    public void setUX(byte[] ux) {
        this.ux = ux;
    }
}
