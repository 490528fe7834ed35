package com.alvitra.runtime.mf.operation.type;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSemanticTypeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * Implementation of the <tt>register type</tt> operation.
 *
 * The operation registers a new user-defined semantic type. The type name must not contain whitespace characters.
 * Mandatory parameters:<br><ul>
 * <li><i>Class name</i> - the name of the class representing the type,</li>
 * </ul>
 *
 * Optional parameters:
 * <ul>
 * <li><i>Description</i> - the description of the type,</li>
 * <li><i>Ancestor type</i> - the name of an existing type, which is the ancestor of the new type,</li>
 * </ul>
 *
 * Example:
 * <ul>
 * <li><tt>register type Example1 class com.alvitra.Example1</tt></li>
 * <li><tt>register type Example2 class com.alvitra.Example2 description 'Example type.'</tt></li>
 * <li><tt>register type Example3 class com.alvitra.Example3 description 'Example type.' ancestor Example2</tt></li>
 * </ul>
 */
public class RegisterTypeOperation extends AbstractSemanticTypeOperation {

    /**
     * The operation name.
     */
    public static final String NAME = "register type";

    /**
     * The default constructor. Defines the DSL syntax for this operation.
     */
    public RegisterTypeOperation() {

        createDSLSyntax("register type");
        syntax.setAction("REGISTER").setPredicate(new ChoiceModifier().addPossibleValues("SDO", "TYPE").setIncludeToDefinition(
                true));
        syntax.addParameter(new IdentifierParameter("TypeName"));
        syntax.addModifier(new Modifier("CLASS").addParameter(new IdentifierParameter("ClassName")).setSyntaxHint(
                SyntaxHint.SPACE));
        syntax.addModifier(new Modifier("DESCRIPTION").addParameter(
                new StringParameter("Description", (Character)'\'', Character.valueOf('\''))).setRequired(false));
        syntax.addModifier(new Modifier("ANCESTOR").addParameter(new IdentifierParameter("AncestorType")).setRequired(false));

        syntax.setDescription("Registers a new semantic type with the specified name.");
        syntax.setSyntaxDescription(
                "Name must not contain whitespace characters.\n" +
                        "Mandatory parameters:\n" +
                        "   class       - class name of the created type.\n" +
                        "Optional parameters (must be separated by commas):\n" +
                        "   description - description of the created type.\n" +
                        "   ancestor    - name of ancestor type of the created type.");
        syntax.setExamples(
                "register type Example1 class com.alvitra.Example1\nregister type Example2 class com.alvitra.Example2 description 'Example type.'\n" +
                        "register type Example3 class com.alvitra.Example3 description 'Example type.' ancestor Example2");
        syntax.setHiddenAlias("register semantic type");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {

        Definition result =
                new Definition(resolveTypeName(statement.getParameter("TypeName").getValue()),
                        statement.getParameter("ClassName").getValue());

        // Both optional parameters are read unconditionally; their values are null when the
        // modifier was not given, which invoke checks.
        result.setDescription(statement.getParameter("Description").getValue());
        result.setAncestor(statement.getParameter("AncestorType").getValue());

        return result;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {

        Definition definition = (Definition)statement;

        SemanticTypeCache cache = callable.getSemanticTypeCache();

        // Registering an existing name is refused with a failure response, not an exception.
        if (cache.existsSemanticType(definition.typeName)) {
            return new SLResponse("Semantic type '" + definition.typeName + "' already exists.", false);
        }

        SemanticType semanticType = new SemanticType(definition.typeName, definition.className);

        try {

            // The class must be loadable through the system class loader chain; it is needed to
            // record whether the type is an interface.
            Class typeClass = ClassUtils.loadClass(definition.className, callable.getSystemClassLoaderChain());
            semanticType.setInterface(typeClass.isInterface());
        }
        catch (ClassNotFoundException exception) {

            // A missing class and any other load failure are reported as separate messages;
            // nothing is registered in either case.
            return new SLResponse("Class '" + definition.className + "' not found.", false);
        }
        catch (Exception exception) {

            return new SLResponse("Class '" + definition.className + "' is invalid.", false);
        }

        if (definition.description != null) {
            semanticType.setDescription(definition.description);
        }

        if (definition.ancestor != null) {

            // The ancestor must already be registered, so types can only be built on existing
            // ones.
            if (!cache.existsSemanticType(definition.ancestor)) {
                return new SLResponse("Ancestor type '" + definition.ancestor + "' not found.", false);
            }

            semanticType.setAncestorType(definition.ancestor);
        }

        // The type is added only after every check passed, so a failed request leaves the cache
        // unchanged.
        TypeFactory.addSemanticType(semanticType);

        return new SLResponse();
    }

    /**
     * Definition class for "register type" SEF operation.
     */
    public static class Definition extends AbstractSLStatement {

        /**
         * Type name.
         */
        private String typeName;

        /**
         * Class name.
         */
        private String className;

        /**
         * Type description.
         */
        private String description;

        /**
         * Ancestor type name.
         */
        private String ancestor;

        /**
         * The parameterized constructor.
         *
         * @param typeName - Semantic type name to be created.
         * @param className - The class name representing the type.
         */
        public Definition(String typeName, String className) {

            // Passes the operation name so the statement is routed back to this operation.
            super(NAME);

            this.typeName = typeName;
            this.className = className;
        }

        /**
         * Returns the type name.
         *
         * @return A type name.
         */
        public String getTypeName() {
            return typeName;
        }

        /**
         * Returns the class name.
         *
         * @return A class name.
         */
        public String getClassName() {
            return className;
        }

        /**
         * Returns the optional description of the type.
         *
         * @return A description.
         */
        public String getDescription() {
            return description;
        }

        /**
         * Sets the optional description of the type.
         *
         * @param description the optional description of the type.
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Returns the optional ancestor type name of this semantic type.
         *
         * @return An ancestor type name.
         */
        public String getAncestor() {
            return ancestor;
        }

        /**
         * Sets the optional ancestor type name of this semantic type.
         *
         * @param ancestor the optional ancestor type name.
         */
        public void setAncestor(String ancestor) {
            this.ancestor = ancestor;
        }
    }
}
