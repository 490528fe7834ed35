/*
 * Handles the SHOW UPGRADE LOG FOR <version> command. The constructor registers the syntax, and
 * convertDslToSl wraps the parsed Version value in a Definition. invoke then hands that Definition
 * to the inherited broadcast invoke. The overrides supply the node-side steps: prepare throws a
 * FabricException when the version's image directory is absent from the depot, and invokeLocal
 * returns the upgrade log file's text as the response, or an empty response when there is no log
 * file.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

import java.io.File;

class ShowUpgradeLogOperation extends AbstractUpgradeOperation {
    public static final String NAME = "show upgrade log";

    ShowUpgradeLogOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("SHOW UPGRADE LOG");
        // convertDslToSl reads this modifier's parameter back by the name "Version", so the
        // parameter name and that lookup must stay in step.
        syntax.addModifier(new Modifier("FOR").addParameter(makeVersionParameter(true)).setSyntaxHintSpace());
        syntax.setDescription("Shows a log of the latest Upgrade operation for the specified version.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        return new Definition(dsl.getParameter("Version").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        return invoke((Definition) statement, session, timeout);
    }

    @Override
    void prepare(BroadcastDefinition statement, AbstractMFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;

        // Only the image directory's existence is checked here; its contents are not examined.
        File imageDir = Activator.getImageDir(definition.version);
        if (!imageDir.exists())
            throw new FabricException("Image not found in depot.");
    }

    @Override
    SLResponse invokeLocal(BroadcastDefinition statement, AbstractMFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;

        // A missing log file is not treated as an error; the caller simply gets an empty response.
        File logFile = Activator.getUpgradeLogFile(definition.version);
        if (logFile.exists())
            return new SLResponse(new String(FileIOUtils.getFileContent(logFile)));
        return new SLResponse();
    }

    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Log");
        return result;
    }

    static class Definition extends BroadcastDefinition {
        private String version;

        Definition(String version) {
            // Both flags are fixed to true here, while the log monitor definitions take their
            // broadcast flag from the parsed command.
            super(NAME, true, true);
            this.version = version;
        }
    }
}
