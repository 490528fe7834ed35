/*
 * Drops a dataspace by name. The syntax takes a name in any DataspaceName form, completed from
 * non-system dataspaces, plus optional IF EXISTS, CASCADE and FORCE flags, and convertDslToSl
 * copies them into a Definition. invoke returns an empty response at once when IF EXISTS is set
 * and the dataspace is missing. Otherwise it calls the manager's dropDataspace through reflection
 * with the name, the session owner and the cascade and force flags, unwrapping exceptions thrown
 * by that call.
 */
package com.alvitra.runtime.mf.operation.dataspace;

import com.alvitra.ds.NameManager;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.Modifier;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

public class DropDataspaceOperation extends AbstractDataspaceOperation {
    public static final String NAME = "drop dataspace";

    public static class DataspaceCompletionAdviser implements CompletionAdviser<RuntimeContext> {

        /**
         * Accepted component states; the no-argument constructor accepts every state.
         */
        private EnumSet<ComponentState> states;

        public DataspaceCompletionAdviser() {
            this(EnumSet.allOf(ComponentState.class));
        }

        public DataspaceCompletionAdviser(final EnumSet<ComponentState> states) {
            this.states = states;
        }

        @Override
        public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
            //non-system dataspaces in the accepted states
            return callable.getDataspaceManager().getDataspaces().stream()
                    .filter(d -> !AbstractDSLOperation.isSystemDataspace(d.getName()))
                    .filter(d -> states.contains(d.getState()))
                    .map(d -> NameManager.quoteName(d.getName()))
                    .collect(Collectors.toList());
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
    }

    /**
     * The three option flags are read directly by invoke; only the name has a getter.
     */
    public static class Definition extends AbstractSLStatement {
        private String dataspaceName;
        private boolean ifExists;
        private boolean cascade;

        private final boolean force;

        public Definition(String dataspaceName, boolean ifExists, boolean cascade, boolean force) {
            super(NAME);
            this.dataspaceName = dataspaceName;
            this.ifExists = ifExists;
            this.cascade = cascade;
            this.force = force;
        }

        public String getDataspaceName() {
            return dataspaceName;
        }
    }

    public DropDataspaceOperation() {
        super();
        createDSLSyntax(NAME);
        syntax.setAction("DROP DATASPACE")
                .addModifier(new DataspaceName(new DataspaceCompletionAdviser(), ""))
                .addModifier(new Modifier("IF EXISTS").setRequired(false).setSyntaxHint(SyntaxHint.SPACE))
                .addModifier(new Modifier("CASCADE").setRequired(false).setSyntaxHint(SyntaxHint.SPACE))
                .addModifier(new Modifier("FORCE").setRequired(false).setSyntaxHint(SyntaxHint.SPACE));
        syntax.setDescription("Drops the specified dataspace.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(DataspaceName.getDataspaceName(statement),
                statement.existsModifier("IF EXISTS"),
                statement.existsModifier("CASCADE"),
                statement.existsModifier("FORCE"));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        DataspaceManager dsManager = callable.getDataspaceManager();
        // IF EXISTS only skips a missing dataspace; without it, a missing name is still passed to
        // dropDataspace, which decides the outcome.
        if (definition.ifExists && !dsManager.existsDataspace(definition.dataspaceName)) {
            return new SLResponse();
        }

        // dropDataspace is looked up by reflection, including inherited methods, and made
        // accessible; it takes primitive booleans, so the signature must match exactly.
        Method dropDataspace = ClassUtils.getDeclaredOrInheritedMethod(dsManager.getClass(), "dropDataspace",
                new Class[]{String.class, User.class, boolean.class, boolean.class}, true);
        dropDataspace.setAccessible(true);
        try {
            // Arguments must follow the looked-up signature order: name, owner, cascade, force.
            // The boolean fields are boxed into the array and unboxed by reflection to the
            // primitive parameters.
            ClassUtils.invokeMethod(dsManager, dropDataspace, new Object[] {definition.dataspaceName, session.getOwner(),
                    definition.cascade, definition.force});
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside dropDataspace arrive wrapped. Checked and runtime
            // exceptions are rethrown unwrapped so callers see the manager's own error, while an
            // Error keeps the InvocationTargetException wrapper.
            if (e.getTargetException() instanceof Exception) {
                throw (Exception) e.getTargetException();
            } else {
                throw e;
            }
        }

        // A completed drop returns the same empty response as the skipped IF EXISTS case.
        return new SLResponse();
    }
}
