/*
 * Represents a dotted repository name as an ordered list of string components bound to a
 * ReferenceContext, and implements the javax.naming Name operations on that list. Parsing splits
 * on '.', and every insertion path runs checkComponentName, so no component can hold '.' or '/'.
 * Comparison and the prefix and suffix tests look at the context namespace as well as the
 * components, and toString puts the context before the dotted name. The type, name and extension
 * accessors read fixed positions in the component list.
 */
package com.alvitra.repository.namespace;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.object.ReferenceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.Name;

public class EntityName implements IEntityName {

    private List<String> components = new ArrayList<String>();

    private ReferenceContext context;

    public EntityName() {
        this.context = ReferenceContext.NULL;
    }

    /**
     * An empty string yields no components, which avoids the single empty component that "".split
     * would give. String.split drops trailing empties, so "a.b." becomes [a, b], while "a..b"
     * keeps an empty middle component. Because split has already removed the dots, the check here
     * can only reject '/'.
     */
    public EntityName(String n) throws InvalidNameException {
        if (n.length() > 0) {
            for (String comp : n.split("\\.")) {
                checkComponentName(comp);

                components.add(comp);
            }
        }
        this.context = ReferenceContext.NULL;
    }

    /**
     * Parses the name under the NULL context first, then replaces that context with the given one.
     */
    public EntityName(ReferenceContext context, String n) throws InvalidNameException {
        this(n);
        this.context = context;
    }

    private void checkComponentName(String component)
            throws InvalidNameException {

        if (component.contains(".") || component.contains("/"))
            throw new InvalidNameException(
                    "'.' and '/' characters are not allowed in component name: '"
                            + component + "'");
    }


    public EntityName add(int position, String component)
            throws InvalidNameException {
        checkComponentName(component);
        components.add(position, component);
        return this;
    }


    public EntityName add(String component) throws InvalidNameException {
        checkComponentName(component);
        components.add(component);
        return this;
    }


    /**
     * A name that carries a non-NULL context is refused outright. Components are checked one at a
     * time, so an invalid one throws after the earlier components have already been appended.
     */
    public EntityName addAll(Name suffix)
            throws InvalidNameException {
        if (suffix instanceof IEntityName
                && !((IEntityName) suffix).getReferenceContext().equals(ReferenceContext.NULL))
            throw new InvalidNameException(
                    "Addition of entity names with non-empty reference context is not supported");

        for (int i = 0; i < suffix.size(); i++) {
            String comp = suffix.get(i);
            checkComponentName(comp);
            components.add(comp);
        }
        return this;
    }


    public EntityName addAll(int position, Name n)
            throws InvalidNameException {
        if (n instanceof IEntityName
                && !((IEntityName) n).getReferenceContext().equals(ReferenceContext.NULL))
            throw new InvalidNameException(
                    "Addition of entity names with non-empty reference context is not supported");

        for (int i = 0; i < n.size(); i++) {
            String comp = n.get(i);
            checkComponentName(comp);
            // Incrementing position keeps the inserted order, so [x, y] with [a, b] inserted at 1
            // becomes [x, a, b, y].
            components.add(position, comp);
            position++;
        }
        return this;
    }


    public int compareTo(Object o) {
        if (o instanceof IEntityName)
            return compareTo((IEntityName) o);
        else
            throw new ClassCastException("Not a IEntityName");
    }


    public int compareTo(IEntityName o) {

        // Within one context, names are ordered component by component, with the shorter name
        // first on a tie, so a.b sorts before a.b.c. Across contexts, only the namespaces are
        // compared.
        if (context.equals(o.getReferenceContext())) {
            int len1 = components.size();
            int len2 = o.size();
            int len = Math.min(len1, len2);

            for (int i = 0; i < len; i++) {
                String comp1 = components.get(i);
                String comp2 = o.get(i);
                int result = comp1.compareTo(comp2);
                if (result != 0)
                    return result;
            }
            return len1 - len2;
        }
        else
            return context.getContextNameSpace().compareTo(o.getReferenceContext().getContextNameSpace());
    }


    public boolean endsWith(Name n) {
        // A suffix that has its own non-NULL context must match the end of the namespace and must
        // also equal this name outright.
        if (n instanceof IEntityName && !((IEntityName)n).getReferenceContext().equals(ReferenceContext.NULL))
            return context.getContextNameSpace().endsWith(((IEntityName)n).getReferenceContext().getContextNameSpace()) && this.equals(n);

        // Otherwise the trailing components are matched from the end, so a.b.c ends with b.c but
        // not with a.c.
        if (n.size() <= components.size()) {
            for (int i = components.size() - 1, j = n.size() - 1; j >= 0; i--, j--) {
                if (!components.get(i).equals(n.get(j)))
                    return false;
            }
            return true;
        }
        return false;
    }


    public String get(int position) {
        return (String) components.get(position);
    }


    public List<String> getAllAsList() {
        // Returns a read-only view over the live list, so later adds and removes show through it.
        return Collections.unmodifiableList(components);
    }

    public Enumeration<String> getAll() {
        return Collections.enumeration(components);
    }

    public EntityName getPrefix(int position) {
        EntityName result = new EntityName();
        // A prefix keeps this name's context, while getSuffix below returns a name with the NULL
        // context.
        result.context = this.context;
        for (int i = 0; i < position; i++)
            result.components.add(components.get(i));
        return result;
    }


    public EntityName getSuffix(int position) {
        EntityName result = new EntityName();
        for (int i = position; i < components.size(); i++)
            result.components.add(components.get(i));
        return result;
    }


    public boolean isEmpty() {
        return components.isEmpty();
    }


    public String remove(int position) throws InvalidNameException {
        return components.remove(position);
    }


    public int size() {
        return components.size();
    }


    public boolean startsWith(Name n) {
        // Unlike endsWith, the namespace test applies to every IEntityName, including ones with
        // the NULL context.
        if (n instanceof IEntityName)
            if (!context.getContextNameSpace()
                    .startsWith(((IEntityName)n).getReferenceContext().getContextNameSpace()))
                return false;

        if (n.size() <= components.size()) {
            for (int i = 0; i < n.size(); i++) {
                if (!components.get(i).equals(n.get(i)))
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public ReferenceContext getReferenceContext() {
        return this.context;
    }

    @Override
    public String getType() {
        // The type comes from the first component, and an empty name passes "" to
        // deNormalizeObjectName.
        return (StringUtils.deNormalizeObjectName(components.size() > 0 ? components.get(0) : ""));
    }

    @Override
    public String getName() {
        // The second component is used only when there are three or more components, so
        // pkg.obj.ext draws the name from obj, while pkg.ext falls back to getType, which reads
        // pkg.
        return (StringUtils.deNormalizeObjectName(components.size() > 2 ? components.get(1) : getType()));
    }

    @Override
    public String getExtension() {
        // A single-component name has no extension, while a.b yields b.
        return (components.size() > 1 ? components.get(components.size() - 1) : "");
    }

    @Override
    public String getFullName() {
        StringBuffer s = new StringBuffer();
        int i;
        // Each component except the last is followed by a dot, and the last is appended after the
        // loop. An empty list leaves i at 0 and returns "".
        for (i = 0; i < components.size() - 1; i++) {
            s.append(components.get(i));
            s.append('.');
        }
        if (i < components.size())
            s.append(components.get(i));

        return (s.toString());
    }

    @Override
    public String toString() {
        // The prefix is nothing for NULL, "/" for ROOT, and otherwise the namespace followed by
        // "/".
        return ((this.getReferenceContext().equals(ReferenceContext.NULL) ?
                "" : this.getReferenceContext().equals(ReferenceContext.ROOT) ?
                "/" : this.getReferenceContext().getContextNameSpace() + "/") + this.getFullName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so an EntityName never equals another IEntityName
        // implementation.
        if (o == null || getClass() != o.getClass()) return false;

        EntityName that = (EntityName) o;

        if (context != null ? !context.equals(that.context) : that.context != null) return false;
        if (components != null ? !components.equals(that.components) : that.components != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two methods consistent.
        int result = components != null ? components.hashCode() : 0;
        result = 31 * result + (context != null ? context.hashCode() : 0);
        return result;
    }

    @Override
    public Object clone() {
        EntityName result = new EntityName();
        result.context = this.context;
        // A fresh list means edits to the clone leave this name untouched, but the context
        // reference is shared.
        result.components = new ArrayList<String>();
        result.components.addAll(components);
        return result;
    }
}
