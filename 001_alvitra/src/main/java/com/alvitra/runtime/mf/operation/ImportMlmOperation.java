package com.alvitra.runtime.mf.operation;

import com.alvitra.Trace;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.SLFilePathCompleter;
import com.alvitra.tools.slang.model.MlmUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ImportMlmOperation extends AbstractOperation<RuntimeContext> {
    public static final String NAME = "import mlm";

    public ImportMlmOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("IMPORT MLM")
                .addModifier(new LocationModifier(true,new SLFilePathCompleter()).setSyntaxHintSpace());
        syntax.setDescription("Imports MLM model file to .mlcache for corresponding service. " +
                "Service should be registered in node.");
        syntax.setExamples("import mlm at './mymodel.mlm'");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        return new Definition(NAME, dsl.getParameter("Location").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long invocationID) throws Exception {
        Definition def = (Definition) statement;
        // Used only for its last path segment: for './mymodel.mlm' the cached file is named
        // mymodel.mlm.
        File newModel = new File(def.location);
        // try-with-resources closes the file system after the copy and the size check, and also
        // when any check throws.
        try (FileSystem fs = (new FileSystemProvider(RuntimeContext.getInstance())).createFileSystem(session, def.location)) {
            if (!fs.exists(def.location)) {
                throw new Exception("Model with specified path doesn't exist.");
            }
            SLFileUtils slFile = (SLFileUtils) (new SLFileUtilsFactory()).create(session, def.location);
            Map<String, Object> modelInfo = MlmUtils.getModelInfoFromMlm(slFile);
            if (modelInfo == null) {
                throw new Exception("Failed to read model or model not found.");
            }
            // Missing properties are filled in before serviceType and name are read below.
            MlmUtils.setModelMissingProperties(modelInfo);
            Object serviceTypeObject = modelInfo.getOrDefault("serviceType", "");
            // getOrDefault falls back to an empty string only when the key is absent, so this null
            // check catches a key explicitly mapped to null.
            String serviceType = serviceTypeObject == null ? null : serviceTypeObject.toString();
            if (serviceType == null) {
                throw new Exception("Model service is not defined.");
            }
            // A registered service matches when its name starts with the service type, so
            // serviceType 'foo' is satisfied by a service named 'foo-x'.
            if (callable.getServiceManager().listRegisteredServices().stream().
                    filter(s -> s.startsWith(serviceType)).count() == 0) {
                throw new Exception("Warning: Service Type " + serviceType +
                        " for Model Archive " + newModel.getName() + " is not installed. " +
                        "Install the service and retry the import.");
            }
            // The per-service directory is created on the first import and reused by later ones.
            File modelFile = new File(".mlcache/sys/models/" + serviceType);
            if (!modelFile.exists()) {
                modelFile.mkdirs();
            }
            File newModelFile = new File(modelFile, newModel.getName());
            List<Map<String, Object>> modelInfoList = MlmUtils.getModelInfos(serviceType);
            // Model names must be unique among the service's cached models; Objects.equals makes
            // two null names count as duplicates.
            if (modelInfoList.stream().filter(info -> Objects.equals(modelInfo.get("name"), info.get(
                    "name"))).count() > 0) {
                throw new Exception("Model with name '" + modelInfo.get("name") +
                        "' already exists in mlcache.");
            }
            // Checked separately from the name, since two different models can share a file name.
            if (newModelFile.exists()) {
                throw new Exception("Model with filename '" + newModelFile.getName() + "' already exists in mlcache.");
            }
            // Read before copying so it can be compared with the written file afterwards.
            long size = fs.getSize(def.location);

            try (InputStream is = fs.open(def.location);
                 OutputStream os = new FileOutputStream(newModelFile)) {
                FileIOUtils.copy(is, os);
            } catch (Exception e) {
                Trace.logError(this, "Failed to import model: " + e.toString());
                // Removing the partial file keeps a retry from being rejected by the existing-file
                // check above.
                newModelFile.delete();
                throw e;
            }
            long importedSize = newModelFile.length();
            // A reported size of 0 skips the comparison; otherwise, for example 1024 bytes
            // expected but 1000 written, the copy is deleted and the import fails.
            if (size != 0 && importedSize != size) {

                Trace.logError(this, "Failed to import model from " + def.location + ", size mismatch.");
                newModelFile.delete();
                throw new Exception("Failed to import model from " + def.location + ", size mismatch.");
            }
        }
        return new SLResponse();
    }

    public static class Definition extends AbstractSLStatement {
        private final String location;

        Definition(String name, String location) {
            super(name);
            this.location = location;
        }
    }
}
