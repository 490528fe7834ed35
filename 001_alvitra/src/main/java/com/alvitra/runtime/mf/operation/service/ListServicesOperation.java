/*
 * Fills the row set for "list services", one of the list operations built on
 * AbstractListServicesDataspacesOperation. This class supplies the entity name, the example type,
 * the Type parameter and the row-filling step. fillResult collects service names from the
 * repository, for one type or for every type. It loads each service's configuration to get its
 * event scope, then keeps the rows that the inherited isSuitable accepts. Names are gathered into
 * a TreeSet, so rows follow ServiceName's natural ordering and equal names appear once.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.mf.operation.AbstractListServicesDataspacesOperation;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.ServiceName;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class ListServicesOperation extends AbstractListServicesDataspacesOperation
{
    public static final String NAME = "list services";

    public ListServicesOperation() {
        super(NAME);
        syntax.addTag(OperationTag.service);
    }

    protected String getEntityName() {
        return "service";
    }

    protected String getTypeForExamples() {
        return "TestService";
    }

    protected AbstractParameter createTypeParameter() {
        return new IdentifierParameter("Type");
    }

    // Row columns: Node, Type, Name, EventScope, State.
    //
    protected void fillResult(Definition def, MFSession sess,
            Pattern filter, RowSet output) throws Exception {

        RepositoryAccessor rAcc = callable.getRepositoryAccessor();
        for(ServiceName st : listServices(def.type)){
            // The configuration is loaded for every candidate before filtering, because isSuitable
            // needs the event scope; a load failure throws and ends the whole listing.
            EventScope scope = rAcc.loadServiceConfiguration(st.getName(), st.getType()).getEventScope();

            if (isSuitable(st.getType(), st.getName(), scope, def, sess, filter))
                output.addToRowSet(new Object[]{
                        callable.getName(),
                        st.getType(),
                        st.getName(),
                        scope.toString(),
                        AbstractServiceOperation.getServiceState(callable.getServiceManager(), st.getFullName())});
        }
    }

    private Set<ServiceName> listServices(String type) throws Exception {
        Set<ServiceName> serviceNameSet = new TreeSet<ServiceName>();
        // A null type means no type was given, so the names of every type listed by the repository
        // are merged into one set.
        if(type != null)
            addServices(type, serviceNameSet);
        else {
            for(String st : callable.getRepositoryAccessor().listServiceTypes())
                addServices(st, serviceNameSet);
        }
        return serviceNameSet;
    }

    private void addServices(String type, Set<ServiceName> serviceNameSet) throws Exception {
        for(String name : callable.getRepositoryAccessor().listServicesByType(type)) {
            // Entries named "prototype" are skipped in any letter case, so "Prototype" and
            // "PROTOTYPE" are dropped too.
            if(isActualService(name))
                serviceNameSet.add(new ServiceName(type, name));
        }
    }

    protected boolean isSystem(String type, String name) {
        return isSystemService(type, name);
    }

    public static boolean isSystemService(String type, String name) {
        // The result depends on the type alone: ("RedSquareAgent", "anything") is true whatever
        // the name is.
        return type.equals("RedSquareManager") || type.equals("RedSquareAgent");
    }

    private static boolean isActualService(String name) {
        return !name.equalsIgnoreCase("prototype");
    }
}
