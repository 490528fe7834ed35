/*
 * Reads a stored FRM manifest and reports its rules as a table. convertDslToSl takes ManifestName,
 * or else ManifestPath, and keeps either one as the manifest name. invoke gets the serialized
 * bytes from the subclass's getManifest and deserializes them with the shared FRM serializer. It
 * then emits one row per entity type, except ALL, with that type's include and exclude lists.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.ArrayList;
import java.util.Set;

public abstract class AbstractDescribeFrmManifestOperation<T extends SLCallable> extends AbstractFrmOperation<T> {
    public static final String NAME = "describe frm manifest";

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        String manifestName;
        // ManifestName wins when both parameters are present, and a ParsingException is thrown
        // when neither is.
        if (dslStatement.existsParameter("ManifestName")) {
            manifestName = dslStatement.getParameter("ManifestName").getValue();
        } else if (dslStatement.existsParameter("ManifestPath")) {
            manifestName = dslStatement.getParameter("ManifestPath").getValue();
        } else {
            throw new ParsingException("Manifest is not specified.");
        }
        return new Definition(manifestName);
    }

    /**
     * Receives either a manifest name or a path, depending on which parameter was parsed, and must
     * return the serialized manifest bytes.
     */
    protected abstract byte[] getManifest(String manifestName) throws Exception;

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession mfSession, long l) throws Exception {
        Definition definition = (Definition) slStatement;

        // The bytes must deserialize to an FrmManifest, or the cast fails. Its include and exclude
        // maps are then read directly as fields.
        FrmManifest manifest = (FrmManifest) getSerializer().deserialize(getManifest(definition.getManifestName()));

        RowMetaData metaData = new RowMetaData();
        addColumn(metaData, "Entity Type");
        addColumn(metaData, "Includes");
        addColumn(metaData, "Excludes");

        RowSet rowSet = new RowSet(metaData);
        // Rows follow the enum declaration order. A type with no rules still gets a row with empty
        // lists rather than nulls.
        for (FrmEntityType entityType : FrmEntityType.values()) {
            if (entityType != FrmEntityType.ALL) {
                Set<FrmEntity> includes = manifest.includeEntities.get(entityType);
                Set<FrmEntity> excludes = manifest.excludeEntities.get(entityType);
                rowSet.addToRowSet(new Object[]{entityType.name(),
                        includes != null ? new ArrayList<>(includes) : new ArrayList<>(),
                        excludes != null ? new ArrayList<>(excludes) : new ArrayList<>()
                });
            }
        }
        return new SLResponse(rowSet);
    }

    public static class Definition extends AbstractSLStatement {
        private String manifestName;

        public Definition(String manifestName) {
            super(NAME);
            this.manifestName = manifestName;
        }

        public String getManifestName() {
            return manifestName;
        }
    }
}
