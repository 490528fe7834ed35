/*
 * Implements the "list service types" command for the current node, a named node, or the whole
 * domain. convertDslToSl stores the node selector from the at node / at domain modifier in a
 * Definition. invoke hands that node name and the statement to the inherited invoke along with two
 * fixed flags. invokeLocal then runs against a node reference and builds a RowSet with one row per
 * service type found in the repository. The column layout depends on whether the node name is "*".
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListServiceTypesOperation extends AbstractServiceOperation
{
    public static final String NAME = "list service types";

    public ListServiceTypesOperation() {
        super(true);
        createDSLSyntax(NAME);
        syntax.setAction("LIST SERVICE TYPES");
        syntax.addModifier(new AtNodeOrAtDomainModifier());
        syntax.setDescription("Returns a list of service types.");
        syntax.setSyntaxDescription(
                NAME + "                     - Returns a list of service types in the current node.\n" +
                NAME + " at node <NodeName>  - Returns a list of service types in the specified node.\n" +
                NAME + " at domain           - Returns a list of service types in all nodes of the sysplex.");
        syntax.setExamples(
            NAME + "\n" +
            NAME + " at node Node1\n" +
            NAME + " at domain");
    }

    public SLStatement convertDslToSl(DSLStatement dslStatement)throws ParsingException {
        return new Definition(
                AtNodeOrAtDomainModifier.getValue(dslStatement));
    }

    public SLResponse invoke(SLStatement slStatement, MFSession sess, long timeout) throws Exception {
        return invoke(
                ((Definition)slStatement).nodeName,
                slStatement,
                sess,
                timeout,
                true,
                false);
    }

    public SLResponse invokeLocal(FabricNodeReference nodeRef, SLStatement slStatement, AbstractMFSession sess, long timeout) throws Exception {
        // Only the exact value "*" selects the domain layout; a null node name, or any other name,
        // gives the single Type column.
        boolean atDomain = ((Definition)slStatement).nodeName != null
                && ((Definition)slStatement).nodeName.equals("*");
        RowSet resultRowSet = new RowSet(createResultDescriptor(atDomain));
        // Each type becomes one row, so an empty repository yields a row set that has columns but
        // no rows.
        for(String st : callable.getRepositoryAccessor().listServiceTypes()){
            if(atDomain){
                // In domain mode each row is prefixed with callable's name, e.g. {"Node1",
                // "TestService"}, so every row carries the node it came from.
                resultRowSet.addToRowSet(new Object[]{
                        callable.getName(),
                        st});
            } else
                resultRowSet.addToRowSet(new Object[]{st});
        }
        return new SLResponse(resultRowSet);
    }

    // Columns: Node (only when listing at domain), Type
    //
    static RowMetaData createResultDescriptor(boolean atDomain) {
        RowMetaData result = new RowMetaData();
        if(atDomain)
            addColumn(result, "Node");
        addColumn(result, "Type");
        return result;
    }

    public static class Definition extends AbstractSLStatement {
        /**
         * Holds the value returned by AtNodeOrAtDomainModifier.getValue, which may be null;
         * invokeLocal treats "*" as the marker for domain scope.
         */
        private String nodeName;

        public Definition(String nodeName) {
            super(NAME);
            this.nodeName = nodeName;
        }

        public String getNodeName() {
            return nodeName;
        }
    }
}
