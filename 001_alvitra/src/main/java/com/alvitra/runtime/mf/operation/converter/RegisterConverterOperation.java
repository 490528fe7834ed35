/*
 * Implements "register converter", which builds a converter plugin descriptor from a name, a class
 * name, inbound and outbound semantic types and an optional description, then hands it to the
 * node's plugin manager. The constructor defines the grammar, and convertDslToSl copies the five
 * parameter values into a Definition. invoke turns that Definition into a
 * ConverterPluginDescriptor. On success only an empty response comes back.
 */
package com.alvitra.runtime.mf.operation.converter;

import com.alvitra.omf.mapper.ConverterPluginDescriptor;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

public class RegisterConverterOperation extends AbstractConverterOperation {

    public static final String NAME = "register converter";

    public RegisterConverterOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("REGISTER CONVERTER")
                .addActionParameter(new IdentifierParameter("ConverterName"));
        // Only DESCRIPTION is marked optional with setRequired(false); CLASS, INBOUND and OUTBOUND
        // keep the Modifier default.
        syntax.addModifier(new Modifier("CLASS").addParameter(new IdentifierParameter("ConverterClass")));
        syntax.addModifier(new Modifier("INBOUND").addParameter(new IdentifierParameter("InboundSemanticType")));
        syntax.addModifier(new Modifier("OUTBOUND").addParameter(new IdentifierParameter("OutboundSemanticType")));
        // The description is a string delimited by a single quote on each side, as in 'Converts
        // conn state to email'. The other values are bare identifiers.
        syntax.addModifier(
                new Modifier("DESCRIPTION").addParameter(new StringParameter("Description", '\'', '\'')).setRequired(false));
        syntax.setDescription("Registers the specified converter.");
        syntax.setExamples(
                "register converter ConnStateToEmail\n" +
                        "  class com.alvitra.converter.ConnStateToEmail\n" +
                        "  inbound ConnectionState\n" +
                        "  outbound MailEvent\n" +
                        "  description 'Converts conn state to email'"
        );
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // The keys here must match the parameter names given in the constructor, such as
        // "ConverterClass" under the CLASS modifier, not the modifier names themselves.
        return new Definition(
                dslStatement.getParameter("ConverterName").getValue(),
                dslStatement.getParameter("ConverterClass").getValue(),
                dslStatement.getParameter("InboundSemanticType").getValue(),
                dslStatement.getParameter("OutboundSemanticType").getValue(),
                dslStatement.getParameter("Description").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeoutMillis) throws Exception {
        Definition def = (Definition) definition;
        // The name and class go to the constructor. The semantic types and description are set
        // afterwards, so the descriptor is complete before registerConverterPlugin receives it.
        ConverterPluginDescriptor cnvDesc =
                new ConverterPluginDescriptor(def.getConverterName(), def.getClassName());
        cnvDesc.setInboundSemanticType(def.getInbound());
        cnvDesc.setOutboundSemanticType(def.getOutbound());
        cnvDesc.setDescription(def.getDescription());
        callable.getConverterPluginManager().registerConverterPlugin(cnvDesc);
        // An exception thrown by registerConverterPlugin is not caught here and propagates out of
        // invoke instead of reaching this response.
        return new SLResponse();
    }

    public static class Definition extends AbstractSLStatement {
        String converterName;
        String className;
        String inbound;
        String outbound;
        String description;

        public Definition(String converterName, String className, String inbound, String outbound, String description) {
            super(NAME);
            this.converterName = converterName;
            this.className = className;
            this.inbound = inbound;
            this.outbound = outbound;
            this.description = description;
        }

        public String getConverterName() {
            return converterName;
        }

        public String getClassName() {
            return className;
        }

        public String getInbound() {
            return inbound;
        }

        public String getOutbound() {
            return outbound;
        }

        public String getDescription() {
            return description;
        }
    }
}
