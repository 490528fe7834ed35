package com.alvitra.ds.types;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import org.hsqldb.lib.OrderedHashSet;

/**
 * What makes a type a user-defined schema object: the name and kind (DOMAIN 14, DISTINCT TYPE 13,
 * FACETS 41, ASPECTS 42) of the object, the type it is defined over, the CHECK constraints of a
 * domain and the state of the object.
 */
public class UserTypeModifier {

    private final NameManager.ObjectName name;
    private final int                    schemaObjectType;

    /** The type the user type is defined over. */
    public final Type dataType;

    private Constraint[]         constraints = new Constraint[0];
    private final DataspaceStateHolder stateHolder = new DataspaceStateHolder();

    public UserTypeModifier(NameManager.ObjectName name, int type, Type dataType) {
        this.name             = name;
        this.schemaObjectType = type;
        this.dataType         = dataType;
    }

    public NameManager.ObjectName getName() {
        return name;
    }

    /**
     * Returns the SchemaObject kind of the user type.
     */
    public int getType() {
        return schemaObjectType;
    }

    public Constraint[] getConstraints() {
        return constraints;
    }

    public void addConstraint(Constraint constraint) {
        Constraint[] newConstraints = new Constraint[constraints.length + 1];

        System.arraycopy(constraints, 0, newConstraints, 0, constraints.length);

        newConstraints[constraints.length] = constraint;
        constraints                        = newConstraints;
    }

    /**
     * Returns the names of the constraints and of the user type this one is defined over.
     */
    public OrderedHashSet getReferences() {
        OrderedHashSet set = new OrderedHashSet();

        if (dataType != null && dataType.userTypeModifier != null && dataType.userTypeModifier != this) {
            set.add(dataType.getObjectName());
        }

        return set;
    }

    public OrderedHashSet getComponents() {
        OrderedHashSet set = new OrderedHashSet();

        for (Constraint constraint : constraints) {
            set.add(constraint);
        }

        return set;
    }

    public void compile(Session session) {
        for (Constraint constraint : constraints) {
            constraint.compile(session, null);
        }
    }

    /**
     * Returns CREATE DOMAIN name AS type with the CHECK constraints, or CREATE TYPE name AS type.
     */
    public String getSQL(String qualifiedName) {
        StringBuilder sb = new StringBuilder("CREATE ");

        sb.append(schemaObjectType == SchemaObject.DOMAIN ? "DOMAIN " : "TYPE ");
        sb.append(qualifiedName).append(" AS ").append(dataType.getDefinition());

        for (Constraint constraint : constraints) {
            sb.append(' ').append(constraint.getSQL());
        }

        return sb.toString();
    }

    /**
     * Returns a copy of the state of the object, suspect also when the user type it is defined
     * over is suspect.
     */
    public DataspaceStateHolder aggregateStateHolder() {
        DataspaceStateHolder state = (DataspaceStateHolder) stateHolder.clone();

        if (dataType != null && dataType.userTypeModifier != null && dataType.userTypeModifier != this
                && dataType.userTypeModifier.aggregateStateHolder().isSuspectState()) {
            state.setSuspectState(dataType.isDomainType() ? DataspaceStateHolder.domain(dataType.getObjectName())
                                                          : DataspaceStateHolder.type(dataType.getObjectName()),
                                  "");
        }

        return state;
    }

    /**
     * Adds the state rows of the object to a DESCRIBE result.
     */
    public void exposeStateHolder(RowSetNavigatorClient navigator) {
        aggregateStateHolder().exposeState(navigator, false, true, "State");
    }
}
