/*
 * Reads metadata out of .mlm model archives and turns it into property maps. getServiceTypes and
 * listModelFilenamesByServiceType find archives under the .mlcache/sys/models tree. getModelInfos
 * sends each archive through getModelInfoFromMlm, which uses getModelEntity to find the info JSON
 * entry inside the zip and deserializeCASModelInfo to parse it. It then adds file name, size and
 * last-modified values and shortens the service type. setModelMissingProperties fills default
 * service type and provider, and getMlmUsageServices searches repository service configurations
 * for references to a model name.
 */
package com.alvitra.tools.slang.model;

import com.alvitra.Trace;
import com.alvitra.cli.ClientContext;
import com.alvitra.cli.ClientState;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.utils.NonCloseableInputStream;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MlmUtils {
    /**
     *  Common properties for STText and CASEXecution models
     */
    public static final String COMMON_PROPERTY_NAME = "name";
    public static final String COMMON_PROPERTY_DESCRIPTION = "description";
    public static final String COMMON_PROPERTY_VERSION = "version";
    public static final String COMMON_PROPERTY_VENDOR = "vendor";
    public static final String COMMON_PROPERTY_LICENSE = "license";
    public static final String COMMON_PROPERTY_ISSYSTEM = "isSystem";
    public static final String COMMON_PROPERTY_SERVICETYPE = "serviceType";
    public static final String COMMON_PROPERTY_FILENAME = "filename";
    public static final String COMMON_PROPERTY_LASTMODIFIED = "lastModified";
    public static final String COMMON_PROPERTY_CREATEDAT = "createdAt";

    /**
     * STText properties from sttextmodelinfo
     */
    public static final String STTEXT_PROPERTY_ZIPFILENAME = "zipFilename";
    public static final String STTEXT_PROPERTY_ZIPFILESIZE = "zipFilesize";
    public static final String STTEXT_PROPERTY_UNPACKEDSIZE = "unpackedSize";
    public static final String STTEXT_PROPERTY_README = "readme";
    public static final String STTEXT_PROPERTY_CONF = "conf";

    /**
     * CASEXecution model properties
     */
    public static final String CAS_PROPERTY_PROVIDERNAME = "providerName";
    public static final String CAS_PROPERTY_BINFILENAME = "binFilename";
    public static final String CAS_PROPERTY_FILESIZE = "fileSize";
    public static final String CAS_PROPERTY_LOADEDTIMESTAMP = "loadedTimestamp";
    public static final String CAS_PROPERTY_ALGORITHMINFO = "algorithmInfo";
    public static final String CAS_PROPERTY_MODELREADONLYSETTINGS = "modelReadOnlySettings";

    public static final String STTEXT_MODEL_INFO_FILENAME = "sttextmodelinfo.json";
    public static final String CAS_MODEL_INFO_FILENAME = "casmodelinfo.json";
    public static final String ROOT_DIRECTORY = ".mlcache";
    /**
     * Resolves to ".mlcache/sys/models"; getServiceTypes places it under a caller-given root,
     * while getModelLocation uses it as a relative path.
     */
    public static final String MLCACHE_MODELS_PATH = ROOT_DIRECTORY + "/" + "sys/models";

    public static final String MODELS_PATH_IN_MLCACHE = "sys/models";
    
    /**
     * Example: "STText" gives ".mlcache/sys/models/STText", which is resolved against the process
     * working directory because no root is prepended.
     */
    protected static String getModelLocation(String serviceType) {
        return MLCACHE_MODELS_PATH + "/" + serviceType;
    }

    public static List<String> getServiceTypes(String root) throws IOException {
        File pathDir = new File(root, MLCACHE_MODELS_PATH);
        if (pathDir.exists()) {
            // Files.list returns every entry, so plain files count as service types too, not only
            // subdirectories; only names starting with a dot are skipped, and a missing directory
            // gives an empty list.
            return Files.list(pathDir.toPath()).map(path -> path.toFile().getName()).filter(name -> !name.startsWith(".")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    public static List<String> listModelFilenamesByServiceType(String serviceType) {
        return listModelFilenamesInLocation(getModelLocation(serviceType));
    }

    public static List<String> listModelFilenamesInLocation(String location) {
        // A missing path, a path that is not a directory, or an IOException while listing all give
        // an empty list instead of an error.
        if (!new File(location).exists() || !(new File(location).isDirectory()) ) {
            return new ArrayList<>();
        }
        try {
            // Keeps regular files whose name ends in ".mlm" and returns bare file names without
            // the directory, so callers must prefix the location again.
            return Files.list(Paths.get(location)).filter(x -> x.toFile().isFile()).filter(f -> f.getFileName().toString().endsWith(".mlm")).map(f -> f.getFileName().toString()).collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public static List<Map<String, Object>> getModelInfos(String serviceType) {
        // Archives with no info entry come back as null and are dropped, but a read failure throws
        // a RuntimeException that aborts the whole list.
        return listModelFilenamesByServiceType(serviceType).stream().map(file -> getModelInfoFromMlm(getModelLocation(serviceType) + "/" + file, serviceType)).filter(entity -> entity != null).collect(Collectors.toList());
    }

    public static Map<String, Object> getModelInfoFromMlm(String modelPath, String serviceType) {
        File file = new File(modelPath);
        // A missing path or a directory is an error here, unlike the listing methods, which
        // quietly return empty results.
        if (!file.exists() || file.isDirectory()) {
            throw new RuntimeException("Model doesn't exist.");
        }
        Map<String, Object> abstractModel;
        try {
            abstractModel = getModelEntity(file, MlmUtils::deserializeCASModelInfo);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to read model. " + ex.toString());
        }
        // Null means the archive was readable but held neither casmodelinfo.json nor
        // sttextmodelinfo.json.
        if(abstractModel == null )
            return null;
        abstractModel.put(COMMON_PROPERTY_FILENAME, file.getName());
        if (file.exists()) {
            // The same byte length goes under both the STText and the CAS size keys, so readers of
            // either model kind find it.
            abstractModel.put(STTEXT_PROPERTY_ZIPFILESIZE, file.length());
            abstractModel.put(CAS_PROPERTY_FILESIZE, file.length());

            // The archive's own timestamp wins unless it is missing or its string form is exactly
            // "0"; for example 0 or 0L is replaced by the file time, but 0.0 prints as "0.0" and
            // is kept.
            if (abstractModel.get(COMMON_PROPERTY_LASTMODIFIED) == null || "0".equals(String.valueOf(abstractModel.get(COMMON_PROPERTY_LASTMODIFIED)))) {
                abstractModel.put(COMMON_PROPERTY_LASTMODIFIED, file.lastModified());
            }
        }
        // The caller's serviceType is used only when the JSON has none; otherwise the stored value
        // is cut after its last dot, so "a.b.STText" becomes "STText", and a value without a dot
        // stays whole because lastIndexOf gives -1 and the cut starts at 0.
        if (serviceType != null && abstractModel.get(COMMON_PROPERTY_SERVICETYPE) == null) {
            abstractModel.put(COMMON_PROPERTY_SERVICETYPE, serviceType);
        } else {
            String st =  (String)abstractModel.get(COMMON_PROPERTY_SERVICETYPE);
            if( st != null ) {
                st = st.substring(st.lastIndexOf('.') +1 );
                abstractModel.put(COMMON_PROPERTY_SERVICETYPE, st);
            }
        }
        return abstractModel;
    }
    
    /**
     * Same result as the File variant, but the stream must be opened with open() before reading,
     * size and modification time come from getFileInfo, and no fallback service type can be
     * supplied.
     */
    public static Map<String, Object> getModelInfoFromMlm(SLFileUtils file) {
        Map<String, Object> abstractModel;
        try (SLFileInputStream in = file.createSLFileInputStream()){
            in.open();
            abstractModel = getModelEntity(in, i -> deserializeCASModelInfo(i));
        } catch (Exception ex) {
            throw new RuntimeException("Failed to read model. " + ex.toString());
        }
        if(abstractModel == null )
            return null;
        try {
            FileInfo info = file.getFileInfo(null);
            
            abstractModel.put(STTEXT_PROPERTY_ZIPFILESIZE, info.getSize());
            abstractModel.put(CAS_PROPERTY_FILESIZE, info.getSize());

            if (abstractModel.get(COMMON_PROPERTY_LASTMODIFIED) == null || "0".equals(String.valueOf(abstractModel.get(COMMON_PROPERTY_LASTMODIFIED)))) {
                abstractModel.put(COMMON_PROPERTY_LASTMODIFIED, info.getModificationTime());
            }

        } catch (IOException e) {
            throw new RuntimeException("Failed to get file info. " + e.toString());
        }
        // Only the last path component of the stored file name is kept, matching what the File
        // variant stores.
        abstractModel.put(COMMON_PROPERTY_FILENAME, new File(file.getFilename()).getName());
      
        String st =  (String)abstractModel.get(COMMON_PROPERTY_SERVICETYPE);
        if( st != null ) {
            st = st.substring(st.lastIndexOf('.') +1 );
            abstractModel.put(COMMON_PROPERTY_SERVICETYPE, st);
        }
        return abstractModel;
    }
    

    public static <T> T getModelEntity(File file, Function<InputStream, T> deserializer) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // try-with-resources closes the FileInputStream after the zip scan returns, whether or
            // not an entry was found.
            return getModelEntity(in, i -> deserializer.apply(i));
        }
    }

    /**
     * Entries are scanned in archive order and the first whose name exactly equals one of the two
     * info file names is parsed; an entry inside a subdirectory does not match because its name
     * carries a path prefix.
     */
    public static <T> T getModelEntity(InputStream in, Function<InputStream, T> deserializer) throws IOException {
        try(ZipInputStream zipIn = new ZipInputStream(in))
        {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (CAS_MODEL_INFO_FILENAME.equals(entry.getName()) || STTEXT_MODEL_INFO_FILENAME.equals(entry.getName())) {
                    try {
                        // The deserializer reads the current entry through a wrapper around zipIn,
                        // and closeEntry runs in finally even if parsing throws.
                        return deserializer.apply(new NonCloseableInputStream(zipIn));
                    } finally {
                        zipIn.closeEntry();
                    }
                }
            }
        }
        // Reached only when the archive ends without a matching entry.
        return null;

    }

    protected static Map<String, Object> deserializeCASModelInfo(InputStream in) {
        try {
            // The JSON becomes an untyped Map, so numbers and nested values keep whatever Java
            // types the serializer picks; any failure is rethrown with its cause attached.
            return getJsonSerializer().deserialize(Map.class, new InputStreamReader(in));
        } catch (Exception e) {
            throw new RuntimeException("Failed to load model add info.", e);
        }
    }

    public static JSONSerializer getJsonSerializer() {
        try {
            // The runtime context is preferred when active, then the client context, and the
            // global factory is used only when neither is active.
            FabricContext ctx = RuntimeState.isActive() ? RuntimeContext.getInstance() : ClientState.isActive() ? ClientContext.getInstance() : null;
            JSONSerializerFactory factory = null != ctx ? ctx.getJSONSerializerFactory() : JSONSerializerFactory.getInstance();
            // The serializer is requested under a fixed name through the lazy builder and
            // configured with TYPE notation at level NONE before getOrBuild returns it.
            JSONSerializer serializer = factory.createSerializerDefaultBuilderLazy("JSONSerializer$HTTPUtilsForMlm").apply((builder) -> {
                builder.setJsonNotation(JsonNotation.TYPE);
                builder.setJsonNotationLevel(JsonNotationLevel.NONE);
            }).getOrBuild();
            return serializer;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    

    /**
     * Set any missing critical properties, currently:
     *    service type
     *    provider name
     *
     * @param info Model info
     */
    public static void setModelMissingProperties(Map<String, Object> info) {

        // ---------------------------------------------------------------------------------------------------------------------------
        //
        //     If service_type is null
        //         - if provider_name is set, service type is taken from it:
        //                if PN = DeepLearning4j put in TXSemagraph
        //                if PN = Smile put in TXCluster
        //                if PN = CoreNLP put in CTExtractor
        //                if PN = MITIE put in CMExtractor
        //
        //       - else
        //           Put in STText
        //
        // ---------------------------------------------------------------------------------------------------------------------------

        if (info.get(COMMON_PROPERTY_SERVICETYPE) == null) {

            // An unknown provider leaves serviceType null, and that null is still put, so the key
            // exists but stays empty and the later STText check fails.
            if (info.get(CAS_PROPERTY_PROVIDERNAME) != null) {
                String serviceType = null;
                // The non-null check above means getOrDefault never uses its default here.
                String provider = info.getOrDefault(CAS_PROPERTY_PROVIDERNAME, "").toString();
                if (provider.equals("DeepLearning4j"))
                    serviceType = "TXSemagraph";
                else if (provider.equals("Smile" ))
                    serviceType = "TXCluster";
                else if (provider.equals("CoreNLP"))
                    serviceType = "CTExtractor";
                else if (provider.equals("MITIE"))
                    serviceType = "CMExtractor";

                info.put(COMMON_PROPERTY_SERVICETYPE, serviceType);
            } else {
                // No service type and no provider mark the model as STText, which in turn makes
                // the provider default below apply.
                info.put(COMMON_PROPERTY_SERVICETYPE, "STText");
            }
        }

        //     If provider_name == null AND service_type = STText put 'AlviTra' for provider.
        //     If provider_name == null AND service_type != STText put just nothing.
        if (info.get(CAS_PROPERTY_PROVIDERNAME) == null && isSttext(info)) {
            info.put(CAS_PROPERTY_PROVIDERNAME, "AlviTra");
        }
    }


    public static boolean isSttext(Map<String, Object> model) {
        // A suffix check is used, so both "STText" and a qualified form such as "x.y.STText" count
        // as STText.
        String serviceType = model.getOrDefault(COMMON_PROPERTY_SERVICETYPE, "").toString();
        return (serviceType != null) && serviceType.endsWith("STText");
    }

    public static List<String> getMlmUsageServices(RuntimeContext context, Map<String, Object> model) {
        String modelName = (String) model.get(COMMON_PROPERTY_NAME);
        // Shortened by getServiceType, which only cuts when the last dot sits past index 0, so
        // ".STText" stays ".STText", while getModelInfoFromMlm would turn it into "STText".
        String serviceType = getServiceType(model);
        return getMlmUsageServices(context, serviceType, modelName);
    }


    /**
     * Return shortened service type, i.e. the part after the last dot
     *
     * @param model Model
     * @return Service type
     */
    public static String getServiceType(Map<String, Object> model) {
        String serviceType = (String) model.get(COMMON_PROPERTY_SERVICETYPE);
        if (serviceType != null) {
            int l = serviceType.lastIndexOf('.');
            if (l > 0)
                serviceType = serviceType.substring(l + 1);
        }
        return serviceType;
    }

    /**
     * Lists every service of the given type and returns the names of those whose configuration
     * refers to modelName; an empty list can mean either no usage or a failure that was only
     * logged.
     */
    private static List<String> getMlmUsageServices(RuntimeContext context, String serviceType, String modelName) {
        List<String> services = new ArrayList<>();
        try {
            RepositoryAccessor accessor = context.getRepositoryAccessor();
            for (String serviceName : accessor.listServicesByType(serviceType)) {
                try {
                    // A failure loading one service's configuration is caught below and logged,
                    // and that service is skipped while the loop goes on.
                    ServiceConfigurationObject service = accessor.loadServiceConfiguration(serviceName, serviceType);

                    // Each property is read only when present in getPropertyNames, so absent
                    // properties become null and never match the exact comparisons.
                    String stTextModelName = service.getPropertyNames().contains("sttext.model.name") ? (String) service.getProperty("sttext.model.name").getValue() : null;
                    String casModelName = service.getPropertyNames().contains("model.name") ? (String) service.getProperty("model.name").getValue() : null;

                    String punctuationModelName = service.getPropertyNames().contains("sttext.punctuation.model.name") ? (String) service.getProperty("sttext.punctuation.model.name").getValue() : null;

                    String operatingFlow = service.getPropertyNames().contains("operating.flow") ? (String) service.getProperty("operating.flow").getValue() : null;
                    // The key "trainig.flow" is looked up exactly as spelled, so configurations
                    // must use that spelling to be matched.
                    String trainigFlow = service.getPropertyNames().contains("trainig.flow") ? (String) service.getProperty("trainig.flow").getValue() : null;

                    // Flow matching is by substring, so a short name like "en" also matches a flow
                    // text containing "tokens"; a null modelName throws here and the service is
                    // only logged.
                    if (modelName.equals(stTextModelName)
                            || modelName.equals(casModelName)
                            || modelName.equals(punctuationModelName)
                            // flows are matched by substring
                            || (operatingFlow != null && operatingFlow.indexOf(modelName) >= 0)
                            || (trainigFlow != null && trainigFlow.indexOf(modelName) >= 0)
                    ) {
                        services.add(serviceName);
                    }
                } catch (Exception e) {
                    Trace.logException(MlmUtils.class, e, true);
                }
            }
        } catch (Exception e) {
            // Reached when getting the accessor or listing services fails; whatever names were
            // collected so far are still returned.
            Trace.logException(MlmUtils.class, e, true);
        }
        return services;
    }

    /**
     * Groups a model's settings map with a second map from the same property names to range and
     * description metadata; both are LinkedHashMaps, so iteration follows insertion order.
     */
    public static class Settings {

        public static class PropertyMeta {
            private final String range;
            private final String description;

            public PropertyMeta() {
                // Properties without known metadata get "n/a" for both range and description.
                this("n/a", "n/a");
            }
            public PropertyMeta(String range, String description) {
                this.range = range;
                this.description = description;
            }

            public String getRange() {
                return range;
            }
            public String getDescription() {
                return description;
            }
        }

        protected LinkedHashMap<String,Object> settings;
        protected LinkedHashMap<String, PropertyMeta> descriptions;

    }
}
