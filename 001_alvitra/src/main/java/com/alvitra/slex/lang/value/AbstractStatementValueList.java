/*
 * Keeps an ordered list of named statement values, with typed add, get, exists and list methods
 * for modifiers, parameters, byte parameters, blocks and sets, plus printing of the whole list.
 * Each add appends through addValue, so duplicate names are allowed. Lookups scan in order by
 * exact name and return the first match. Typed getters never return null: for a missing name, or a
 * value of another kind, they return a new placeholder with present set to false, which print
 * skips. Because StatementBlockValue extends StatementModifierValue and StatementSetValue extends
 * StatementParameterValue, the modifier and parameter methods also see blocks and sets.
 */
package com.alvitra.slex.lang.value;

import java.util.ArrayList;
import java.util.List;

public class AbstractStatementValueList extends AbstractStatementValue {

    protected ArrayList<StatementValue> values = new ArrayList<StatementValue>();

    protected AbstractStatementValueList(String name) {
        super(name);
    }

    /**
     * addValue returns its argument, so the cast always holds.
     */
    public StatementModifierValue addModifier(StatementModifierValue modifier) {
        return (StatementModifierValue)addValue(modifier);
    }

    public StatementModifierValue addModifier(String name, String token) {
        return addModifier(new StatementModifierValue(name, token));
    }

    /**
     * The placeholder has an empty token and is not added to the list.
     */
    public StatementModifierValue getModifier(String name) {
        StatementValue modifier = getValue(name);
        if (modifier!=null && modifier instanceof StatementModifierValue) {
            return (StatementModifierValue)modifier;
        } else {
            StatementModifierValue result = new StatementModifierValue(name, "");
            result.setPresent(false);
            return result;
        }
    }

    /**
     * Also true for blocks, since they are modifiers.
     */
    public boolean existsModifier(String name) {
        StatementValue modifier = getValue(name);
        return modifier!=null && modifier instanceof StatementModifierValue;
    }

    /**
     * Names come in list order, and block names are included.
     */
    public List<String> listModifiers() {
        List<String> result = new ArrayList<String>();
        for (StatementValue v : values) {
            if (v instanceof StatementModifierValue) {
                result.add(v.getName());
            }
        }
        return result;
    }

    public StatementParameterValue addParameter(StatementParameterValue parameter) {
        return (StatementParameterValue)addValue(parameter);
    }

    public StatementParameterValue addParameter(String name, String value) {
        return addParameter(new StatementParameterValue(name, value));
    }

    /**
     * The placeholder has a null value. Sets are also returned here when the name matches.
     */
    public StatementParameterValue getParameter(String name) {
        StatementValue parameter = getValue(name);
        if (parameter!=null && parameter instanceof StatementParameterValue) {
            return (StatementParameterValue)parameter;
        } else {
            StatementParameterValue result = new StatementParameterValue(name, null);
            result.setPresent(false);
            return result;
        }
    }

    public StatementByteParameterValue addByteParameter(StatementByteParameterValue parameter) {
        return (StatementByteParameterValue)addValue(parameter);
    }

    public StatementByteParameterValue addByteParameter(String name, byte[] value) {
        return addByteParameter(new StatementByteParameterValue(name, value));
    }

    public StatementByteParameterValue getByteParameter(String name) {
        StatementValue parameter = getValue(name);
        if (parameter!=null && parameter instanceof StatementByteParameterValue) {
            return (StatementByteParameterValue)parameter;
        } else {
            StatementByteParameterValue result = new StatementByteParameterValue(name, null);
            result.setPresent(false);
            return result;
        }
    }
    
    /**
     * Only StatementParameterValue and its subclasses count.
     */
    public boolean existsParameter(String name) {
        StatementValue parameter = getValue(name);
        return parameter!=null && parameter instanceof StatementParameterValue;
    }

    public List<String> listParameters() {
        List<String> result = new ArrayList<String>();
        for (StatementValue v : values) {
            if (v instanceof StatementParameterValue) {
                result.add(v.getName());
            }
        }
        return result;
    }

    public StatementBlockValue addBlock(StatementBlockValue block) {
        return (StatementBlockValue)addValue(block);
    }

    /**
     * The placeholder has an empty token and no lines.
     */
    public StatementBlockValue getBlock(String name) {
        StatementValue block = getValue(name);
        if (block!=null && block instanceof StatementBlockValue) {
            return (StatementBlockValue)block;
        } else {
            StatementBlockValue result = new StatementBlockValue(name, "");
            result.setPresent(false);
            return result;
        }
    }

    public boolean existsBlock(String name) {
        StatementValue block = getValue(name);
        return block!=null && block instanceof StatementBlockValue;
    }

    public List<String> listBlocks() {
        List<String> result = new ArrayList<String>();
        for (StatementValue v : values) {
            if (v instanceof StatementBlockValue) {
                result.add(v.getName());
            }
        }
        return result;
    }

    public StatementSetValue addSet(StatementSetValue set) {
        return (StatementSetValue)addValue(set);
    }

    /**
     * The placeholder has no elements; a plain parameter with the same name is ignored.
     */
    public StatementSetValue getSet(String name) {
        StatementValue set = getValue(name);
        if (set!=null && set instanceof StatementSetValue) {
            return (StatementSetValue)set;

        } else {
            StatementSetValue result = new StatementSetValue(name);
            result.setPresent(false);
            return result;
        }
    }

    public boolean existsSet(String name) {
        StatementValue set = getValue(name);
        return set!=null && set instanceof StatementSetValue;
    }

    public List<String> listSets() {
        List<String> result = new ArrayList<String>();
        for (StatementValue v : values) {
            if (v instanceof StatementSetValue) {
                result.add(v.getName());
            }
        }
        return result;
    }

    public StatementValue addValue(StatementValue value) {
        // Recreates the list if a subclass set it to null.
        if (this.values==null) {
            this.values = new ArrayList<StatementValue>();
        }
        this.values.add(value);

        return value;
    }

    /**
     * Exact, case-sensitive match; the first one wins.
     */
    public StatementValue getValue(String name) {
        if (this.values!=null) {
            for(StatementValue v : this.values) {
                if (v.getName().equals(name)) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * An out-of-range or negative index gives null instead of throwing.
     */
    public StatementValue getValue(int i) {
        if (this.values!=null && i>=0 && i<this.values.size()) {
            return this.values.get(i);
        }
        return null;
    }

    public boolean existsValue(String name) {
        StatementValue value = getValue(name);
        return value!=null;
    }

    public List<String> listValues() {
        List<String> result = new ArrayList<String>();
        for (StatementValue v : values) {
            result.add(v.getName());
        }
        return result;
    }

    /**
     * Matches names ignoring case and removes only the first match.
     */
    public void removeValue(String name) {
        if (this.values!=null) {
            int index = 0;
            while(index<this.values.size() && !this.values.get(index).getName().equalsIgnoreCase(name)) {
                index++;
            }
            if (index<this.values.size()) {
                this.values.remove(index);
            }
        }
    }

    /**
     * Same count as size().
     */
    public int getValuesCount() {
        return values.size();
    }

    public void clear() {
        this.values.clear();
    }

    public int size() {
        return this.values.size();
    }

    public void addAll(StatementValueList list) {
        // Copies the references, so both lists then share the same value objects.
        values.addAll(list.values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        print(sb);
        return sb.toString();
    }

    /**
     * Prints nothing for an absent or non-printable list; otherwise each value prints itself,
     * separated by one space. An absent value prints nothing, but its separator still appears. For
     * example, a modifier with token "sort" followed by a parameter with value "name" gives "sort
     * name".
     */
    public void print(StringBuilder sb) {
        if (!isPresent()) {
            return;
        }

        if (!isPrintable()) {
            return;
        }

        // Values
        if (this.values!=null) {
            for (int i=0; i<this.values.size(); i++) {
                if (i!=0) {
                    sb.append(" ");
                }

                this.values.get(i).print(sb);
            }
        }
    }

}
