/*
 * Implements the "describe mlm" command. The constructor builds its syntax: a location plus an
 * optional README, LICENSE or CONF choice. convertDslToSl copies the parsed location and flags
 * into an immutable Definition. invoke checks that the location is an existing non-directory file,
 * loads the model's property map through MlmUtils, and passes it to doInvoke. doInvoke returns
 * either one section as text or a two-column Property/Value table. Its static helpers
 * stringOrEmpty, longOrZero and toDate are also used by the list command.
 */
package com.alvitra.tools.slang.model;

import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.LocalLocationModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.tools.slang.AbstractSessionOperation;

import java.io.File;
import java.util.Map;

//describe mlm at <location/path> [README, LICENSE, CONF]
public class DescribeMlmSessionOperation extends AbstractSessionOperation {

    public static final String NAME = "describe mlm";

    /**
     * Parsed form of the command: the model path and one flag for each optional section.
     */
    public static class Definition extends AbstractSLStatement {

        private final String location;
        private final boolean readme;
        private final boolean license;
        private final boolean conf;

        Definition(String name, String location, boolean readme, boolean license, boolean conf) {
            super(name);
            this.location = location;
            this.readme = readme;
            this.license = license;
            this.conf = conf;
        }
    }

    public DescribeMlmSessionOperation() {

        // Must run before syntax is used below.
        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE MLM").
                addModifier((AbstractModifier) new LocalLocationModifier().setSyntaxHintSpace());

        // Optional choice of one section; convertDslToSl tests each keyword by name.
        syntax.addModifier((AbstractModifier) ((ChoiceModifier) ((ChoiceModifier) new ChoiceModifier().
                addModifier(new Modifier("README"))).
                addModifier(new Modifier("LICENSE"))).
                addModifier(new Modifier("CONF")).setRequired(false));

        syntax.setDescription("Shows information about the mlm.");

        syntax.setExamples(
            "describe mlm at './models/mymodel.mlm'\n"
        );
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // Each flag is true only when that keyword was given.
        return new Definition(NAME,
                dslStatement.getParameter("Location").getValue(),
                dslStatement.existsModifier("README"),
                dslStatement.existsModifier("LICENSE"),
                dslStatement.existsModifier("CONF")
        );
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception {

        final Definition definition = (Definition) sl;
        File mlmFile = new File(definition.location);

        // Missing paths and directories are rejected before the model is read.
        if (!mlmFile.exists() || mlmFile.isDirectory()) {

            throw new RuntimeException("Model doesn't exist.");
        }

        Map<String, Object> modelInfo = MlmUtils.getModelInfoFromMlm(definition.location, null);
        // A null map is reported as a checked Exception, unlike the RuntimeException used for a
        // bad path.
        if (modelInfo == null) {

            throw new Exception("Failed to read model or model not found.");
        }

        return doInvoke(modelInfo, definition.conf, definition.license, definition.readme);
    }

    /**
     * The flags are checked in a fixed order: readme, then conf, then license, then the table. For
     * example, if both readme and license are true, only the readme text comes back. The map is
     * first completed in place by setModelMissingProperties, so callers see the added keys.
     */
    public static <T> SLResponse doInvoke(Map<String, Object> modelInfo, boolean conf, boolean license, boolean readme) throws Exception {

        MlmUtils.setModelMissingProperties(modelInfo);

        if (readme) {
            Object readmeContent = modelInfo.get("readme");
            return new SLResponse(readmeContent != null ? readmeContent.toString() : "");
        }

        if (conf) {
            JSONSerializer mapper = MlmUtils.getJsonSerializer().withPrettyPrint(true);

            // For this model kind the response is the pretty-printed "conf" entry. Otherwise it is
            // algorithmInfo and modelReadOnlySettings joined by a newline, with an empty string
            // for either one that is missing.
            if (MlmUtils.isSttext(modelInfo)) {
                Object confContent = modelInfo.get("conf");

                return new SLResponse(confContent != null ? mapper.serialize(confContent) : "");
            } else {
                Object stHead = modelInfo.get("algorithmInfo");
                Object confContent = modelInfo.get("modelReadOnlySettings");

                String stHeadStr = (stHead != null ? mapper.serialize(stHead) : "");
                String confContentStr = (confContent != null ? mapper.serialize(confContent) : "");

                return new SLResponse(stHeadStr + "\n" + confContentStr);
            }
        }

        if (license) {
            Object licenseContent = modelInfo.get("license");
            return new SLResponse(licenseContent != null ? licenseContent.toString() : "");
        }

        // Rows appear in the order they are added here.
        RowSet description = new RowSet(createResultDescriptor());

        description.addToRowSet(new Object[]{ "Name", stringOrEmpty(modelInfo.get("name")) });
        description.addToRowSet(new Object[]{ "Description", stringOrEmpty(modelInfo.get("description")) });
        description.addToRowSet(new Object[]{ "Provider", stringOrEmpty(modelInfo.get("providerName")) });
        description.addToRowSet(new Object[]{ "File Name", stringOrEmpty(modelInfo.get("filename")) });
        description.addToRowSet(new Object[]{ "Vendor", stringOrEmpty(modelInfo.get("vendor")) });
        // A missing serviceType leaves just "sys/models/".
        description.addToRowSet(new Object[]{ "Path", "sys/models/" + stringOrEmpty(modelInfo.get("serviceType")) });
        description.addToRowSet(new Object[]{ "Service Type", MlmUtils.getServiceType(modelInfo) });
        description.addToRowSet(new Object[]{ "Created At", toDate(modelInfo.get("createdAt"))  });
        description.addToRowSet(new Object[]{ "Last Modified At", toDate(modelInfo.get("lastModified")) });
        description.addToRowSet(new Object[]{ "Version", stringOrEmpty(modelInfo.get("version")) });
        description.addToRowSet(new Object[]{ "License", stringOrEmpty(modelInfo.get("license")) });
        description.addToRowSet(new Object[]{ "System", stringOrEmpty(modelInfo.get("isSystem")) });

        // A size of zero or a missing size shows "n/a". For example, zipFilesize 2048 is converted
        // to the best-fitting unit with two decimals.
        if (MlmUtils.isSttext(modelInfo)) {
            long size = longOrZero(modelInfo.get("zipFilesize"));
            description.addToRowSet(new Object[]{ "Packed Size",
                    (size != 0) ? SizeUnit.convertToBestFractional(size, SizeUnit.BYTES).toStringWithPrecision(2) : "n/a"
            });
            long usize = longOrZero(modelInfo.get("unpackedSize"));
            description.addToRowSet(new Object[]{ "Unpacked Size",
                    (usize != 0) ? SizeUnit.convertToBestFractional(usize, SizeUnit.BYTES).toStringWithPrecision(2) : "n/a"
            });
        }
        else {
            // Other model kinds get only a packed size, taken from fileSize.
            long size = longOrZero(modelInfo.get("fileSize"));
            description.addToRowSet(new Object[]{ "Packed Size",
                    (size != 0) ? SizeUnit.convertToBestFractional(size, SizeUnit.BYTES).toStringWithPrecision(2) : "n/a"
            });
        }

        // Shows the number of services that MlmUtils reports as using this model, looked up
        // through the runtime singleton.
        description.addToRowSet(new Object[]{ "Usage", MlmUtils.getMlmUsageServices(RuntimeContext.getInstance(), modelInfo).size() });

        return new SLResponse(description);
    }

    /**
     * Returns the original object unchanged (not its toString) or "" for null.
     */
    public static Object stringOrEmpty(Object src) {
        return src != null ? src : "";
    }

    /**
     * Parses the value's string form. For example, Integer 2048 becomes "2048" and then 2048L,
     * while a value such as "1.5" makes Long.valueOf throw NumberFormatException.
     */
    public static Long longOrZero(Object src) {
        if (src == null) {
            return Long.valueOf(0L);
        }
        else {
            return Long.valueOf(String.valueOf(src));
        }
    }

    /**
     * Zero and null both give "n/a"; any other value is passed to formatDate as a long.
     */
    public static Object toDate(Object src) {
        Long t = longOrZero(src);
        if (t.longValue() == 0) {
            return "n/a";
        }
        else return formatDate(t.longValue());
    }

    /**
     * Two columns, Property and Value, matching the two-element rows above.
     */
    private static RowMetaData createResultDescriptor() {

        RowMetaData resultDescriptor = new RowMetaData();

        addColumn(resultDescriptor, "Property");
        addColumn(resultDescriptor, "Value");

        return resultDescriptor;
    }
}
