/*
 * Lists the arguments the running JVM was started with, one per row in a single "Option" column.
 * The command takes no modifiers, so convertDslToSl always returns an empty Definition.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

public class ShowJvmOptionsOperation extends AbstractMemoryOperation {

    public static final String NAME = "show jvm options";

    public ShowJvmOptionsOperation() {
        super(false);
        
        createDSLSyntax(NAME);

        syntax.setAction("SHOW JVM OPTIONS");

        syntax.setDescription(
            "Shows a list of JVM options."
        );
    }
    
    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        return new Definition();
    }

    @Override
	public synchronized SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    	final RowSet result = new RowSet(createResultDescriptor());
        
    	for (Iterator<String> i = ManagementFactory.getRuntimeMXBean().getInputArguments().iterator(); i.hasNext();) {
   			result.addToRowSet(new Object[] {i.next()});
    	}
    	
    	return new SLResponse(result);
    }

	/**
	 * Builds a single-column descriptor, matching the one-element rows added in invoke.
	 */
	private static RowMetaData createResultDescriptor() {
		final RowMetaData descriptor = new RowMetaData();
		addColumn(descriptor, "Option");
		return descriptor;
	}

    /**
     * Carries only the command name, since the command has no parameters.
     */
    public static class Definition extends AbstractSLStatement {

		public Definition() {
			super(NAME);
		}
    }

}
