/*
 * Implements the administrative alter acceptor statement in two parts: it builds the statement
 * grammar for each acceptor protocol, and when a parsed statement is invoked it applies one change
 * to the named acceptor. setSyntax adds one branch per protocol, made of the acceptor name
 * followed by what can be altered. HTTP branches offer far more forms than plain property setting:
 * advanced properties, realms, URL aliases, cross-origin entries, key and trust stores,
 * applications and API customizer rules. invoke resolves the factory and acceptor, runs the first
 * handler whose modifier or parameter is present, and saves the acceptor through its factory.
 * Property blocks are walked by parsePropertiesBlock, which hands each name and value to a
 * PropertyObserver lambda that maps names onto setters.
 */
package com.alvitra.runtime.mf.operation.acceptor;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtModifier;
import com.alvitra.runtime.mf.operation.acceptor.describer.RuleDescriber;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorApplication;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorApplicationsUtils;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerImporterExporter;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;
import com.alvitra.sef.network.http.server.apicustomizer.CustomizerRuleCreator;
import com.alvitra.sef.network.http.server.apicustomizer.UriMatcher;
import com.alvitra.sef.network.http.server.config.HTTPAuthenticationType;
import com.alvitra.sef.network.http.server.config.RealmInfo;
import com.alvitra.sef.network.http.server.cors.Origin;
import com.alvitra.sef.network.http.server.cors.OriginAccessControlConfiguration;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;
import com.alvitra.sef.network.http.server.utils.HTTPSUtils;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryException;
import com.alvitra.sef.network.mf.admin.CertificatesFactory;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptor;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.LocalPathParameter;
import com.alvitra.slex.lang.parameter.LongParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;
import com.alvitra.tools.lexer.BufferUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * The syntax object, the callable runtime context, getFactoryName and createAcceptorNameModifier
 * are not declared in this class. They come from AbstractAlterDescribeOperation, so the grammar
 * built here and the lookups in invoke depend on that parent's state.
 */
public class AlterAcceptorOperation extends AbstractAlterDescribeOperation
{
  /**
   * Keyword that opens the statement. The constructor passes it to the parent as the operation
   * name; createDefinition and the completion adviser use the same text as a literal.
   */
  public static final String NAME = "alter acceptor";

  /**
   * Completes the application name after remove app with the names of the applications registered
   * on the HTTP acceptor named in the statement. Each name is returned quoted so that it can be
   * inserted as a string literal.
   */
  public static class AcceptorApplicationNameCompletionAdviser implements CompletionAdviser<RuntimeContext>
  {
    @Override
    public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session)
    {
      // Lowercases the normalised text only for the alter/describe prefix test and for finding the
      // end of the name. The name itself is cut from a fresh normalised copy so that its original
      // case is kept.
      String command = BufferUtils.normalizeCommand(processedScript).toLowerCase();

      int pos;
      // The acceptor name starts right after the keyword and one space. For alter acceptor that is
      // position 14 + 1 = 15. Any command that does not start with alter is treated as describe
      // acceptor, giving position 17 + 1 = 18.
      if (command.startsWith("alter"))
        pos = "alter acceptor".length() + 1;
      else
        pos = "describe acceptor".length() + 1;

      // Takes the text from pos up to the next space found after pos + 1. In "alter acceptor
      // HTTP.Default remove app x" this yields "HTTP.Default". The end index is searched in the
      // lowercased copy.
      String acceptorName = BufferUtils.normalizeCommand(processedScript).substring(pos, command.indexOf(' ', pos + 1));

      // Only the factory registered under HTTPAcceptorFactory is asked, because application lists
      // exist on the HTTP acceptor configuration. The acceptor found below is cast to HTTPAcceptor
      // on that basis.
      AcceptorFactory factory = callable.getAcceptorManager().lookupFactory("HTTPAcceptorFactory");

      if (factory != null)
      {
        // acceptor name is given as PROTOCOL.Name
        Acceptor acceptor = factory.lookupAcceptor(acceptorName.substring(acceptorName.indexOf(".") + 1));

        if (acceptor != null)
        {
          // Quotes are added before filtering, so the typed prefix in script has to include the
          // opening quote to match. For example "'my" matches "'myapp'", while "my" matches
          // nothing.
          return ((HTTPAcceptor) acceptor).getConfiguration().getApplications().stream().
            map(a -> "'" + a.getName() + "'").filter(n -> n.startsWith(script)).
            collect(Collectors.toList());
        }
      }

      // An unknown factory or acceptor gives an empty, modifiable list rather than null, so
      // callers can always iterate the result.
      return new ArrayList<>();
    }

    @Override
    public boolean isCaseSensitive()
    {
      // Case-sensitive, consistent with the plain startsWith filter used above on the quoted
      // names.
      return true;
    }
  }

  /**
   * Registers the operation under NAME with a user-facing description and flags it as
   * administrative. Changes made by invoke are saved right away, but the description tells users
   * that a restart is needed for them to take effect.
   */
  public AlterAcceptorOperation()
  {
    super(NAME, "Alters specified acceptor configuration.\n"
      + "Acceptor should be restarted to apply changes.");
    setAdministrative(true);
  }

  /**
   * The parent's setSyntax runs first. The protocol choice is then appended to the syntax object
   * it leaves behind, so the acceptor branches follow whatever the parent put in front of them.
   */
  protected void setSyntax(String operationName)
  {
    super.setSyntax(operationName);

    // Top-level choice between protocols. Each loop pass in addAcceptorProtocolChoice adds one
    // protocol branch to it.
    ChoiceModifier choiceModifier = new ChoiceModifier("AlterAcceptorChoiceModifier");

    // Only TLP, HTTP and XMPP get grammar branches. addProtocolSpecificProperties and
    // setAcceptorProperties also accept the secure variants, which share the property sets of
    // their plain counterparts.
    addAcceptorProtocolChoice(choiceModifier, LinkProtocol.TLP, LinkProtocol.HTTP, LinkProtocol.XMPP);

    syntax.addModifier(choiceModifier);
  }

  protected void setExamples(String operationNAme)
  {
    // Usage examples shown with the syntax. They cover property setting for each protocol and the
    // HTTP rule add, set, remove and import forms.
    this.syntax.setExamples(
      "alter acceptor TLP.Acceptor1 set properties (url = 'localhost:5000')\n"
        + "alter acceptor TLP.Acceptor1 set properties (anonymousRegistration = false, autoStart=true)\n"
        + "alter acceptor HTTP.Acceptor1 set properties (abortOnFailure = true, description='Test acceptor.')\n"
        + "\n"
        + "alter acceptor HTTP.Default add rule AnyRule (externalURI='myos', httpMethod='GET', returnCode='200', customizedUri='/quilt/', customizedMethod='GET', redirect='true')\n"
        + "alter acceptor HTTP.Default set rule 'GET-myos'  (externalURI='myos-1', redirect='false')\n"
        + "alter acceptor HTTP.Default remove rule 'GET-myos-1'\n"
        + "\n"
        + "alter acceptor HTTP.Default import rules from file 'myrules.json' replace\n"
        + "alter acceptor HTTP.Default import rules from file 'myrules.json' replace\n"
        + "alter acceptor HTTP.Default import rules from file 'myrules.json' merge\n"
    );
  }

  /**
   * Wraps the parsed statement together with its protocol and acceptor name. invoke casts the
   * statement it receives back to this Definition type.
   */
  protected Definition createDefinition(LinkProtocol protocol, String acceptorName, DSLStatement statement)
  {
    return new Definition("alter acceptor", protocol, acceptorName, statement);
  }

  /**
   * Resolves the factory and the acceptor, then applies exactly one alteration chosen by the first
   * matching branch. It touches HTTP configurations and persists the acceptor. An exception from
   * any branch skips touch and saveAcceptor. Setters already applied in memory by a partly
   * processed block are not undone, and setStore writes its file before this point.
   */
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
  {
    // The statement is expected to be the Definition produced by createDefinition, which carries
    // the protocol and acceptor name used for the lookups below.
    AlterAcceptorOperation.Definition definition = (AlterAcceptorOperation.Definition) statement;

    // getFactoryName maps the parsed protocol to a factory key. A protocol with no registered
    // factory gives null and aborts with the error below.
    AcceptorFactory factory = callable.getAcceptorManager().lookupFactory(getFactoryName(definition.getProtocol()));

    if (factory == null)
      throw new Exception("Protocol not found.");

    Acceptor acceptor = factory.lookupAcceptor(definition.getAcceptorName());

    if (acceptor == null)
      throw new Exception("Acceptor not found.");

    // Branches are tested in a fixed order and only the first match runs, so one statement
    // performs one alteration. Every branch except the final fallback casts to HTTPAcceptor. That
    // holds because all of their modifiers and parameters are registered only in the HTTP branch
    // of the grammar.
    if (definition.getStatement().existsModifier(HTTP_SET_ADVANCED_PROPERTIES_BLOCK))
    {
      {
        // Advanced properties bypass the per-name observers. Each line goes through
        // getHTTPAdvancedProperty, which stores any known Jetty property name with its string
        // value.
        setProperties(definition, HTTP_SET_ADVANCED_PROPERTIES_BLOCK, getHTTPAdvancedProperty((HTTPAcceptor) acceptor));
      }
    }
    else
      if (definition.getStatement().existsModifier(REALM_ADD_MODIFIER))
      {
      {
        // Realm changes operate on the configuration's path-to-realm map. add, remove and set
        // realm are told apart by the modifier present in the statement.
        addRealm(definition, REALM_ADD_MODIFIER, (HTTPAcceptor) acceptor);
      }
      }
      else
        if (definition.getStatement().existsModifier(REALM_REMOVE_MODIFIER))
        {
        {
          removeRealm(definition, (HTTPAcceptor) acceptor);
        }
        }
        else
          if (definition.getStatement().existsModifier(REALM_SET_MODIFIER_CHOICE))
          {
          {
            setRealm(definition, (HTTPAcceptor) acceptor);
          }
          }
          else
            if (definition.getStatement().existsModifier(ADD_URL_ALIAS_MODIFIER))
            {
            {
              // URL alias add and remove edit the configuration's URL-to-path map in place. Each
              // handler fails if the URL is already present, or absent, respectively.
              addUrlAlias((HTTPAcceptor) acceptor, definition);
            }
            }
            else
              if (definition.getStatement().existsModifier(REMOVE_URL_ALIAS_MODIFIER))
              {
              {
                removeUrlAlias((HTTPAcceptor) acceptor, definition);
              }
              }
              else
                if (definition.getStatement().existsModifier(SET_SYSTEM))
                {
                {
                  setSystem((HTTPAcceptor) acceptor, definition);
                }
                }
                else
                  if (definition.getStatement().existsParameter(ADD_APP_NAME))
                  {
                  {
                    // Application add and remove are recognised by their name parameters rather
                    // than by their keyword modifiers.
                    addApplication((HTTPAcceptor) acceptor, definition);
                  }
                  }
                  else
                    if (definition.getStatement().existsParameter(REMOVE_APP_NAME))
                    {
                    {
                      removeApplication((HTTPAcceptor) acceptor, definition);
                    }
                    }
                    else
                      if (definition.getStatement().existsModifier(ORIGIN_ADD_MODIFIER))
                      {
                      {
                        // Cross-origin add, remove and set all go through the configuration's
                        // OriginAccessControlConfiguration, keyed by origin name.
                        addOrigin(definition, ORIGIN_ADD_MODIFIER, (HTTPAcceptor) acceptor);
                      }
                      }
                      else
                        if (definition.getStatement().existsModifier(ORIGIN_REMOVE_MODIFIER))
                        {
                        {
                          removeOrigin(definition, (HTTPAcceptor) acceptor);
                        }
                        }
                        else
                          if (definition.getStatement().existsModifier(ORIGIN_SET_BLOCK_MODIFIER))
                          {
                          {
                            setOrigin(definition, ORIGIN_SET_BLOCK_MODIFIER, (HTTPAcceptor) acceptor);
                          }
                          }
                          else
                            if (definition.getStatement().existsModifier(ENABLE_DROPBOX) ||
                              definition.getStatement().existsModifier(DISABLE_DROPBOX))
                            {
                            {
                              // Both drop box keywords lead to the same handler, which checks
                              // again which of the two is present.
                              setEnableDisableDropBox(definition, factory, (HTTPAcceptor) acceptor);
                            }
                            }
                            else
                              if (definition.getStatement().existsModifier(CERT_TYPE_MODIFIER))
                              {
                                // Replacing a key or trust store writes the store file into the
                                // repository immediately. This happens before, and independently
                                // of, the saveAcceptor call below.
                                setStore(session, definition, (HTTPAcceptor) acceptor);
                              }
                              else
                                if (definition.getStatement().existsModifier(ADD_RULE_MODIFIER_BLOCK))
                                {
                                  addRule(definition, (HTTPAcceptor) acceptor);
                                }
                                else
                                  if (definition.getStatement().existsModifier(SET_RULE_MODIFIER_BLOCK))
                                  {
                                    setRule(definition, (HTTPAcceptor) acceptor);
                                  }
                                  else
                                    if (definition.getStatement().existsParameter(REMOVE_RULE_ID))
                                    {
                                      removeRule(definition, (HTTPAcceptor) acceptor);
                                    }
                                    else
                                      if (definition.getStatement().existsParameter(RULES_JSON_FILE) ||
                                        definition.getStatement().existsParameter(RULES_JSON))
                                      {
                                        // Rules come either inline as JSON text or from a file.
                                        // importRules tries the inline text first.
                                        importRules(session, definition, (HTTPAcceptor) acceptor);
                                      }
                                      else
                                      {
                                        // Fallback when nothing else matched. It handles the plain
                                        // set properties block for TLP, HTTP and XMPP alike.
                                        setAcceptorProperties(definition, acceptor);
                                      }

    // Every successful alteration of an HTTP acceptor touches its configuration before saving,
    // plain property changes included. TLP and XMPP acceptors are saved without this step.
    if (acceptor instanceof HTTPAcceptor)
      ((HTTPAcceptor) acceptor).getConfiguration().touch();

    // Persists the modified acceptor through the same factory that it was looked up from.
    factory.saveAcceptor(acceptor);

    // An empty response signals success. Failures reach the caller only as exceptions thrown from
    // the steps above.
    return new SLResponse();
  }

  /**
   * ENABLE DROPBOX and DISABLE DROPBOX serve both as keyword tokens in the grammar and as the
   * names tested with existsModifier in invoke and setEnableDisableDropBox.
   */
  private static final String ENABLE_DROPBOX = "ENABLE DROPBOX";
  private static final String DISABLE_DROPBOX = "DISABLE DROPBOX";
  /**
   * Name of the keystore/truststore choice. Its token tells setStore which store to replace, and
   * its presence selects setStore in invoke.
   */
  private static final String CERT_TYPE_MODIFIER = "certTypeModifier";
  /**
   * Block names of the add rule and set rule forms. invoke tests them with existsModifier, and
   * addRule and setRule read the blocks with getBlock.
   */
  private static final String ADD_RULE_MODIFIER_BLOCK = "addRuleModifierBlock";
  private static final String SET_RULE_MODIFIER_BLOCK = "setRuleModifierBlock";
  /**
   * Parameter holding the ID given to remove rule. Its presence alone selects removeRule.
   */
  private static final String REMOVE_RULE_ID = "removeRuleID";
  /**
   * Parameter names for file-based and inline rule import. The presence of either one selects
   * importRules.
   */
  private static final String RULES_JSON_FILE = "rulesJsonFile";
  private static final String RULES_JSON = "rulesJson";

  /**
   * Adds one branch per protocol to the top-level choice: an acceptor name compound followed by
   * the alteration part. Non-HTTP protocols get only the set properties block. HTTP gets a nested
   * choice that holds every HTTP alteration form, with the set properties block first.
   */
  private static void addAcceptorProtocolChoice(ChoiceModifier choiceModifier, LinkProtocol... protocols)
  {
    for (LinkProtocol protocol : protocols)
    {
      // The block name is the protocol's string form followed by SetPropertiesBlock.
      // setAcceptorProperties rebuilds the same name from the definition's protocol, so the two
      // must stay in step.
      BlockModifier protocolSetPropertiesSyntax = new BlockModifier("SET PROPERTIES", protocol + "SetPropertiesBlock");

      addGeneralProperties(protocolSetPropertiesSyntax);
      addProtocolSpecificProperties(protocolSetPropertiesSyntax, protocol);

      AbstractModifier<?> setPropertiesModifier;

      if (protocol == LinkProtocol.HTTP)
      {
        // The advanced block lists one optional line per default Jetty property. Its name is what
        // invoke tests first.
        BlockModifier httpSetAdvancedPropertiesSyntax = new BlockModifier("SET ADVANCED PROPERTIES", HTTP_SET_ADVANCED_PROPERTIES_BLOCK);
        addHTTPAdvancedProperties(httpSetAdvancedPropertiesSyntax);

        // The realm add block includes the path property (create = true), since the path becomes
        // the key in the realm map. Its lines are indented at level 4.
        BlockModifier realmAddModifier = createRealmPropertiesBlock("add realm", REALM_ADD_MODIFIER, true, 4);

        // set realm takes the realm name, then either a properties block without path or a single
        // add/remove user or group. setRealm reads these by the parameter names given here, and
        // the user and group names complete from the security manager.
        CompoundModifier realmSetModifier = new CompoundModifier("realmSetModifierCompound").
          addModifier(new Modifier("set realm").setName("realmSetModifier").
            addParameter(new StringParameter("name").setName("realmSetNameParam"))).
          addModifier(new ChoiceModifier(REALM_SET_MODIFIER_CHOICE).
            addModifier(createRealmPropertiesBlock("", "realmSetBlockModifier", false, 4)).
            addModifier(new Modifier("add user").setName("addUserModifier").
              addParameter(new IdentifierParameter("user").setName("addUserParam").
                setCompletionAdviser(new UserCompletionAdviser()))).
            addModifier(new Modifier("remove user").setName("removeUserModifier").
              addParameter(new IdentifierParameter("user").setName("removeUserParam").
                setCompletionAdviser(new UserCompletionAdviser()))).
            addModifier(new Modifier("add group").setName("addGroupModifier").
              addParameter(new IdentifierParameter("group").setName("addGroupParam").
                setCompletionAdviser(new GroupCompletionAdviser()))).
            addModifier(new Modifier("remove group").setName("removeGroupModifier").
              addParameter(new IdentifierParameter("group").setName("removeGroupParam").
                setCompletionAdviser(new GroupCompletionAdviser()))));

        // remove realm takes a realm name, not a path. removeRealm searches the map values for
        // that name.
        Modifier realmRemoveModifier = new Modifier("remove realm").setName(REALM_REMOVE_MODIFIER).
          addParameter(new StringParameter("name").setName("realmRemoveNameParam"));

        // add url alias <url> path <path>. addUrlAlias reads the two values by the parameter names
        // given here.
        CompoundModifier addUrlAliasModifier = new CompoundModifier("addUrlPathAliasModifier").
          addModifier(new Modifier("add url alias").setName(ADD_URL_ALIAS_MODIFIER).
            addParameter(new StringParameter("url").setName("addUrlAliasParam"))).
          addModifier(new Modifier("path").setName("pathAliasModifier").
            addParameter(new StringParameter("path").setName("pathAliasParam")));

        Modifier removeUrlAliasModifier = new Modifier("remove url alias").setName(REMOVE_URL_ALIAS_MODIFIER).
          addParameter(new StringParameter("url").setName("removeUrlAliasParam"));

        // set keystore|truststore at <path> [password <p>]. The choice token picks the store, and
        // the password part is optional; setStore reads it with a null default.
        CompoundModifier setStoreModifier = new CompoundModifier("setStoreModifier").
          addModifier(new Modifier("set")).
          addModifier(new ChoiceModifier(CERT_TYPE_MODIFIER).addPossibleValues("keystore", "truststore")).
          addModifier(new AtModifier("pathAt")).addParameter(new LocalPathParameter("storeFile")).
          addModifier(new Modifier("password").
            addParameter(new StringParameter("storePassword").setName("storePassword")).setRequired(false)
          ).
          setSyntaxHint(SyntaxHint.SPACE);

        // Two bare keywords with no parameters. Their presence alone sets the drop box flag.
        ChoiceModifier enableDisableDropBoxModifier = new ChoiceModifier("ENABLE_DISABLE_DROPBOX_CHOICE").
          addModifier(new Modifier(ENABLE_DROPBOX)).
          addModifier(new Modifier(DISABLE_DROPBOX));

        // Cross-origin add uses a block with a keyword token. Set reuses the same property list
        // with an empty token, so the block follows the origin name directly.
        BlockModifier originAddModifier = createXOriginPropertiesBlock("add cross origin", ORIGIN_ADD_MODIFIER, 4);

        CompoundModifier originSetModifier = new CompoundModifier("originSetModifierCompound").
          addModifier(new Modifier("set cross origin").setName(ORIGIN_SET_MODIFIER).
            addParameter(new StringParameter("name").setName("originSetNameParam"))).
          addModifier(createXOriginPropertiesBlock("", ORIGIN_SET_BLOCK_MODIFIER, 4));

        Modifier originRemoveModifier = new Modifier("remove cross origin").setName(ORIGIN_REMOVE_MODIFIER).
          addParameter(new StringParameter("name").setName("originRemoveNameParam"));

        // set system true|false. setSystem adds or removes the OS and dash rules based on this
        // value.
        Modifier setSystem = new Modifier("set system").setName(SET_SYSTEM).
          addParameter(new BooleanParameter("system or not").setName("isSystem"));

        // add app <name> cid <cid> uri <uri>. The three values become the constructor arguments of
        // the HTTPAcceptorApplication in addApplication.
        CompoundModifier addApp = new CompoundModifier("ADD_APP_COMP").
          addModifier(new Modifier("add app").setName("addApp").
            addParameter(new StringParameter("app name").setName(ADD_APP_NAME))).
          addModifier(new Modifier("cid").
            addParameter(new StringParameter("app cid").setName("appCid"))).
          addModifier(new Modifier("uri").
            addParameter(new StringParameter("app uri").setName("appUri")));

        // remove app takes one name, completed from the acceptor's registered applications.
        Modifier removeApp = new Modifier("remove app").setName("removeApp").
          addParameter(new StringParameter("app name").setName(REMOVE_APP_NAME).
            setCompletionAdviser(new AcceptorApplicationNameCompletionAdviser()));

        // Rule statements use property level 4 for their property lines, one step deeper than the
        // level 3 hint set on the rule statements themselves.
        CompoundModifier ruleAddModifier = createAddRuleModifier(4);
        CompoundModifier ruleSetModifier = createSetRuleModifier(4);
        Modifier ruleRemoveModifier = createRemoveRuleModifier();
        CompoundModifier importRulesModifier = createImportRulesModifier();

        // Each HTTP alteration form gets a level 3 hint, which is six spaces. Where the second
        // argument is true, the indentation is preceded by a newline.
        protocolSetPropertiesSyntax.setSyntaxHint(createSyntaxHint(3, false));
        httpSetAdvancedPropertiesSyntax.setSyntaxHint(createSyntaxHint(3, true));
        realmAddModifier.setSyntaxHint(createSyntaxHint(3, true));
        realmSetModifier.setSyntaxHint(createSyntaxHint(3, false));
        realmRemoveModifier.setSyntaxHint(createSyntaxHint(3, false));
        addUrlAliasModifier.setSyntaxHint(createSyntaxHint(3, true));
        removeUrlAliasModifier.setSyntaxHint(createSyntaxHint(3, false));
        enableDisableDropBoxModifier.setSyntaxHint(createSyntaxHint(3, true));
        originAddModifier.setSyntaxHint(createSyntaxHint(3, true));
        originSetModifier.setSyntaxHint(createSyntaxHint(3, false));
        originRemoveModifier.setSyntaxHint(createSyntaxHint(3, false));
        setSystem.setSyntaxHint(createSyntaxHint(3, true));
        addApp.setSyntaxHint(createSyntaxHint(3, true));
        removeApp.setSyntaxHint(createSyntaxHint(3, true));
        ruleAddModifier.setSyntaxHint(createSyntaxHint(3, true));
        ruleSetModifier.setSyntaxHint(createSyntaxHint(3, false));
        ruleRemoveModifier.setSyntaxHint(createSyntaxHint(3, false));
        importRulesModifier.setSyntaxHint(createSyntaxHint(3, false));

        // Collects every HTTP alteration form into one nested choice that follows the acceptor
        // name.
        ChoiceModifier httpSetPropertiesChoice = new ChoiceModifier("httpSetPropertiesChoice").
          addModifier(protocolSetPropertiesSyntax).
          addModifier(httpSetAdvancedPropertiesSyntax).
          addModifier(realmAddModifier).
          addModifier(realmSetModifier).
          addModifier(realmRemoveModifier).
          addModifier(addUrlAliasModifier).
          addModifier(removeUrlAliasModifier).
          addModifier(enableDisableDropBoxModifier).
          addModifier(originAddModifier).
          addModifier(originSetModifier).
          addModifier(originRemoveModifier).
          addModifier(setStoreModifier).
          addModifier(setSystem).
          addModifier(addApp).
          addModifier(removeApp).
          addModifier(ruleAddModifier).
          addModifier(ruleSetModifier).
          addModifier(ruleRemoveModifier).
          addModifier(importRulesModifier);

        setPropertiesModifier = httpSetPropertiesChoice;
      }
      else
        setPropertiesModifier = protocolSetPropertiesSyntax;


      // A name compound is created for each protocol, and the alteration part is appended to it.
      // That gives one complete branch per protocol inside the top-level choice.
      CompoundModifier acceptorNameModifier = createAcceptorNameModifier(protocol);

      // The shared choice's hint is reset on every pass to the same level-1 value, so repeating it
      // has no further effect.
      choiceModifier.setSyntaxHint(createSyntaxHint(1, false));
      acceptorNameModifier.setSyntaxHint(createSyntaxHint(2, true));
      setPropertiesModifier.setSyntaxHint(createSyntaxHint(3, false));

      choiceModifier.addModifier(acceptorNameModifier.
        addModifier(setPropertiesModifier));
    }
  }

  /**
   * Builds the indentation for a hint from two spaces per level, optionally preceded by a newline.
   * Level 3 with emptyLine true gives a newline followed by six spaces.
   */
  private static SyntaxHint createSyntaxHint(int level, boolean emptyLine)
  {
    StringBuilder shift = new StringBuilder();

    if (emptyLine)
    {
      shift.append("\n");
    }

    for (int i = 0; i < level; i++)
      shift.append("  ");

    return new SyntaxHint(shift.toString(), true);
  }

  /**
   * Secure variants reuse the property lists of their plain counterparts. Any other protocol is
   * rejected with a RuntimeException.
   */
  private static void addProtocolSpecificProperties(BlockModifier block, LinkProtocol protocol)
  {
    switch (protocol)
    {
      case TLP:
      case TLPS: addTLPProperties(block); break;
      case HTTP:
      case HTTPS: addHTTPProperties(block); break;
      case XMPP:
      case XMPPS: addXMPPProperties(block); break;
      default: throw new RuntimeException("Invalid LinkProtocol!");
    }
  }

  /**
   * Shorthand for an optional property line at level 4, used by all fixed-property blocks except
   * the realm and origin blocks.
   */
  private static AbstractModifier<?> createSetPropertyModifier(String propertyName, AbstractParameter<?> parameter)
  {
    return createSetPropertyModifier(propertyName, parameter, 4);
  }

  private static AbstractModifier<?> createSetPropertyModifier(String propertyName, AbstractParameter<?> parameter, int level)
  {
    return createSetPropertyModifier(propertyName, parameter, false, level);
  }

  /**
   * Builds a line of the form name = value. The property name is a keyword modifier named
   * PropertyName and kept in its written case, and the parameter is renamed to value.
   * parsePropertiesBlock relies on exactly these two names.
   */
  private static AbstractModifier<?> createSetPropertyModifier(String propertyName, AbstractParameter<?> parameter,
                                                               boolean required, int level)
  {
    CompoundModifier syntax = new CompoundModifier(propertyName + "setcompound");
    syntax.addModifier(new Modifier(propertyName).setDisplayInLowerCase(false).setName("PropertyName"));
    // addParameter is applied to the compound that addModifier returns, so the value belongs to
    // the whole name = value line.
    syntax.addModifier(new Modifier("=", "equals")).addParameter((AbstractParameter<?>) parameter.setName("value"));
    syntax.setRequired(required);
    syntax.setSyntaxHint(createSyntaxHint(level, false));

    return syntax;
  }

  /**
   * Properties shared by every protocol. getGeneralPropertyObserver handles them, and they are
   * offered in each protocol's set properties block.
   */
  private static void addGeneralProperties(BlockModifier block)
  {
    block.addModifier(createSetPropertyModifier("description", new StringParameter("description")));
    block.addModifier(createSetPropertyModifier("url", new StringParameter("url")));
    block.addModifier(createSetPropertyModifier("autoStart", new BooleanParameter("true | false")));
    block.addModifier(createSetPropertyModifier("abortOnFailure", new BooleanParameter("true | false")));
    block.addModifier(createSetPropertyModifier("anonymousRegistration", new BooleanParameter("true | false")));
  }

  /**
   * The dotted names address the outgoing and incoming channel settings. getTLPPropertyObserver
   * matches the same strings, ignoring case.
   */
  private static void addTLPProperties(BlockModifier block)
  {
    block.addModifier(createSetPropertyModifier("keepAlive", new BooleanParameter("true | false")));
    block.addModifier(createSetPropertyModifier("enableSSL", new BooleanParameter("true | false")));
    block.addModifier(createSetPropertyModifier("outgoingChannel.writerFlushDelay", new IntegerParameter("seconds")));
    block.addModifier(createSetPropertyModifier("outgoingChannel.writerBufferSize", new IntegerParameter("bytes")));
    block.addModifier(createSetPropertyModifier("outgoingChannel.streamingThreshold", new IntegerParameter("bytes")));
    block.addModifier(createSetPropertyModifier("outgoingChannel.socketConfiguration.receiveBufferSize", new IntegerParameter("bytes")));
    block.addModifier(createSetPropertyModifier("outgoingChannel.socketConfiguration.sendBufferSize", new IntegerParameter("bytes")));
    block.addModifier(createSetPropertyModifier("outgoingChannel.socketConfiguration.trafficClass", new IntegerParameter("class")));
    block.addModifier(createSetPropertyModifier("outgoingChannel.socketConfiguration.tcpNoDelay", new BooleanParameter("true | false")));

    block.addModifier(createSetPropertyModifier("incomingChannel.readerBufferSize", new IntegerParameter("bytes")));
    block.addModifier(createSetPropertyModifier("incomingChannel.socketConfiguration.receiveBufferSize", new IntegerParameter("bytes")));
    block.addModifier(createSetPropertyModifier("incomingChannel.socketConfiguration.sendBufferSize", new IntegerParameter("bytes")));
    block.addModifier(createSetPropertyModifier("incomingChannel.socketConfiguration.trafficClass", new IntegerParameter("class")));
    block.addModifier(createSetPropertyModifier("incomingChannel.socketConfiguration.tcpNoDelay", new BooleanParameter("true | false")));
  }

  /**
   * getHTTPPropertyObserver handles these names. enableDropBox can also be switched with the
   * separate ENABLE and DISABLE DROPBOX keywords.
   */
  private static void addHTTPProperties(BlockModifier block)
  {
    block.addModifier(createSetPropertyModifier("logEachRequest", new BooleanParameter("true | false")));
    block.addModifier(createSetPropertyModifier("logExtended", new BooleanParameter("true | false")));
    block.addModifier(createSetPropertyModifier("logDateFormat", new StringParameter("dd/MMM/yyyy:HH:mm:ss Z")));

    block.addModifier(createSetPropertyModifier("compressResponse", new BooleanParameter("true | false")));

    block.addModifier(createSetPropertyModifier("storeSessions", new BooleanParameter("true | false")));
    block.addModifier(createSetPropertyModifier("webApplicationDir", new StringParameter("path")));
    block.addModifier(createSetPropertyModifier("webArchiveDir", new StringParameter("path")));
    block.addModifier(createSetPropertyModifier("keepAliveTimeout", new IntegerParameter("seconds")));
    block.addModifier(createSetPropertyModifier("sessionTimeout", new IntegerParameter("seconds")));
    block.addModifier(createSetPropertyModifier("maxActiveSessionsNumber", new IntegerParameter("-1 means infinite")));

    block.addModifier(createSetPropertyModifier("authenticationType", new EnumParameter("auth type", HTTPAuthenticationType.class)));

    block.addModifier(createSetPropertyModifier("sessionAuthentication", new BooleanParameter("true | false")));

    block.addModifier(createSetPropertyModifier("enableSSL", new BooleanParameter("true | false")));
    block.addModifier(createSetPropertyModifier("keyStorePassword", new StringParameter("password")));

    block.addModifier(createSetPropertyModifier("requestTriggerEnabled", new BooleanParameter("true | false")));

    block.addModifier(createSetPropertyModifier("enableDropBox", new BooleanParameter("true | false")));
  }

  /**
   * Three XMPP settings. eventScope must name an EventScope constant when it is applied.
   */
  private static void addXMPPProperties(BlockModifier block)
  {
    block.addModifier(createSetPropertyModifier("eventScope", new EnumParameter("event scope", EventScope.class)));
    block.addModifier(createSetPropertyModifier("maxThreadsInPool", new IntegerParameter("number of threads")));
    block.addModifier(createSetPropertyModifier("backlogSize", new IntegerParameter("backlog size")));
  }

  /**
   * Picks the parameter type from the runtime class of the property's default value and uses its
   * units as the label. An Integer default yields an IntegerParameter, for example. A default of
   * any other class, or null, throws.
   */
  private static AbstractParameter<?> createAdvancedParameter(JettyAdvancedProperties.PropertyInfo info)
  {
    AbstractParameter<?> parameter;
    Object defaultValue = info.getValue();
    String units = info.getUnits();

    if (defaultValue instanceof String)
    {
      parameter = new StringParameter(units);

    }
    else if (defaultValue instanceof Integer)
    {
      parameter = new IntegerParameter(units);

    }
    else if (defaultValue instanceof Long)
    {
      parameter = new LongParameter(units);

    }
    else if (defaultValue instanceof Boolean)
    {
      parameter = new BooleanParameter(units);
    }
    else
      throw new RuntimeException("Unexpected class of property value.");

    return parameter;
  }

  /**
   * Adds one optional line per default Jetty advanced property, in the iteration order of the
   * returned map.
   */
  private static void addHTTPAdvancedProperties(BlockModifier block)
  {
    JettyAdvancedProperties.getDefaultPropertiesInfo().forEach(
      (name, info) ->
        block.addModifier(createSetPropertyModifier(name, createAdvancedParameter(info))));
  }

  /**
   * Cross-origin property lines at the given level. Their names match the ones getOriginObserver
   * recognises.
   */
  private static BlockModifier createXOriginPropertiesBlock(String token, String name, int level)
  {
    BlockModifier block = new BlockModifier(token, name);

    block.addModifier(createSetPropertyModifier("enabled", new BooleanParameter("true | false"), level));
    block.addModifier(createSetPropertyModifier("origin", new StringParameter("name"), level));
    block.addModifier(createSetPropertyModifier("allowCredentials", new BooleanParameter("true | false"), level));
    block.addModifier(createSetPropertyModifier("allowedHeaders", new StringParameter("comma separated list"), level));
    block.addModifier(createSetPropertyModifier("allowedMethods", new StringParameter("comma separated list"), level));
    block.addModifier(createSetPropertyModifier("exposedHeaders", new StringParameter("comma separated list"), level));
    block.addModifier(createSetPropertyModifier("maxAge", new LongParameter("0 means that no need to set Access-Control-Max-Age header"), level));

    return block;
  }

  /**
   * With create false the path line is left out, so a set realm block cannot change the path that
   * keys the realm in the map.
   */
  private static BlockModifier createRealmPropertiesBlock(String token, String name, boolean create, int level)
  {
    BlockModifier block = new BlockModifier(token, name);

    block.addModifier(createSetPropertyModifier("name", new StringParameter("name"), level));

    if (create)
      block.addModifier(createSetPropertyModifier("path", new StringParameter("path"), level));

    block.addModifier(createSetPropertyModifier("users", new StringParameter("comma separated user names"), level));
    block.addModifier(createSetPropertyModifier("groups", new StringParameter("comma separated group names"), level));

    return block;
  }

  /**
   * add rule <type> followed by a block of repeated name = value lines. The names are free
   * identifiers, checked only when CustomizerRuleCreator builds the rule, because valid names
   * depend on the rule type.
   */
  private static CompoundModifier createAddRuleModifier(int level)
  {
    CompoundModifier modifier = new CompoundModifier("addRuleModifier");

    modifier.addModifier(new Modifier("add rule").
      addParameter(new DescribeAcceptorOperation.RuleTypeParameter().setName("ruleType")));

    modifier.addModifier(new BlockModifier("", ADD_RULE_MODIFIER_BLOCK).
      addModifier(new RepeatableModifier().
        addModifier(createSetRulePropertyModifier("addRuleSetProperty", new StringParameter("value"), true, level))));

    return modifier;
  }

  /**
   * set rule <id> followed by the same repeatable property lines, which are applied to the
   * existing rule.
   */
  private static CompoundModifier createSetRuleModifier(int level)
  {
    CompoundModifier modifier = new CompoundModifier("setRuleModifier");

    modifier.addModifier(new Modifier("set rule").
      addParameter(new StringParameter("id").setName("setRuleID")));

    modifier.addModifier(new BlockModifier("", SET_RULE_MODIFIER_BLOCK).
      addModifier(new RepeatableModifier().
        addModifier(createSetRulePropertyModifier("setRuleSetProperty", new StringParameter("value"), true, level))));

    return modifier;
  }

  /**
   * remove rule takes a single ID string.
   */
  private static Modifier createRemoveRuleModifier()
  {
    return new Modifier("remove rule").addParameter(new StringParameter("id").setName(REMOVE_RULE_ID));
  }

  /**
   * import rules from takes either FILE '<path>' or a bare JSON string, then REPLACE or MERGE.
   * importRulesFromJson checks only for REPLACE, so any other outcome merges.
   */
  private static CompoundModifier createImportRulesModifier()
  {
    return new CompoundModifier("IMPORT_RULES_COMPOUND").
      addModifier(new Modifier("import rules from")).
      addModifier(new ChoiceModifier("IMPORT_RULES_FILE_CHOICE").
        addModifier(new Modifier("FILE").addParameter(new StringParameter(RULES_JSON_FILE).setName(RULES_JSON_FILE))).
        addParameter(new StringParameter(RULES_JSON).setName(RULES_JSON))).
      addModifier(new ChoiceModifier("IMPORT_RULES_CHOICE").addPossibleValues("REPLACE", "MERGE"));
  }

  /**
   * Like createSetPropertyModifier, except the name is an identifier parameter called PropertyName
   * instead of a fixed keyword. parsePropertiesBlock therefore reads it through getParameter.
   * Completions come from the rule type written earlier in the statement.
   */
  private static AbstractModifier<?> createSetRulePropertyModifier(String propertyName, AbstractParameter<?> parameter,
                                                               boolean required, int level)
  {
    CompoundModifier syntax = new CompoundModifier(propertyName + "setcompound");
    syntax.addParameter(new IdentifierParameter("name").setName("PropertyName").setExcludedDelimiters(".").
      setCompletionAdviser(new CompletionAdviser<Object>()
    {
      public List<String> getCompletions(String script, String processedScript, Object callable, MFSession session)
      {
        // Cuts the text at the first opening parenthesis and takes the last word before it. "alter
        // acceptor HTTP.Default add rule AnyRule (ext" gives "AnyRule".
        processedScript = processedScript.trim();

        int pos = processedScript.indexOf("(");
        if (pos == -1)
          pos = processedScript.length();

        processedScript = processedScript.substring(0, pos).trim();
        pos = processedScript.lastIndexOf(" ");

        if (pos != -1)
        {
          String ruleType = processedScript.substring(pos).trim();

          try
          {
            // Builds a temporary rule with no properties only to ask its describer which property
            // names that rule type supports.
            return RuleDescriber.createRuleDescriber(CustomizerRuleCreator.createRule(ruleType, new HashMap<>())).
              getRuleProperties().
              stream().map(RuleDescriber.PropertyInfo::getName).
              collect(Collectors.toList());
          }
          catch (APICustomizerException e)
          {
            // unknown rule type: no completions offered
          }
        }

        // No space before the parenthesis, or a type that createRule rejects, gives no
        // completions.
        return new ArrayList<>();
      }

      public boolean isCaseSensitive()
      {
        return true;
      }
    }));
    syntax.addModifier(new Modifier("=", "equals")).addParameter((AbstractParameter<?>) parameter.setName("value"));
    syntax.setRequired(required);
    syntax.setSyntaxHint(createSyntaxHint(level, false));

    return syntax;
  }

  /**
   * Receives each name and value from a property block, with value null when the line has none.
   * Implementations may throw; parsePropertiesBlock wraps any exception with the text of the
   * offending line.
   */
  @FunctionalInterface
  public interface PropertyObserver
  {
    void onProperty(String name, String value) throws Exception;
  }

  /**
   * Collects the block into a map, where a repeated name overwrites the earlier value.
   * CustomizerRuleCreator then builds a rule of the given type from it, and the rule is added to
   * the acceptor's API customizer configuration.
   */
  private static void addRule(Definition definition, HTTPAcceptor acceptor) throws Exception
  {
    String ruleType = definition.getStatement().getParameter("ruleType").getValue();

    StatementBlockValue addPropertiesBlock = definition.getStatement().getBlock(ADD_RULE_MODIFIER_BLOCK);

    Map<String, String> properties = new HashMap<>();

    parsePropertiesBlock(addPropertiesBlock, properties::put);

    AbstractRule rule = CustomizerRuleCreator.createRule(ruleType, properties);
    acceptor.getConfiguration().getAPICustomizerConfiguration().addRule(rule);
  }

  /**
   * Finds the rule by ID ignoring case, taking any one match if several exist. It then applies
   * only the listed properties to that rule in place.
   */
  private static void setRule(Definition definition, HTTPAcceptor acceptor) throws Exception
  {
    String ruleId = definition.getStatement().getParameter("setRuleID").getValue();
    StatementBlockValue setPropertiesBlock = definition.getStatement().getBlock(SET_RULE_MODIFIER_BLOCK);

    Map<String, String> properties = new HashMap<>();

    parsePropertiesBlock(setPropertiesBlock, properties::put);

    AbstractRule rule = acceptor.getConfiguration().getAPICustomizerConfiguration().listAllRules().stream().
      filter(r -> r.getRuleId().equalsIgnoreCase(ruleId)).
      findAny().orElse(null);

    if (rule == null)
      throw new Exception("Rule with ID " + ruleId + " doesn't exist.");

    CustomizerRuleCreator.alterRule(rule, properties);
  }

  /**
   * Passes the ID straight to removeRuleById, which decides what happens when no rule has that ID.
   */
  private static void removeRule(Definition definition, HTTPAcceptor acceptor) throws Exception
  {
    String ruleId = definition.getStatement().getParameter(REMOVE_RULE_ID).getValue();
    acceptor.getConfiguration().getAPICustomizerConfiguration().removeRuleById(ruleId);
  }

  /**
   * Inline JSON wins. The file is read only when the RULES_JSON parameter has no value, through
   * file utilities created for the session. The stream is opened explicitly before reading, closed
   * by the try block, and its bytes are decoded with the platform default charset.
   */
  private static void importRules(MFSession session, Definition definition, HTTPAcceptor acceptor) throws Exception
  {
    String rulesJson = definition.getStatement().getParameter(RULES_JSON).getValue();

    if (rulesJson == null)
    {
      String rulesJsonFile = definition.getStatement().getParameter(RULES_JSON_FILE).getValue();

      SLFileUtils file = (SLFileUtils) new SLFileUtilsFactory().create(session, rulesJsonFile);

      try (SLFileInputStream inputStream = file.createSLFileInputStream(rulesJsonFile))
      {
        inputStream.open();
        rulesJson = new String(FileIOUtils.getStreamContent(inputStream, 8192L));
      }
    }

    importRulesFromJson(definition, acceptor, rulesJson);
  }

  private static void importRulesFromJson(Definition definition, HTTPAcceptor acceptor, String json) throws Exception
  {
    // The presence of the REPLACE token selects replacement. Otherwise the imported rules are
    // merged into the existing ones.
    APICustomizerImporterExporter.ImportRulesMethod importRulesMethod = definition.getStatement().existsModifier("REPLACE") ?
      APICustomizerImporterExporter.ImportRulesMethod.REPLACE : APICustomizerImporterExporter.ImportRulesMethod.MERGE;

    APICustomizerImporterExporter.importFromJson(acceptor.getConfiguration().getAPICustomizerConfiguration(), json, importRulesMethod);
  }

  /**
   * Walks the block lines in order and passes each name and value to the observer. Processing
   * stops at the first failing line, leaving earlier lines applied. Any failure, including one
   * thrown by the observer, is rethrown as a plain Exception that quotes the line and appends the
   * original message.
   */
  private static void parsePropertiesBlock(StatementBlockValue body, PropertyObserver observer) throws Exception
  {
    for (int index = 0; index < body.getLinesCount(); index++)
    {
      StatementValueList line = body.getLineByIndex(index);
      String propertyValue = null;

      try
      {
        String propertyName;

        if (line.existsModifier("PropertyName"))
        {
          // Fixed-property lines carry the name as a keyword token, for example autoStart. Rule
          // lines carry it as an identifier parameter instead.
          propertyName = line.getModifier("PropertyName").getToken();
        }
        else if (line.existsParameter("PropertyName"))
        {
          propertyName = line.getParameter("PropertyName").getValue();
        }
        else
          throw new Exception("No property name specified.");

        if (line.existsParameter("value"))
        {
          // A line without a value parameter reaches the observer with a null value.
          propertyValue = line.getParameter("value").getValue();
        }

        observer.onProperty(propertyName, propertyValue);
      }
      catch (Exception exception)
      {
        throw new Exception("Error while processing line '" + line.toString() + "'. " + exception.getMessage());
      }
    }
  }

  /**
   * Names are compared ignoring case, and unknown names are ignored. That lets
   * setAcceptorProperties offer every line to this observer and a protocol observer.
   * Boolean.parseBoolean gives true only for "true" in any case; null or any other text gives
   * false.
   */
  private static PropertyObserver getGeneralPropertyObserver(final Acceptor acceptor)
  {
    return (name, value) ->
    {
      if (name.equalsIgnoreCase("description"))
        acceptor.setDescription(value);
      else
        if (name.equalsIgnoreCase("url"))
          acceptor.setURL(value);
        else
          if (name.equalsIgnoreCase("autoStart"))
            acceptor.setAutoStart(Boolean.parseBoolean(value));
          else
            if (name.equalsIgnoreCase("abortOnFailure"))
              acceptor.setAbortOnFailure(Boolean.parseBoolean(value));
            else
              if (name.equalsIgnoreCase("anonymousRegistration"))
                acceptor.setAnonymousRegistration(Boolean.parseBoolean(value));
    };
  }

  /**
   * Channel socket settings are written as public fields of the socket configuration rather than
   * through setters. Integer.parseInt throws NumberFormatException on non-numeric text, and
   * parsePropertiesBlock wraps it with the line.
   */
  private static PropertyObserver getTLPPropertyObserver(final TLPAcceptor acceptor)
  {
    return (name, value) ->
    {
      if (name.equalsIgnoreCase("keepAlive"))
        acceptor.setKeepAlive(Boolean.parseBoolean(value));

      if (name.equalsIgnoreCase("enableSSL"))
      {
        acceptor.setEnableSSL(Boolean.parseBoolean(value));
      }
      else
        if (name.equalsIgnoreCase("outgoingChannel.writerFlushDelay"))
        {
          acceptor.getOutgoingConnectionChannel().setWriterFlushDelay(Integer.parseInt(value));
        }
        else
          if (name.equalsIgnoreCase("outgoingChannel.writerBufferSize"))
          {
            acceptor.getOutgoingConnectionChannel().setWriterBufferSize(Integer.parseInt(value));
          }
          else
            if (name.equalsIgnoreCase("outgoingChannel.streamingThreshold"))
            {
              acceptor.getOutgoingConnectionChannel().setStreamingThreshold(Integer.parseInt(value));
            }
            else
              if (name.equalsIgnoreCase("outgoingChannel.socketConfiguration.receiveBufferSize"))
              {
                acceptor.getOutgoingConnectionChannel().getSocketConfiguration().receiveBufferSize = Integer.parseInt(value);
              }
              else
                if (name.equalsIgnoreCase("outgoingChannel.socketConfiguration.sendBufferSize"))
                {
                  acceptor.getOutgoingConnectionChannel().getSocketConfiguration().sendBufferSize = Integer.parseInt(value);
                }
                else
                  if (name.equalsIgnoreCase("outgoingChannel.socketConfiguration.trafficClass"))
                  {
                    acceptor.getOutgoingConnectionChannel().getSocketConfiguration().trafficClass = Integer.parseInt(value);
                  }
                  else
                    if (name.equalsIgnoreCase("outgoingChannel.socketConfiguration.tcpNoDelay"))
                    {
                      acceptor.getOutgoingConnectionChannel().getSocketConfiguration().tcpNoDelay = Boolean.parseBoolean(value);
                    }
                    else
                      if (name.equalsIgnoreCase("incomingChannel.readerBufferSize"))
                      {
                        acceptor.getIncomingConnectionChannel().setReaderBufferSize(Integer.parseInt(value));
                      }
                      else
                        if (name.equalsIgnoreCase("incomingChannel.socketConfiguration.receiveBufferSize"))
                        {
                          acceptor.getIncomingConnectionChannel().getSocketConfiguration().receiveBufferSize = Integer.parseInt(value);
                        }
                        else
                          if (name.equalsIgnoreCase("incomingChannel.socketConfiguration.sendBufferSize"))
                          {
                            acceptor.getIncomingConnectionChannel().getSocketConfiguration().sendBufferSize = Integer.parseInt(value);
                          }
                          else
                            if (name.equalsIgnoreCase("incomingChannel.socketConfiguration.trafficClass"))
                            {
                              acceptor.getIncomingConnectionChannel().getSocketConfiguration().trafficClass = Integer.parseInt(value);
                            }
                            else
                              if (name.equalsIgnoreCase("incomingChannel.socketConfiguration.tcpNoDelay"))
                              {
                                acceptor.getIncomingConnectionChannel().getSocketConfiguration().tcpNoDelay = Boolean.parseBoolean(value);
                              }
    };
  }

  /**
   * authenticationType uses valueOf, so the value has to equal an HTTPAuthenticationType constant
   * name exactly, case included, or IllegalArgumentException is thrown. enableSSL is set on the
   * acceptor itself; every other name is set on its configuration.
   */
  private static PropertyObserver getHTTPPropertyObserver(final HTTPAcceptor acceptor)
  {
    return (name, value) ->
    {
      if (name.equalsIgnoreCase("logEachRequest"))
        acceptor.getConfiguration().setLogEachRequest(Boolean.parseBoolean(value));
      else
        if (name.equalsIgnoreCase("logExtended"))
          acceptor.getConfiguration().setLogExtended(Boolean.parseBoolean(value));
        else
        if (name.equalsIgnoreCase("logDateFormat"))
          acceptor.getConfiguration().setLogDateFormat(value);
        else
          if (name.equalsIgnoreCase("compressResponse"))
            acceptor.getConfiguration().setCompressResponse(Boolean.parseBoolean(value));
          else
            if (name.equalsIgnoreCase("storeSessions"))
              acceptor.getConfiguration().setStoreSessions(Boolean.parseBoolean(value));
            else
              if (name.equalsIgnoreCase("webApplicationDir"))
                acceptor.getConfiguration().setWebApplicationDir(value);
              else
                if (name.equalsIgnoreCase("webArchiveDir"))
                  acceptor.getConfiguration().setWebArchiveDir(value);
                else
                  if (name.equalsIgnoreCase("keepAliveTimeout"))
                    acceptor.getConfiguration().setKeepAliveTimeout(Integer.parseInt(value));
                  else
                    if (name.equalsIgnoreCase("sessionTimeout"))
                      acceptor.getConfiguration().setSessionTimeout(Integer.parseInt(value));
                    else
                      if (name.equalsIgnoreCase("maxActiveSessionsNumber"))
                        acceptor.getConfiguration().setMaxActiveSessionsNumber(Integer.parseInt(value));
                      else
                        if (name.equalsIgnoreCase("authenticationType"))
                          acceptor.getConfiguration().setAuthenticationType(HTTPAuthenticationType.valueOf(value));
                        else
                          if (name.equalsIgnoreCase("sessionAuthentication"))
                            acceptor.getConfiguration().setSessionAuthentication(Boolean.parseBoolean(value));
                          else
                            if (name.equalsIgnoreCase("enableSSL"))
                            {
                              acceptor.setEnableSSL(Boolean.parseBoolean(value));
                            }
                            else
                              if (name.equalsIgnoreCase("keyStorePassword"))
                              {
                                acceptor.getConfiguration().setKeyStorePassword(value);
                              }
                              else
                                if (name.equalsIgnoreCase("requestTriggerEnabled"))
                                {
                                  acceptor.getConfiguration().setRequestTriggerEnabled(Boolean.parseBoolean(value));
                                }
                                else
                                  if (name.equalsIgnoreCase("enableDropBox"))
                                  {
                                    acceptor.getConfiguration().setEnableDropBox(Boolean.parseBoolean(value));
                                  }
    };
  }

  /**
   * Keeps a line only if its name is a known Jetty default property. Values are stored as the raw
   * strings typed in the statement.
   */
  private static PropertyObserver getHTTPAdvancedProperty(final HTTPAcceptor acceptor)
  {
    return (name, value) ->
    {
      if (JettyAdvancedProperties.existsDefaultProperty(name))
      {
        acceptor.getConfiguration().getAdvancedProperties().setProperty(name, value);
      }
    };
  }

  /**
   * EventScope.valueOf needs an exact constant name. The two counts go through Integer.parseInt.
   */
  private static PropertyObserver getXMPPPropertyObserver(final XMPPAcceptor acceptor)
  {
    return (name, value) ->
    {
      if (name.equalsIgnoreCase("eventScope"))
        acceptor.getConfiguration().setEventScope(EventScope.valueOf(value));
      else
        if (name.equalsIgnoreCase("maxThreadsInPool"))
          acceptor.getConfiguration().setMaxThreadsInPool(Integer.parseInt(value));
        else
          if (name.equalsIgnoreCase("backlogSize"))
            acceptor.getConfiguration().setBacklogSize(Integer.parseInt(value));
    };
  }

  /**
   * Maps cross-origin line names onto an Origin, whether new or existing. maxAge goes through
   * Long.parseLong, and the header and method lists are stored as the raw comma-separated strings.
   */
  private static PropertyObserver getOriginObserver(Origin origin)
  {
    return (name, value) ->
    {
      if (name.equalsIgnoreCase("enabled"))
        origin.setEnabled(Boolean.parseBoolean(value));
      else
      if (name.equalsIgnoreCase("origin"))
        origin.setOrigin(value);
      else
      if (name.equalsIgnoreCase("allowCredentials"))
        origin.setAllowCredentials(Boolean.parseBoolean(value));
      else
      if (name.equalsIgnoreCase("allowedHeaders"))
        origin.setAllowedHeaders(value);
      else
      if (name.equalsIgnoreCase("allowedMethods"))
        origin.setAllowedMethods(value);
      else
      if (name.equalsIgnoreCase("exposedHeaders"))
        origin.setExposedHeaders(value);
      else
      if (name.equalsIgnoreCase("maxAge"))
        origin.setMaxAge(Long.parseLong(value));
    };
  }

  /**
   * first carries the realm path and second the RealmInfo, because the path is the map key rather
   * than a realm field. users and groups are split on commas and trimmed before being passed to
   * the setters, so "a, b" becomes [a, b].
   */
  private static PropertyObserver getRealmObserver(Pair<String, RealmInfo> pair)
  {
    return (name, value) ->
    {
      if (name.equalsIgnoreCase("name"))
        pair.second.setRealmName(value);
      else
      if (name.equalsIgnoreCase("path"))
        pair.first = value;
      else
      if (name.equalsIgnoreCase("users"))
        pair.second.setUsers(StringUtils.split(value, ',').stream().map(String::trim).collect(Collectors.toList()));
      else
        if (name.equalsIgnoreCase("groups"))
          pair.second.setGroups(StringUtils.split(value, ',').stream().map(String::trim).collect(Collectors.toList()));
    };
  }

  /**
   * Every line of the protocol's set properties block is given to both the general and the
   * protocol-specific observer. Each one acts only on names it knows.
   */
  private static void setAcceptorProperties(Definition definition, Acceptor acceptor) throws Exception
  {
    StatementBlockValue setPropertiesBlock = definition.getStatement().getBlock(definition.getProtocol() + "SetPropertiesBlock");

    PropertyObserver generalObserver = getGeneralPropertyObserver(acceptor);
    PropertyObserver specificObserver;

    // Secure variants share the observer of their plain protocol. The cast matches the acceptor
    // that the factory for that protocol returned.
    switch (definition.getProtocol())
    {
      case TLP:
      case TLPS:
        specificObserver = getTLPPropertyObserver((TLPAcceptor) acceptor);
        break;
      case HTTP:
      case HTTPS:
        specificObserver = getHTTPPropertyObserver((HTTPAcceptor) acceptor);
        break;
      case XMPP:
      case XMPPS:
        specificObserver = getXMPPPropertyObserver((XMPPAcceptor) acceptor);
        break;
      default: throw new Exception("Unsupported acceptor protocol.");
    }

    parsePropertiesBlock(setPropertiesBlock, (name, value) ->
    {
      generalObserver.onProperty(name, value);
      specificObserver.onProperty(name, value);
    });
  }

  /**
   * Names of the realm add block, the remove realm modifier and the choice that follows set realm.
   * invoke tests them in that order.
   */
  private static final String REALM_ADD_MODIFIER = "realmAddModifier";
  private static final String REALM_REMOVE_MODIFIER = "realmRemoveModifier";
  private static final String REALM_SET_MODIFIER_CHOICE = "realmSetModifierChoice";
  /**
   * Name of the advanced properties block. invoke tests it before any other alteration.
   */
  private static final String HTTP_SET_ADVANCED_PROPERTIES_BLOCK = "httpSetAdvancedPropertiesBlock";
  /**
   * Builds a new realm from the block and checks it before insertion. Name and path must be
   * non-blank. The path is trimmed and normalised before use as the key, so the duplicate-path
   * check compares normalised forms. The name must not match any existing realm's name, ignoring
   * case.
   */
  private static void addRealm(Definition definition, String blockName, HTTPAcceptor acceptor) throws Exception
  {
    StatementBlockValue setPropertiesBlock = definition.getStatement().getBlock(blockName);

    Pair<String, RealmInfo> pair = new Pair<>(null, new RealmInfo(acceptor.getRuntimeContext()));

    parsePropertiesBlock(setPropertiesBlock, getRealmObserver(pair));

    if (pair.second.getRealmName() == null || pair.second.getRealmName().trim().length() == 0)
      throw new Exception("Realm name not set.");

    if (pair.first == null || pair.first.trim().length() == 0)
      throw new Exception("Realm path not set.");

    pair.first = pair.first.trim();

    pair.first = UriMatcher.normalizeUriWithLastSlashRemove(pair.first);

    if (acceptor.getConfiguration().getRealms().containsKey(pair.first))
      throw new Exception("Realm with path '" + pair.first + "' already exists.");

    if (acceptor.getConfiguration().getRealms().entrySet().stream().
      anyMatch(e -> e.getValue().getRealmName().equalsIgnoreCase(pair.second.getRealmName())))
      throw new Exception("Realm with name '" + pair.second.getRealmName() + "' already exists.");

    acceptor.getConfiguration().getRealms().put(pair.first, pair.second);
  }

  /**
   * Finds the first realm whose name matches, ignoring case, and removes it by its path key. It
   * throws if no realm has that name.
   */
  private static void removeRealm(Definition definition, HTTPAcceptor acceptor) throws Exception
  {
    Map<String, RealmInfo> realms = acceptor.getConfiguration().getRealms();

    final String realmName = definition.getStatement().getParameter("realmRemoveNameParam").getValue();

    Optional<Map.Entry<String, RealmInfo>> realmOption = realms.entrySet().stream().filter(
      e -> e.getValue().getRealmName().equalsIgnoreCase(realmName)).findFirst();

    if (realmOption.isPresent())
    {
      realms.remove(realmOption.get().getKey());

    }
    else
      throw new Exception("Realm with name '" + realmName + "' does not exist");
  }

  /**
   * Edits an existing realm, found by name ignoring case, in place. Either its properties block is
   * applied, or exactly one user or group is added or removed. It throws if no realm has the name.
   */
  private static void setRealm(Definition definition, HTTPAcceptor acceptor) throws Exception
  {
    Map<String, RealmInfo> realms = acceptor.getConfiguration().getRealms();

    final String realmName = definition.getStatement().getParameter("realmSetNameParam").getValue();

    Optional<Map.Entry<String, RealmInfo>> realmOption = realms.entrySet().stream().
      filter(e -> e.getValue().getRealmName().equalsIgnoreCase(realmName)).findFirst();

    if (realmOption.isPresent())
    {
      RealmInfo realm = realmOption.get().getValue();

      StatementBlockValue setPropertiesBlock = definition.getStatement().getBlock("realmSetBlockModifier");

      // A present block means the properties form was used. Otherwise one of the four user/group
      // parameters decides the action, and if none is present nothing changes.
      if (setPropertiesBlock.isPresent())
      {
        // The pair's path slot stays null and unused here, because the set block has no path line.
        // The realm name can still be renamed through the name line.
        parsePropertiesBlock(setPropertiesBlock, getRealmObserver(new Pair<>(null, realm)));
      }
      else
      {
        if (definition.getStatement().existsParameter("addUserParam"))
        {
          realm.addUser(definition.getStatement().getParameter("addUserParam").getValue());
        }
        else
        if (definition.getStatement().existsParameter("removeUserParam"))
        {
          realm.removeUser(definition.getStatement().getParameter("removeUserParam").getValue());
        }
        else
        if (definition.getStatement().existsParameter("addGroupParam"))
        {
          realm.addGroup(definition.getStatement().getParameter("addGroupParam").getValue());
        }
        else
        if (definition.getStatement().existsParameter("removeGroupParam"))
        {
          realm.removeGroup(definition.getStatement().getParameter("removeGroupParam").getValue());
        }
      }
    }
    else
      throw new Exception("Realm with name '" + realmName + "' does not exist");
  }

  private static final String ADD_URL_ALIAS_MODIFIER = "addUrlAliasModifier";
  private static final String REMOVE_URL_ALIAS_MODIFIER = "removeUrlAliasModifier";
  /**
   * Adds a URL-to-path alias directly to the configuration's map. An existing URL is rejected; the
   * key comparison is exact and case-sensitive.
   */
  private static void addUrlAlias(HTTPAcceptor acceptor, Definition definition) throws Exception
  {
    String url = definition.getStatement().getParameter("addUrlAliasParam").getValue();
    String path = definition.getStatement().getParameter("pathAliasParam").getValue();

    HashMap<String, String> urlToPathAliases = acceptor.getConfiguration().getUrlToPathAliases();

    if (urlToPathAliases.containsKey(url))
      throw new Exception("URL already exists");

    urlToPathAliases.put(url, path);
  }
  /**
   * Removes the alias for an exact URL key and throws if it is absent.
   */
  private static void removeUrlAlias(HTTPAcceptor acceptor, Definition definition) throws Exception
  {
    String url = definition.getStatement().getParameter("removeUrlAliasParam").getValue();

    HashMap<String, String> urlToPathAliases = acceptor.getConfiguration().getUrlToPathAliases();

    if (urlToPathAliases.containsKey(url))
      urlToPathAliases.remove(url);
    else
      throw new Exception("URL does not exist");
  }

  private static final String SET_SYSTEM = "setSystem";
  /**
   * The value "true", in any case, adds the OS and dash rules; any other value removes them.
   * Errors are logged through Trace and rethrown, so invoke stops before saving.
   */
  private static void setSystem(HTTPAcceptor acceptor, Definition definition) throws Exception
  {
    if (definition.getStatement().getParameter("isSystem").isPresent())
    {
      try
      {
        if (definition.getStatement().getParameter("isSystem").getValue().equalsIgnoreCase("true"))
          HTTPAcceptorApplicationsUtils.addRulesForOsAndDash(acceptor.getConfiguration());
        else
          HTTPAcceptorApplicationsUtils.removeRulesForOsAndDash(acceptor.getConfiguration());
      }
      catch (Exception exception)
      {
        Trace.logException(AlterAcceptorOperation.class, exception, true);
        throw exception;
      }
    }
  }

  private static final String ADD_APP_NAME = "addAppName";
  /**
   * Builds an application from name, cid and uri and registers it in the configuration. Failures
   * are logged and rethrown as in setSystem.
   */
  private static void addApplication(HTTPAcceptor acceptor, Definition definition) throws Exception
  {
    if (definition.getStatement().getParameter(ADD_APP_NAME).isPresent())
    {
      try
      {
        HTTPAcceptorApplication application = new HTTPAcceptorApplication(
          definition.getStatement().getParameter(ADD_APP_NAME).getValue(),
          definition.getStatement().getParameter("appCid").getValue(),
          definition.getStatement().getParameter("appUri").getValue());
        HTTPAcceptorApplicationsUtils.addAcceptorApplication(acceptor.getConfiguration(), application);
      }
      catch (Exception exception)
      {
        Trace.logException(AlterAcceptorOperation.class, exception, true);
        throw exception;
      }
    }
  }

  private static final String REMOVE_APP_NAME = "removeAppName";
  /**
   * Unregisters an application by name through HTTPAcceptorApplicationsUtils. Failures are logged
   * and rethrown.
   */
  private static void removeApplication(HTTPAcceptor acceptor, Definition definition) throws Exception
  {
    if (definition.getStatement().getParameter(REMOVE_APP_NAME).isPresent())
    {
      try
      {
        HTTPAcceptorApplicationsUtils.removeAcceptorApplication(acceptor.getConfiguration(),
          definition.getStatement().getParameter(REMOVE_APP_NAME).getValue());
      }
      catch (Exception exception)
      {
        Trace.logException(AlterAcceptorOperation.class, exception, true);
        throw exception;
      }
    }
  }

  /**
   * Shared helper that fetches a named block and feeds it to the given observer. invoke uses it
   * for the advanced properties.
   */
  private static void setProperties(Definition definition, String blockName, PropertyObserver propertyObserver) throws Exception
  {
    StatementBlockValue setPropertiesBlock = definition.getStatement().getBlock(blockName);

    parsePropertiesBlock(setPropertiesBlock, propertyObserver);
  }

  /**
   * Names of the cross-origin modifiers. The set block name, not the set modifier, is what invoke
   * tests to select setOrigin.
   */
  private static final String ORIGIN_ADD_MODIFIER = "originAddModifier";
  private static final String ORIGIN_SET_MODIFIER = "originSetModifier";
  private static final String ORIGIN_SET_BLOCK_MODIFIER = "originSetBlockModifier";
  private static final String ORIGIN_REMOVE_MODIFIER = "originRemoveModifier";
  /**
   * Fills a fresh Origin from the block and hands it to setOrigin on the access control
   * configuration. Collisions with an existing origin name are handled there.
   */
  private static void addOrigin(Definition definition, String blockName, HTTPAcceptor acceptor) throws Exception
  {
    StatementBlockValue setPropertiesBlock = definition.getStatement().getBlock(blockName);

    Origin origin = new Origin();

    parsePropertiesBlock(setPropertiesBlock, getOriginObserver(origin));

    acceptor.getConfiguration().getOriginAccessControlConfiguration().setOrigin(origin);
  }

  /**
   * Looks the origin up by name first and throws if it is absent, rather than removing blindly.
   */
  private static void removeOrigin(Definition definition, HTTPAcceptor acceptor) throws Exception
  {
    String name = definition.getStatement().getParameter("originRemoveNameParam").getValue();

    OriginAccessControlConfiguration configuration = acceptor.getConfiguration().getOriginAccessControlConfiguration();

    if (configuration.lookupOrigin(name) != null)
      configuration.removeOrigin(name);
    else
      throw new Exception("Origin does not exist");
  }

  /**
   * Applies the block to the existing origin object in place, which it finds by name. It throws if
   * no origin has that name.
   */
  private static void setOrigin(Definition definition, String blockName, HTTPAcceptor acceptor) throws Exception
  {
    StatementBlockValue setPropertiesBlock = definition.getStatement().getBlock(blockName);

    String name = definition.getStatement().getParameter("originSetNameParam").getValue();

    Origin origin = acceptor.getConfiguration().getOriginAccessControlConfiguration().lookupOrigin(name);

    if (origin != null)
    {
      parsePropertiesBlock(setPropertiesBlock, getOriginObserver(origin));
    }
    else
      throw new Exception("Origin does not exist");
  }

  /**
   * Reads the local store file, converted to JKS bytes when needed, and writes it to the
   * repository path that HTTPSUtils gives for this acceptor and store type. An existing file is
   * updated; otherwise a new one is created.
   */
  private void setStore(MFSession session, Definition definition, HTTPAcceptor acceptor) throws Exception
  {
    String typeToken = definition.getStatement().getModifier(CERT_TYPE_MODIFIER).getToken();

    String storeFile = definition.getStatement().getParameter("storeFile").getValue();
    String storePassword = definition.getStatement().getParameter("storePassword").getValue(null);

    byte[] storeFileBytes = getStoreBytes(session, storeFile, storePassword);

    CertificatesFactory.StoreType type = null;

    // Any token other than keystore selects the trust store.
    if (typeToken.equals("keystore"))
      type = CertificatesFactory.StoreType.KEYSTORE;
    else
      type = CertificatesFactory.StoreType.TRUSTSTORE;

    String repoPath = HTTPSUtils.getStoreRepoPath(acceptor, type);

    if (callable.getRepositoryAccessor().isFile(repoPath))
      callable.getRepositoryAccessor().updateFile(repoPath, storeFileBytes);
    else
      callable.getRepositoryAccessor().createFile(repoPath, storeFileBytes, -1L);
  }

  /**
   * Chooses the handling by file extension, compared exactly and case-sensitively. A JKS-extension
   * file is returned unchanged. A P12-extension file needs a password and is converted to JKS
   * bytes through a stream that the try block closes. Any other extension throws.
   */
  private static byte [] getStoreBytes(MFSession session, String storeFile, String password) throws Exception
  {
    SLFileUtils file = (SLFileUtils) new SLFileUtilsFactory().create(session, storeFile);

    String ext = FilenameUtils.getExtension(storeFile);

    if (ext.equals(JKS_EXT))
      return file.getFileContent();
    else
      if (ext.equals(P12_EXT))
      {
        if (password == null) throw new RuntimeException("Password phase must be specified for PKCS12 format.");

        try (SLFileInputStream is = file.createSLFileInputStream())
        {
          is.open();
          return HTTPSUtils.convertP12toJKS(is, password);
        }
      }
      else
        throw new RuntimeException("'" + ext + "' file is not supported.");
  }

  /**
   * Sets the drop box flag from the keyword present. If neither keyword is present the flag is
   * left unchanged.
   */
  private void setEnableDisableDropBox(Definition definition, AcceptorFactory factory, HTTPAcceptor acceptor) throws AcceptorFactoryException
  {
    if (definition.getStatement().existsModifier(ENABLE_DROPBOX))
      acceptor.getConfiguration().setEnableDropBox(true);
    else
    if (definition.getStatement().existsModifier(DISABLE_DROPBOX))
      acceptor.getConfiguration().setEnableDropBox(false);
  }

  /**
   * Offers every user name known to the security manager. No prefix filtering is done here, and a
   * SecurityManagerException yields an empty list.
   */
  public static class UserCompletionAdviser implements CompletionAdviser<RuntimeContext>
  {
    public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session)
    {
      try
      {
        return callable.getSecurityManager().getUsers().stream().map(u -> u.getName().toString()).collect(Collectors.toList());
      }
      catch (SecurityManagerException e)
      {
        return Collections.emptyList();
      }
    }

    @Override
    public boolean isCaseSensitive()
    {
      return true;
    }
  }

  /**
   * Offers every group name known to the security manager. A SecurityManagerException yields an
   * empty list, just as for users.
   */
  public static class GroupCompletionAdviser implements CompletionAdviser<RuntimeContext>
  {
    public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session)
    {
      try
      {
        return callable.getSecurityManager().getGroups().stream().map(g -> g.getName().toString()).collect(Collectors.toList());
      }
      catch (SecurityManagerException e)
      {
        return Collections.emptyList();
      }
    }

    @Override
    public boolean isCaseSensitive()
    {
      return true;
    }
  }

}
