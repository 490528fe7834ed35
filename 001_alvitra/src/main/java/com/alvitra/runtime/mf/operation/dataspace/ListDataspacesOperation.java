/*
 * Lists the dataspaces held by the local dataspace manager as result rows, and turns each one's
 * component and store states into display text. The constructor and the help methods set up the
 * command syntax, the allowed types and the optional model selection. fillResult walks the
 * dataspaces sorted by type then name and adds a row for each one that isSuitable accepts. The
 * matchesSelection, matchesPattern and matchesType overrides hold the model rules, where a model
 * dataspace is one whose name contains a '$'. The two static state methods are public, so other
 * code can show the same state text.
 */
package com.alvitra.runtime.mf.operation.dataspace;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.runtime.mf.operation.AbstractListServicesDataspacesOperation;
import com.alvitra.runtime.mf.operation.moderator.AbstractNodeOperation;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The LIST DATASPACES command is used to list dataspaces that have been defined
 * on the local dataswitch.
 * 
 */
public class ListDataspacesOperation extends AbstractListServicesDataspacesOperation {

	public static final String NAME =   "list dataspaces";

	public ListDataspacesOperation() {
		super(NAME);

		syntax.addTag(OperationTag.dataspace);
	}

	@Override
	protected void addSelectionModifiers() {
		// Adds the selection choice between the ALL modifier and the AND/MODEL compound; the help
		// text below describes both the 'model' and 'and model' forms.
		syntax.addModifier((AbstractModifier)
                ((ChoiceModifier) new ChoiceModifier(false)
                .addModifier(createAllModifier()))
                .addModifier(new CompoundModifier()
        				.addModifier(new Modifier("AND",false))
        				.addModifier(new Modifier("MODEL"))));
	}

    @Override
    protected String getEntityName() {
        return "dataspace";
    }
    
    @Override
    protected String getTypeForExamples() {
        return "tspace";
    }

    @Override
    protected AbstractParameter createTypeParameter() {
        // Limits the Type parameter to these four DataspaceType values; matchesType compares each
        // dataspace's type with the choice after upper-casing it.
        return new EnumParameter("Type", DataspaceType.class, 
                          DataspaceType.FSPACE,
                          DataspaceType.QSPACE,
                          DataspaceType.TSPACE,
                          DataspaceType.CSPACE);
    }

    @Override
    protected String getSelectionParametersDescription() {
        return
                "   model       - Returns a list of model dataspaces (whose name ends in $&lt;Model&gt; pattern.)\n"+
                "   and model   - Returns a list of user dataspaces and model dataspaces.\n";
    }
    
    @Override
    protected String getLikeParameterDescription(String entitiesName) {
        // Adds the model rule to the inherited LIKE help; matchesPattern below is what applies the
        // pattern to the text after the '$'.
        return super.getLikeParameterDescription(entitiesName)+
               "                 If the parameter 'model' is specified, the pattern is applied to the " +
               "model (part of the name after the $" + " sign)."+ '\n';
    }
    
    @Override
    protected String getOtherExamples() {
        return
                "\n"+
                "list dataspaces model\n" +
                "list dataspaces and model\n"+
                "list dataspaces model like '%History'\n"+
                "list dataspaces and model like '%History'";
    }    

    @Override
    protected void fillResult(Definition definition, MFSession session, Pattern pattern, RowSet result) throws Exception {
        // Each row holds, in order, the callable's name, the dataspace type, its name, its event
        // scope and its display state.
        for( DataspaceComponent dataspace : getDataspaces() ) {
            if( isSuitable( dataspace.getType(), dataspace.getName(), dataspace.getEventScope(), definition, session, pattern) ) {
                addValues( result, callable.getName(), dataspace.getType(), dataspace.getName(),
                           dataspace.getEventScope().toString(), getDataspaceStateString(dataspace));
            }
        }
    }
 
    /**
     * Returns the dataspace state string to be displayed.
     * 
     * @param ds Dataspace component
     * @return the dataspace state string to be displayed.
     */
    public static String getDataspaceStateString(DataspaceComponent ds) {
        ComponentState cs = ds.getState();
        DataspaceStoreState dss = null;
        // The store state is read only for STARTED, STOPPED and INITIALIZED; in every other state
        // null is passed on, so no store suffix is added.
        if( cs == ComponentState.STARTED ||
            cs == ComponentState.STOPPED||
            cs == ComponentState.INITIALIZED)  {
            // The cast requires every dataspace component to be an AbstractDataspace; any other
            // class throws ClassCastException here.
            dss = ((AbstractDataspace)ds).aggregateDataspaceState().getState();
        } 
        return getDataspaceStateString(cs, dss);
    }
    
    /**
     * Returns the dataspace state string to be displayed.
     * 
     * @param cs component state
     * @param dss dataspace store state
     * @return the dataspace state string to be displayed.
     */
    public static String getDataspaceStateString(ComponentState cs, DataspaceStoreState dss) {
        String state = null;
        // INITIALIZED and STOPPED both show as OFFLINE, NOT_INITIALIZED and DESTROYED show as
        // STOPPED, and STARTED shows as ONLINE; the listed transitional states show their own enum
        // name, and any unlisted state leaves the result null.
        switch (cs) {
        case NOT_INITIALIZED:
        case DESTROYED:
           state = "STOPPED";
           break;
        case DESTROYING:
           state = "STOPPING";
           break;
        case INITIALIZING:
           state = "STARTING";
           break;
        case INITIALIZED:
            state = "OFFLINE";
           break;
        case STARTING:
            state = "ONLINING";
           break;
        case STOPPING:
             state = "OFFLINING";
           break;
        case STOPPED:
            state = "OFFLINE";
           break;
        case STARTED:
            state = "ONLINE";
           break;
        case PENDING:
        case SUSPENDING:
        case SUSPENDED:
        case RESUMING:
        case SUSPECT:
        case OUTSYNC:
            state = cs.toString();
            break;
       default:
           break;
        }
        // RECOVERY_FAILED replaces the text whatever the component state. Otherwise, for STARTED,
        // STOPPED or INITIALIZED, a store state other than ONLINE is added in brackets: STOPPED
        // with store state S gives "OFFLINE(S)", while STARTED with store ONLINE stays "ONLINE".
        if(dss == DataspaceStoreState.RECOVERY_FAILED) {
            state = dss.toString();
        } else if(dss != null && (cs == ComponentState.STARTED || 
                                  cs == ComponentState.STOPPED || 
                                  cs == ComponentState.INITIALIZED)) {
            if(dss != DataspaceStoreState.ONLINE) {
                    state +=  "("+dss.toString()+")";
            }
        }
        return state;
    }

    /**
     * Matches any name with at least one '$', such as "orders$History"; a name without '$' counts
     * as a user dataspace.
     */
    private static final Pattern MODEL_PATTERN = Pattern.compile(".*[$].*");

    @Override
    protected boolean matchesSelection(String type, String name, Definition definition,
            MFSession session) {
        // MODEL keeps non-system model dataspaces. AND_MODEL keeps every non-system dataspace plus
        // every model one, system ones included. ALL keeps everything when isAll(true, session)
        // holds, and otherwise only non-system ones. The default keeps non-system, non-model
        // dataspaces.
        if(definition.modelType == ModelType.MODEL) {
            
           return 
                   !isSystem( type,name) && isModel(name);
        } else {
            if(definition.modelType == ModelType.AND_MODEL) {
                return
                        !isSystem( type,name) || isModel(name);
            }
            if( definition.all ) {
                return isAll(true, session) || !isSystem( type,name) ;
            } else {
                return 
                         !isSystem( type,name) && !isModel(name);
            }
        }
    }

    @Override
    protected boolean matchesPattern(String name, Definition definition, Pattern pattern) {
            // With a model selection the pattern is tested on the text after the last '$':
            // "orders$History" is matched as "History", so like '%History' accepts it. Non-model
            // names skip the pattern and pass only in AND_MODEL mode.
            if(definition.modelType != null) {
                if(isModel(name)) {
                    return super.matchesPattern(name.substring(name.lastIndexOf("$")+1), definition, pattern);
                }
                return definition.modelType == ModelType.AND_MODEL;
            } 
        return  super.matchesPattern(name, definition, pattern);
    }
    @Override
    protected boolean matchesType(String type, Definition definition) {
        // With no Type given, every dataspace passes; otherwise the type must equal the
        // upper-cased choice, so a choice of tspace matches type TSPACE.
        return definition.type==null || type.equals(definition.type.toUpperCase());
    }

    @Override
    protected boolean isSystem(String type, String name) {
        return AbstractNodeOperation.isSystemComponent( type, name );
    }
    
    private boolean isModel(String dataspaceName) {
        return MODEL_PATTERN.matcher( dataspaceName ).matches();
    }     
           
    private List<DataspaceComponent> getDataspaces() {
        // Sorts the list the manager returns in place, by type and then by name, so the rows come
        // out grouped by type.
        List<DataspaceComponent> dataspaces = callable.getDataspaceManager().getDataspaces();
        dataspaces.sort(Comparator.comparing( FabricComponent::getType )
                                  .thenComparing( FabricComponent::getName ));
        return dataspaces;
    }
}
