package com.alvitra.runtime.mf.operation.keys;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSecurityKeysOperation;
import com.alvitra.sef.keys.SSSecurityKeyEntry;
import com.alvitra.sef.keys.SSSecurityKeyStore;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * Operation behind DROP SECURITY KEY: removes a key found by name or UUID, limited to its owner or
 * an administrator.
 */
public class DropSecurityKeyOperation extends AbstractSecurityKeysOperation {

    // P U B L I C . F I E L D S

    public static final String NAME = "drop security key";

    // P U B L I C . C O N S T R U C T O R S

    public DropSecurityKeyOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("DROP SECURITY KEY");

        syntax.addModifier(
                new ChoiceModifier("CH")
                    .addModifier(new Modifier("WITH UUID").addParameter(new StringParameter("uuid")))
                    .addModifier(new Modifier("WITH NAME").addParameter(new StringParameter("name"))));

        syntax.addModifier(new Modifier("IF EXISTS").setRequired(false));

        syntax.setDescription("Drops specified security key.");
    }

    // P U B L I C . M E T H O D S

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(
                statement.getParameter("uuid").getValue(),
                statement.getParameter("name").getValue(),
                statement.existsModifier("IF EXISTS")
        );
    }

    @Override
    public SLResponse invoke(SLStatement args, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) args;

        SSSecurityKeyStore securityKeyStore = getSecurityKeyStore();

        // Name takes precedence; the UUID is used only when no name was given, which the choice
        // modifier guarantees for a WITH UUID statement.
        SSSecurityKeyEntry entry = definition.name != null ? securityKeyStore.getEntryByName(definition.name) : securityKeyStore.getEntryByUUID(definition.uuid);

        if (entry == null) {
            // With IF EXISTS a missing key is not an error and an empty response is returned.
            if (definition.ifExists)
                return new SLResponse();
            else
                throw new Exception("Specified security key doesn't exist.");
        }

        // Owner names are compared ignoring case; administrators may drop any key.
        if (!session.getOwner().isAdministrator() && !session.getOwnerName().equalsIgnoreCase(entry.getOwnerName()))
            throw new Exception("Non admin users can only remove its own security keys.");

        // Deletion is always by UUID, even when the key was found by name.
        securityKeyStore.deleteEntryByUUID(entry.getUUID());

        return new SLResponse();
    }

    // P U B L I C . C L A S S E S

    public static class Definition extends AbstractSLStatement {

        private final String uuid;
        private final String name;
        private boolean ifExists;

        public Definition(String uuid, String name, boolean ifExists) {
            super(NAME);

            this.uuid = uuid;
            this.name = name;
            this.ifExists = ifExists;
        }
    }

}
