/*
 * Forms the base for show-usage operations. invoke forwards the statement and its node name to the
 * inherited multi-argument invoke, and invokeLocal runs doInvokeShowUsage on the node it reaches.
 * The nested Definition carries the node name, where "*" means domain scope, and a system flag.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;

public abstract class AbstractShowUsageOperation
    extends AbstractStatsOperation {

    AbstractShowUsageOperation(boolean isDiagnostic) {

        super(isDiagnostic);
    }
    
    
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
        throws Exception {
        
        // The statement must be this class's Definition; any other type fails the cast with
        // ClassCastException.
        return invoke(Definition.class.cast(statement).nodeName, statement, session, timeout, true, false);
    }
    
    
    @Override
    public SLResponse invokeLocal(
        FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout)
        throws Exception {
        
        return doInvokeShowUsage(Definition.class.cast(statement).nodeName, Definition.class.cast(statement));
    }


    public static class Definition
        extends AbstractSLStatement {

        String nodeName;
        /**
         * When true, the callable's name is put at the start of a single-row result even at node
         * scope.
         */
        boolean isSystem = false;
        
        Definition(String operationName, String nodeName) {

            super(operationName);
            this.nodeName = nodeName;
        }

        
        public String getNodeName() {
            return nodeName;
        }
        
        
        /**
         * Returns false here, so doInvokeShowUsage builds one row rather than calling
         * fillShowUsageResultForAll.
         */
        public boolean isAll() {
            
            return false;
        }
    }
}
