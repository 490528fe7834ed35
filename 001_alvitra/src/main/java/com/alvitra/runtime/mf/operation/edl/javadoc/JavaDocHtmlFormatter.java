/*
 * Renders a JavaDoc's text as HTML in three passes over a StringBuffer. First, {@link} markers
 * become hyperlinks; then {@code} markers become <code> elements; finally the remaining @tags are
 * cut out of the text and re-emitted as a <dl> list at its end. Link targets come from the HTML
 * table link classes. Short collection and function references are completed with the dataspace
 * type and name given to the constructor. OrderedTags merges repeated tags and sorts them by
 * TagUtils' fixed order table.
 */
package com.alvitra.runtime.mf.operation.edl.javadoc;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.sef.network.http.server.html.DataspacesHtmlTable;
import com.alvitra.sef.network.http.server.html.EventPrototypesHtmlTable;
import com.alvitra.sef.network.http.server.html.SemanticTypeLink;
import com.alvitra.sef.network.http.server.html.ServiceEventHandlersHtmlTable;
import com.alvitra.sef.network.http.server.html.ServicesHtmlTable;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates html from javadoc with support of specific tags.
 */
public class JavaDocHtmlFormatter implements JavaDoc.Formatter {
    /**
     * Group 1 takes everything up to the first closing brace, trailing spaces included, so a link
     * target cannot contain a brace.
     */
    private static Pattern LINK_PATTERN = Pattern.compile("\\{\\s*@link\\s*([^\\}]*)\\s*\\}");
    private static Pattern LINK_TYPE_PATTERN;

    static {
        // Built from the Builder keywords: group 1 is the link kind, and group 2 is everything
        // after the # up to the end.
        String pattern = "(" +
                JavaDoc.Builder.LINK_COLLECTION + "|" +
                JavaDoc.Builder.LINK_FUNCTION + "|" +
                JavaDoc.Builder.LINK_HANDLER + "|" +
                JavaDoc.Builder.LINK_PROTOTYPE + "|" +
                JavaDoc.Builder.LINK_SERVICE + "|" +
                JavaDoc.Builder.LINK_TYPE +
                ")#(.*)$";
        LINK_TYPE_PATTERN = Pattern.compile(pattern);
    }

    private static Pattern CODE_PATTERN = Pattern.compile("\\{\\s*@code\\s*([^\\}]*)\\s*\\}");
    /**
     * Group 1 is the tag name. Group 2 runs up to the next @, parenthesis or $, line breaks
     * included, so a tag's value ends where the next tag starts.
     */
    private static Pattern ANY_TAG_PATTERN = Pattern.compile("@([\\w]+)\\s*([^(\\@)$]*)");

    /**
     * Defaults for collection and function links with fewer than three dot-separated parts; either
     * may be null.
     */
    private DataspaceType dataspaceType;
    private String dataspaceName;

    private static class TagUtils {

        private final static Map<String, TagInfo> TAGS = new HashMap<String, TagInfo>();
        private final static int MAX_ORDER_INDEX;

        static {
            indexTag(JavaDoc.Builder.TAG_AUTHOR, 1, "Author");
            indexTag(JavaDoc.Builder.TAG_VERSION, 2, "Version");
            indexTag(JavaDoc.Builder.TAG_COPYRIGHT, 3, "Copyright");
            indexTag(JavaDoc.Builder.TAG_SINCE, 4, "Since");
            indexTag(JavaDoc.Builder.TAG_SEE, 5, "See also");

            indexTag(JavaDoc.Builder.TAG_RAISES, Integer.MAX_VALUE - 1, "Raises Events");
            indexTag(JavaDoc.Builder.TAG_TODO, Integer.MAX_VALUE, "Todo");

            // Matches the largest of the low orders above, 5; unlisted tags are numbered from
            // MAX_ORDER_INDEX + 1.
            MAX_ORDER_INDEX = 5;
        }

        static class TagInfo {
            int order;
            String printName;

            TagInfo(int order, String printName) {
                this.order = order;
                this.printName = printName;
            }
        }

        private static void indexTag(String name, int orderIndex, String printName) {
            TAGS.put(name, new TagInfo(orderIndex, printName));
        }

        static TagInfo getTagInfo(String name) {
            return TAGS.get(name);
        }
    }

    private static class OrderedTags {

        /**
         * Inner rather than static, so an unlisted tag can take the next number from its enclosing
         * OrderedTags.
         */
        class Tag {
            private String name;
            private String printName;
            private List<String> values = new ArrayList<String>();
            private int order;

            Tag(String name, String value) {
                this.name = name;
                this.values.add(value);

                TagUtils.TagInfo tagInfo = TagUtils.getTagInfo(name);
                if(tagInfo != null) {
                    this.printName = tagInfo.printName;
                    this.order = tagInfo.order;
                } else {
                    // Unlisted names print with a capitalised first letter and the rest as
                    // written, e.g. "reviewer" becomes "Reviewer". Their orders follow first
                    // appearance: 6, 7 and so on. Lookup is case-sensitive, so "Author" lands here
                    // as well.
                    this.printName = Character.toUpperCase(name.toLowerCase().charAt(0)) + name.substring(1);
                    this.order = nextOrderIndex++;
                }
            }

            void addValue(String value) {
                values.add(value);
            }


            String getName() {
                return name;
            }

            String getPrintName() {
                return printName;
            }

            List<String> getValues() {
                return values;
            }
        }

        /**
         * Keyed by the exact tag name; a repeated tag keeps its first order and collects every
         * value.
         */
        private Map<String, Tag> tags = new HashMap<String, Tag>();
        private int nextOrderIndex = TagUtils.MAX_ORDER_INDEX + 1;

        OrderedTags() {
        }

        void addTag(String name, String value) {
            Tag tag = tags.get(name);

            if(tag == null) {
                tags.put(name, new Tag(name, value));
            } else {
                tag.addValue(value);
            }
        }

        List<Tag> listOrderedTags() {
            List<Tag> orderedTags = new ArrayList<Tag>(tags.values());
            Collections.sort(orderedTags, new Comparator<Tag>() {
                @Override
                public int compare(Tag o1, Tag o2) {
                    // Integer.compare rather than subtraction, since a difference between orders
                    // near Integer.MAX_VALUE would overflow.
                    return Integer.compare(o1.order, o2.order);
                }
            });
            return orderedTags;
        }

    }

    public JavaDocHtmlFormatter(DataspaceType dataspaceType, String dataspaceName) {
        this.dataspaceType = dataspaceType;
        this.dataspaceName = dataspaceName;
    }

    @Override
    public String format(JavaDoc javaDoc) {
        String rawJavaDoc = javaDoc.getJavaDoc();

        // A StringBuffer, because Matcher.appendReplacement writes into one.
        StringBuffer builder = new StringBuffer(rawJavaDoc);

        // Order matters: links and code must be replaced before the tag pass, or @link and @code
        // would be read as tags.
        builder = matchAndReplaceLinks(builder);
        builder = matchAndReplaceCode(builder);
        builder = matchAndReplaceOtherTags(builder);

        return builder.toString();
    }

    protected StringBuffer matchAndReplaceLinks(StringBuffer builder) {
        Matcher linkMatcher = LINK_PATTERN.matcher(builder);
        // With no match, the input buffer is returned untouched. With a match, output goes to a
        // new buffer, because the matcher still reads the old one.
        if (linkMatcher.find()) {
            builder = new StringBuffer();
            do {
                String link = "";
                String value = linkMatcher.group(1);

                Matcher linkTypeMatcher = LINK_TYPE_PATTERN.matcher(value);

                // For example, service#Web.Api gives kind service and value Web.Api; the value
                // becomes the link text and makeLink resolves the target.
                if (linkTypeMatcher.find()) {
                    value = linkTypeMatcher.group(2).trim();
                    link = makeLink(linkTypeMatcher.group(1), value);
                } else {
                    link = value;
                    if (value.startsWith("www")) {
                        link = "http://" + link;
                    }
                }
                // quoteReplacement keeps any $ or \ in the generated HTML from being read as group
                // references.
                linkMatcher.appendReplacement(builder, Matcher.quoteReplacement(HTTPUtils.getHyperLink(value, link)));
            } while (linkMatcher.find());
            linkMatcher.appendTail(builder);
        }
        return builder;
    }

    private String makeLink(String type, String value) {
        String link;
        // Three parts are <DataspaceType>.<DataspaceName>.<CollectionName>. With two parts, the
        // type falls back to dataspaceType or tspace: orders.items with no type gives
        // ("tspace.orders", "items"). One part needs both fields set, and four or more parts give
        // the invalid path.
        if (type.equals(JavaDoc.Builder.LINK_COLLECTION)) {
            String[] values = value.split("\\.");
            if (values.length == 3) {
                link = new DataspacesHtmlTable.DataspaceCollectionsHtmlTable.DataspaceCollectionLink(values[0] + "." + values[1], values[2]).getLinkTo();
            } else if (values.length == 2) {
                link = new DataspacesHtmlTable.DataspaceCollectionsHtmlTable.DataspaceCollectionLink(
                        (dataspaceType != null ? dataspaceType.name().toLowerCase() : "tspace") + "." + values[0], values[1]).getLinkTo();
            } else if(values.length == 1 && dataspaceType != null && dataspaceName != null) {
                link = new DataspacesHtmlTable.DataspaceCollectionsHtmlTable.DataspaceCollectionLink(
                        dataspaceType.name().toLowerCase() + "." + dataspaceName, values[0]).getLinkTo();
            } else {
                link = "invalid/collection/name/shouldbe/in/format/<DataspaceType>.<DataspaceName>.<CollectionName>";
            }
        } else if (type.equals(JavaDoc.Builder.LINK_FUNCTION)) {
            // Resolved the same way as collections, with the same fallbacks.
            String[] values = value.split("\\.");
            if (values.length == 3) {
                link = new DataspacesHtmlTable.DataspaceFunctionsHtmlTable.DataspaceFunctionLink(values[0] + "." + values[1], values[2]).getLinkTo();
            } else if (values.length == 2) {
                link = new DataspacesHtmlTable.DataspaceFunctionsHtmlTable.DataspaceFunctionLink(
                        (dataspaceType != null ? dataspaceType.name().toLowerCase() : "tspace") + "." + values[0], values[1]).getLinkTo();
            } else if(values.length == 1 && dataspaceType != null && dataspaceName != null) {
                link = new DataspacesHtmlTable.DataspaceFunctionsHtmlTable.DataspaceFunctionLink(
                        dataspaceType.name().toLowerCase() + "." + dataspaceName, values[0]).getLinkTo();
            } else {
                link = "invalid/function/name/shouldbe/in/format/<DataspaceType>.<DataspaceName>.<FunctionName>";
            }
        } else if (type.equals(JavaDoc.Builder.LINK_HANDLER)) {
            String[] values = value.split("\\.");
            // Only the first three parts are used, e.g. Web.Api.onStart gives (Web, Api, onStart);
            // any further parts are dropped.
            if (values.length > 2) {
                link = new ServiceEventHandlersHtmlTable.ServiceEventHandlerLink(values[0], values[1], values[2]).getLinkTo();
            } else {
                link = "invalid/handler/name/shouldbe/in/format/<ServiceType>.<ServiceName>.<HandlerName>";
            }
        } else if (type.equals(JavaDoc.Builder.LINK_PROTOTYPE)) {
            // Prototype, service and semantic-type links take the whole value, dots included.
            link = new EventPrototypesHtmlTable.EventPrototypeLink(value).getLinkTo();
        } else if (type.equals(JavaDoc.Builder.LINK_SERVICE)) {
            link = new ServicesHtmlTable.ServiceLink(value).getLinkTo();
        } else if (type.equals(JavaDoc.Builder.LINK_TYPE)) {
            link = new SemanticTypeLink(value).getLinkTo();
        } else {
            link = "/invalid/link/type/" + type;
        }
        return link;
    }

    protected StringBuffer matchAndReplaceCode(StringBuffer builder) {
        Matcher codeMatcher = CODE_PATTERN.matcher(builder);
        if (codeMatcher.find()) {
            builder = new StringBuffer();
            do {
                // The content stops at the first closing brace, as with links.
                String code = codeMatcher.group(1);
                codeMatcher.appendReplacement(builder, Matcher.quoteReplacement("<code>" + code + "</code>"));
            } while (codeMatcher.find());
            codeMatcher.appendTail(builder);
        }
        return builder;
    }

    /**
     * Every tag occurrence is cut from the text with an empty replacement, so only body text stays
     * in place and the tags reappear as one <dl> after it. Without any tag, the buffer is returned
     * as is.
     */
    protected StringBuffer matchAndReplaceOtherTags(StringBuffer builder) {
        Matcher tagMatcher = ANY_TAG_PATTERN.matcher(builder);
        if (tagMatcher.find()) {
            OrderedTags orderedTags = new OrderedTags();
            builder = new StringBuffer();
            do {
                // Both groups are trimmed, which drops the newline Builder.tag writes after each
                // value.
                orderedTags.addTag(tagMatcher.group(1).trim(), tagMatcher.group(2).trim());
                tagMatcher.appendReplacement(builder, "");
            } while (tagMatcher.find());

            tagMatcher.appendTail(builder);

            builder.append("<dl>\n");
            for (OrderedTags.Tag tag : orderedTags.listOrderedTags()) {
                appendTag(builder, tag);
            }
            builder.append("</dl>\n");
        }

        return builder;
    }

    private void appendTag(StringBuffer builder, OrderedTags.Tag tag) {
        if(tag.getName().equalsIgnoreCase(JavaDoc.Builder.TAG_TODO)) {
            builder.append("<hr>");
        }
        builder.append("<dt><b>").append(tag.getPrintName()).append("</b></dt>");


        for(String value : tag.values) {
            value = value.trim();
            if(tag.getName().equalsIgnoreCase(JavaDoc.Builder.TAG_RAISES)) {
                for(String value1 : value.split("\\s")) {
                    value1 = value1.trim();
                    if(value1.length() > 0) {
                        String link = makeLink(JavaDoc.Builder.LINK_PROTOTYPE, value1);
                        String httpLink = HTTPUtils.getHyperLink(value1, link);
                        builder.append("<dd>").append(httpLink).append("</dd>\n");
                    }
                }
            } else {
                for(String value1 : value.split("\n")) {
                    value1 = value1.trim();
                    if(value1.length() > 0) {
                        builder.append("<dd>").append(value1).append("</dd>\n");
                    }
                }
            }
        }
    }
}
