/*
 * Holds keyed values for the scheduler in two lazily created maps: predefined values, loaded in
 * bulk and limited to simple scalar, decimal and date types, and dynamic values added one key at a
 * time through set. Reads look in the predefined map first and then the dynamic one. When set
 * changes a predefined key, checkValue keeps the new value compatible with the type of the stored
 * value. A key that is not predefined goes to the dynamic map after the scheduler's semantic type
 * check. The static flag freezes which keys may be set. Selector expressions read or test keys
 * through getValue.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.lib.selector.SelectorEvaluationException;
import com.alvitra.lib.selector.SelectorValueSource;
import com.alvitra.lib.selector.VariableSelectorExpression;
import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.enums.PropertyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Methods that read or change the maps are synchronized on the instance, so both maps are guarded
 * by this object's lock; each map stays null until it is first needed.
 */
public class Metaset extends AbstractSchedulerObject implements SelectorValueSource {
    /**
     * Entries are never null and must pass the type check in doAddPredefinedValue; set later keeps
     * each key's values compatible with the stored value's type.
     */
    private HashMap<String, Object> predefinedValues;
    /**
     * Keys added through set that are not predefined; a dynamic value is stored as given, without
     * the predefined type list.
     */
    private HashMap<String, Object> dynamicValues;

    /**
     * When true, set accepts only predefined keys, refusing even a key that already exists in the
     * dynamic map, and remove refuses predefined keys; dynamic keys can still be removed.
     */
    private boolean isStatic = false;

    /**
     * @sdk.exclude
     */
    Metaset(String metasetName, String author) {
        super(metasetName, author);
    }

    /**
     * Both the predefined and dynamic values of the source end up in this metaset's predefined
     * map, together with its static flag.
     */
    Metaset(String metasetName, Metaset original, String author) throws SchedulerException {
        super(metasetName, original, author);
        copyFields(original);
    }

    /**
     * The boolean argument becomes the static flag; no values are loaded.
     */
    Metaset(String metasetName, String author, boolean original) {
        super(metasetName, author);
        setStatic(original);
    }

    protected void update(Metaset original) throws SchedulerException {
        super.update(original);
        copyFields(original);
    }

    /**
     * getValues merges both maps of the source, so its dynamic keys become predefined here;
     * passing true clears the current predefined values first, so an update replaces them instead
     * of merging.
     */
    private void copyFields(Metaset metaset) throws SchedulerException {
        addPredefinedValues(metaset.getValues(), true);
        setStatic(metaset.isStatic);
    }

    /**
     * @sdk.title.en Methods related to tracking changes to the collection's
     * definition and values.
     */
    public boolean isStatic() {
        return isStatic;
    }

    void setStatic(boolean value) {
        this.isStatic = value;
    }

    /**
     * @sdk.title.en Methods related to getting and setting values of the
     * collection.
     */
    public synchronized void set(String key, Object value) throws SchedulerException {
        // A predefined key can be changed even on a static metaset, but its value can never become
        // null.
        if (predefinedValues != null && predefinedValues.containsKey(key)) {
            if (value == null) {
                throw new SchedulerException(6004, "Predefined key '" + key + "' cannot have null value.");
            }
            Object prevValue = predefinedValues.get(key);
            // A value of the same class is stored as given; otherwise checkValue converts or
            // rejects it, e.g. a Long sent for a Date key is stored as a Date at those
            // milliseconds.
            if (prevValue != null && !prevValue.getClass().equals(value.getClass())) {
                value = checkValue(key, prevValue, value);
            }
            predefinedValues.put(key, value);
        } else {
            if (isStatic) {
                throw new SchedulerException(6152, "New key '" + key + "' cannot be added to static Metaset.");
            }
            // A key that is new, or already dynamic, passes the scheduler's semantic type check
            // before it is stored; an existing dynamic value is simply overwritten.
            scheduler.checkSemanticType(key, value);
            initDynamicValues();
            dynamicValues.put(key, value);
        }
        // Reached only after a value was stored; each thrown case above skips the update
        // notification.
        onUpdate();
    }

    /**
     * @sdk.title.en Methods related to getting and setting values of the
     * collection.
     */
    public synchronized void remove(String key) throws SchedulerException {
        // Removing a key that is absent raises no error; when the dynamic map exists, onUpdate
        // still fires even though nothing was removed.
        if (existsPredefinedValue(key)) {
            if (isStatic) {
                throw new SchedulerException(6152, "Existing key '" + key + "' cannot be removed from static Metaset.");
            }
            predefinedValues.remove(key);
            onUpdate();
        } else if (dynamicValues != null) {
            dynamicValues.remove(key);
            onUpdate();
        }
    }

    /**
     * @sdk.title.en Methods related to getting and setting values of the
     * collection.
     */
    public synchronized Object get(String key) {
        // The predefined value wins over a dynamic one; null means the key is absent or its
        // dynamic value is null, and exists tells these apart.
        Object value = null;
        if (predefinedValues != null)
            value = predefinedValues.get(key);
        if (value == null && dynamicValues != null)
            value = dynamicValues.get(key);
        return value;
    }

    public synchronized boolean exists(String key) {
        return predefinedValues != null && predefinedValues.containsKey(key)
                || dynamicValues != null && dynamicValues.containsKey(key);
    }

    /**
     * A fresh list each time, so callers can change it without touching the map; empty when no map
     * exists yet.
     */
    public synchronized List<String> listPredefinedKeys() {
        return predefinedValues != null ?
                new ArrayList<String>(predefinedValues.keySet()) : new ArrayList<String>();
    }

    public synchronized List<String> listDynamicKeys() {
        return dynamicValues != null ?
                new ArrayList<String>(dynamicValues.keySet()) : new ArrayList<String>();
    }

    /**
     * Predefined keys come first, and a key held in both maps appears twice.
     */
    public synchronized List<String> listKeys() {
        List<String> keys = new ArrayList<String>();
        if (predefinedValues != null) keys.addAll(predefinedValues.keySet());
        if (dynamicValues != null) keys.addAll(dynamicValues.keySet());
        return keys;
    }

    public synchronized List<Object> listValues() {
        List<Object> values = new ArrayList<Object>();
        if (predefinedValues != null) values.addAll(predefinedValues.values());
        if (dynamicValues != null) values.addAll(dynamicValues.values());
        return values;
    }

    /**
     * The facet methods and toMap are aliases for the property and value getters below.
     */
    public Map<String, Object> getPredefinedFacets() {
        return getPredefinedProperties();
    }

    public Map<String, Object> getDynamicFacets() {
        return getDynamicProperties();
    }

    public Map<String, Object> getFacets() {
        return getValues();
    }

    public Map<String, Object> toMap() {
        return getValues();
    }

    /**
     * A null map is ignored, without clearing anything; a duplicate key or a bad value throws
     * partway through the loop and leaves the entries already added in place.
     */
    synchronized void addPredefinedValues(Map<String, Object> values, boolean initExisting) throws SchedulerException {
        if (values != null) {
            initPredefinedValues(initExisting);
            for (Map.Entry<String, Object> entry : values.entrySet())
                doAddPredefinedValue(entry.getKey(), entry.getValue());
        }
    }

    private void doAddPredefinedValue(String key, Object value) throws SchedulerException {
        if (existsPredefinedValue(key))
            throw new SchedulerException(6152, "Predefined value with key '" + key + "' already exists.");
        if (value == null)
            throw new SchedulerException("Null value for key '" + key + "'.");
        // Only these scalar, decimal and date types can be predefined; any other object is
        // rejected.
        if (!(value instanceof String)
                && !(value instanceof Boolean)
                && !(value instanceof Byte)
                && !(value instanceof Short)
                && !(value instanceof Integer)
                && !(value instanceof Long)
                && !(value instanceof Float)
                && !(value instanceof Double)
                && !(value instanceof BigDecimal)
                && !(value instanceof Date))
            throw new SchedulerException("Invalid value type for key '" + key + "'.");
        predefinedValues.put(key, value);
    }

    synchronized boolean existsPredefinedValue(String key) {
        return predefinedValues != null && predefinedValues.containsKey(key);
    }

    /**
     *  Returns a copy of the predefined values of this metaset.
     *
     *  @return Map of predefined properties. */
    public synchronized Map<String, Object> getPredefinedProperties() {
        // The map is copied, so callers cannot change the internal map; the value objects
        // themselves are shared.
        return predefinedValues != null ? new HashMap<String, Object>(predefinedValues) : new HashMap<String, Object>();
    }

    /**
     * Copies the predefined entries into the caller's map, overwriting entries that have the same
     * keys.
     */
    synchronized void getPredefinedProperties(Map<String, Object> values) {
        if (predefinedValues != null) values.putAll(predefinedValues);
    }

    public synchronized Map<String, Object> getDynamicProperties() {
        return dynamicValues != null ? new HashMap<String, Object>(dynamicValues) : new HashMap<String, Object>();
    }

    /**
     * Dynamic entries are applied last, so they override predefined entries with the same key; the
     * result is null, not an empty map, when neither map has been created.
     */
    public synchronized Map<String, Object> getValues() {
        Map<String, Object> values = null;
        if (predefinedValues != null)
            values = new HashMap<String, Object>(predefinedValues);
        if (dynamicValues != null)
            if (values == null)
                values = new HashMap<String, Object>(dynamicValues);
            else
                values.putAll(dynamicValues);
        return values;
    }

    /**
     * Passing true empties an existing map, so a reload replaces the previous predefined set.
     */
    private synchronized void initPredefinedValues(boolean clear) {
        initPredefinedValues();
        if (clear) predefinedValues.clear();
    }

    private synchronized void initPredefinedValues() {
        if (predefinedValues == null) predefinedValues = new HashMap<String, Object>();
    }

    private synchronized void initDynamicValues() {
        if (dynamicValues == null) dynamicValues = new HashMap<String, Object>();
    }

    /**
     * Called only when the stored and the new value differ in class; a Date key accepts a Date, or
     * a Long taken as epoch milliseconds.
     */
    private static Object checkValue(String key, Object prevValue, Object newValue) throws SchedulerException {
        if (prevValue instanceof Date) {
            if (newValue instanceof Date) return newValue;
            if (newValue instanceof Long) return new Date((Long) newValue);
            throw invalidValueException(key, "Date");
        }
        // The expected type comes from the stored value, so the first value fixes a key's type; a
        // validator failure becomes error 6152 naming that type.
        PropertyType type = PropertyType.resolveType(prevValue);
        try {
            return EventPropertyValidator.checkValue(type, newValue);
        } catch (SDOPropertyException e) {
            throw invalidValueException(key, type.name());
        }
    }

    private static SchedulerException invalidValueException(String key, String typeName) throws SchedulerException {
        return new SchedulerException(6152, "Invalid value type for key '" + key + "' (expected " + typeName + ").");
    }

    /**
     * @sdk.exclude Creates a copy of this scheduler object.
     */
    @Override
    public Metaset clone() {
        // HashMap.clone copies the entries but not the values, so the clone shares value objects
        // while its keys change independently of this metaset.
        Metaset clone = (Metaset)super.clone();
        clone.predefinedValues = predefinedValues != null ?
                (HashMap<String,Object>)predefinedValues.clone() : null;
        clone.dynamicValues = dynamicValues != null ?
                (HashMap<String,Object>)dynamicValues.clone() : null;
        return clone;
    }

    /**
     * Empty: no disabled check applies to a metaset.
     */
    @Override
    protected void checkDisabled() throws SchedulerException {
    }

    @Override
    protected void checkNameUniqueness(String metasetName) throws SchedulerException {
        // The name is checked against the scheduler's existing metasets; a clash raises error
        // 6154.
        if (scheduler.existsMetaset(metasetName))
            throw new SchedulerException(6154, toLogNameWithPrefix() + " already exists.");
    }

    /**
     * Empty: this class writes nothing to storage on update.
     */
    @Override
    protected void doUpdateInStorage() {
    }

    @Override
    public String toString() {
        Map<String, Object> properties = getValues();
        // A TreeMap sorts the entries by key, so the printed order is stable; nothing is appended
        // when getValues returns null.
        return super.toString() +
                (properties != null ? " " + new TreeMap<String, Object>(properties).toString() : "");
    }

    @Override
    public Object getValue(VariableSelectorExpression expression) throws SelectorEvaluationException {
        // An exists expression yields a Boolean presence test; any other expression yields the
        // stored value or null.
        return expression.forExists() ?
                exists(expression.getVariableName()) : get(expression.getVariableName());
    }

    @Override
    String toLogNameWithPrefix() {
        return toLogNameWithPrefix(getName());
    }

    /**
     * Static form for callers that hold only a name.
     */
    static String toLogNameWithPrefix(String name) {
        return "Metaset " + toLogName(name);
    }
}
