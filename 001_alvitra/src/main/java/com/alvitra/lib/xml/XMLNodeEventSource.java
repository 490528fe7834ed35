package com.alvitra.lib.xml;

import com.alvitra.Trace;
import com.alvitra.omf.xml.EscapeStrategy;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsing module. SAX parser helper with a possibility to work on a some parts of a document in separation.
 */
public class XMLNodeEventSource implements ContentHandler {

    /**
     * Source XML document path.
     */
    private String filePath = "";

    /**
     * Source XML document as string. If specified, is used instead of file path.
     */
    private String xmlContent = null;


    /**
     * XML document locator.
     */
    private Locator locator = null;

    /**
     * XML parser.
     */
    private XMLReader parser = null;

    /**
     * Source XML document encoding.
     */
    private String encoding = "utf-8";

    private EscapeStrategy escapeStrategy = EscapeStrategy.ESCAPE_SYSTEM;

    /**
     * Last node in xPath.
     */
    private XNode xNodeLast;

    /**
     * Current node in xPath.
     */
    private XNode xNodeCurrent;

    /**
     * xPath stack.
     */
    private Stack<XNode> xPathStack = new Stack<>();

    /**
     * XML nodes registry.
     */
    private HashMap<String, XMLNode> nodeRegistry = new HashMap<>();

    /**
     * XML event listeners.
     */
    private HashMap<String, XMLNodeEventListener> listeners = new HashMap<>();


    /**
     * Initialize source XML document.
     *
     * @throws Exception SAX parsing exception.
     */
    public final void initFromString(String xmlContent) throws Exception {
        this.xmlContent = xmlContent;
        initFromFile("");
    }


    /**
     * Initialize source XML document.
     *
     * @throws Exception SAX parsing exception.
     */
    public final void initFromFile(String filePath) throws Exception {
        this.filePath = filePath;
        // A non-empty file path replaces any string set before, so the last init call decides the
        // source.
        if(filePath != null && filePath.length() > 0)
            xmlContent = null;

        try {
            this.parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Do not resolve external entities or external DTDs
            this.parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            this.parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            this.parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            this.parser.setContentHandler(this);
            // A DefaultHandler ignores warnings and recoverable errors; fatal errors still throw
            // from parse.
            this.parser.setErrorHandler(new DefaultHandler());
            if(xmlContent == null)
                Trace.logDebug(this, "Accessing XML content at path {}", Paths.get(this.filePath).toAbsolutePath());
        }
        catch (FactoryConfigurationError ex) {
            Trace.logError(this, "SAX parser construction error '{}' at document line number: {}", ex.getMessage(), getLineNumber());
            throw ex;
        }
        catch (ParserConfigurationException ex) {
            Trace.logError(this, "SAX parser configuration error '{}' at document line number: {}", ex.getMessage(), getLineNumber());
            throw ex;
        }
        catch (SAXException ex) {
            Trace.logError(this, "SAX parser general exception '{}' at document line number: {}", ex.getMessage(), getLineNumber());
            throw ex;
        }
        catch (InvalidPathException ex) {
            Trace.logError(this, "SAX parser invalid path at document line number: {}", getLineNumber());
            throw ex;
        }
    }


    /**
     * Add XMLNode event listener.
     *
     * @param xPath    Node path to register.
     * @param listener Node event listener.
     */
    public void addEventListener(String xPath, XMLNodeEventListener listener) {
        addXMLNode(listener.getXPath());
        listeners.put(xPath, listener);
    }

    /**
     * Check XML resource file is present on file system.
     *
     * @throws IOException if XML resource file is not found.
     */
    private void checkResourceFileExists() throws IOException {
        if(xmlContent != null)
            return;

        Path filePath = Paths.get(this.filePath);
        if (!Files.exists(filePath)) {
            Trace.logError(this, "SAX parser not found resource to parse");
            throw new IOException("SAX parser not found resource to parse");
        }
    }


    /**
     * Add XMLNode to registry.
     *
     * @param xPath Node path.
     */
    public final void addXMLNode(String xPath) {
        XMLNode xNode = new XMLNode(xPath);
        nodeRegistry.put(xPath, xNode);
    }


    /**
     * Check if XMLNode is registered. Supports indexed and simple search.
     *
     * @param xPath XMLNode xPath.
     * @return true - if node is in registry, false otherwise.
     */
    public final boolean isRegistered(String xPath) {
        String registeredPath = getRegisteredPath(xPath);
        return registeredPath != null;
    }

    /**
     * Get XMLNode from registry.
     *
     * @param XPath XMLNode path.
     * @return Registered node.
     */
    public final XMLNode getXMLNode(String XPath) {
        return nodeRegistry.get(XPath);
    }

    /**
     * Enable data collection for XMLNode.
     *
     * @param XPath XMLNode path.
     */
    public final void enableXMLNode(String XPath) {
        nodeRegistry.get(XPath).enable();
    }

    /**
     * Disable data collection for XMLNode.
     *
     * @param XPath XMLNode path.
     */
    public final void disableXMLNode(String XPath) {
        nodeRegistry.get(XPath).disable();
    }

    /**
     * Check if node is collecting data.
     *
     * @param XPath XMLNode path.
     * @return true - collecting, false - otherwise.
     */
    public final boolean isXMLNodeEnabled(String XPath) {
        return nodeRegistry.get(XPath).isEnabled();
    }

    /**
     * Invoke parser.
     *
     * @throws SAXException SAX parser exception.
     * @throws IOException  if XML resource cannot be read.
     */
    public final void invoke() throws SAXException, IOException {
        // Requires a prior init call; otherwise parser is null.
        checkResourceFileExists();
        FileReader reader = null;
        try {
            InputSource source;
            if(xmlContent != null)
                source = new InputSource(new StringReader(xmlContent));
            else {
                reader = new FileReader(filePath);
                source = new InputSource(reader);
            }

            // The encoding is only a hint here, since the source is a character reader; FileReader
            // decodes with the platform default.
            source.setEncoding(encoding);
            parser.parse(source);
        } finally {
            if(reader != null)
                reader.close();
        }
    }

    /**
     * XML document event.
     *
     * @param xmlNode XML node fragment.
     */
    public void onData(XMLNode xmlNode) {
        Trace.logDebug(this, "Execute listeners on '{}'", xmlNode);
        XMLNodeEventListener listener = listeners.get(xmlNode.getQName());
        if (listener != null)
            listener.onData(xmlNode);
    }

    /**
     * XML document event source values.
     */
    enum EventSource {START_DOCUMENT, START_ELEMENT, CHARACTERS, END_ELEMENT, END_DOCUMENT, ATTRIBUTE}

    /**
     * Process xml node from scratch to xml string.
     *
     * @param eventSource Event source identifier.
     * @param xPath       XML node in xPath format.
     * @param xData       XML data fragment.
     */
    public void buildSubDocument(EventSource eventSource, String xPath, String xData) {
        Trace.logDebug(this, "Build sub document. Source: {}. XPath: {}.  XData: {}.", eventSource, xPath, xData);

        switch (eventSource) {
            case START_DOCUMENT:
                break;

            case START_ELEMENT:
                // The start tag is appended after enabling, so the collected fragment begins with
                // the registered element's own tag.
                if (isRegistered(xPath)) {
                    String registeredXPath = getRegisteredPath(xPath);
                    Trace.logDebug(this, "Entering registered XNode: {}", registeredXPath);
                    if (!isXMLNodeEnabled(registeredXPath)) {
                        Trace.logDebug(this, "Enabling registered XNode collector: {}", registeredXPath);
                        enableXMLNode(registeredXPath);
                    }
                }
                addXDataToAllRegisteredXNodes(xData);
                break;

            case CHARACTERS:
                // Ampersand is replaced first so the entities added next are not escaped a second
                // time.
                if(escapeStrategy == EscapeStrategy.ESCAPE_ALL || escapeStrategy == EscapeStrategy.ESCAPE_SYSTEM) {
                    xData = xData.replaceAll("&", "&amp;");
                    xData = xData.replaceAll("'", "&apos;");
                    xData = xData.replaceAll("\"", "&quot;");
                    xData = xData.replaceAll("<", "&lt;");
                    xData = xData.replaceAll(">", "&gt;");
                }

                if(escapeStrategy == EscapeStrategy.ESCAPE_ALL || escapeStrategy == EscapeStrategy.ESCAPE_SPECIAL)
                    xData = Utils.escapeSpecialCharacters(xData);

                addXDataToAllRegisteredXNodes(xData);
                break;

            case END_ELEMENT:
                // The end tag is appended before disabling so the fragment is complete when the
                // listener sees it; the node is cleared after delivery for the next match.
                if (isRegistered(xPath)) {
                    String registeredXPath = getRegisteredPath(xPath);
                    Trace.logDebug(this, "Exiting registered XNode: {}", registeredXPath);
                    addXDataToAllRegisteredXNodes(xData);
                    Trace.logDebug(this, "Disabling collector for registered XNode: {}", registeredXPath);
                    disableXMLNode(registeredXPath);
                    XMLNode xNode = getXMLNode(registeredXPath);
                    onData(xNode);
                    xNode.clear();
                }
                else
                    addXDataToAllRegisteredXNodes(xData);
                break;

            case END_DOCUMENT:
                break;

            case ATTRIBUTE:
                // An attribute value is delivered alone, without element markup, and the node is
                // cleared right after, ignoring any element text it had collected.
                if (isRegistered(xPath)) {
                    String registeredXPath = getRegisteredPath(xPath);
                    XMLNode xNode = getXMLNode(registeredXPath);
                    xNode.enable();
                    xNode.add(xData);
                    xNode.disable();
                    onData(xNode);
                    xNode.clear();
                }

                break;

            default:
                Trace.logError(this, "Unknown event source: {}", eventSource);
                break;
        }
    }

    /**
     * Get XML document parsing line number.
     *
     * @return Current line number being parsed.
     */
    private int getLineNumber() {
        // Returns -1 when no locator has been set, as in errors raised before parsing starts.
        int lineNumber = -1;
        if (locator != null)
            lineNumber = locator.getLineNumber();
        return lineNumber;
    }


    /**
     * Add xml data to all registered nodes.
     *
     * @param xData XML data.
     */
    private void addXDataToAllRegisteredXNodes(final String xData) {
        nodeRegistry.values().stream().forEach(n -> n.add(xData));
    }

    /**
     * XPath tree.
     *
     * @return XPath tree.
     */
    private String getXNodeTreeString() {
        return xPathStack.stream().map(n -> n.qName + n.idx).collect(Collectors.joining("\n"));
    }

    /**
     * Internal class helper.
     */
    final class XNode {
        public String qName, idx;
        public XNode(String qName, String idx) {
            this.qName = qName; this.idx = idx;
        }

        public int getIndex() {
            // Removes the brackets: "[12]" gives 12.
            String idxString = idx.substring(1, idx.length() - 1);
            return Integer.parseInt(idxString);
        }
    }



    //----------------------------------------------------------------------
    //region ---- ContentHandler interface implementation ----

    /**
     * Store a document locator.
     *
     * @param locator Document locator.
     */
    @Override
    public final void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    /**
     * Handle start of document.
     *
     * @throws SAXException Parsing error.
     */
    @Override
    public final void startDocument() throws SAXException {
        Trace.logDebug(this, "Handle start of document");
        // The root entry is "/" so child paths come out as "//name"; stack position i then matches
        // the i-th token from getIndexedPath.
        xNodeCurrent = new XNode("/", "[1]");
        xNodeLast = xNodeCurrent;
        xPathStack.push(xNodeLast);
        buildSubDocument(EventSource.START_DOCUMENT, "/", "/");
    }


    /**
     * Handle end of document.
     *
     * @throws SAXException Parsing error.
     */
    @Override
    public final void endDocument() throws SAXException {
        Trace.logDebug(this, "Handle end of document");
        xPathStack.pop();
        buildSubDocument(EventSource.END_DOCUMENT, "/", "/");
    }


    /**
     * Handle start prefix namespace mapping.
     *
     * @param prefix Namespace prefix.
     * @param uri    Namespace URI.
     * @throws SAXException Parsing error.
     */
    @Override
    public final void startPrefixMapping(String prefix, String uri) throws SAXException {
        Trace.logDebug(this, "Handle start prefix mapping: {}, URI: {}", prefix, uri);
    }


    /**
     * Handle end prefix namespace mapping.
     *
     * @param prefix Namespace prefix.
     * @throws SAXException Parsing error.
     */
    @Override
    public final void endPrefixMapping(String prefix) throws SAXException {
        Trace.logDebug(this, "Handle end prefix mapping: {}", prefix);
    }


    /**
     * Handle start of element event.
     *
     * @param namespaceURI Namespace URI.
     * @param localName    Local element name (within a namespace).
     * @param qName        Qualified name, which is local name prefixed with namespace prefix.
     * @param attributes   Node attributes, if any.
     * @throws SAXException Parsing error.
     */
    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        Trace.logDebug("Handle start of element: {}", qName);
        String xPath = xPathStack.peek().qName + "/" + qName;
        // Only a sibling that closed just before with the same path raises the index; siblings
        // separated by another element start again at [1].
        String oldXPath = xNodeLast.qName;
        if (xPath.equals(oldXPath)) {
            int idx = xNodeLast.getIndex() + 1;
            xNodeCurrent = new XNode(xPath, "[" + idx + "]");
        }
        else {
            xNodeCurrent = new XNode(xPath, "[1]");
        }
        xPathStack.push(xNodeCurrent);
        xNodeLast = xNodeCurrent;

        if (Trace.isDebugEnabled(getClass()))
            Trace.logDebug(this, "XPath tree:\n{}", getXNodeTreeString());

        StringBuilder xData = new StringBuilder();
        xData.append("<").append(qName);
        if (attributes.getLength() > 0){
            // Attributes are written to the fragment and also dispatched as separate attribute events
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getQName(i);
                String value = attributes.getValue(i);
                xData.append(" ").append(name).append("=\"").append(value).append("\"");
                // Attribute events are sent before the element's start event, so an attribute
                // listener fires before the element's collector is enabled.
                buildSubDocument(EventSource.ATTRIBUTE, xPath+"/@"+name, value);
            }
        }
        xData.append(">");
        buildSubDocument(EventSource.START_ELEMENT, xPath, xData.toString());
    }


    /**
     * Handle element end event.
     *
     * @param namespaceURI Namespace URI.
     * @param localName    Local element name (within a namespace).
     * @param qName        Qualified name, which is local name prefixed with namespace prefix.
     * @throws SAXException Parsing error.
     */
    @Override
    public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        StringBuilder xData = new StringBuilder();
        Trace.logDebug(this, "Handle end of element: {}", qName);
        xData.append("</").append(qName).append(">");
        // Keeps the closing element as last, so the next sibling with the same name gets the next
        // index.
        xNodeLast = xPathStack.peek();
        buildSubDocument(EventSource.END_ELEMENT, xNodeLast.qName, xData.toString());
        xPathStack.pop();

        if (Trace.isDebugEnabled(getClass()))
            Trace.logDebug(this, "XPath tree:\n{}", getXNodeTreeString());
    }


    /**
     * Handle element characters.
     *
     * @param ch     Character array.
     * @param start  Start index, inclusive.
     * @param length Length from the start index.
     * @throws SAXException Parsing error.
     */
    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        String xData = new String(ch, start, length);
        // Text is filed under the latest started element, even after it has closed, but the path
        // is only logged.
        buildSubDocument(EventSource.CHARACTERS, xNodeCurrent.qName, xData);
    }


    /**
     * Handle white spaces.
     *
     * @param ch     Whitespace character array.
     * @param start  Start index, inclusive.
     * @param length Length from the start index.
     * @throws SAXException Parsing error.
     */
    @Override
    public final void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        Trace.logDebug(this, "Handle ignorable whitespace");
    }


    /**
     * Handle processing instructions.
     *
     * @param target Processing instruction target (start <? sign)
     * @param data   Processing instruction data until -?> sign.
     * @throws SAXException Parsing error.
     */
    @Override
    public final void processingInstruction(String target, String data) throws SAXException {
        Trace.logDebug(this, "Handle processing instruction: {}, {}", target, data);
    }

    /**
     * Handle skipped entity.
     *
     * @param name Entity name.
     * @throws SAXException Parsing error.
     */
    @Override
    public final void skippedEntity(String name) throws SAXException {
        Trace.logDebug(this, "Handle skipped entity: {}", name);
    }

    // endregion


    /**
     * Set XML string escaping strategy. The default is assumed ESCAPE_SYSTEM.
     *
     * @param strategy Escaping strategy value.
     */
    public void setEscapeStrategy(EscapeStrategy strategy) {
        this.escapeStrategy = strategy;
    }

    /**
     * Set source XML file encoding.
     *
     * @param encoding XML file encoding.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Append index to XML node path.
     *
     * @param xmlPath XML node.
     *
     * @return Node path with index
     */
    protected String getIndexedPath(String xmlPath, boolean isCurrentPath) {
        StringBuilder result = new StringBuilder();

        StringTokenizer tokenizer = new StringTokenizer(xmlPath, "/");
        int i = 1;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (!token.endsWith("]") && !(token.startsWith("@"))) {
                if (!isCurrentPath) {
                    token += "[1]";
                }
                else {
                    if (i < xPathStack.size())
                        token += xPathStack.elementAt(i).idx;
                }
            }

            result.append('/').append(token);
            i++;
        }

        return result.toString();
    }

    /**
     * Check XMLNode is registered. Supports indexed and simple search.
     *
     * @param xPath Node path.
     *
     * @return Registered node key in registry.
     */
    protected String getRegisteredPath(String xPath) {
        // An exact key match wins; otherwise an unindexed registered key matches only the first
        // occurrence at every level, and the first match in hash order is returned.
        if (nodeRegistry.containsKey(xPath))
            return xPath;

        String indexedXPath = getIndexedPath(xPath, true);
        for (String key : nodeRegistry.keySet()) {
            String registeredPath = getIndexedPath(key, false);
            if(indexedXPath.equals(registeredPath))
                return key;
        }
        return null;
    }

}
