/*
 * Carries a web server's HTTP request artifacts through a schema dump and load. Before the dump it
 * exports the requests stored under the server's dataspace and name into a byte array, and records
 * the source dataspace name in the parameters map. After the load it re-imports those bytes,
 * mapping paths from the recorded dataspace to the one the object now belongs to, and only then
 * runs the parent's after-load step.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.schemaserialization.artifact.AbstractArtifact;
import com.alvitra.ds.utils.schemaserialization.artifact.ArtifactExporter;
import com.alvitra.ds.utils.schemaserialization.artifact.ArtifactImporter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class WebServerDef extends ServerDef {

    private byte[] httpRequests;

    public WebServerDef(SchemaObject object) {
        super(object);
        parameters.put("cascadeDrop", true);
    }

    @Override
    public void beforeDump(SchemaDumper dumper, Session session, OutputStream output) throws Exception {
        super.beforeDump(dumper, session, output);

        // export associated HTTP request artifacts
        Set<String> raw = new HashSet<>();
        raw.add("http/request/" + object.getSchemaName().name + "/" + object.getObjectName().name + "/*");
        httpRequests = new ArtifactExporter(session, dumper.logger).
                export(AbstractArtifact.Type.OBJECT, raw, dumper.ignoreErrors);
        parameters.put("initialDataspaceName", object.getSchemaName().name);
    }

    @Override
    public void afterLoad(SchemaLoader loader, Session session, InputStream input) throws Exception {
        // A merge load is treated like ignore-errors, so a failed import response is logged
        // instead of thrown.
        boolean ignoreErrors = loader.isIgnoreErrors() || loader.isMerge();
        LinkedHashSet<String> raw = new LinkedHashSet<>();
        raw.add("http/request/" + parameters.get("initialDataspaceName") + "/" +
                object.getObjectName().name + "/*");
        LinkedHashSet<String> rawTo = new LinkedHashSet<>();
        // The target prefix has no wildcard and uses the current schema, so requests dumped under
        // A load under B.
        rawTo.add("http/request/" + object.getSchemaName().name + "/" + object.getObjectName().name + "/");

        new ArtifactImporter(session, loader.logger).load(AbstractArtifact.Type.OBJECT,
                httpRequests, raw, rawTo, ignoreErrors, !loader.artifactGlobal);
        super.afterLoad(loader, session, input);
    }

    @Override
    public void beforeLoad(SchemaLoader loader, Session session, InputStream input) throws Exception {
        super.beforeLoad(loader, session, input);
        parameters.put("cascadeDrop", true);
    }
}
