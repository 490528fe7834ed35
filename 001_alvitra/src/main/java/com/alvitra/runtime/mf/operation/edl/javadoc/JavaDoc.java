package com.alvitra.runtime.mf.operation.edl.javadoc;

import com.alvitra.tools.lexer.BufferUtils;

import java.util.List;

public class JavaDoc {
    /**
     * User-facing reference for the doc syntax; the link and tag keywords it lists are the values
     * of the Builder constants below.
     */
    public final static String HELP =
            "Javadoc can be defined anywhere in command, preferable at the beginning and should be enclosed in /** and */.\n" +
            "Javadoc extends standard html tags with the following tags:\n" +
            "\n" +
            "   Links:\n" +
            "      {@link type#<typename>}                                               - Link to semantic type with specified name.\n" +
            "      {@link prototype#<eventId>}                                           - Link to event prototype with specified eventId.\n" +
            "      {@link service#<ServiceType>.<ServiceName>}                           - Link to service with specified type and name.\n" +
            "      {@link handler#<ServiceType>.<ServiceName>.<HandlerName>}             - Link to service event handler with specified type and name.\n" +
            "      {@link collection#[<DataspaceType>].<DataspaceName>.<CollectionName>} - Link to collection in specified dataspace. Default dataspace type is TSPACE.\n" +
            "      {@link function#[<DataspaceType>].<DataspaceName>.<FunctionName>}     - Link to function in specified dataspace. Default dataspace type is TSPACE.\n" +
            "\n" +
            "   Code tag:\n" +
            "      {@code <some code>} - Formats specified code with specific font.\n" +
            "\n" +
            "   Tags, in order they will be in result html:\n" +
            "      @author <authors>              - Authors in javadoc style.\n" +
            "      @version <version>             - Version in javadoc style.\n" +
            "      @copyright <copyright>         - Copyright in javadoc style.\n" +
            "      @since <since version or date> - Since in javadoc style.\n" +
            "      @see <link>                    - See also in javadoc style.\n" +
            "      @anytag <any text>             - Any tag.\n" +
            "      @raises <events>               - Raises events.\n" +
            "      @todo <what todo>              - Todo.\n" +
            "\n" +
            "    NOTE: Tags should be located at the end of javadoc. One tag ends where another tag starts.\n";

    private String javaDoc;

    /**
     * Package-private, so code outside this package gets instances only from Builder.build or
     * extractJavaDoc.
     */
    JavaDoc(String javaDoc) {
        this.javaDoc = javaDoc;
    }

    /**
     * The formatter reads the text back through getJavaDoc, so the same text can be rendered
     * either as a source comment or as HTML.
     */
    public String format(JavaDoc.Formatter formatter) {
        return formatter.format(this);
    }

    public interface Formatter {
        String format(JavaDoc javaDoc);
    }

    @Override
    public String toString() {
        return format(new JavaDocSourceCodeFormatter());
    }

    public String getJavaDoc() {
        return javaDoc;
    }

    public static class Builder {
        /**
         * JavaDocHtmlFormatter builds its link-type regex from these six values in its static
         * initializer, so every keyword written by link() is one it can parse.
         */
        public static String LINK_TYPE = "type";
        public static String LINK_PROTOTYPE = "prototype";
        public static String LINK_SERVICE = "service";
        public static String LINK_HANDLER = "handler";
        public static String LINK_COLLECTION = "collection";
        public static String LINK_FUNCTION = "function";

        public static String TAG_CODE = "code";

        /**
         * These names are the keys of JavaDocHtmlFormatter's tag table, which fixes their display
         * order and printed titles.
         */
        public static String TAG_AUTHOR = "author";
        public static String TAG_VERSION = "version";
        public static String TAG_COPYRIGHT = "copyright";
        public static String TAG_SINCE = "since";
        public static String TAG_SEE = "see";
        public static String TAG_RAISES = "raises";
        public static String TAG_TODO = "todo";


        /**
         * The single accumulator: every append method writes here in call order, build copies it
         * out, and extractJavaDoc inspects its last character directly.
         */
        StringBuilder builder = new StringBuilder();

        public Builder linkType(String typeName) {
            return link(LINK_TYPE, typeName);
        }

        public Builder linkPrototype(String eventId) {
            return link(LINK_PROTOTYPE, eventId);
        }

        public Builder linkService(String serviceName) {
            return link(LINK_SERVICE, serviceName);
        }

        public Builder linkHandler(String handlerName) {
            return link(LINK_HANDLER, handlerName);
        }

        public Builder linkCollection(String collectionName) {
            return link(LINK_COLLECTION, collectionName);
        }

        public Builder linkFunction(String functionName) {
            return link(LINK_FUNCTION, functionName);
        }

        private Builder link(String type, String value) {
            return append("{@link " + type + "#" + value + "}");
        }

        public Builder appendLine(String line) {
            builder.append(line).append("\n");
            return this;
        }

        public Builder append(String line) {
            builder.append(line);
            return this;
        }

        public Builder code(String line) {
            builder.append("<code>").append(line).append("</code>");
            return this;
        }

        public Builder pre(String line) {
            builder.append("<pre>").append(line).append("</pre>");
            return this;
        }


        public Builder author(String author) {
            return tag(TAG_AUTHOR, author);
        }

        public Builder version(String version) {
            return tag(TAG_VERSION, version);
        }

        public Builder copyright(String copyright) {
            return tag(TAG_COPYRIGHT, copyright);
        }

        public Builder since(String since) {
            return tag(TAG_SINCE, since);
        }

        public Builder seealso(String see) {
            return tag(TAG_SEE, see);
        }

        public Builder todo(String todo) {
            return tag(TAG_TODO, todo);
        }

        public Builder raises(String events) {
            return tag(TAG_RAISES, events);
        }

        /**
         * Each tag ends with a newline. The HTML formatter takes a tag's value up to the next @,
         * so any text appended after a tag becomes part of that tag's value.
         */
        public Builder tag(String tag, String value) {
            builder.append("@").append(tag).append(" ").append(value).append("\n");
            return this;
        }

        public Builder p() {
            builder.append("<p>");
            return this;
        }

        public Builder br() {
            builder.append("<br>");
            return this;
        }

        public Builder newLine() {
            builder.append("\n");
            return this;
        }

        public Builder appendUnformattedJavaDoc(String text) {
            String formattedJavaDoc = new JavaDocTextFormatter().format(text);
            if (formattedJavaDoc != null && formattedJavaDoc.length() > 0) {
                append(formattedJavaDoc);
            }
            return this;
        }


        public JavaDoc build() {
            return new JavaDoc(builder.toString());
        }

        /**
         * Returns null only for null input; otherwise a JavaDoc is always built, holding empty
         * text when BufferUtils finds no doc comments.
         */
        public static JavaDoc extractJavaDoc(String buffer) {
            if(buffer == null) return null;
            List<String> docs = BufferUtils.extractJavaDoc(buffer);
            Builder builder = new Builder();

            for (String doc : docs) {
                //ensure that javadoc starts from new line
                if(builder.builder.length() > 0 && builder.builder.lastIndexOf("\n") != builder.builder.length() - 1) {
                    builder.newLine();
                }
                builder.appendUnformattedJavaDoc(doc);
            }
            return builder.build();
        }
    }
}
