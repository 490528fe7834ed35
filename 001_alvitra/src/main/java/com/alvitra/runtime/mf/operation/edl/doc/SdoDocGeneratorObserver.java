/*
 * Collects documentation for one generated class by listening to the generator's callbacks: class
 * creation fills the name, package, alias and javadoc of an SdoHtmlDoc, and each added field
 * becomes a row of the fields table given to the constructor. Constructor and method callbacks are
 * ignored, so the result, read through getSdoDoc, covers only class-level data and fields.
 */
package com.alvitra.runtime.mf.operation.edl.doc;

import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.runtime.mf.operation.edl.annotations.Alias;
import com.alvitra.runtime.mf.operation.edl.generator.AbstractSdoGenerator;
import com.alvitra.runtime.mf.operation.edl.generator.SdoClass;
import com.alvitra.runtime.mf.operation.edl.generator.SdoConstructor;
import com.alvitra.runtime.mf.operation.edl.generator.SdoField;
import com.alvitra.runtime.mf.operation.edl.generator.SdoMethod;

public class SdoDocGeneratorObserver implements AbstractSdoGenerator.GeneratorObserver {

    private SdoHtmlDoc sdoDoc;

    public SdoDocGeneratorObserver(AbstractSdoFieldsHtmlTable fieldsTable) {
        sdoDoc = new SdoHtmlDoc(fieldsTable);
    }

    @Override
    public void onCreateClass(SdoClass sdoClass) {
        sdoDoc.setClassName(sdoClass.getClassName());
        sdoDoc.setNamespace(sdoClass.getPackageName());
        if (sdoClass.getAnnotation(Alias.class.getName()) != null) {
            // The alias comes from the annotation's first value, a Pair whose second element holds
            // the alias string.
            sdoDoc.setAlias((String) ((Pair) sdoClass.getAnnotation(Alias.class.getName()).getValues().get(0)).second);
        }
        if (sdoClass.getJavaDoc() != null) {
            sdoDoc.setDocumentation(sdoClass.getJavaDoc());
        }
    }

    @Override
    public void onCreateConstructor(SdoConstructor sdoConstructor) {

    }

    @Override
    public void onAddField(SdoField sdoField, DataField dataField) {
        sdoDoc.getFieldsTable().addField(dataField);
    }

    @Override
    public void onAddMethod(SdoMethod sdoMethod) {

    }

    public SdoHtmlDoc getSdoDoc() {
        return sdoDoc;
    }
}
