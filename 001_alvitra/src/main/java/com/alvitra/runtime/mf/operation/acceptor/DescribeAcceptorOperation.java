/*
 * Implements the "describe acceptor" command: it declares the command's grammar, then finds the
 * named acceptor through its protocol's factory and fills a RowSet whose columns depend on the
 * sub-option given. setSyntax gives each protocol one acceptor-name branch, and only the HTTP
 * branch carries extra options. invoke calls getPropertyModifier to reduce the parsed statement to
 * one key string, createResultDescriptor to choose the columns for that key, and a switch to reach
 * the helper that adds rows. That key string links the three methods, so a new option must be
 * added to all three with the same spelling. Without an option every protocol gets a basic
 * Property/Value/Editable table, and the two export options can write a file through the session's
 * file utilities instead of returning rows.
 */
package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.runtime.mf.operation.acceptor.describer.RuleDescriber;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorApplication;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorApplicationsUtils;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerImporterExporter;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;
import com.alvitra.sef.network.http.server.apicustomizer.CustomizerRuleCreator;
import com.alvitra.sef.network.http.server.config.RealmInfo;
import com.alvitra.sef.network.http.server.config.ServletInfo;
import com.alvitra.sef.network.http.server.cors.Origin;
import com.alvitra.sef.network.http.server.cors.OriginAccessControlConfiguration;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;
import com.alvitra.sef.network.http.server.utils.HTTPSUtils;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.network.mf.admin.CertificatesFactory;
import com.alvitra.sef.network.tlp.IncomingConnectionChannel;
import com.alvitra.sef.network.tlp.OutgoingConnectionChannel;
import com.alvitra.sef.network.tlp.SocketConfiguration;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptor;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptorConfiguration;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.LocalPathParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import sun.security.rsa.RSAPublicKeyImpl;

/**
 * An operation that describes the acceptor.
 *
 */
public class DescribeAcceptorOperation extends AbstractAlterDescribeOperation {

    /**
     * The operation name.
     */
    public static final String NAME = "describe acceptor";

    /**
     * Identifier parameter registered under the name "type", which invoke reads back for the
     * "customizer rule type" option; its completion adviser offers the same list of rule type
     * names that the "customizer rule types" option prints.
     */
    public static class RuleTypeParameter extends IdentifierParameter {

        public RuleTypeParameter() {
            super("type");
            // The adviser ignores the script, the callable and the session, and returns the full
            // list of rule type names on every call.
            setCompletionAdviser(new CompletionAdviser<Object>() {
                @Override
                public List<String> getCompletions(String script, String processedScript, Object callable, MFSession session) {
                    return CustomizerRuleCreator.listRuleTypes();
                }

                @Override
                public boolean isCaseSensitive() {
                    // Reports the offered completions as case sensitive, so the names keep the
                    // exact case in which CustomizerRuleCreator lists them.
                    return true;
                }
            });

        }
    }
    
    /**
     * Constructs a new instance of <code>DescribeAcceptorOperation</code>.
     */
    public DescribeAcceptorOperation() {
        // Passes the command name and its one-line help text to the base operation.
        super(NAME, "Shows information about the specified acceptor.");
    }

    @Override
    protected void setSyntax(String operationName) {
        // The base class builds its part of the grammar first, and the acceptor choice below is
        // appended to the inherited syntax after that.
        super.setSyntax(operationName);

        // One branch per protocol, each built by createAcceptorNameModifier; the TLP and XMPP
        // branches take only the acceptor name, so for them invoke always falls through to the
        // basic table.
        ChoiceModifier choiceModifier = new ChoiceModifier("DescribeAcceptorChoiceModifier");
        choiceModifier.addModifier(createAcceptorNameModifier(LinkProtocol.TLP));
        // Each option name in this HTTP choice is the exact string getPropertyModifier tests with
        // existsModifier, except the two compounds: the export compound is detected through its
        // "export customizer" modifier, and the exportStore compound through its inner
        // "exportStoreChoiceModifier", which maps to the key "exportStore".
        choiceModifier.addModifier(
            createAcceptorNameModifier(LinkProtocol.HTTP).addModifier(
                new ChoiceModifier("httpAdditionalOptions", false)
                    .addModifier(new Modifier("realms"))
                    .addModifier(new Modifier("servlets"))
                    .addModifier(new Modifier("url aliases"))
                    .addModifier(new Modifier("origins"))
                    .addModifier(new Modifier("oauth delegates"))
                    .addModifier(new Modifier("advanced properties"))
                   .addModifier(
                        new CompoundModifier("API_CUSTOMIZER_EXPORT_COMPOUND")
                            .addModifier(new Modifier("export customizer") )
                            .addModifier(new Modifier("TO FILE").addParameter(new StringParameter("jsonFilePath")).setRequired(false))
                            .addModifier(new Modifier("INCLUDE RULE IDS").addParameter(new SetParameter("RULE_IDS_SET").addParameter(new StringParameter("ruleId"))).setRequired(false))
                            .addModifier(new Modifier("INCLUDE RULE TYPES").addParameter(new SetParameter("RULE_TYPES_SET").addParameter(new StringParameter("ruleType"))).setRequired(false))

                    )

                    .addModifier(new Modifier("customizer rule id").addParameter(new StringParameter("id")))
                    .addModifier(new Modifier("customizer rule types"))
                    .addModifier(new Modifier("customizer rule type").addParameter(new RuleTypeParameter()))
                    .addModifier(new Modifier("customizer"))
                    .addModifier(new Modifier("keystore"))
                    .addModifier(new Modifier("truststore"))
                    .addModifier(new CompoundModifier("exportStore")
                            .addModifier(new Modifier("EXPORT"))
                            .addModifier(new ChoiceModifier("exportStoreChoiceModifier")
                                    .addPossibleValues("keystore TO", "truststore TO"))
                            .addParameter(new LocalPathParameter("storePath")))
                    .addModifier(
                            new Modifier("app").addParameter(
                                    new StringParameter("app name").setName("appName")
                                            .setCompletionAdviser(new AlterAcceptorOperation.AcceptorApplicationNameCompletionAdviser())))
                    .addModifier(new Modifier("apps"))
        ));
        // XMPP branch: acceptor name only, with no extra options.
        choiceModifier.addModifier(createAcceptorNameModifier(LinkProtocol.XMPP));
        // The choice is appended last, so it follows whatever the base syntax declared.
        syntax.addModifier(choiceModifier);

        // Examples are help text only and are not parsed; they show the HTTP options in the
        // spelling the grammar above accepts.
        syntax.setExamples("describe acceptor HTTP.Default customizer\n" +
                "describe acceptor HTTP.Default customizer rule id 'GET-myos'\n" +
                "describe acceptor HTTP.Default customizer rule types\n" +
                "describe acceptor HTTP.Default customizer rule type AnyRule\n" +
                "\n" +
                "describe acceptor HTTP.Default export customizer\n" +
                "describe acceptor HTTP.Default export customizer to file 'myrules.json'\n" +
                "describe acceptor HTTP.Default export customizer to 'myrules.json' include types('AnyRyle')\n" +
                "describe acceptor HTTP.Default export customizer to 'myrules.json' include ids('POST-/myurl')\n"
                );
    }
    
    /**
     * Called by the base class to wrap a parsed statement; invoke casts its statement argument
     * back to Definition, so this must keep returning that type.
     */
    @Override
    protected Definition createDefinition(LinkProtocol protocol, String acceptorName, DSLStatement statement) {
        return new Definition(NAME, protocol, acceptorName, statement);
    } // createDefinition

    /**
     * Looks up the factory for the protocol, then the acceptor by name, then either dispatches an
     * HTTP option to its helper or builds the basic table for any protocol. Lookup failures are
     * thrown as exceptions, and an unknown protocol in the basic path is returned as a failed
     * response.
     */
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // Safe only because createDefinition builds every statement this operation receives as a
        // Definition.
        Definition definition = (Definition) statement;

        // The factory name is derived from the protocol by the inherited getFactoryName and
        // resolved through the inherited callable's acceptor manager.
        AcceptorFactory acceptorFactory = callable.getAcceptorManager().lookupFactory(getFactoryName(definition.getProtocol()));
        // No factory is registered under that name, so there is nowhere to look up the acceptor.
        if (acceptorFactory == null) {
            throw new Exception("Protocol not found.");
        }
        Acceptor acceptor = acceptorFactory.lookupAcceptor(definition.getAcceptorName());
        // The factory knows the protocol but holds no acceptor with that name.
        if (acceptor == null) {
            throw new Exception("Acceptor not found.");
        }

        RowSet result;
        // "basic" unless one of the HTTP-only options appears in the statement.
        String modifier = getPropertyModifier(definition);

        // HTTPS acceptors take this branch as well, and both protocols are cast to HTTPAcceptor;
        // any other protocol, or an HTTP acceptor with no option, goes to the basic table.
        if ((acceptor.getProtocol().equals(LinkProtocol.HTTP) || acceptor.getProtocol().equals(LinkProtocol.HTTPS))
                && !"basic".equals(modifier)) {
            // The columns are chosen from the same key used by the switch, so every helper below
            // must add rows with exactly that many values in that order.
            result = new RowSet(createResultDescriptor(modifier));
            HTTPAcceptor httpAcceptor = (HTTPAcceptor) acceptor;

            // Every key that getPropertyModifier can return, other than "basic", has a case here.
            switch (modifier) {
                case "realms":
                    addRealmsPropertyToResult(result, httpAcceptor);
                    break;
                case "servlets":
                    addServletsPropertyToResult(result, httpAcceptor);
                    break;
                case "url aliases":
                    addUrlToPathAliasesPropertyToResult(result, httpAcceptor);
                    break;
                case "origins":
                    addOriginsPropertyToResult(result, httpAcceptor);
                    break;
                case "advanced properties":
                    addAdvancedPropertyToResult(result, httpAcceptor);
                    break;
                case "oauth delegates":
                    addOAuthDelegatesPropertyToResult(result, httpAcceptor);
                    break;
                case "customizer":
                    addApiCustomizerPropertyToResult(result, httpAcceptor);
                    break;
                case "export customizer": {
                    // The ids and types from the INCLUDE clauses become sets, so repeated values
                    // collapse; both sets are passed to the exporter as filters.
                    Set<String> includeRuleIds = definition.getStatement().getSet("RULE_IDS_SET").getElements().stream().map(e -> e.getParameter("ruleId").getValue()).collect(Collectors.toSet());
                    Set<String> includeRuleTypes = definition.getStatement().getSet("RULE_TYPES_SET").getElements().stream().map(e -> e.getParameter("ruleType").getValue()).collect(Collectors.toSet());
                    // Returns directly, so the RowSet built above is discarded and the response
                    // carries either the JSON text or nothing.
                    return exportCustomizerConfiguration(session, httpAcceptor,
                            definition.getStatement().getParameter("jsonFilePath").getValue(),
                            includeRuleIds,
                            includeRuleTypes);
                }
                case "customizer rule types":
                    addApiCustomizerTypesToResult(result, httpAcceptor);
                    break;
                case "customizer rule id": {
                    String ruleId = definition.getStatement().getParameter("id").getValue();
                    addDetailedApiCustomizerPropertyToResult(result, ruleId, httpAcceptor);
                    break;
                }
                case "customizer rule type": {
                    String typeName = definition.getStatement().getParameter("type").getValue();
                    addApiCustomizerTypeToResult(result, typeName, httpAcceptor);
                    break;
                }
                case "keystore":
                    addStorePropertyToResult(result, httpAcceptor, CertificatesFactory.StoreType.KEYSTORE);
                    break;
                case "truststore":
                    addStorePropertyToResult(result, httpAcceptor, CertificatesFactory.StoreType.TRUSTSTORE);
                    break;
                case "exportStore": {
                    // The choice token is "keystore TO" or "truststore TO"; only the prefix is
                    // tested, and anything that does not start with "truststore" keeps the
                    // KEYSTORE default.
                    String storeTo = definition.getStatement().getModifier("exportStoreChoiceModifier").getToken();
                    CertificatesFactory.StoreType type = CertificatesFactory.StoreType.KEYSTORE;
                    if (storeTo.startsWith("truststore")) {
                        type = CertificatesFactory.StoreType.TRUSTSTORE;
                    }
                    String storePath = definition.getStatement().getParameter("storePath").getValue();

                    // Writes the store file under the given directory; there are no rows to show
                    // for this option.
                    exportStore(session, httpAcceptor, type, storePath);
                    // A null RowSet reaches the SLResponse constructor at the end of the method.
                    result = null;
                    break;
                }
                case "apps":
                    // One row per configured application, using the six columns declared for
                    // "apps".
                    describeApps(result, httpAcceptor);
                    break;
                case "app":
                    describeApp(result, httpAcceptor, definition.getStatement().getParameter("appName").getValue());
                    break;
                // Reached only if getPropertyModifier returns a key that has no case here, for
                // example a newly added option missing from this switch.
                default:
                    throw new Exception("Unknown modifier.");
            }
        } else {
            // Basic table: the general acceptor rows come first, followed by rows specific to the
            // protocol.
            result = new RowSet(createResultDescriptor("basic"));
            addGeneralPropertyToResult(result, acceptor);

            // Each protocol shares its branch with its secure variant, and the cast relies on the
            // factory having returned the matching acceptor class.
            switch (acceptor.getProtocol()) {
                case TLP:
                case TLPS:
                    addTLPPropertyToResult(result, (TLPAcceptor) acceptor);
                    break;
                case HTTP:
                case HTTPS:
                    addHTTPPropertyToResult(result, (HTTPAcceptor) acceptor);
                    break;
                case XMPP:
                case XMPPS:
                    addXMPPPropertyToResult(result, (XMPPAcceptor)acceptor);
                    break;
                default:
                    // Returned as a failed response instead of thrown; the general rows already
                    // added are dropped with the RowSet.
                    return new SLResponse("Unknown acceptor protocol.", false);
            }
        }

        // Wraps the filled RowSet, or null after a store export.
        SLResponse response = new SLResponse(result);
        return response;
    }
    
    /**
     * Maps the parsed statement to a single key by testing option names in a fixed order and
     * keeping the first one present; the grammar's choice admits one option, so the order only
     * decides ties. Each tested name must match the Modifier name in setSyntax exactly. For a
     * store export the inner choice name is tested but the key returned is "exportStore", and the
     * result is "basic" when no option is present.
     */
    private static String getPropertyModifier(Definition definition) {
        // Default kept when the statement has no HTTP option, which selects the basic table in
        // invoke.
        String modifier = "basic";

        if (definition.getStatement().existsModifier("realms")) {
            modifier = "realms";

        } else if (definition.getStatement().existsModifier("servlets")) {
            modifier = "servlets";

        } else if (definition.getStatement().existsModifier("url aliases")) {
            modifier = "url aliases";

        } else if (definition.getStatement().existsModifier("origins")) {
            modifier = "origins";

        } else if (definition.getStatement().existsModifier("oauth delegates")) {
            modifier = "oauth delegates";

        } else if (definition.getStatement().existsModifier("advanced properties")) {
            modifier = "advanced properties";

        } else if (definition.getStatement().existsModifier("customizer")) {
            modifier = "customizer";

        } else if (definition.getStatement().existsModifier("customizer rule types")) {
            modifier = "customizer rule types";

        } else if (definition.getStatement().existsModifier("customizer rule id")) {
            modifier = "customizer rule id";

        } else if (definition.getStatement().existsModifier("customizer rule type")) {
            modifier = "customizer rule type";

        } else if (definition.getStatement().existsModifier("export customizer")) {
            modifier = "export customizer";

        } else if (definition.getStatement().existsModifier("keystore")) {
            modifier = "keystore";

        } else if (definition.getStatement().existsModifier("truststore")) {
            modifier = "truststore";
        }else if (definition.getStatement().existsModifier("exportStoreChoiceModifier")) {
            // The tested name and the returned key differ here; invoke and createResultDescriptor
            // switch on "exportStore".
            modifier = "exportStore";
        }else if (definition.getStatement().existsModifier("apps")) {
            modifier = "apps";
        }else if (definition.getStatement().existsModifier("app")) {
            modifier = "app";
        }
        return modifier;
    }

    /**
     * Builds the column layout for a key. The "basic" key and any unlisted key, including both
     * export keys, get the three Property/Value/Editable columns that match the rows written by
     * addToResult. Keystore, truststore and app share a two-column Property/Value layout.
     */
    private static RowMetaData createResultDescriptor(String modifier) {
        RowMetaData result = new RowMetaData();

        switch (modifier) {
            case "realms":
                addColumn(result, "Path");
                addColumn(result, "Name");
                addColumn(result, "Users");
                addColumn(result, "Groups");
                break;
            case "servlets":
                addColumn(result, "Path");
                addColumn(result, "Class");
                addColumn(result, "Params");
                break;
            case "url aliases":
                addColumn(result, "URL");
                addColumn(result, "Path");
                break;
            case "origins":
                addColumn(result, "Origin");
                addColumn(result, "Enabled");
                addColumn(result, "Allow Credentials");
                addColumn(result, "Allowed Headers");
                addColumn(result, "Allowed Methods");
                addColumn(result, "Exposed Headers");
                addColumn(result, "Max Age");
                break;
            case "oauth delegates":
                addColumn(result, "Delegate");
                break;
            case "customizer":
                addColumn(result, "Rule Type");
                addColumn(result, "External URI");
                addColumn(result, "HTTP Method");
                addColumn(result, "ID");
                break;
            case "customizer rule types":
                addColumn(result, "Rule Type");
                break;
            case "customizer rule id":
                addColumn(result, "Property");
                addColumn(result, "Property Name");
                addColumn(result, "Value");
                break;
            case "customizer rule type":
                addColumn(result, "Property");
                addColumn(result, "Property Name");
                break;
            case "advanced properties":
                addColumn(result, "Property Name");
                addColumn(result, "Description");
                addColumn(result, "Value");
                addColumn(result, "Units");
                break;
            case "keystore":
            case "truststore":
                addColumn(result, "Property");
                addColumn(result, "Value");
                break;
            case "apps":
                addColumn(result, "Name");
                addColumn(result, "CID");
                addColumn(result, "URI");
                addColumn(result, "Full URI");
                addColumn(result, "Default URI");
                addColumn(result, "Customizer Rules Errors");
                break;
            case "app":
                addColumn(result, "Property");
                addColumn(result, "Value");
                break;
            // Also used for "export customizer" and "exportStore", whose RowSet is never returned.
            default:
                addColumn(result, "Property");
                addColumn(result, "Value");
                addColumn(result, "Editable");
        }

        return result;
    }

    /**
     * Writes one three-value row for the default layout; the third value is the name shown in the
     * Editable column, and "-" marks a property that has no edit name.
     */
    private static void addToResult(RowSet result, String propertyName, Object propertyValue, String editName) throws Exception {
        result.addToRowSet(new Object[] {propertyName, propertyValue, (editName != null) ? editName : "-"});
    }

    /**
     * For read-only rows such as Protocol, Name and the timestamps, which then show "-" under
     * Editable.
     */
    private static void addToResult(RowSet result, String propertyName, Object propertyValue) throws Exception {
        addToResult(result, propertyName, propertyValue, null);
    }

    /**
     * Rows common to every protocol; Protocol and Name have no edit name, while each of the others
     * carries a camel-case edit name.
     */
    private static void addGeneralPropertyToResult(RowSet result, Acceptor acceptor) throws Exception {
        addToResult(result, "Protocol", acceptor.getProtocol());
        addToResult(result, "Name", acceptor.getName());
        addToResult(result, "Description", acceptor.getDescription(), "description");
        addToResult(result, "URL", acceptor.getURL(), "url");
        addToResult(result, "Auto Start", acceptor.autoStart(), "autoStart");
        addToResult(result, "Abort On Failure", acceptor.abortOnFailure(), "abortOnFailure");
        addToResult(result, "Anonymous Registration", acceptor.anonymousRegistration(), "anonymousRegistration");
    }

    /**
     * TLP rows: the edit names are dotted paths that follow the nesting from acceptor to channel
     * to socket configuration, for example "incomingChannel.socketConfiguration.tcpNoDelay".
     */
    private static void addTLPPropertyToResult(RowSet result, TLPAcceptor acceptor) throws Exception {
        // Acceptor
        addToResult(result, "Keep Alive", acceptor.keepAlive(), "keepAlive");
        addToResult(result, "Enable SSL", acceptor.enableSSL(), "enableSSL");

        // Outgoing Connection Channel
        OutgoingConnectionChannel out = acceptor.getOutgoingConnectionChannel();
        // Channel type is listed without an edit name, so it shows as read-only.
        addToResult(result, "Outgoing Channel: Type", out.getChannelType());
        addToResult(result, "Outgoing Channel: Writer Flush Delay", out.getWriterFlushDelay(), "outgoingChannel.writerFlushDelay");
        addToResult(result, "Outgoing Channel: Writer Buffer Size", out.getWriterBufferSize(), "outgoingChannel.writerBufferSize");
        addToResult(result, "Outgoing Channel: Streaming Threshold", out.getWriterBufferSize(), "outgoingChannel.streamingThreshold");

        // Outgoing Socket Configuration
        SocketConfiguration outSocketConfig = out.getSocketConfiguration();
        // The socket settings are read directly from public fields of SocketConfiguration, not
        // through getters.
        addToResult(result, "Outgoing Channel Socket: Receive Buffer Size", outSocketConfig.receiveBufferSize, "outgoingChannel.socketConfiguration.receiveBufferSize");
        addToResult(result, "Outgoing Channel Socket: Send Buffer Size", outSocketConfig.sendBufferSize, "outgoingChannel.socketConfiguration.sendBufferSize");
        addToResult(result, "Outgoing Channel Socket: Traffic Class", outSocketConfig.trafficClass, "outgoingChannel.socketConfiguration.trafficClass");
        addToResult(result, "Outgoing Channel Socket: Tcp No Delay", outSocketConfig.tcpNoDelay, "outgoingChannel.socketConfiguration.tcpNoDelay");

        // Incoming Connection Channel
        IncomingConnectionChannel in = acceptor.getIncomingConnectionChannel();
        addToResult(result, "Incoming Channel: Type", in.getChannelType());
        addToResult(result, "Incoming Channel: Reader Buffer Size", in.getReaderBufferSize(), "incomingChannel.readerBufferSize");

        // Incoming Socket Configuration
        SocketConfiguration inSocketConfig = in.getSocketConfiguration();
        addToResult(result, "Incoming Channel Socket: Receive Buffer Size", inSocketConfig.receiveBufferSize, "incomingChannel.socketConfiguration.receiveBufferSize");
        addToResult(result, "Incoming Channel Socket: Send Buffer Size", inSocketConfig.sendBufferSize, "incomingChannel.socketConfiguration.sendBufferSize");
        addToResult(result, "Incoming Channel Socket: Traffic Class", inSocketConfig.trafficClass, "incomingChannel.socketConfiguration.trafficClass");
        addToResult(result, "Incoming Channel Socket: Tcp No Delay", inSocketConfig.tcpNoDelay, "incomingChannel.socketConfiguration.tcpNoDelay");

        // The timestamp is formatted by the inherited formatDate and is read-only.
        addToResult(result, "Modified On", formatDate(acceptor.getTimestamp()));
    }

    /**
     * HTTP basic table: scalar settings are listed with their edit names, and each collection
     * setting is reduced to a short read-only summary that points at the dedicated option. A null
     * collection in the configuration becomes an empty string or false and does not throw.
     */
    private static void addHTTPPropertyToResult(RowSet result, HTTPAcceptor acceptor) throws Exception {
        // HTTPAcceptorConfiguration
        HTTPAcceptorConfiguration configuration = acceptor.getConfiguration();
        addToResult(result, "Log Each Request", configuration.getLogEachRequest(), "logEachRequest");
        addToResult(result, "Log Extended", configuration.getLogExtended(), "logExtended");
        addToResult(result, "Log Date Format", configuration.getLogDateFormat(), "logDateFormat");
        addToResult(result, "Compress Response", configuration.getCompressResponse(), "compressResponse");
        addToResult(result, "Store Session", configuration.getStoreSessions(), "storeSessions");
        addToResult(result, "Web Application Directory", configuration.getWebApplicationDir(), "webApplicationDir");
        addToResult(result, "Web Archive Directory", configuration.getWebArchiveDir(), "webArchiveDir");
        addToResult(result, "Keep Alive Timeout", configuration.getKeepAliveTimeout(), "keepAliveTimeout");
        addToResult(result, "Session Timeout", configuration.getSessionTimeout(), "sessionTimeout");
        addToResult(result, "Maximum Number of Active Sessions", configuration.getMaxActiveSessionsNumber(), "maxActiveSessionsNumber");
        addToResult(result, "Authentication Type", configuration.getAuthenticationType(), "authenticationType");
        addToResult(result, "Session Authentication", configuration.getSessionAuthentication(), "sessionAuthentication");
        addToResult(result, "Enable SSL", configuration.getEnableSSL(), "enableSSL");
        // A fixed mask is written in place of the real value, so the table never exposes the
        // password while still showing its edit name.
        addToResult(result, "Key Store Password", "********", "keyStorePassword");
        addToResult(result, "Request Trigger Enabled", configuration.isRequestTriggerEnabled(), "requestTriggerEnabled");
        addToResult(result, "Enable Dropbox", configuration.isEnableDropBox(), "enableDropBox");
        // Realm paths joined one per line in the map's iteration order; for keys "/a" and "/b" the
        // cell holds "/a\n/b", and a null map gives "".
        String realms = Optional.ofNullable(configuration.getRealms()).map(HashMap::keySet).map(s -> s.stream().collect(Collectors.joining("\n"))).orElse("");
        // Only servlet paths are listed here; classes and parameters appear under the "servlets"
        // option.
        String servlets = Optional.ofNullable(configuration.getServlets()).map(l -> l.stream().map(ServletInfo::getServletPath).collect(Collectors.joining("\n"))).orElse("");
        String urlToPathAliases = Optional.ofNullable(configuration.getUrlToPathAliases()).map(HashMap::keySet).map(s -> s.stream().collect(Collectors.joining("\n"))).orElse("");
        // True when at least one origin is enabled; false when the CORS configuration is null or
        // has no enabled origin.
        boolean crossOriginEnabled = Optional.ofNullable(configuration.getOriginAccessControlConfiguration()).map(OriginAccessControlConfiguration::getOrigins).map(l -> l.stream().anyMatch(Origin::isEnabled)).orElse(false);
        // "..." signals that customizer rules exist and can be listed with the "customizer"
        // option; with no configuration or no rules the cell is "".
        String apiCustomizer = Optional.ofNullable(configuration.getAPICustomizerConfiguration()).map(APICustomizerConfiguration::listAllRules).filter(l -> !l.isEmpty()).map(l -> "...").orElse("");
        // The same "..." marker for a non-empty delegate list; details come from the "oauth
        // delegates" option.
        String oAuthDelegates = Optional.ofNullable(configuration.getOAuthDelegates()).filter(l -> !l.isEmpty()).map(l -> "...").orElse("");
        String advancedProperties = Optional.ofNullable(configuration.getAdvancedProperties()).filter(p -> !p.isEmpty()).map(p -> "...").orElse("");
        addToResult(result, "Realms", realms);
        addToResult(result, "Servlets", servlets);
        addToResult(result, "URL to Path Aliases", urlToPathAliases);
        addToResult(result, "Cross Origins Enabled", crossOriginEnabled);
        addToResult(result, "API Customizer", apiCustomizer);
        addToResult(result, "OAuth Delegates", oAuthDelegates);
        addToResult(result, "Advanced Properties", advancedProperties);

        // The HTTP timestamp comes from the configuration object, not from the acceptor as in the
        // TLP case.
        addToResult(result, "Modified On", formatDate(configuration.getTimestamp()));
    }

    /**
     * XMPP rows: three editable settings plus the read-only configuration timestamp.
     */
    private static void addXMPPPropertyToResult(RowSet result, XMPPAcceptor acceptor) throws Exception {
        XMPPAcceptorConfiguration configuration = acceptor.getConfiguration();
        addToResult(result, "Event Scope", configuration.getEventScope(), "eventScope");
        addToResult(result, "Maximum Threads in Pool", configuration.getMaxThreadsInPool(), "maxThreadsInPool");
        addToResult(result, "BackLog Size", configuration.getBacklogSize(), "backlogSize");

        addToResult(result, "Modified On", formatDate(configuration.getTimestamp()));
    }

    /**
     * Iterates the table of known default properties, not the configured ones, so every known key
     * is listed with a null value when unset, and configured keys missing from that table are not
     * shown. Expects the configuration's advanced properties to be non-null.
     */
    private static void addAdvancedPropertyToResult(RowSet result, HTTPAcceptor acceptor) {
        Properties advancedProperties = acceptor.getConfiguration().getAdvancedProperties();

        JettyAdvancedProperties.getDefaultPropertiesInfo().entrySet().forEach(entry -> {
            String key = entry.getKey();
            JettyAdvancedProperties.PropertyInfo info = entry.getValue();

            String value = advancedProperties.getProperty(key);

            // A lambda cannot throw the checked exception of addToRowSet, so it is rethrown
            // wrapped in a RuntimeException, which ends the listing at the first failed row.
            try {
                result.addToRowSet(new Object[]{key, info.getDescription(), value, info.getUnits()});
            }
            catch(Exception exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * One row per realm path; users and groups are each joined with ", ", and a null list gives
     * "". The realm map must be non-null here, unlike in the basic summary, which guards against
     * null.
     */
    private static void addRealmsPropertyToResult(RowSet result, HTTPAcceptor acceptor) {
        acceptor.getConfiguration().getRealms().entrySet().forEach(entry -> {
            String path = entry.getKey();
            RealmInfo info = entry.getValue();

            try {
                result.addToRowSet(new Object[]{path, info.getRealmName(), info.listUsers() != null ? info.listUsers().stream().collect(Collectors.joining(", ")) : "", info.listGroups() != null ? info.listGroups().stream().collect(Collectors.joining(", ")) : ""});
            }
            catch(SQLException exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * Lists fields of the certificate returned by the inherited getCertificate for the chosen
     * store as two-value rows, matching the Property/Value layout declared for keystore and
     * truststore.
     */
    private void addStorePropertyToResult(RowSet result, HTTPAcceptor acceptor, CertificatesFactory.StoreType type) throws Exception {
        X509Certificate cert = getCertificate(acceptor, type);
        result.addToRowSet(new Object[]{"Version",cert.getVersion()});
        result.addToRowSet(new Object[]{"Subject",cert.getSubjectDN()});
        result.addToRowSet(new Object[]{"Issuer",cert.getIssuerDN()});
        result.addToRowSet(new Object[]{"Serial Number",cert.getSerialNumber()});
        result.addToRowSet(new Object[]{"Valid From",cert.getNotBefore()});
        result.addToRowSet(new Object[]{"Valid Until",cert.getNotAfter()});
        // The text starts with a fixed prefix and the key algorithm name, for example "RSA".
        PublicKey pub = cert.getPublicKey();
        String pubStr = "Sun " + pub.getAlgorithm();
            // Only for the JDK's internal RSA key class: appends the modulus length, so a 2048-bit
            // modulus adds " public key, 2048 bits".
            if (pub != null && pub instanceof RSAPublicKeyImpl)
    {
        BigInteger n = ((RSAPublicKeyImpl)cert.getPublicKey()).getModulus();
        pubStr += " public key, " + n.bitLength() + " bits";
    }
        result.addToRowSet(new Object[]{"Public Key",pubStr});
        // The signature algorithm name ends the listing.
        result.addToRowSet(new Object[]{"Signature Algorithm",cert.getSigAlgName()});

    }

    /**
     * Writes the store's bytes, taken from the inherited getRepoStoreBytes, into the given
     * directory under the file name that HTTPSUtils chooses for this acceptor and store type; a
     * directory "/out" and store file name "s" give "/out/s". The "/" is always inserted, so a
     * path that already ends in "/" gets a double slash.
     */
    private void exportStore(MFSession session,HTTPAcceptor acceptor, CertificatesFactory.StoreType type,String storePath) throws Exception {
        String storeFile = storePath + "/"+HTTPSUtils.getStoreFilename(acceptor,type);
        // The file utilities are created for this session and target path, so the write goes
        // through them rather than java.io directly.
        SLFileUtils file = (SLFileUtils)(new SLFileUtilsFactory()).create(session, storeFile);
        file.createFile(storeFile,getRepoStoreBytes(acceptor,type), true);
    }

    /**
     * Serialises the acceptor's customizer configuration to JSON, filtered by the given rule ids
     * and types. With a file path, the JSON is written there and an empty response is returned;
     * with no path, the JSON text itself is returned as the response.
     */
    private SLResponse exportCustomizerConfiguration(MFSession session,HTTPAcceptor acceptor,String jsonFilePath,
                                                     Set<String> includeRuleIds,
                                                     Set<String> includeRuleTypes) throws Exception {
        String json =APICustomizerImporterExporter.exportToJson( acceptor.getConfiguration().getAPICustomizerConfiguration(),
                includeRuleIds,
                includeRuleTypes);
        if(jsonFilePath!=null) {
            SLFileUtils file = (SLFileUtils) (new SLFileUtilsFactory()).create(session, jsonFilePath);
            // String.getBytes() without an argument encodes with the platform default charset.
            file.createFile(jsonFilePath, json.getBytes(), true);
            return new SLResponse();
        }else{
            return new SLResponse(json);
        }
    }

    /**
     * One row per servlet; its parameters become "key=value" lines, so the map {a=1, b=2} gives
     * "a=1\nb=2" in the map's iteration order.
     */
    private static void addServletsPropertyToResult(RowSet result, HTTPAcceptor acceptor) {
        acceptor.getConfiguration().getServlets().forEach(servletInfo -> {
            try {
                result.addToRowSet(new Object[]{servletInfo.getServletPath(), servletInfo.getClassName(), servletInfo.getParameters().entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("\n"))});
            }
            catch(SQLException exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * One row per alias, in the URL/Path column order declared for this key.
     */
    private static void addUrlToPathAliasesPropertyToResult(RowSet result, HTTPAcceptor acceptor) {
        acceptor.getConfiguration().getUrlToPathAliases().entrySet().forEach(entry -> {
            try {
                result.addToRowSet(new Object[]{entry.getKey(), entry.getValue()});
            }
            catch(SQLException exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * One row per origin with seven values, in the same order as the seven "origins" columns.
     */
    private static void addOriginsPropertyToResult(RowSet result, HTTPAcceptor acceptor) {
        acceptor.getConfiguration().getOriginAccessControlConfiguration().getOrigins().forEach(origin -> {
            try {
                result.addToRowSet(new Object[]{origin.getOrigin(), origin.isEnabled(), origin.isAllowCredentials(), origin.getAllowedHeaders(), origin.getAllowedMethods(), origin.getExposedHeaders(), origin.getMaxAge()});
            }
            catch(SQLException exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * Single-column rows, one per delegate, matching the "Delegate" column.
     */
    private static void addOAuthDelegatesPropertyToResult(RowSet result, HTTPAcceptor acceptor) {
        acceptor.getConfiguration().getOAuthDelegates().forEach(delegate -> {
            try {
                result.addToRowSet(new Object[]{delegate});
            }
            catch(SQLException exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * One row per rule, showing the rule's class name as its type followed by URI, method and id.
     */
    private static void addApiCustomizerPropertyToResult(RowSet result, HTTPAcceptor acceptor) throws Exception {
        acceptor.getConfiguration().getAPICustomizerConfiguration().listAllRules().forEach(rule -> {
            try {
                result.addToRowSet(new Object[]{getApiCustomizerRuleType(rule), rule.getExternalURI(), rule.getHttpMethod(), rule.getRuleId()});
            }
            catch(SQLException exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * The list comes from CustomizerRuleCreator and does not depend on the acceptor, so every
     * acceptor shows the same types.
     */
    private static void addApiCustomizerTypesToResult(RowSet result, HTTPAcceptor acceptor) throws Exception {
        for (String ruleType : CustomizerRuleCreator.listRuleTypes()) {
            result.addToRowSet(new Object[]{ruleType});
        }
    }

    /**
     * The type shown is the rule's concrete simple class name, so it follows the Java class and
     * not any stored field.
     */
    private static String getApiCustomizerRuleType(AbstractRule rule) {
        return rule.getClass().getSimpleName();
    }

    /**
     * Builds a rule of the named type with an empty property map, used only to learn its property
     * aliases and names; when no describer exists for the rule, no rows are added and no error is
     * raised.
     */
    private static void addApiCustomizerTypeToResult(RowSet result, String typeName, HTTPAcceptor acceptor) throws Exception {
        RuleDescriber describer = RuleDescriber.createRuleDescriber(CustomizerRuleCreator.createRule(typeName, new HashMap<>()));
        List<RuleDescriber.PropertyInfo> properties = describer!=null?describer.getRuleProperties():  Collections.<RuleDescriber.PropertyInfo>emptyList();

        properties.forEach(info -> {
            try {
                result.addToRowSet(new Object[]{info.getAlias(), info.getName()});
            }
            catch(SQLException exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * Finds the first rule whose id equals the given one by a linear scan and lists each described
     * property with its alias, name and value, writing "" for a null value. An unknown id is
     * thrown as an exception, not returned as an empty table.
     */
    private static void addDetailedApiCustomizerPropertyToResult(RowSet result, String ruleId, HTTPAcceptor acceptor) throws Exception {

        // Only the first rule with a matching id is used, so later rules with the same id are
        // never listed.
        Optional<AbstractRule> ruleOption = acceptor.getConfiguration().getAPICustomizerConfiguration().listAllRules().stream().filter(r -> r.getRuleId().equals(ruleId)).findFirst();
        if (ruleOption.isPresent()) {

            AbstractRule rule = ruleOption.get();

                RuleDescriber describer = RuleDescriber.createRuleDescriber(rule);
                List<RuleDescriber.PropertyInfo> properties = describer!=null?describer.getRuleProperties():  Collections.<RuleDescriber.PropertyInfo>emptyList();
                properties.forEach(info -> {
                    try {
                        result.addToRowSet(new Object[]{info.getAlias(), info.getName(), info.getValue() != null ? info.getValue() : ""});
                    }catch(SQLException exception) {
                        throw new RuntimeException(exception);
                    }
                });



        } else {
            throw new Exception("Rule with id '" + ruleId + "' not found");
        }
    }

    /**
     * Writes one six-value row per application. Full URI is "/" plus the application's relative
     * URL for "dashboard", and Default URI is built from the cid, so a cid "c1" gives
     * "/rtai/?rtai=c1". The rule check errors are joined one per line, or "" when there are none.
     */
    private void describeApps( RowSet result,HTTPAcceptor httpAcceptor) throws APICustomizerException, SQLException {
        for (HTTPAcceptorApplication application : httpAcceptor.getConfiguration().getApplications()) {
            List<String> errors= HTTPAcceptorApplicationsUtils.checkApplicationRules(httpAcceptor.getConfiguration(),application);
            result.addToRowSet(new Object[] { application.getName(),application.getCid(),application.getUrl(),"/"+application.getRelativeUrl("dashboard"),"/rtai/?rtai="+application.getCid(),errors.size()>0?errors.stream().collect(Collectors.joining("\n")):""});
        }
    }

    private void describeApp( RowSet result,HTTPAcceptor httpAcceptor, String applicationName) throws Exception {
        // Matches on exact name with findAny, so if several applications share a name any one of
        // them may be returned; no match ends the command with an exception.
        HTTPAcceptorApplication application = (HTTPAcceptorApplication) httpAcceptor.getConfiguration().getApplications().stream().filter(a -> a.getName().equals(applicationName)).findAny().orElse(null);
        if (application == null) {
            throw new Exception("Application with name "+applicationName+" not found");
        }
        List<String> errors= HTTPAcceptorApplicationsUtils.checkApplicationRules(httpAcceptor.getConfiguration(),application);
        // Two-value rows matching the Property/Value layout declared for "app", with the URIs
        // built as in describeApps.
        result.addToRowSet(new Object[] { "Name",application.getName()});
        result.addToRowSet(new Object[] { "CID",application.getCid()});
        result.addToRowSet(new Object[] { "URI",application.getUrl()});
        result.addToRowSet(new Object[] { "Full URI","/"+application.getRelativeUrl("dashboard")});
        result.addToRowSet(new Object[] { "Default URI","/rtai/?rtai="+application.getCid()});
        // Lists the external URI of each customizer rule tied to this application, one per line;
        // the same rules are checked for the errors row below.
        result.addToRowSet(new Object[] { "Customizer Rules", HTTPAcceptorApplicationsUtils.listApplicationRules(httpAcceptor.getConfiguration(),application).stream().map(r->r.getExternalURI()).collect(Collectors.joining("\n"))});
        result.addToRowSet(new Object[] { "Customizer Rules Errors", errors.size()>0?errors.stream().collect(Collectors.joining("\n")):""});

    }
}
