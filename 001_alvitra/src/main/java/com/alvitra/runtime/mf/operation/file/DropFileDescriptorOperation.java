/*
 * Implements the "drop file descriptor" command: convertDslToSl extracts the descriptor name into
 * a Definition, and invoke removes that descriptor from the repository after confirming it exists.
 */
package com.alvitra.runtime.mf.operation.file;

import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * Drop file descriptor operation
 *
 */
public class DropFileDescriptorOperation extends AbstractFileDescriptorOperation {
    public static final String NAME = "drop file descriptor";

    public DropFileDescriptorOperation() {
        createDSLSyntax(NAME);
        // The completion adviser borrowed from DescribeFileDescriptorOperation offers existing
        // descriptor names as completions.
        syntax.setAction("DROP FILE DESCRIPTOR").addActionParameter(new IdentifierParameter("DescriptorName").setCompletionAdviser(new DescribeFileDescriptorOperation.FileDescriptorAdviser()));
        syntax.setDescription("Drops specified file descriptor");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement.getParameter("DescriptorName").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement lastDefinition, MFSession session, long timeout) throws Exception {
        // Dropping a missing name is an error rather than a silent no-op.
        if (!FileDescriptorRepositoryUtils.existsFileDescriptor(((Definition) lastDefinition).descriptorName))
            throw new Exception("File descriptor with name '" + ((Definition) lastDefinition).descriptorName + "' doesn't exist.");
        FileDescriptorRepositoryUtils.removeFileDescriptor(((Definition) lastDefinition).descriptorName);
        return new SLResponse();
    }

    /**
     * Holds only the descriptor name, because invoke needs nothing else from the statement.
     */
    public static class Definition extends AbstractSLStatement {
        String descriptorName;

        public Definition(String descriptorName) {
            super(NAME);
            this.descriptorName = descriptorName;
        }
    }
}
