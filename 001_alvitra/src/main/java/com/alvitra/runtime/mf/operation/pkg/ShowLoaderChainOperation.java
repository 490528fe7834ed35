/*
 * Handles SHOW LOADER CHAIN, a diagnostic that reports the class paths known to the package loader
 * registry. Without OBJECT the registry prints a text report into an in-memory stream that is
 * returned as a string. With OBJECT the registry's structured list is returned either as a raw
 * object or serialized to JSON or XML. The choice is made once in convertDslToSl and carried to
 * invoke in the Definition's payload field.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AbstractDiagnosticOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * Implementation of the show loader chain operation
 */
public class ShowLoaderChainOperation extends AbstractDiagnosticOperation<RuntimeContext> {
    public static final String NAME = "show loader chain";

    public ShowLoaderChainOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setAction("SHOW LOADER CHAIN");
        // Grammar: an optional OBJECT, optionally followed by AS and one of JSON or XML.
        this.syntax.addModifier(new CompoundModifier(false)
                .addModifier(new Modifier("OBJECT"))
                .addModifier(new CompoundModifier(false)
                        .addModifier(new Modifier("AS"))
                        .addModifier(new ChoiceModifier().addPossibleValues("JSON", "XML"))));
        this.syntax.setDescription(
                "Shows information about the JVM's class loader chains and all their dependencies.\n" +
                "May be useful for understanding class dependencies and dealing with issues such as \n" +
                "class/package sealing exception, that could result from duplicate or inaccessible classes \n" +
                "registered in the virtual machine."
        );
        this.syntax.addTag(OperationTag.pkg);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        Definition result = new Definition();
        // Maps the modifiers to a payload: "object as json" gives JSON, "object as xml" gives XML,
        // and "object" alone gives OBJECT. Without OBJECT the payload stays null, which selects
        // the text report.
        if (dsl.existsModifier("OBJECT")) {
            if (dsl.existsModifier("JSON"))
                result.payload = Payload.JSON;
            else if (dsl.existsModifier("XML"))
                result.payload = Payload.XML;
            else result.payload = Payload.OBJECT;

        }
        return result;
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long outputType) throws Exception {
        Definition def = (Definition) sl;
        if (def.payload != null) {
            // Each pair appears to be a loader description with its class path entries; the same
            // list feeds all three structured outputs.
            List<Pair<String, List<String>>> result = callable.getPackageLoaderRegistry().getAllClassPaths();
            if (def.payload == Payload.JSON)
                return new SLResponse(callable.getJSONSerializer().serialize(result));
            else if (def.payload == Payload.XML)
                return new SLResponse(callable.getXSerializer().serialize(result));

            // The OBJECT case returns the list itself through setObject instead of a string body.
            SLResponse response = new SLResponse();
            response.setObject(result);
            return response;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Autoflush is on so that each print reaches the byte stream; toString then decodes it
        // with the platform default charset.
        callable.getPackageLoaderRegistry().printAllClassPaths(new PrintStream(stream, true));
        stream.close();
        return new SLResponse(stream.toString());
    }

    /**
     * Selects the form of structured output; a null payload means plain text.
     */
    enum Payload {
        OBJECT,
        JSON,
        XML }

    public static class Definition extends AbstractSLStatement {
        Payload payload;

        public Definition() {
            super(NAME);
        }
    }
}
