package com.alvitra.runtime.mf.operation.edl.javadoc;

import com.alvitra.Trace;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Creates java source code formatted javadoc.
 */
public class JavaDocSourceCodeFormatter implements JavaDoc.Formatter {

    @Override
    public String format(JavaDoc javaDoc) {
        StringBuilder builder = new StringBuilder();

        builder.append("/**\n");
        try {
            BufferedReader reader = new BufferedReader(new StringReader(javaDoc.getJavaDoc()));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(" *");
                //we need to ensure that line starts with prefix otherwise resulting javadoc will be invalid
                if(!line.startsWith(" ")) {
                    builder.append(" ");
                }
                builder.append(line).append("\n");
            }
        } catch(Exception exception) {
            //This case should never happen because the javadoc is read from a string
            Trace.logException(this, exception, false);
        }

        builder.append(" */");

        return builder.toString();
    }
}
