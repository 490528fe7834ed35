package com.alvitra.ds.schema.procedure;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.OrderedHashSet;

import java.util.function.Function;

/**
 * A function or a procedure of a dataspace by its name: the routines of that name, which
 * differ in their parameters.
 */
public class RoutineSchema implements SchemaObject {

    /** The routines of the name, in the order they were added. */
    public RplScript[] routines = RplScript.emptyArray;

    private final int              routineType;
    private NameManager.ObjectName name;

    public RoutineSchema(int type, NameManager.ObjectName name) {

        this.routineType = type;
        this.name        = name;
    }

    /**
     * Runs the action with the given dataspace as the current dataspace of the session, so
     * that the names in RPL compiled by it resolve in that dataspace, and returns its result.
     */
    public static Object executeInDataspace(Session session, NameManager.ObjectName dataspace,
                                            Function<Session, Object> action) {

        NameManager.ObjectName currentDataspace = session.currentDataspace;

        try {
            session.currentDataspace = dataspace;

            return action.apply(session);
        } finally {
            session.currentDataspace = currentDataspace;
        }
    }

    public int getObjectType() {
        return routineType;
    }

    public NameManager.ObjectName getObjectName() {
        return name;
    }

    public NameManager.ObjectName getSchemaName() {
        return name.schema;
    }

    public NameManager.ObjectName getCatalogName() {
        return null;
    }

    public Grantee getOwner() {
        return name.schema.owner;
    }

    /**
     * Returns the names of the objects any of the routines uses.
     */
    public OrderedHashSet getReferences() {

        OrderedHashSet set = new OrderedHashSet();

        for (int i = 0; i < routines.length; i++) {
            if (routines[i].getReferences() != null) {
                set.addAll(routines[i].getReferences());
            }
        }

        return set;
    }

    public OrderedHashSet getComponents() {

        OrderedHashSet set = new OrderedHashSet();

        for (int i = 0; i < routines.length; i++) {
            set.add(routines[i]);
        }

        return set;
    }

    /**
     * Compiles the body of each routine again.
     */
    public void compile(Session session, SchemaObject parentObject) {

        for (int i = 0; i < routines.length; i++) {
            routines[i].compile(session, parentObject);
        }
    }

    /**
     * Returns the statement that creates the first routine; getSQLArray gives them all.
     */
    public String getSQL() {
        return routines.length == 0 ? ""
                                    : routines[0].getSQL();
    }

    public String getSQL(String statementName) {
        return routines.length == 0 ? ""
                                    : routines[0].getSQL(statementName);
    }

    /**
     * Returns the statements that create the routines.
     */
    public String[] getSQLArray() {

        String[] array = new String[routines.length];

        for (int i = 0; i < routines.length; i++) {
            array[i] = routines[i].getSQL();
        }

        return array;
    }

    public long getChangeTimestamp() {

        long timestamp = 0;

        for (int i = 0; i < routines.length; i++) {
            timestamp = Math.max(timestamp, routines[i].getChangeTimestamp());
        }

        return timestamp;
    }

    /**
     * Adds a routine of the name; another routine with the same parameter types is refused.
     */
    public void addSpecificRoutine(DataspaceStore database, RplScript routine) {

        int    signature = routine.getParameterCount();
        Type[] types     = new Type[signature];

        for (int i = 0; i < signature; i++) {
            types[i] = routine.getParameter(i).getDataType();
        }

        for (int i = 0; i < routines.length; i++) {
            if (routines[i].getParameterCount() != signature) {
                continue;
            }

            boolean same = true;

            for (int j = 0; j < signature && same; j++) {
                same = routines[i].getParameter(j).getDataType().equals(types[j]);
            }

            if (same) {
                throw com.alvitra.ds.error.Error.error(5504, name.statementName);
            }
        }

        if (routine.getSpecificName() == null) {
            routine.setSpecificName(database.nameManager.newAutoName(name.name, name.schema,
                    name, SchemaObject.SPECIFIC_ROUTINE));
        }

        routine.routineSchema = this;
        routines = (RplScript[]) ArrayUtil.toAdjustedArray(routines, routine, routines.length,
                                                           1);
    }

    public RplScript[] getSpecificRoutines() {
        return routines;
    }

    /**
     * Returns the routine whose parameters take arguments of the given types: one whose types
     * are of the same kind as the arguments, else one that takes them after conversion. A
     * null type is an argument whose type is not known and fits any parameter. Fails when no
     * routine fits.
     */
    public RplScript getSpecificRoutine(Type[] types) {

        RplScript convertible = null;

        for (int i = 0; i < routines.length; i++) {
            RplScript routine = routines[i];

            if (routine.getParameterCount() != types.length) {
                continue;
            }

            boolean exact    = true;
            boolean possible = true;

            for (int j = 0; j < types.length && possible; j++) {
                Type parameterType = routine.getParameter(j).getDataType();

                if (types[j] == null
                        || parameterType.typeComparisonGroup == types[j].typeComparisonGroup) {
                    continue;
                }

                exact    = false;
                possible = parameterType.canConvertFrom(types[j]);
            }

            if (exact) {
                return routine;
            }

            if (possible && convertible == null) {
                convertible = routine;
            }
        }

        if (convertible == null) {
            throw com.alvitra.ds.error.Error.error(5609, name.statementName);
        }

        return convertible;
    }
}
