/*
 * Turns DSL include and exclude rules into a Definition, and later turns a Definition into an
 * FrmManifest. convertDslToSl walks OperationsSet and records global "all *" rules as two flags.
 * It groups every other rule by entity type into include and exclude sets, then passes them to the
 * subclass's createDefinition. getManifest casts the statement back to Definition, applies the
 * global flags first, then the per-entity includes, then the excludes. DESCRIPTION is help text
 * for users that explains the rule syntax.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractCreateFrmManifestOperation<T extends SLCallable> extends AbstractFrmOperation<T> {
    protected final static String DESCRIPTION = "Asterisk sign (*) can be used to refer to all entities of a particular type (e.g. all services or all JDBC factories).\n" +
            "For entities which support namespace (artifact, object) or subdirectories (working_dir) asterisk represents all objects\n" +
            "which this namespace (or subdirectory) includes.\n" +
            "For HTTP_ACCEPTOR type, entity name should refer to the acceptor name and entity namespace can contain namespace\n" +
            "along with entity name. E.g. the rule (exclude http_acceptor Default 'webapps') specifies that all entities\n" +
            "of Default HTTP acceptor in 'webapps' namespace will be excluded from the FRM.\n\n" +
            "Type ALL is used only in the global rules, such as (include all *) and (exclude all *).\n" +
            "Rule (include all *) means that the result FRM will contain all files from the working directory.\n" +
            "Rule (exclude all *) means that the result FRM will contain nothing.\n\n" +
            "Default manifest includes all files from .tfcache, .dscache and .htcache, but does not include other files from the working directory.\n" +
            "To generate FRM containing only few specific entities, the rule (exclude all *) can be used in a manifest.\n" +
            "E.g. the rule (exclude all *, include service *) specified that the FRM will contain only service entities.\n" +
            "Dataspace FLOB files will be included into frm if node is running and FLOB directory located under working directory only.";

    /**
     * The statement must be the Definition built by createDefinition, or the cast throws
     * ClassCastException.
     */
    protected FrmManifest getManifest(SLStatement slStatement, MFSession mfSession) throws Exception {
        Definition definition = (Definition) slStatement;

        FrmManifest manifest = new FrmManifest();

        // Include without exclude calls includeAll, and exclude alone calls excludeAll. When both
        // are set, neither is called, so (include all *, exclude all *) leaves the manifest as its
        // constructor made it.
        if (definition.hasGlobalInclude()) {
            if (!definition.hasGlobalExclude()) {
                manifest.includeAll();
            }
        } else if (definition.hasGlobalExclude()) {
            manifest.excludeAll();
        }

        // Per-entity includes are applied to the manifest before any per-entity excludes.
        for (Map.Entry<FrmEntityType, Set<FrmEntity>> entry : definition.getIncludeEntities().entrySet()) {
            for (FrmEntity entity : entry.getValue()) {
                manifest.includeEntity(entry.getKey(), entity);
            }
        }

        for (Map.Entry<FrmEntityType, Set<FrmEntity>> entry : definition.getExcludeEntities().entrySet()) {
            for (FrmEntity entity : entry.getValue()) {
                manifest.excludeEntity(entry.getKey(), entity);
            }
        }

        return manifest;
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        boolean hasGlobalInclude = false;
        boolean hasGlobalExclude = false;
        Map<FrmEntityType, Set<FrmEntity>> includeEntities = new HashMap<>();
        Map<FrmEntityType, Set<FrmEntity>> excludeEntities = new HashMap<>();

        // If the set is absent, both flags stay false and both maps stay empty, so the Definition
        // carries only the manifest name.
        StatementSetValue operationsSet = dslStatement.getSet("OperationsSet");
        if (operationsSet.isPresent()) {
            for (int i = 0; i < operationsSet.size(); i++) {
                StatementValueList singleOperations = operationsSet.getElement(i);
                // Only "include" is recognised, ignoring case; any other operation value is
                // handled as an exclude.
                String operation = singleOperations.getParameter("OperationType").getValue();
                String name = singleOperations.getParameter("EntityName").getValue();
                // When EntityNamespace is not given, the namespace defaults to the empty string.
                String namespace = "";
                if (singleOperations.existsParameter("EntityNamespace")) {
                    namespace = singleOperations.getParameter("EntityNamespace").getValue();
                }
                FrmEntityType entityType = FrmEntityType.slangNameToType(singleOperations.getParameter("EntityType").getValue());

                // An ALL rule with any name other than "*" sets no flag and adds no entity, so it
                // is dropped.
                if (entityType == FrmEntityType.ALL) {
                    if (name.equals("*")) {
                        if (operation.equalsIgnoreCase("include")) {
                            hasGlobalInclude = true;
                        } else {
                            hasGlobalExclude = true;
                        }
                    }
                } else {
                    FrmEntity frmEntity;

                    if (entityType == FrmEntityType.HTTP_ACCEPTOR) {
                        // The given name is the acceptor context; the namespace may end with the entity name
                        String entityContext = name;
                        // The entity name defaults to "*". It is replaced only when the namespace
                        // holds a '/' that is not its last trimmed character. For example,
                        // "webapps/app" gives name "app" and namespace "webapps", while "webapps"
                        // or "webapps/" keep name "*" and leave the namespace unchanged.
                        name = "*";
                        if (namespace.length() > 0) {
                            int ix = namespace.lastIndexOf('/');
                            if (ix != -1 && ix != namespace.trim().length() - 1) {
                                name = namespace.substring(ix + 1);
                                namespace = namespace.substring(0, ix);
                            }
                        }
                        frmEntity = new FrmEntity(name, namespace);
                        frmEntity.setContext(entityContext);
                    } else {
                        // Event prototypes and "*" names are never given an extension. Otherwise
                        // the type's non-empty extension is appended once: with extension E,
                        // "orders" becomes "ordersE" and "ordersE" stays as it is.
                        if (entityType != FrmEntityType.EVENT_PROTOTYPE) {
                            if (entityType.getExtension() != null && entityType.getExtension().length() > 0
                                    && !name.equals("*")) {
                                if (!name.endsWith(entityType.getExtension())) {
                                    name = name + entityType.getExtension();
                                }
                            }
                        }
                        frmEntity = new FrmEntity(name, namespace);
                    }

                    // Sets are created on first use, so only entity types that have rules appear
                    // as keys. Because they are HashSets, rules that are equal under FrmEntity's
                    // equals collapse into one entry.
                    if (operation.equalsIgnoreCase("include")) {
                        Set<FrmEntity> frmEntities = includeEntities.get(entityType);
                        if (frmEntities == null) {
                            frmEntities = new HashSet<>();
                            includeEntities.put(entityType, frmEntities);
                        }
                        frmEntities.add(frmEntity);
                    } else {
                        Set<FrmEntity> frmEntities = excludeEntities.get(entityType);
                        if (frmEntities == null) {
                            frmEntities = new HashSet<>();
                            excludeEntities.put(entityType, frmEntities);
                        }
                        frmEntities.add(frmEntity);
                    }
                }
            }
        }

        // ManifestName is read without an existence check, unlike EntityNamespace above.
        return createDefinition(dslStatement.getParameter("ManifestName").getValue(), hasGlobalInclude, includeEntities, hasGlobalExclude, excludeEntities);
    }

    /**
     * Subclasses choose the statement name and may return a Definition subclass; the maps are
     * handed over as they are.
     */
    protected abstract Definition createDefinition(String manifestName, boolean hasGlobalInclude, Map<FrmEntityType, Set<FrmEntity>> includeEntities, boolean hasGlobalExclude, Map<FrmEntityType, Set<FrmEntity>> excludeEntities);

    /**
     * Holds the parsed rules for getManifest. The constructor stores the maps by reference. It
     * does not set expiration or path, so they stay 0 and null until their setters are called.
     */
    public static class Definition extends AbstractSLStatement {
        private String manifestName;
        private long expiration = 0;
        private String path;
        private boolean hasGlobalInclude;
        private Map<FrmEntityType, Set<FrmEntity>> includeEntities;
        private boolean hasGlobalExclude;
        private Map<FrmEntityType, Set<FrmEntity>> excludeEntities;

        protected Definition(String name,
                          String manifestName,
                          boolean hasGlobalInclude, Map<FrmEntityType, Set<FrmEntity>> includeEntities,
                          boolean hasGlobalExclude, Map<FrmEntityType, Set<FrmEntity>> excludeEntities) {
            super(name);
            this.manifestName = manifestName;
            this.hasGlobalInclude = hasGlobalInclude;
            this.includeEntities = includeEntities;
            this.hasGlobalExclude = hasGlobalExclude;
            this.excludeEntities = excludeEntities;
        }

        public String getManifestName() {
            return manifestName;
        }

        public long getExpiration() {
            return expiration;
        }

        public void setExpiration(long expiration) {
            this.expiration = expiration;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public boolean hasGlobalInclude() {
            return hasGlobalInclude;
        }

        public Map<FrmEntityType, Set<FrmEntity>> getIncludeEntities() {
            return includeEntities;
        }

        public Map<FrmEntityType, Set<FrmEntity>> getExcludeEntities() {
            return excludeEntities;
        }

        public boolean hasGlobalExclude() {
            return hasGlobalExclude;
        }
    }
}
