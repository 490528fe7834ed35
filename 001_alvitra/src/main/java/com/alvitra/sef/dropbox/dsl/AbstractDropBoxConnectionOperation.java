/*
 * Base for the drop box connection commands. It tags each command's syntax as a service operation.
 * Its invoke gets the connection's drop box accessor and passes the statement, session, connection
 * service and accessor to the subclass's onInvoke. Any exception from onInvoke is rethrown as a
 * FabricException whose message carries the formatted cause chain. Subclasses share unquote for
 * cleaning raw path arguments.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;

import java.util.regex.Pattern;

/**
 * Base class for all statically registered dsl operations for drop box.
 */
public abstract class AbstractDropBoxConnectionOperation extends AbstractDSLOperation<DropBoxConnectionService> {
    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.service);
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long transportAcknowledgementTimeout) throws Exception {
        DropBoxAccessor dropBoxAccessor = callable.getDropBoxAccessor();

        try {
            return onInvoke(definition, session, callable, dropBoxAccessor);
        } catch (Exception e) {
            throw new FabricException("Operation with dropbox failed. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(e));
        }
    }

    protected abstract SLResponse onInvoke(SLStatement<MFSession> definition, MFSession session, DropBoxConnectionService dropBoxConnectionService, DropBoxAccessor dropBoxAccessor) throws Exception;

    /**
     * Returns the runtime singleton; the cd command uses it to get the runtime name for its
     * prompt.
     */
    protected RuntimeContext getRuntimeContext() {
        return RuntimeContext.getInstance();
    }

    /**
     * Null stays null. Otherwise the value is trimmed, one pair of surrounding single quotes is
     * stripped, and each literal backslash-s pair becomes a space, so 'a\sb' with outer spaces
     * becomes a b.
     */
    protected static String unquote(String value) {
        if (value == null) {
            return null;
        }

        value = value.trim();
        if (value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1);
        }

        value = value.replaceAll(Pattern.quote("\\s"), " ");

        return value;
    }
}
