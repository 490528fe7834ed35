package com.alvitra.runtime.mf.operation.keys;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSecurityKeysOperation;
import com.alvitra.sef.keys.SSSecurityKeyAlgorithm;
import com.alvitra.sef.keys.SSSecurityKeyEntry;
import com.alvitra.sef.keys.SSSecurityKeyGenerator;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * Operation behind CREATE SECURITY KEY: generates a key pair or secret for the chosen algorithm
 * and stores it under a unique name.
 */
public class CreateSecurityKeyOperation extends AbstractSecurityKeysOperation {

    // P U B L I C . F I E L D S

    public static final String NAME = "create security key";

    // P U B L I C . C O N S T R U C T O R S

    public CreateSecurityKeyOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("CREATE SECURITY KEY")
                .addActionParameter(new StringParameter("name"));

        syntax.addModifier(new Modifier("USING ALGORITHM").addParameter(new EnumParameter("alg", SSSecurityKeyAlgorithm.class)));

        syntax.addModifier(new Modifier("PUBLIC").setRequired(false));

        syntax.setDescription("Creates security key.");
    }

    // P U B L I C . M E T H O D S

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // The algorithm name is upper-cased before lookup, so any case is accepted; an unknown
        // name throws.
        return new Definition(
                SSSecurityKeyAlgorithm.valueOf(statement.getParameter("alg").getValue().toUpperCase()),
                statement.getParameter("name").getValue(),
                statement.existsModifier("PUBLIC")
        );
    }

    @Override
    public SLResponse invoke(SLStatement args, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) args;

        // Names must be unique in the store; the check runs before key generation so no key is
        // made for a clashing name.
        if (getSecurityKeyStore().getEntryByName(definition.name) != null)
            throw new Exception("Security key with specified name already exists.");

        SSSecurityKeyEntry entry = SSSecurityKeyGenerator.algorithm(definition.algorithm)
                .setName(definition.name)
                .setCreatedAt(System.currentTimeMillis())
                .setOwnerName(session.getOwnerName())
                .setPublic(definition.isPublic)
                .generate();

        getSecurityKeyStore().saveEntry(entry);

        // Returns the store UUID, which DROP SECURITY KEY WITH UUID accepts.
        return new SLResponse(entry.getUUID());
    }

    // P U B L I C . C L A S S E S

    public static class Definition extends AbstractSLStatement {

        private final SSSecurityKeyAlgorithm algorithm;
        private final String name;
        private boolean isPublic;

        public Definition(SSSecurityKeyAlgorithm algorithm, String name, boolean isPublic) {
            super(NAME);

            this.algorithm = algorithm;
            this.name = name;
            this.isPublic = isPublic;
        }
    }

}
