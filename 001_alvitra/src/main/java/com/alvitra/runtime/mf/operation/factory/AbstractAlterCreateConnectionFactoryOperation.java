/*
 * Defines the shared grammar and execution path for ALTER and CREATE connection factory
 * statements. The constructor records scope and mode, then builds the syntax: a factory-name
 * argument with optional completion, create-only URL, class and TYPE clauses chosen by scope, and
 * the SET PROPERTIES, ADD PROPERTIES and, for ALTER, REMOVE PROPERTIES blocks, with subclass hooks
 * for extra entries. convertDslToSl wraps the parsed statement in a Definition; invoke unwraps it,
 * resolves the factory type and delegates to onInvoke. Subclasses apply values through
 * parseProperties, which feeds each block's lines to a PropertyObserver.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.LongParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Base class for 'ALTER {JDBC, AWS, ...}' And 'CREATE ((JDBC,..) CONNECTION FACTORY' operations
 */
abstract class AbstractAlterCreateConnectionFactoryOperation extends AbstractConnectionFactoryOperation {


    /**
     * Scope and mode are read by createSetPropertiesBlockSyntax, which the constructor calls, so
     * both are assigned before any syntax is built.
     */
    private ListConnectionFactoriesOperation.FactoryScope scope;
    private boolean alter;


    AbstractAlterCreateConnectionFactoryOperation(String name,
                                                  ListConnectionFactoriesOperation.FactoryScope scope, boolean isAlterOperation) {
        this.scope = scope;
        this.alter = isAlterOperation;

        createDSLSyntax( name );


        // HTTP and AWS factories have no type; for them the name is a plain identifier and no TYPE
        // clause is offered.
        final boolean hasType = scope != ListConnectionFactoriesOperation.FactoryScope.HTTP  &&  scope != ListConnectionFactoriesOperation.FactoryScope.AWS;
        // Completion is attached only for ALTER, where the factory already exists; with a type,
        // names from listConnectionFactories are offered unchanged.
        final SyntaxParameter factoryNameParameter = isAlterOperation && hasType ?
                new DescribeConnectionFactoryOperation.ConnectionFactoryTypeNameParameter().setCompletionAdviser(isAlterOperation ? new CompletionAdviser<RuntimeContext>() {
                    @Override
                    public List<String> getCompletions(String s, String s1, RuntimeContext context, MFSession session) {
                        try {
                            return ListConnectionFactoriesOperation.listConnectionFactories(context, scope, false);
                        }
                        catch(Exception e){
                            // A failed lookup returns null, so completion yields nothing instead
                            // of raising an error while the user types.
                            return null;
                        }
                    }

                    @Override
                    public boolean isCaseSensitive() {
                        return true;
                    }
                } : null) :
                    new IdentifierParameter("Name").setName("FactoryName").setCompletionAdviser(isAlterOperation ? new CompletionAdviser<RuntimeContext>() {
                        @Override
                        public List<String> getCompletions(String s, String s1, RuntimeContext context, MFSession session) {
                            try {
                                // Without a type the prefix up to the first dot is dropped, e.g.
                                // 'aws.main' becomes 'main'; a name with no dot stays whole
                                // because indexOf gives -1 and the substring starts at 0.
                                return ListConnectionFactoriesOperation.listConnectionFactories(context, scope, false).stream().map(name -> name.substring(name.indexOf(".") + 1)).collect(Collectors.toList());
                            }
                            catch(Exception e){
                                return null;
                            }
                        }

                        @Override
                        public boolean isCaseSensitive() {
                            return true;
                        }
                    } : null);

        // The uppercased operation name is the leading keyword, followed by the factory name
        // argument.
        syntax.setAction(name.toUpperCase())
                .addActionParameter(factoryNameParameter );



        // URL, class and type clauses exist only for CREATE; under ALTER the URL is changed
        // through SET PROPERTIES instead.
        if( !isAlterOperation ) {

            if (scope != ListConnectionFactoriesOperation.FactoryScope.AWS) {

                syntax.addModifier(new Modifier("URL")
                        .addParameter(new StringParameter("URL")
                                .setName("UrlValue")
                        )
                        .setSyntaxHint(SyntaxHint.SPACE));
            }

            if (scope != ListConnectionFactoriesOperation.FactoryScope.HTTP && scope != ListConnectionFactoriesOperation.FactoryScope.AWS) {
                // DB factories call this clause DRIVER CLASS; other typed scopes call it
                // CONNECTION CLASS.
                syntax.addModifier(new Modifier(scope == ListConnectionFactoriesOperation.FactoryScope.DB ? "DRIVER CLASS" : "CONNECTION CLASS")
                        .addParameter(new StringParameter("class name")
                                .setName("ClassName")
                        )
                        .setSyntaxHint(new SyntaxHint(" ", true)));
            }


            if( hasType ) {
                syntax.addModifier(new Modifier("TYPE")
                        .addParameter(new IdentifierParameter("Name")
                                .setName("FactoryType")
                        )
                        .setSyntaxHint(new SyntaxHint(" ", true)));
            }
        }

        syntax.addModifier( createSetPropertiesBlockSyntax() );
        syntax.addModifier( createSetUserPropertiesBlockSyntax() );

        // Only ALTER gets the removal block, since it works on a factory that already has
        // properties.
        if( isAlterOperation ) {
            syntax.addModifier(createRemoveUserPropertiesBlockSyntax());
        }

        // Runs while the base constructor is still executing, so an override runs before the
        // subclass's own field initializers.
        addSpecificFactoryModifiers( syntax, isAlterOperation );
    }


    protected void addSpecificFactoryModifiers( DSLStatementSyntax syntax, boolean isAlterOperation ) {

    }


    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // Keeps the parsed DSL statement so invoke can read its parameters and blocks later.
        return new Definition( syntax.getName(), dslStatement );
    }




    protected abstract String getFactoryType();


    @Override
    public SLResponse invoke(SLStatement sv, MFSession session, long timeout) throws Exception {

        // Assumes the statement came from convertDslToSl; any other SLStatement type causes a
        // ClassCastException here.
        DSLStatement statement = ((Definition)sv).statement;

        String factoryType  = statement.getParameter( "FactoryType" ).getValue();
        String name         = statement.getParameter( "FactoryName" ).getValue();

        // A type given in the statement wins; only a missing one falls back to the subclass
        // default, e.g. 'AWS' for the AWS base, null for the DB and client bases.
        if( factoryType == null ) {
            factoryType = getFactoryType();
        }

        return onInvoke( statement, factoryType, name );
    }

    protected abstract SLResponse onInvoke(DSLStatement statement, String factoryType, String name) throws Exception;

    protected abstract void addSpecificFactorySetProperties(BlockModifier block);


    protected AbstractModifier<?> createSetPropertiesBlockSyntax() throws RuntimeException {
        BlockModifier setBlock = new BlockModifier("SET PROPERTIES", "SetPropertiesBlock");

        // url is offered here only for ALTER because CREATE takes it through the URL clause; AWS
        // never gets a URL.
        if( alter && scope != ListConnectionFactoriesOperation.FactoryScope.AWS ) {
            setBlock.addModifier( createAssignPropertyModifier("url", new StringParameter("url")));
        }
        setBlock.addModifier( createAssignPropertyModifier("description", new StringParameter("description")) );
        if( scope != ListConnectionFactoriesOperation.FactoryScope.AWS ) {
            setBlock.addModifier(createAssignPropertyModifier("defaultUser", new StringParameter("username")));
            setBlock.addModifier(createAssignPropertyModifier("defaultPassword", new StringParameter("password")));
        }
        setBlock.addModifier( createAssignPropertyModifier("checkInterval", new LongParameter("milliseconds")) );
        setBlock.addModifier( createAssignPropertyModifier("connectionTimeout", new IntegerParameter("seconds")) );

        setBlock.addModifier( createAssignPropertyModifier("reconnectionRetries", new IntegerParameter("-1 means infinite")));
        setBlock.addModifier( createAssignPropertyModifier("isReliable", new BooleanParameter("isReliable")));


        // Subclass entries go after the common ones and before the free-form line, which is always
        // added last.
        addSpecificFactorySetProperties( setBlock );

        // The repeatable free-form line lets SET PROPERTIES hold any name = value pairs; whether
        // an unknown name is accepted is decided by the subclass observer.
        setBlock.addModifier( wrapToRepatable( createAssignUserPropertyModifier() ) );


        // All three blocks are optional; parseProperties checks isPresent before parsing each.
        setBlock.setRequired( false );
        setBlock.setSyntaxHint( new SyntaxHint(" ", true) );
        return setBlock;
    }


    protected AbstractModifier<?> createSetUserPropertiesBlockSyntax() throws RuntimeException {
        BlockModifier setBlock = new BlockModifier("ADD PROPERTIES", "SetUserPropertiesBlock");

        setBlock.addModifier( wrapToRepatable( createAssignUserPropertyModifier() ) );

        setBlock.setRequired( false );
        setBlock.setSyntaxHint( new SyntaxHint(" ", true) );
        return setBlock;
    }


    protected AbstractModifier<?> createRemoveUserPropertiesBlockSyntax() throws RuntimeException {
        BlockModifier removeBlock = new BlockModifier("REMOVE PROPERTIES", "RemoveUserPropertiesBlock");

        removeBlock.addModifier( wrapToRepatable( createRemoveUserPropertyModifier() ) );

        removeBlock.setRequired( false );
        removeBlock.setSyntaxHint( new SyntaxHint(" ", true) );
        return removeBlock;
    }


    protected AbstractModifier<?> createAssignPropertyModifier(String propertyName, AbstractParameter<?> valueParam) {
        return createAssignPropertyModifier( propertyName, valueParam, false );
    }

    /**
     * The property name is a fixed keyword on a modifier named PropertyName, so
     * parsePropertiesBlock reads it as the matched token; the value parameter is renamed to value,
     * which is where the same parser looks for it.
     */
    protected AbstractModifier<?> createAssignPropertyModifier(String propertyName, AbstractParameter<?> valueParam, boolean isRequired) {

        CompoundModifier result = new CompoundModifier( propertyName + "setcompound");
        result.addModifier( new Modifier(propertyName)
                .setDisplayInLowerCase( false )
                .setName("PropertyName") );

        result.addModifier(new Modifier("=", "equals"))
                .addParameter((AbstractParameter<?>) valueParam.setName("value"));

        result.setRequired( isRequired );

        return result;
    }

    protected AbstractModifier<?> createAssignUserPropertyModifier() {

        // Free-form lines carry the name as an identifier parameter rather than a keyword
        // modifier, matching the parameter branch in parsePropertiesBlock.
        CompoundModifier result = new CompoundModifier("userpropertysetcompound");
        result.addParameter( new IdentifierParameter("PropertyName") );

        result.addModifier( new Modifier("=", "equals").addParameter( new StringParameter("value") ) );

        return result;
    }


    protected AbstractModifier<?> createRemoveUserPropertyModifier() {

        // There is no value part, so the REMOVE PROPERTIES observer receives a null value.
        CompoundModifier result = new CompoundModifier("userpropertyremovecompound");
        result.addParameter( new IdentifierParameter("PropertyName") );

        return result;
    }


    /**
     * Names the repeatable after its inner modifier plus 'line', e.g.
     * 'userpropertysetcompoundline'.
     */
    protected RepeatableModifier wrapToRepatable(AbstractModifier<?> setProperty) {
        return new RepeatableModifier(setProperty.getName() + "line")
                .addModifier( setProperty )
                .setSyntaxHint( new SyntaxHint(" ", true) );
    }


    protected void parseProperties( DSLStatement statement,
                                    PropertyObserver onSetProperty,
                                    PropertyObserver onSetUserProperty,
                                    PropertyObserver onRemoveUserProperty
    ) throws Exception {

        // Blocks run in the fixed order SET, ADD, REMOVE, so a key added and removed in one
        // statement ends up removed, and SET lines cannot see keys added by the same statement's
        // ADD block.
        if( statement.getBlock("SetPropertiesBlock").isPresent() ) {

            parsePropertiesBlock( statement.getBlock("SetPropertiesBlock"), onSetProperty );
        }


        if( statement.getBlock("SetUserPropertiesBlock").isPresent() ) {

            parsePropertiesBlock( statement.getBlock("SetUserPropertiesBlock"), onSetUserProperty );
        }

        if( statement.getBlock("RemoveUserPropertiesBlock").isPresent() ) {

            parsePropertiesBlock( statement.getBlock("RemoveUserPropertiesBlock"), onRemoveUserProperty );
        }

    }



    static protected void parsePropertiesBlock(StatementBlockValue body, PropertyObserver onPropertyObserver) throws Exception {

        // Lines are applied one at a time in order; an error ends the loop with earlier lines
        // already applied.
        for (int i = 0; i < body.getLinesCount(); i++) {

            StatementValueList line = body.getLineByIndex(i);

            String propertyName = null;
            String propertyValue = null;

            try {

                // Keyword entries hold the name as the matched token, free-form entries as a
                // parameter value; a line with neither is rejected.
                if (line.existsModifier("PropertyName")) {
                    propertyName = line.getModifier("PropertyName").getToken();
                } else if (line.existsParameter("PropertyName")) {
                    propertyName = line.getParameter("PropertyName").getValue();
                } else {

                    throw new Exception("No property name specified.");
                }

                // The value stays null when the line has none, as with REMOVE PROPERTIES lines.
                if (line.existsParameter("value")) {
                    propertyValue = line.getParameter("value").getValue();
                }


                onPropertyObserver.onProperty(propertyName, propertyValue);
            } catch (Exception e) {
                // Every failure becomes a plain Exception whose message joins the line text and
                // the cause's message, e.g. a bad checkInterval ends with 'For input string:
                // "abc"'; only the message is carried over.
                throw new Exception("Error while processing line '" + line.toString() + "'. " + e.getMessage());
            }

        }
    }





    /**
     * Callback for one parsed name and value; it may throw to reject the line.
     */
    public interface PropertyObserver {

        void onProperty( String propertyName, String propertyValue ) throws Exception;
    }


    /**
     * Statement object passed from convertDslToSl to invoke; it only carries the parsed DSL
     * statement.
     */
    public static class Definition extends AbstractSLStatement {

        DSLStatement statement;

        Definition(String statementName, DSLStatement statement) {
            super(statementName);
            this.statement = statement;
        }
    }
}
