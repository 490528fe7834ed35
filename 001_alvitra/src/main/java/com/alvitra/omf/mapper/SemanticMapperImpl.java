/*
 * Transforms one or more inbound source objects into a target object by running the parsed mapping
 * rules of a semantic map against a shared SemanticMapperContext. A caller sets the map, and
 * optionally a dataspace, then calls init to resolve semantic types, prepare validators and open
 * the dataspace accessor. Sources are then bound by alias through setSourceObject, or a single
 * object is passed to convert; each conversion entry point first checks the initialized flag.
 * convertWithRules creates or locates the target, binds it in the context under the target alias,
 * executes the selected rule statements and optionally validates the result. destroy releases the
 * context and validators and clears the flag so init can run again.
 */
package com.alvitra.omf.mapper;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.omf.java.Utils;
import com.alvitra.omf.mapper.parser.Parser;
import com.alvitra.omf.mapper.parser.SemanticMapperContext;
import com.alvitra.omf.mapper.parser.Statement;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.ValidationError;
import com.alvitra.sdo.excp.ValidationException;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sdo.validation.ValidationFactory;
import com.alvitra.sdo.validation.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of Semantic Mapper transforms inbound objects
 * to target outbound objects based on mapping rules.
 *
 */
@SuppressWarnings("unchecked")
public final class SemanticMapperImpl implements SemanticMapper {
    // Target class name
    private String targetClassName;
    // Target class
    private Class<?> targetObjectClass = null;
    // Validator for target
    private Validator targetValidator = null;
    // Validators for sources. Key is source class, value is validator.
    private Map<Class<?>, Validator> sourceValidators = null;
    // Semantic map
    private SemanticMap semanticMap;
    // Context
    private SemanticMapperContext context;
    
    // Dataspace context
    private String dataspaceContext = null;
    
    // Initialized flag
    private boolean isInitialized = false;
    
    /**
     * Creates semantic mapper working in the given context
     */
    public SemanticMapperImpl(SemanticMapperContext context) {
        // The context is kept for the mapper's whole life and supplies the semantic type cache,
        // class loader, bound mapping objects and dataspace accessor that the other methods use.
        this.context = context;
    }
    
    public void setSemanticMap(SemanticMap semanticMap) {
        this.semanticMap = semanticMap;
        // A dataspace set earlier through setDataspaceContext takes precedence over the map's
        // default, while a later setDataspaceContext call overrides either one.
        if (dataspaceContext == null)
            dataspaceContext = semanticMap.getDefaultDataspace();
    }
    
    /**
     * The value only reaches the accessor if it is set before init, because init passes it to
     * initDataspaceAccessor once.
     */
    public void setDataspaceContext(String dataspaceContext) {
        this.dataspaceContext = dataspaceContext;
    }

    public void init() throws SemanticMapperException {
        // A second init without destroy is rejected so that validators and the accessor are not
        // built twice over the same context.
        if (isInitialized)
            throw new SemanticMapperException("Semantic mapper already initializer. Destroy first.");
        
        try {
            // At least one source is required, and the target must exist with a non-empty alias.
            if (semanticMap.getSources().size() == 0)
                throw new IllegalArgumentException("Source object(s) is not specified.");
            if (semanticMap.getTarget() == null
                    || semanticMap.getTarget().getAlias().length() == 0)
                throw new IllegalArgumentException("Target object is not specified.");
            
            // Each source type is resolved so that an unknown type fails init early. The result is
            // discarded, unlike the target's resolved class name, which is kept for instantiation
            // in convertWithRules.
            for (MappingObject object : semanticMap.getSources()) {
                // Only resolve the semantic type here
                context.getSemanticTypeCache().resolveSemanticType(
                            object.getSemanticType()
                            );
            }
            targetClassName = context.getSemanticTypeCache().resolveSemanticType(
                                semanticMap.getTarget().getSemanticType()
                            );
            
            // Convention for default dataspace
            if (dataspaceContext == null)
                dataspaceContext = DataspaceType.TSPACE.name() + ".SDS";
            
            // Init sourceValidators
            initSourceValidators();
            initTargetValidator();
            
            // Init Dataspace Accessor
            context.initDataspaceAccessor(dataspaceContext);
            
            // The flag is set only after every step above has succeeded.
            isInitialized = true;
        } catch (Exception e) {
            // Any failure, including the argument checks above, tears down the context through
            // destroy and is rethrown as code 3002 carrying only the original message.
            isInitialized = false;
            destroy();
            throw new SemanticMapperException(3002, e.getMessage());
        }
    }

    /**
     * Prepares source object validators
     * @throws ClassNotFoundException
     */
    private void initSourceValidators() throws ClassNotFoundException {
        // When source validation is off, sourceValidators stays null; setSourceObject reads it
        // only under the same canValidateSource check.
        if (semanticMap.canValidateSource()) {
            sourceValidators = new HashMap<>();
            for (MappingObject sourceObject : semanticMap.getSources()) {
                initValidatorFor(sourceObject);
            }
        }
    }
    
    /**
     * Initializes validator for a given source object
     * @param sourceObject Source mapping object
     * @return Validator registered for the source object class
     * @throws ClassNotFoundException
     */
    private Validator initValidatorFor(MappingObject sourceObject) throws ClassNotFoundException {
        // The semantic type is looked up by name, and a miss is reported with the source object in
        // the message.
        SemanticType semanticType = context.getSemanticTypeCache().lookupSemanticType(
                                        sourceObject.getSemanticType()
                                        );
        if (semanticType == null)
            throw new IllegalArgumentException("Unable to resolve source semantic type '" 
                    + sourceObject + "'.");

        // Instantiate Validator factory with custom class loader 
        Validator validator = new ValidationFactory(
                context.getClassLoader(), context.getSemanticTypeCache()
                ).lookupValidatorForType(semanticType);
        if (validator == null)
            throw new IllegalArgumentException("Unable to resolve validator for source "
                    + "type '" + sourceObject + ".");
    
        // The validator is registered under the Java class loaded through the context for the
        // semantic type's class name.
        Class<?> sourceObjectClass = context.loadClass(
                semanticType.getClassName()
                );
        sourceValidators.put(
                sourceObjectClass, validator
                );
        // The validator is returned as well as registered, so the lazy path in setSourceObject can
        // use it at once.
        return validator;
    }
    
    /**
     * Prepares target object validator
     * @throws ClassNotFoundException
     */
    protected void initTargetValidator() throws ClassNotFoundException {
        // targetObjectClass is recorded here so convertWithRules can rebuild the validator when
        // the produced object has a different class.
        if (semanticMap.canValidateTarget()) {
            SemanticType semanticType = context.getSemanticTypeCache().lookupSemanticType(
                                            semanticMap.getTarget().getSemanticType()
                                            );
            if (semanticType == null)
                throw new IllegalArgumentException("Unable to resolve target semantic type.");
            
            targetValidator = new ValidationFactory(
                    context.getClassLoader(), context.getSemanticTypeCache()
                    ).lookupValidatorForType(semanticType);
            if (targetValidator == null)
                throw new IllegalArgumentException("Unable to resolve validator for target type.");
            
            targetObjectClass = context.loadClass(
                    semanticType.getClassName()
                    );
        }
    }
    
    public void validate() {
        
    }
    
    @Override
    public void resetSourceObjects() {
        // This delegates to context.reset, the same call convertWithRules(Object, int...) makes
        // before binding its single inbound object.
        if (context != null)
            context.reset();
    }
    
    /**
     * A source that fails validation throws before it is bound. A duplicate alias is rejected with
     * IllegalArgumentException, and an ImmutableEventDatagram source also becomes the macro
     * processor event.
     */
    @Override
    public void setSourceObject(String alias, Object inbound) throws SemanticMapperException, ValidationException {
        checkInitialized();
        // semType is the semantic type name registered for the inbound object's runtime class. On
        // the lazy path it becomes the type of a new MappingObject under the caller's alias.
        String semType = context.getSemanticTypeCache().resolveSemanticClass(
                            inbound.getClass()
                            );
        
        if (semanticMap.canValidateSource()) {
            Validator validator = sourceValidators.get(semType);
            if (validator == null) {
                // Any failure while building the validator is rethrown as IllegalStateException
                // with the cause's message appended.
                try {
                    // Lazy init validator
                    validator = initValidatorFor(new MappingObject(semType, alias));
                } catch(Exception e) {
                    throw new IllegalStateException(
                                "Unable to init validator for source object '" + semType + "'. "
                                + e.getMessage());
                }
            }
            if (validator == null)
                throw new IllegalStateException(
                                "Unable to init validator for source object '" + semType + "'."
                            );
            validator.validate(inbound);
        }
        // Check if mapping object is bound already
        if (context.getMappingObject(alias) != null)
            throw new IllegalArgumentException("Object '" + alias + "' already set.");

        // Add source object for transformation
        context.addMappingObject(alias, inbound);
        
        // Set event if specified
        if (inbound instanceof ImmutableEventDatagram)
            context.setMacroProcessorEvent((ImmutableEventDatagram)inbound);
    }
    
    @Override
    public Object convert() throws SemanticMapperException, ValidationException {
        // This maps the sources already bound through setSourceObject and runs every rule, because
        // no rule ids are passed.
        return convertWithRules();
    }
    
    @Override
    public Object convert(Object inbound) throws SemanticMapperException, ValidationException {
        // An empty id array selects all mapping rules.
        return convertWithRules(inbound, new int[0]);
    }
    
    @Override
    public Object convertWithRules(Object inbound, int... ruleIds) throws SemanticMapperException, ValidationException {
        checkInitialized();
        
        try {
            // The reset discards previously bound objects, so this call maps only the given
            // inbound object plus the target.
            context.reset();
            
            // Try to detect Row for single row array
            if (inbound instanceof Object[]) {
                // An Object[] is wrapped into a Row using the column list of the first source
                // declared with semantic type "Row". If there is no such source, the array is
                // bound unchanged.
                for (MappingObject source : semanticMap.getSources()) {
                    if (source.getSemanticType().equals("Row")) {
                        inbound = new Row(
                                new RowMetaData(source.getColumns()), (Object[])inbound
                                );
                        break;
                    }
                }
            }
                
            // Determine alias
            String alias = context.getSemanticTypeCache().resolveSemanticClass(
                                inbound.getClass()
                                );
            // The alias defaults to the inbound object's semantic type name and is replaced by the
            // alias of the first source with that type. For example, an object resolving to
            // "Order" with a source declared as alias "o", type "Order" is bound as "o".
            for (MappingObject source : semanticMap.getSources()) {
                if (source.getSemanticType().equals(alias)) {
                    alias = source.getAlias();
                    break;
                }
            }

            // Add source object for transformation
            context.addMappingObject(alias, inbound);
        
            return convertWithRules(ruleIds);
        } catch(Exception e) {
            // Failures are logged and rethrown as code 3002, with the message built from the
            // exception and its distinct causes.
            Trace.logException(this, e, true);
            throw new SemanticMapperException(3002, 
                    Utils.formatExceptionWithUnrepeatedCauses(e));
        }
    }
    
    /**
     * Performs conversion to target semantic type based on the semantic map
     * @param ruleIds Indexes of mapping rules to execute, all rules if none given
     * @return Transformed object in target semantic type class
     * @throws SemanticMapperException
     * @throws ValidationException
     */
    @Override
    public Object convertWithRules(int... ruleIds) throws SemanticMapperException, ValidationException {
        checkInitialized();
        
        try {
            if (semanticMap == null)
                throw new IllegalStateException("Semantic map is not set.");
            
            // When the target equals the first source, or targetClassName is null, nothing is
            // created here and outbound is returned as null.
            Object outbound = null;
            boolean targetFromSource = false;
            // Create target object by default plus if Row is target
            if (semanticMap.getTarget().equals(semanticMap.getSources().get(0))
                || targetClassName == null)
                ;
            else {
                // Check if target alias is not bound already
                for (MappingObject source : semanticMap.getSources()) {
                    // If the target alias matches a source alias, the rules write into that bound
                    // source, and outbound is fetched from the context after the rules have run.
                    if (source.getAlias().equals(semanticMap.getTarget().getAlias())) {
                        targetFromSource = true;
                        break;
                    }
                }
                
                if (!targetFromSource) {
                    // Creation order: an event id produces an event datagram, the Row class name
                    // produces an empty Row with the target's columns, and any other class is
                    // instantiated through the context's class loader.
                    if (semanticMap.getTarget().getEventId() != null) {
                        outbound = EventDatagramFactory.getInstance().createEvent(
                                semanticMap.getTarget().getEventId());
                    } else if (Row.class.getName().equals(targetClassName))
                        outbound = new Row(
                                new RowMetaData(semanticMap.getTarget().getColumns())
                                );
                    else {
                        if (targetClassName != null) {
                            outbound = context.instantiateClass(
                                    context.loadClass(targetClassName)
                                    );
                        } else
                            throw new IllegalStateException("Unable to init target.");
                    }
                    // The target is bound under its alias so that rule statements can reach it by
                    // that name.
                    context.addMappingObject(semanticMap.getTarget().getAlias(), outbound);
                }
            }
            
            // Parse and execute rules
            Parser parser = new Parser();
            
            List<MappingRule> mappingRules = semanticMap.getMappingRules();
            // Ids index the map's rule list and run in the caller's order, with duplicates running
            // twice. With three rules, {2,0} executes rule 2 and then rule 0, while an id of 3
            // fails before any rule runs.
            if (ruleIds != null && ruleIds.length > 0) {
                List<MappingRule> mappingRulesSelected = new ArrayList<>();
                for (int ruleId : ruleIds) {
                    if (ruleId < 0 || ruleId >= mappingRules.size())
                        throw new SemanticMapperException(
                                3013,
                                "Invalid ruleId '" + ruleId + "' specified.");
                    mappingRulesSelected.add(
                            mappingRules.get(ruleId)
                            );
                }
                mappingRules = mappingRulesSelected;
            }
            
            for (MappingRule mappingRule : mappingRules) {
                // Each rule is parsed afresh on every conversion, and a null parse result aborts
                // the remaining rules.
                Statement stat = parser.parse(context, mappingRule.getRule());
                if (stat != null)
                    stat.execute(context);
                else
                    throw new SemanticMapperException(
                            3013,
                            "Unable to parse expression '" + mappingRule.getRule() + "'.");
            }
            
            if (targetFromSource && outbound == null)
                outbound = context.getMappingObject(semanticMap.getTarget().getAlias());
            
            // Validate target object
            if (semanticMap.canValidateTarget()) {
                // The validator is rebuilt when it is absent or when the output's class differs
                // from the recorded target class; initTargetValidator looks up the same target
                // semantic type again.
                if (targetValidator == null
                   || (targetObjectClass != null && targetObjectClass != outbound.getClass())) {
                    initTargetValidator();
                }
                targetValidator.validate(outbound);
            }
            
            return outbound;
        } catch (ValidationException vex) {
            // The exception is rebuilt as code 5076, with each field appended to the message and
            // the errors copied over. For example, message "Invalid" with error qty/negative
            // becomes "Invalid Field 'qty' : negative".
            StringBuilder sb = new StringBuilder();
            sb.append(vex.getMessage());
            for (ValidationError error : vex.getErrors())
                sb.append(" Field '" + error.name + "' : " + error.value);
            ValidationException nvex = new ValidationException(
                    5076,
                    sb.toString()
                    );
            for (ValidationError error : vex.getErrors())
                nvex.addError(error.name, error.value);
            throw nvex;
        } catch (Exception e) {
            // Other failures are logged and rethrown as code 3002 carrying only the top-level
            // message.
            Trace.logException(this, e, true);
            throw new SemanticMapperException(3002, 
                    e.getMessage());
        }
    }
    
    /**
     * Checks if semantic mapper has been properly initialized
     * @throws SemanticMapperException
     */
    private void checkInitialized() throws SemanticMapperException {
        // setSourceObject and every conversion entry point call this before touching the context.
        if (!isInitialized)
            throw new SemanticMapperException("Semantic mapper is not initialized.");
    }
    
    public void destroy() {
        // A failure in context.destroy is only logged, so the fields below are still cleared.
        // semanticMap and dataspaceContext are kept.
        if (context != null) {
            try {
                context.destroy();
            } catch(Exception e) {
                Trace.logException(this, e, true);
            }
        }
        
        targetValidator = null;
        sourceValidators = null;
        isInitialized = false;
    }
    
    @Override
    public void close() {
        destroy();
    }
    
    @Override
    public SemanticMap getSemanticMap() {
        try {
            // Callers receive a copy made by SDOUtils.clone; if cloning throws SDOException, the
            // live map instance is returned instead.
            return (SemanticMap)SDOUtils.clone(semanticMap);
        } catch (SDOException e) {
            return semanticMap;
        }
    }
}
