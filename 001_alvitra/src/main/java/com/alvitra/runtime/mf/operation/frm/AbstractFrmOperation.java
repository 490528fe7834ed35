/*
 * Shared base for FRM operations. createDSLSyntax tags every syntax with the frm tag, and
 * getSerializer returns the manifest serializer, creating it when the lookup finds none.
 * createEntityTypeParameter builds the EntityType parameter from FrmEntityType slang names, and
 * raised messages are forwarded to AbstractOperation.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.EnumParameter;

import java.util.Arrays;

public abstract class AbstractFrmOperation<T extends SLCallable> extends AbstractDSLOperation<T> {
    private final static String SERIALIZER_NAME = "FrmManifestSerializer$serializer";

    @Override
    protected void createDSLSyntax(String name) {
        // The parent call creates the syntax first, so it exists before the tag is added to it.
        super.createDSLSyntax(name);
        this.syntax.addTag(OperationTag.frm);
    }

    /**
     * The name lookup is tried first. Only a serializer created here has setMode(1001) applied;
     * one found by the lookup is returned as it is.
     */
    protected static XSerializer getSerializer() throws Exception {
        XSerializer result = XSerializerFactory.getInstance().lookupSerializer(SERIALIZER_NAME);
        if (result == null) {
            result = XSerializerFactory.getInstance().createSerializer(SERIALIZER_NAME);
            result.setMode(1001);
        }
        return result;
    }

    /**
     * Allowed values are the slang names of every FrmEntityType, ALL included, matched without
     * regard to case. These are the same names that slangNameToType resolves when rules are
     * parsed.
     */
    protected EnumParameter createEntityTypeParameter() {
        return new EnumParameter("EntityType").addPossibleValues(Arrays.stream(FrmEntityType.values())
                .map(FrmEntityType::getSlangName).toArray(String[]::new)).setCaseSensitive(false);
    }

    @Override
    protected void doRaiseSLMessage(SLMessage slMessage) {
        AbstractOperation.raiseSLMessage(slMessage);
    }
}
