/*
 * Keeps one registry of domain constraints and one of range constraints, and answers lookups and
 * value tests against them. A name is either simple ("a") or typed ("t.a"). ConstraintName splits
 * a name into these parts, and Values files simple names in one map and typed names in per-type
 * maps. Query names may use * or %, either alone to select a whole level or inside a part as a
 * regex wildcard. Additions and removals lock the store, while reads go straight to the concurrent
 * maps.
 */
package com.alvitra.lib.dispatcher;

import com.alvitra.lib.selector.SelectorInValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataConstraintStore implements SelectorInValues {

    /**
     * The model string labels the registry in its duplicate-name error messages.
     */
    protected Values<DomainConstraint> domains = new Values("Domain");
    protected Values<RangeConstraint> ranges = new Values("Range");

    /**
     * Registry for one kind of constraint: a dotless name sits in simpleValues, and a typed name
     * sits in typedValues under its type and then its name.
     */
    public static class Values<Constraint extends DataConstraint> {

        private String model;
        private Map<String,Constraint> simpleValues = new ConcurrentHashMap<>();
        private Map<String,Map<String,Constraint>> typedValues = new ConcurrentHashMap<>();

        Values(String model) {
            this.model = model;
        }

        /**
         * The checker runs before storing, so a duplicate throws and nothing is stored; with a
         * null checker an entry of the same name is replaced. Only the first two dotted parts are
         * kept, so "t.a.b" is stored as type "t", name "a".
         */
        public void addValue(Constraint value, UniquenessChecker uniquenessChecker)
          throws EventDispatcherException {
            ConstraintName name = ConstraintName.parseName(value.getName());
            if (uniquenessChecker != null) {
                uniquenessChecker.check(name);
            }
            if (name.isSimple()) {
                simpleValues.put(name.getName(), value);
            } else {
                Map<String, Constraint> typeValues = typedValues
                  .computeIfAbsent(name.getType(), key -> new ConcurrentHashMap<>());
                typeValues.put(name.getName(), value);
            }
        }

        /**
         * Takes an exact name with no wildcard handling, and returns the removed constraint or
         * null.
         */
        public Constraint removeValue(String fullName) {
            Constraint result = null;
            ConstraintName name = ConstraintName.parseName(fullName);
            if (name.isSimple()) {
                result = simpleValues.remove(name.getName());
            } else {
                Map<String,Constraint> typeValues = typedValues.get(name.getType());
                if (typeValues != null) {
                    result = typeValues.remove(name.getName());
                    // Drops a type group once its last entry is gone, so typedValues holds no
                    // empty groups.
                    if (typeValues.isEmpty()) {
                        typedValues.remove(name.getType());
                    }
                }
            }
            return result;
        }

        void clear() {
            simpleValues.clear();
            typedValues.clear();
        }

        /**
         * Returns a new list with simple constraints first, then each type group in map iteration
         * order.
         */
        List<Constraint> getValues() {
            List<Constraint> result = new ArrayList<>(simpleValues.values());
            typedValues.forEach((key, value) -> result.addAll(value.values()));
            return result;
        }

        /**
         * Lists only name parts without their type, so "t.a" and "u.a" both appear as "a".
         */
        List<String> listValues() {
            List<String> result = new ArrayList<>(simpleValues.keySet());
            typedValues.forEach((key, value) -> result.addAll(value.keySet()));
            return result;
        }

        /**
         * Not normalized, so "*" here is looked up as a literal name.
         */
        Constraint getValueByExactName(String fullName) {
            ConstraintName name = ConstraintName.parseName(fullName);
            if (name.isSimple()) {
                return simpleValues.get(name.getName());
            } else {
                Map<String,Constraint> typeValues = typedValues.get(name.getType());
                return typeValues != null ? typeValues.get(name.getName()) : null;
            }
        }

        /**
         * For example, "t%.*" gives the type regex "t.*?", which must match a whole type name, so
         * every constraint in each group whose type starts with "t" is returned. A dotless pattern
         * such as "*" searches only simple names.
         */
        List<Constraint> getValues(String pattern) {
            ConstraintName name = ConstraintName.parseNameAndNormalize(pattern);
            List<Constraint> result = new ArrayList<>();
            if (name.isSimple()) {
                getValuesByPattern(name.name, this.simpleValues, result);
            } else {
                List<Map<String,Constraint>> valuesByType = getValuesByType(name.type);
                valuesByType.forEach(values -> getValuesByPattern(name.name, values, result));
            }
            return result;
        }

        /**
         * True when at least one constraint selected by the pattern accepts the value; false if
         * none is selected.
         */
        boolean matchesValue(String fullName, Object value) {
            return matchesValue(ConstraintName.parseNameAndNormalize(fullName), value);
        }

        boolean matchesValue(ConstraintName name, Object value) {
            if (name.isSimple()) {
                return matchesValue(name.name, value, this.simpleValues);
            } else {
                List<Map<String,Constraint>> valuesByType = getValuesByType(name.type);
                return valuesByType.stream().anyMatch(values -> matchesValue(name.name, value, values));
            }
        }

        /**
         * A wildcard tests every entry, a regex tests entries whose key fully matches, and a plain
         * name tests only its exact entry; anyMatch stops at the first acceptance.
         */
        private boolean matchesValue(ConstraintName.Item name, Object value, Map<String,Constraint> values) {
            if (name.isWildcard) {
                return values.values().stream().anyMatch(constraint -> constraint.matchesValue(value));
            } else if (name.pattern != null) {
                return values.entrySet().stream()
                  .filter(entry -> name.pattern.matcher(entry.getKey()).matches())
                  .anyMatch(entry -> entry.getValue().matchesValue(value));
            } else {
                Constraint constraint = values.get(name.name);
                return constraint != null && constraint.matchesValue(value);
            }
        }

        /**
         * Same three cases as the value test, but appends the selected constraints instead of
         * testing them.
         */
        private void getValuesByPattern(
          ConstraintName.Item name, Map<String,Constraint> values, List<Constraint> result) {
            if (name.isWildcard) {
                result.addAll(values.values());
            } else if (name.pattern != null) {
                values.entrySet().stream()
                  .filter(entry -> name.pattern.matcher(entry.getKey()).matches())
                  .forEach(entry -> result.add(entry.getValue()));
            } else {
                Constraint constraint = values.get(name.name);
                if (constraint != null) {
                    result.add(constraint);
                }
            }
        }

        /**
         * A lone type wildcard also includes simpleValues, so "*.a" finds a simple "a" as well as
         * every typed "a". A regex keeps groups whose type fully matches, and a plain type yields
         * its one group or an empty list.
         */
        private List<Map<String,Constraint>> getValuesByType(ConstraintName.Item type) {
            if (type.isWildcard) {
                List<Map<String,Constraint>> result = new ArrayList<>();
                result.add(this.simpleValues);
                result.addAll(this.typedValues.values());
                return result;
            } else if (type.pattern != null) {
                return this.typedValues.entrySet().stream()
                  .filter(entry -> type.pattern.matcher(entry.getKey()).matches())
                  .map(Map.Entry::getValue)
                  .collect(Collectors.toList());
            } else {
                Map<String,Constraint> values = this.typedValues.get(type.name);
                return values != null ? Collections.singletonList(values) : Collections.emptyList();
            }
        }

        /**
         * Checks only the group the name would go to, so simple "a", "t.a" and "u.a" can coexist;
         * a type with no group yet always passes.
         */
        void checkUniqueness(ConstraintName name) throws EventDispatcherException {
            if (name.isSimple()) {
                checkUniqueness(name, this.simpleValues);
            } else {
                Map<String,Constraint> typeValues = this.typedValues.get(name.getType());
                if (typeValues != null) {
                    checkUniqueness(name, typeValues);
                }
            }
        }

        private void checkUniqueness(ConstraintName name, Map<String,Constraint> values)
          throws EventDispatcherException {
            if (values.containsKey(name.getName())) {
                throw new EventDispatcherException(model + " '" + name.getName() + "' already exists.");
            }
        }
    }

    /**
     * The type stays null for a simple name. normalize() sets each item's wildcard flag or regex,
     * and only query paths call it.
     */
    static class ConstraintName {

        private final static String ASTERISK = "*";
        private final static String PERCENT = "%";

        Item type;
        Item name;

        static class Item {

            String name;
            boolean isWildcard;
            Pattern pattern;

            Item(String name) {
                this.name = name;
            }
        }

        ConstraintName(String name) {
            this(null, name);
        }

        ConstraintName(String type, String name) {
            if (type != null) {
                this.type = new Item(type);
            }
            this.name = new Item(name);
        }

        /**
         * Callers check isSimple() first, since type is null for a simple name.
         */
        String getType() {
            return type.name;
        }

        String getName() {
            return name.name;
        }

        boolean isSimple() {
            return type == null;
        }

        static String toString(String type, String name) {
            return type + "." + name;
        }

        static ConstraintName parseName(String fullName) {
            String[] items = fullName.split("\\.");
            return items.length == 1 ?
              new ConstraintName(items[0]) : new ConstraintName(items[0], items[1]);
        }

        static ConstraintName parseNameAndNormalize(String fullName) {
            ConstraintName result = parseName(fullName);
            result.normalize();
            return result;
        }

        private void normalize() {
            if (type != null) {
                doNormalize(type);
            }
            doNormalize(name);
        }

        /**
         * Each * or % becomes a lazy ".*?" and other characters are copied unchanged, e.g. "ab%c"
         * becomes "ab.*?c", matching "abc" and "abxyc". A lone wildcard only sets the flag and
         * compiles nothing.
         */
        private void doNormalize(Item item) {
            if (isWildcard(item.name)) {
                item.isWildcard = true;
            } else if (containsWildcard(item.name)) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < item.name.length(); i++) {
                    char c = item.name.charAt(i);
                    if (c == ASTERISK.charAt(0) || c == PERCENT.charAt(0)) {
                        builder.append(".*?");
                    } else {
                        builder.append(c);
                    }
                }
                item.pattern = Pattern.compile(builder.toString());
            }
        }

        private static boolean isWildcard(String name) {
            return name.equals(ASTERISK) || name.equals(PERCENT);
        }

        private static boolean containsWildcard(String name) {
            return name.contains(ASTERISK) || name.contains(PERCENT);
        }
    }

    /**
     * Lets addValue take a duplicate check as a method reference such as domains::checkUniqueness.
     */
    private interface UniquenessChecker {
        void check(ConstraintName name) throws EventDispatcherException;
    }

    @Override
    public boolean matchesDomain(String domainName, Object value) {
        return domains.matchesValue(domainName, value);
    }

    /**
     * Builds through the overridable factory, then registers; on a duplicate name the exception
     * propagates and the new instance is not kept.
     */
    public DomainConstraint createDomain(String name, String description, Set<Object> values)
      throws EventDispatcherException {
        DomainConstraint result = createDomainInstance(name, description, values);
        addDomain(result);
        return result;
    }

    protected DomainConstraint createDomainInstance(String name, String description, Set<Object> values) {
        return new DomainConstraint(name, description, values);
    }

    protected synchronized void addDomain(DomainConstraint domain)
      throws EventDispatcherException {
        // The check and the put both run under the store's lock, so two synchronized additions of
        // one name cannot both pass.
        domains.addValue(domain, domains::checkUniqueness);
    }

    public synchronized DomainConstraint dropDomain(String name) {
        return domains.removeValue(name);
    }

    public DomainConstraint getDomain(String name) {
        return domains.getValueByExactName(name);
    }

    public List<DomainConstraint> getDomains() {
        return domains.getValues();
    }

    public List<DomainConstraint> getDomains(String pattern) {
        return domains.getValues(pattern);
    }

    public List<String> listDomains() {
        return domains.listValues();
    }

    @Override
    public boolean matchesRange(String rangeName, Object value) {
        return ranges.matchesValue(rangeName, value);
    }

    /**
     * Holds the store's lock across both creating and registering the range.
     */
    public synchronized RangeConstraint createRange(String name, String description, Object minValue, Object maxValue)
      throws EventDispatcherException {
        RangeConstraint result = createRangeInstance(name, description, minValue, maxValue);
        addRange(result);
        return result;
    }

    protected RangeConstraint createRangeInstance(String name, String description, Object minValue, Object maxValue)
      throws EventDispatcherException {
        return new RangeConstraint(name, description, minValue, maxValue);
    }

    protected synchronized void addRange(RangeConstraint range) throws EventDispatcherException {
        ranges.addValue(range, ranges::checkUniqueness);
    }

    public synchronized RangeConstraint dropRange(String name) {
        return ranges.removeValue(name);
    }

    public RangeConstraint getRange(String name) {
        return ranges.getValueByExactName(name);
    }

    public List<RangeConstraint> getRanges() {
        return ranges.getValues();
    }

    public List<RangeConstraint> getRanges(String pattern) {
        return ranges.getValues(pattern);
    }

    public List<String> listRanges() {
        return ranges.listValues();
    }

    protected synchronized void clear() {
        domains.clear();
        ranges.clear();
    }
}
