/*
 * Defines the shared base for the EDL operations that create and alter SDO data classes and SDO
 * enums. It builds the common DSL syntax pieces and help text, and turns an SDO or enum body into
 * generated bytecode, an optional validator, source, HTML documentation and an EDL script, all
 * stored in one repository archive. invoke wraps the parsed statement in a Definition and passes
 * it to the subclass's doInvoke, either on the calling thread with WITH WAIT or on a background
 * thread. Saving unloads the packages that contain the target archive, rewrites the archive in
 * memory, replaces it in the repository, updates one package object and loads the packages again.
 * Helper methods keep the semantic type cache in step with the SDO class and its nested "$"
 * classes.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.jar.JarFile;
import com.alvitra.lib.loader.MemoryJarFile;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.AbstractCreateSdoOperation.CreateSdoAfterBodyParameters;
import com.alvitra.runtime.mf.operation.edl.doc.SdoDocGeneratorObserver;
import com.alvitra.runtime.mf.operation.edl.doc.SdoEnumFieldsHtmlTable;
import com.alvitra.runtime.mf.operation.edl.doc.SdoFieldsHtmlTable;
import com.alvitra.runtime.mf.operation.edl.doc.SdoHtmlDoc;
import com.alvitra.runtime.mf.operation.edl.generator.JavassistSdoCompiler;
import com.alvitra.runtime.mf.operation.edl.generator.SdoCompiler;
import com.alvitra.runtime.mf.operation.edl.generator.SdoGenerator;
import com.alvitra.runtime.mf.operation.edl.generator.SdoValidatorGenerator;
import com.alvitra.runtime.mf.operation.edl.parser.SdoBodyParser;
import com.alvitra.runtime.mf.operation.edl.parser.SdoEnumBodyParser;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.service.mf.impl.AlterEventTriggerOperationImpl;
import com.alvitra.sef.utils.SemanticTypeInfo;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.tools.lexer.BufferUtils;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.parser.ParserException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses supply fillDSLSyntax, createSyntaxDescription and doInvoke. The other methods reach
 * the repository, the package manifest manager and the semantic type cache through the inherited
 * callable field.
 */
public abstract class AbstractSdoOperation extends AbstractOperation<RuntimeContext>
{

  @Override
  protected void createDSLSyntax(String name)
  {
    // Order matters: the base syntax is created first, then the subclass adds its own modifiers,
    // then WITH WAIT is appended after them, and only then is the description built and the edl
    // tag attached.
    super.createDSLSyntax(name);
    fillDSLSyntax();
    // invoke checks whether this modifier is present and, if so, runs the operation synchronously
    // instead of on a background thread.
    syntax.addModifier(new Modifier("WITH WAIT", false));
    syntax.setSyntaxDescription(createSyntaxDescription());
    syntax.addTag(OperationTag.edl);
  }

  /**
   * Called from createDSLSyntax after the base syntax exists and before WITH WAIT is added, so
   * every modifier the subclass adds comes ahead of WITH WAIT.
   */
  protected abstract void fillDSLSyntax();

  /**
   * Called once fillDSLSyntax has run, and the returned text becomes the syntax description of the
   * operation.
   */
  protected abstract String createSyntaxDescription();

  /**
   * Optional clause made of the keyword NAMESPACE or its short form NS, followed by an identifier
   * stored under the parameter name "namespace". getEdlScript reads this parameter back from a
   * parsed create statement.
   */
  protected static CompoundModifier createNamespaceModifier()
  {
    CompoundModifier namespace = new CompoundModifier("compoundassembly").setRequired(false);
    namespace.addModifier(new ChoiceModifier("namespacemodifier")
                           .addModifier(new Modifier("NAMESPACE"))
                           .addModifier(new Modifier("NS")));
    namespace.addParameter(new IdentifierParameter("Class Name space such as a Package or Assembly")
                            .setName("namespace"));
    return namespace;
  }

  /**
   * Optional ARCHIVE clause whose identifier is stored as "ArchiveName", the parameter name
   * getEdlScript later reads from a previously stored create script.
   */
  protected static Modifier createArchiveModifier()
  {
    Modifier archive = new Modifier("ARCHIVE").setRequired(false);
    archive.addParameter(new IdentifierParameter("ArchiveName").setName("ArchiveName"));
    return archive;
  }

  /**
   * Optional ANCESTOR clause. Its identifier is stored as "AncestorSemanticType", which
   * getEdlScript checks on both the current statement and the stored create statement.
   */
  protected static Modifier createAncestorModifier()
  {
     return new Modifier("ANCESTOR").setRequired(false)
                       .addParameter(new IdentifierParameter("AncestorSemanticType")
                                      .setName("AncestorSemanticType"));
  }

  /**
   * Optional pair of INTERFACE and a ChoiceModifier named ISINTERFACE that accepts TRUE or FALSE.
   * getEdlScript lowercases the chosen token when it copies this clause into the stored script.
   */
  protected static CompoundModifier createIsInterfaceModifier()
  {
    return new CompoundModifier("isinterfacecompound").setRequired(false)
                     .addModifier(new Modifier("INTERFACE"))
                     .addModifier(new ChoiceModifier("ISINTERFACE").addPossibleValue("TRUE").addPossibleValue("FALSE"));
  }

  /**
   * Optional DESCRIPTION clause whose string parameter is named "description". getEdlScript
   * escapes single quotes in that value when it copies it into the stored script.
   */
  protected static Modifier createDescriptionModifier()
  {
    return new Modifier("DESCRIPTION").addParameter(new StringParameter("description")).setRequired(false);
  }

  /**
   * Optional flag named nosource. It is created the same way as the NO TYPE and NO DOC flags
   * below.
   */
  protected static Modifier createNoSourceModifier()
  {
    return new Modifier("NO SOURCE").setName("nosource").setRequired(false);
  }

  protected static Modifier createNoTypeModifier()
  {
    return new Modifier("NO TYPE").setName("notype").setRequired(false);
  }

  protected static Modifier createNoDocModifier()
  {
    return new Modifier("NO DOC").setName("nodoc").setRequired(false);
  }

  /**
   * Built with the two-argument constructor and no separate name, so isNoValidate looks it up by
   * the keyword text itself.
   */
  protected static Modifier createNoValidateModifier()
  {
    return new Modifier("NO VALIDATE", false);
  }

  protected static Modifier createNoGlobalModifier()
  {
    return new Modifier("NO GLOBAL", false);
  }

  /**
   * Matches on the keyword "NO VALIDATE", the same text createNoValidateModifier uses, so renaming
   * one requires renaming the other.
   */
  protected static boolean isNoValidate(DSLStatement statement)
  {
    return statement.existsModifier("NO VALIDATE");
  }

  /**
   * The unnamed modifier holding ObjectName is added before the optional ALIAS clause, so the
   * object name must come first in the command.
   */
  protected static void addObjectNameAndAliasParameter(DSLStatementSyntax syntax)
  {
    syntax.addModifier(new Modifier().addParameter(new IdentifierParameter("ObjectName")).setSyntaxHintSpace());
    syntax.addModifier(new Modifier("ALIAS").addParameter(new IdentifierParameter("AliasName"))
                        .setRequired(false).setSyntaxHintSpace());
  }

  /**
   * Adds the AS keyword and a brace-delimited expression parameter named "SdoBody".
   * generateSdoAndWriteToJarFile and getEdlScript both read the body back under that name.
   * One-line comments inside the body are skipped, and the compact syntax shows getSdoBodySyntax
   * wrapped in braces.
   */
  protected static void addSdoBodyParameter(DSLStatementSyntax syntax)
  {
    syntax.addModifier(new Modifier("AS"));
    ExpressionParameter sdoParameter = new ExpressionParameter("SDO body fields, semicolon delimited", '{', '}')
            .setName("SdoBody").setIgnoreQuotes(false).setSkipOneLineComments(true);
    sdoParameter.setCompleter(new SdoBodyCompleter());
    sdoParameter.setCompactSyntax("{\n" + getSdoBodySyntax() + "}");
    syntax.addParameter(sdoParameter);
  }

  /**
   * Same layout as addSdoBodyParameter, but with the enum completer and enum compact syntax. The
   * parameter is also named "SdoBody", so generateSdoEnumAndWriteToJarFile and getEdlScript read
   * it the same way.
   */
  protected static void addSdoEnumBodyParameter(DSLStatementSyntax syntax)
  {
    syntax.addModifier(new Modifier("AS"));
    ExpressionParameter sdoParameter = new ExpressionParameter("SDO enum fields, semicolon delimited", '{', '}')
             .setName("SdoBody").setIgnoreQuotes(false).setSkipOneLineComments(true);
    sdoParameter.setCompleter(new SdoEnumBodyCompleter());
    sdoParameter.setCompactSyntax("{\n" + getSdoEnumBodySyntax() + "}");
    syntax.addParameter(sdoParameter);
  }

  /**
   * Help text describing the javadoc link tags, the code tag and the block tags, listed in the
   * order they appear in the generated HTML.
   */
  protected static String getJavaDocDescription()
  {
    return "Javadoc can be defined anywhere in command, preferable at the beginning and should be enclosed in /** and */.\n" +
            "Javadoc extends standard html tags with the following tags:\n\n" +
            "   Links:\n" +
            "      {@link type#<typename>}                                               - Link to semantic type with specified name.\n" +
            "      {@link prototype#<eventId>}                                           - Link to event prototype with specified eventId.\n" +
            "      {@link service#<ServiceType>.<ServiceName>}                           - Link to service with specified type and name.\n" +
            "      {@link handler#<ServiceType>.<ServiceName>.<HandlerName>}             - Link to service event handler with specified type and name.\n" +
            "      {@link collection#[<DataspaceType>].<DataspaceName>.<CollectionName>} - Link to collection in specified dataspace. Default dataspace type is TSPACE.\n" +
            "      {@link function#[<DataspaceType>].<DataspaceName>.<FunctionName>}     - Link to function in specified dataspace. Default dataspace type is TSPACE.\n\n" +
            "   Code tag:\n" +
            "      {@code <some code>} - Formats specified code with specific font.\n\n" +
            "   Tags, in order they will be in result html:\n" +
            "      @author <authors>              - Authors in javadoc style.\n" +
            "      @version <version>             - Version in javadoc style.\n" +
            "      @copyright <copyright>         - Copyright in javadoc style.\n" +
            "      @since <since version or date> - Since in javadoc style.\n" +
            "      @see <link>                    - See also in javadoc style.\n" +
            "      @anytag <any text>             - Any tag.\n" +
            "      @raises <events>               - Raises events.\n" +
            "      @todo <what todo>              - Todo.\n\n" +
            "    NOTE: Tags should be located at the end of javadoc. One tag ends where another tag starts.\n";
  }

  /**
   * Help line for the alias clause, written with the same leading indentation as the other help
   * fragments.
   */
  protected static String getAliasDescription()
  {
    return "   alias <AliasName>           - Top name of serialized object.\n";
  }

  /**
   * The single source for the field syntax summary. It is used both in the compact syntax of the
   * body parameter and at the top of getSdoBodySyntaxDescription, so the two stay identical.
   */
  protected static String getSdoBodySyntax()
  {
    return "   <data type> <element name> [= <default value>] [not null] [length]\n" +
            "      [[value] in domain {<Domain Name> | (<value1>,... )}]\n" +
            "      [[value] in range {<Range Name> | (<low_value> <high_value>,... )}]\n" +
            "      [[value] matches ('<Regular Expression>)']\n" +
            "      [[value] in enum <Enum Name>]\n" +
            "      [alias '<alias>'\n" +
            "      [description '<Description>'];...;\n";
  }

  /**
   * Long help text: the field syntax summary, then the element types, then each field and type
   * option with XML and JSON serialization samples for collections and maps.
   */
  protected static String getSdoBodySyntaxDescription()
  {
    return "SDO body syntax:\n\n" +
            getSdoBodySyntax() +
            "\nElement types:\n\n" +
            "   byte[(precision)]\n" +
            "   char\n" +
            "   short\n" +
            "   int[(precision)]\n" +
            "   long[(precision)]\n" +
            "   float[(precision, scale)]\n" +
            "   double[(precision,scale)]\n" +
            "   decimal[(precision,scale)]\n" +
            "   bigint[(precision)]\n" +
            "   boolean\n" +
            "   string\n" +
            "   date - should be in format 'yyyy-MM-dd HH:mm:ss'\n" +
            "   object\n" +
            "   event\n" +
            "   SqlDate - should be in format 'yyyyy-MM-dd'\n" +
            "   SqlTimestamp - should be in format 'yyyy-MM-dd hh:mm:ss[.f...]'\n" +
            "   <some type>[size]\n" +
            "   any registered in runtime semantic type\n" +
            "   list(<some type> [ alias <XmlEntryTypeName>] [, xml-implicit-collection])\n" +
            "   map(<some simple type>, <some type>)\n" +
            "   map(<MapEntryTypeName>(<key type> [<keyName>], <value type> [<valueName>])\n\n" +

            "Element/types parameters:\n\n" +

            "   [(xml-attribute)]                                    - Tells serializer to process this field as XML attribute of parent SDO.\n" +
            "                                                          Applicable for simple types only.\n" +
            "   [, xml-implicit-collection]                          - Tells XML serializer to process collection as implicit.\n" +
            "                                                          For example to suppress parent class name.\n" +
            "                                                          For example if we have implicit field myList in object MyObject then it will be serialized  like this:\n" +
            "                                                          <MyObject>\n" +
            "                                                             <MyTypeEntry>\n" +
            "                                                                 <field1></field1>\n" +
            "                                                                 <field2></field2>\n" +
            "                                                             </MyTypeEntry>\n" +
            "                                                          </MyObject>\n" +
            "   [ alias <XmlEntryTypeName> ]                         - Tells XML serializer the name of XML tag for collection entry.\n" +
            "                                                          <mylist>\n" +
            "                                                             <MyTypeEntry>\n" +
            "                                                                 <field1></field1>\n" +
            "                                                                 <field2></field2>\n" +
            "                                                             </MyTypeEntry>\n" +
            "                                                          </mylist>\n" +
            "   <MapEntryTypeName>                                   - Specifies internal entry type name for implicit maps, not displayed in serialization or analyzer\n" +
            "                                                          By default MAP in JSON is serialized like this\n" +
            "                                                            {\n" +
            "                                                              \"key1\" : \"value1\",\n" +
            "                                                              \"key2\" : \"value2\"\n" +
            "                                                            }\n" +
            "                                                          Value can be any other type or complex object, string is used to minimize sample.\n" +
            "                                                          If we specify MapEntryTypeName it will look like\n" +
            "                                                            [\n" +
            "                                                              {\n" +
            "                                                                \"key\" : \"key1\",\n" +
            "                                                                \"value\" : \"value2\"\n" +
            "                                                              },\n" +
            "                                                              {\n" +
            "                                                                \"key\" : \"key2\",\n" +
            "                                                                \"value\" : \"value2\"\n" +
            "                                                              }\n" +
            "                                                            ]\n" +
            "                                                          To change key and value field names <keyName> and <valueName> should be specified\n" +
            "                                                            [\n" +
            "                                                              {\n" +
            "                                                                \"mykey\" : \"key1\",\n" +
            "                                                                \"myvalue\" : \"value2\"\n" +
            "                                                              },\n" +
            "                                                              {\n" +
            "                                                                \"mykey\" : \"key2\",\n" +
            "                                                                \"myvalue\" : \"value2\"\n" +
            "                                                              }\n" +
            "                                                            ]\n" +
            "   not null                                             - Specifies that value should be not null.\n" +
            "   length <length>                                      - Maximum field length. Applicable for list, map and string types only.\n" +
            "   [value] in enum <Enum Name>                          - Specifies that value should be in enum values.\n" +
            "                                                          Applicable for STRING types only.\n" +
            "   alias '<alias>'                                      - Field alias used for deserialization.\n" +
            "   description '<Description>'                          - Field description, will be in SDO html doc.\n" +
            "   [value] matches (<Regular Expression>)               - Regular expression for field value. Applicable only for system types\n" +
            "                                                          except map, Row, RowSet, RowArray, object and event.\n" +
            "   [value] in domain {<Domain Name> | (<value1>,... )}  - Domain for field values, named or values collection.\n" +
            "                                                          Applicable for all types except semantic type.\n" +
            "   [value] in range {<Range Name> | (<low> <high>,...)} - Range for field values, named or values collection.\n" +
            "                                                          Applicable for all types except semantic type.\n";
  }

  /**
   * Example script for create. "set delimiter ##" lets each multi-line command end at ##, and the
   * final "set delimiter" restores the default. It shows enums, an SDO that uses them, a list
   * field and a map with a named entry type.
   */
  protected static String getCreateSdoExamples()
  {
    return "set delimiter ##\n\n" +
            "/**\n" +
            "*  <p>Employee gender.<p>\n" +
            "*  @author Sam\n" +
            "*  @version 1.1\n" +
            "*  @see {@link www.vendor.example}\n" +
            "*/\n" +
            "create sdo enum Gender\n" +
            "as\n" +
            "{\n" +
            "  MALE description 'man';\n" +
            "  FEMALE description 'woman';\n" +
            "}\n" +
            "namespace com.employee\n" +
            "replace archive employee\n" +
            "replace package employee\n" +
            "description 'Employee gender'\n" +
            "##\n\n" +
            "/**\n" +
            "*  <p>Employee position.<p>\n" +
            "*  @author Sam\n" +
            "*  @version 1.1\n" +
            "*  @see {@link www.vendor.example}\n" +
            "*/\n" +
            "create sdo enum Position\n" +
            "as\n" +
            "{\n" +
            "  ENGINEER description 'Engineer';\n" +
            "  MANAGER  description 'Manager';\n" +
            "}\n" +
            "namespace com.employee\n" +
            "replace archive employee\n" +
            "replace package employee\n" +
            "description 'Employee position'\n" +
            "##\n\n" +
            "/**\n" +
            "*  <p>Employee object<p>\n" +
            "*  @author Sam\n" +
            "*  @version 1.1\n" +
            "*  @see {@link www.vendor.example}\n" +
            "*/\n" +
            "create sdo Employee\n" +
            "as\n" +
            "{\n" +
            "  string firstname = 'first name' not null description 'Employee first name';\n" +
            "  string lastname  = 'last name';\n" +
            "  Gender gender = Gender.MALE not null;\n" +
            "  string position = 'ENGINEER' in enum Position;\n" +
            "  int    age = 20 in range (20 45);\n" +
            "  SqlDate hiredate = '2013-01-01';\n" +
            "}\n" +
            "namespace com.employee\n" +
            "replace archive employee\n" +
            "replace package employee\n" +
            "description 'Employee object'\n" +
            "##\n\n" +
            "/**\n" +
            "*  <p>List of <code>{@link Employee}</code> objects<p>\n" +
            "*  @author Sam\n" +
            "*  @version 1.1\n" +
            "*  @see {@link www.vendor.example} {@link Employee}\n" +
            "*/\n" +
            "create sdo Employees\n" +
            "as\n" +
            "{\n" +
            "list(Employee) employees not null description 'Employee list';\n" +
            "}\n" +
            "namespace com.employee\n" +
            "replace archive employee\n" +
            "replace package employee\n" +
            "description 'Employees object'\n" +
            "##\n\n" +
            "create sdo MetaTags\n" +
            "as\n" +
            "{\n" +
            "  map(mtag(string myKey, string myValue)) mtags description 'Meta tags map.';\n" +
            "}\n" +
            "namespace com.employee\n" +
            "replace archive employee\n" +
            "replace package employee\n" +
            "description 'Meta tags.'\n" +
            "##\n\n" +
            "set delimiter\n";
  }

  /**
   * Example script for alter using the same delimiter pattern. The alter commands carry no
   * namespace, archive or package clauses, because getEdlScript rebuilds those when it stores the
   * script.
   */
  protected static String getAlterSdoExamples()
  {
    return "set delimiter ##\n\n" +
            "/**\n" +
            "*  <p>Employee gender. Altered.<p>\n" +
            "*  @author Sam\n" +
            "*  @version 1.1\n" +
            "*  @see {@link www.vendor.example}\n" +
            "*/\n" +
            "alter sdo enum Gender\n" +
            "as\n" +
            "{\n" +
            "  MALE description 'Man';\n" +
            "  FEMALE description 'Woman';\n" +
            "}\n" +
            "description 'Employee gender, altered'\n" +
            "##\n\n" +
            "/**\n" +
            "*  <p>Employee position. Altered.<p>\n" +
            "*  @author Sam\n" +
            "*  @version 1.1\n" +
            "*  @see {@link www.vendor.example}\n" +
            "*/\n" +
            "alter sdo enum Position\n" +
            "as\n" +
            "{\n" +
            "  ENGINEER description 'Engineer';\n" +
            "  MANAGER  description 'Manager';\n" +
            "  ADMIN    description 'Admin';\n" +
            "}\n" +
            "description 'Employee position, altered'\n" +
            "##\n\n" +
            "/**\n" +
            "*  <p>Employee object. Altered<p>\n" +
            "*  @author Sam\n" +
            "*  @version 1.1\n" +
            "*  @see {@link www.vendor.example}\n" +
            "*/\n" +
            "alter sdo Employee\n" +
            "as\n" +
            "{\n" +
            "  string firstname = 'first name' not null description 'Employee first name';\n" +
            "  string lastname  = 'last name';\n" +
            "  Gender gender = Gender.MALE not null;\n" +
            "  string position = 'ENGINEER' in enum Position;\n" +
            "  int    age = 30 in range (20 45);\n" +
            "  SqlDate hiredate = '2013-01-01';\n" +
            "}\n" +
            "description 'Employee, altered'\n" +
            "##\n\n" +
            "set delimiter\n";
  }

  /**
   * Enum body syntax summary used in the compact syntax of the enum body parameter.
   */
  protected static String getSdoEnumBodySyntax()
  {
      return "  <Value> [description '<description>'];...;\n";
  }

  protected static String getSdoEnumBodySyntaxDescription()
  {
    return "SDO enum body syntax:\n\n" +
            "  <Value> [description '<description>'];...;\n\n";
  }

  /**
   * Example pairing an enum definition with an SDO field that uses that enum type and defaults to
   * one of its values.
   */
  protected static String getSdoEnumExamples()
  {
    return "set delimiter ##\n\n" +
            "/**\n" +
            "*  <p>Content type enum.<p>\n" +
            "*  @author Sam\n" +
            "*  @version 1.1\n" +
            "*  @see {@link www.vendor.example}\n" +
            "*/\n" +
            "create sdo enum ContentType\n" +
            "as\n" +
            "{\n" +
            "  HTML description 'Html page';\n" +
            "  TEXT description 'Plain text';\n" +
            "  JPEG description 'Jpeg image';\n" +
            "}\n" +
            "namespace com.attachment\n" +
            "replace archive attachment\n" +
            "replace package attachment\n" +
            "description 'ContentType enum'\n" +
            "##\n\n" +
            "/**\n" +
            "*  <p>Attachment object<p>\n" +
            "*  @author Sam\n" +
            "*  @version 1.1\n" +
            "*  @see {@link www.vendor.example}\n" +
            "*/\n" +
            "create sdo Attachment\n" +
            "as\n" +
            "{\n" +
            "ContentType cType = ContentType.HTML not null description 'attachment type';\n" +
            "}\n" +
            "namespace com.attachment\n" +
            "replace archive attachment\n" +
            "replace package attachment\n" +
            "description 'Attachment object'\n" +
            "##\n\n" +
            "set delimiter\n";
  }

  /**
   * Wraps the parsed statement together with the operation name. invoke casts its argument back to
   * Definition, so the statements it receives must come from this method.
   */
  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
  {
    return new Definition(getName(), statement);
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
  {
    // The cast relies on convertDslToSl having produced the statement.
    final Definition definition = (Definition)statement;
    // With WITH WAIT the work runs on the caller's thread and doInvoke's response is returned
    // directly. try-with-resources closes the feedback invoker even when doInvoke throws.
    if (definition.statement.existsModifier("WITH WAIT")) {
      try (
          AsyncFeedbackInvoker feedbackInvoker = new AsyncFeedbackInvoker(session)) {
        return doInvoke(definition, feedbackInvoker);
      }
    }
    else {
      // Without WITH WAIT a named thread is started and the caller gets a PseudoSLResponse
      // straight away. doInvoke's return value is then discarded, and the results reach the
      // session only as feedback and messages.
      FabricThreadManager.getInstance().createThread("FSYS:SLANG.SdoOperation", "Performs some operation with SDO.",
                                                     () -> {
                                                       // Waits 500 ms before starting the work.
                                                       Utils.sleep(500);
                                                       try (
                                                           AsyncFeedbackInvoker feedbackInvoker = new AsyncFeedbackInvoker(
                                                               session)) {
                                                         doInvoke(definition, feedbackInvoker);
                                                         // Raises a null message after a successful run.
                                                         // processError raises one too, so a null message
                                                         // closes both the success and the failure paths.
                                                         raiseSLMessage(null, session);
                                                       }
                                                       catch (Throwable exception) {
                                                         // Catches Throwable, so any failure on the
                                                         // background thread is reported to the session
                                                         // through processError instead of ending the thread
                                                         // unreported.
                                                         processError(exception, session);
                                                       }
                                                     }).start();
    }
    // Reached only on the background path, because the WITH WAIT branch returns from inside the
    // try block.
    return new PseudoSLResponse();
  }

  /**
   * Performs the real work with progress reported through feedbackInvoker. Its response reaches
   * the caller only when WITH WAIT was given.
   */
  protected abstract SLResponse doInvoke(Definition definition, FeedbackInvoker feedbackInvoker) throws Exception;

  /**
   * Sends the formatted exception, with continuation lines indented by a newline and seven spaces,
   * followed by a null message. If reporting fails, both the original exception and the reporting
   * error are written to the trace log so neither is lost.
   */
  protected void processError(Throwable exception, MFSession session)
  {
    try {
      raiseSLMessageError(Utils.formatException(exception, "\n       "), session);
      raiseSLMessage(null, session);
    }
    catch (Throwable error) {
      Trace.logException(this, exception, true);
      Trace.logException(this, error, true);
    }
  }

  /**
   * Pipeline for a data SDO: build the class and validator generators, feed both every parsed
   * field in the same order, finish them, validate the generated bytecode and then save the
   * archive. The return value comes from writeSdoJarFile and is true only when a package object
   * was updated.
   */
  protected boolean generateSdoAndWriteToJarFile(String fullClassName, String alias, DSLStatement statement,
                                                 CreateSdoAfterBodyParameters params, FeedbackInvoker feedbackInvoker,
                                                 boolean isChoice) throws Exception
  {
    feedbackInvoker.addLongFeedback("\nGenerating SDO...");

    // The compiler resolves classes through the callable's system class loader chain.
    SdoCompiler compiler = new JavassistSdoCompiler(callable.getSystemClassLoaderChain());

    // The javadoc found in the original command text becomes the class documentation.
    SdoGenerator sdoGenerator = SdoGenerator.create(compiler, fullClassName,
                                                    BufferUtils.extractUnwrappedJavaDoc(statement.getOriginalStatement()));
    SdoValidatorGenerator sdoValidatorGenerator = SdoValidatorGenerator.create(compiler, fullClassName);

    // Every generated data SDO extends CloneableDataObject, whatever its fields are.
    sdoGenerator.getSdoClass().setSuperclass(CloneableDataObject.class.getName());
    sdoGenerator.setAlias(alias);

    // For a choice SDO, the class gets the choice annotation and the validator generator is told
    // about it too, so both sides agree.
    if (isChoice) {
      sdoGenerator.addChoiceAnnotation();
      sdoValidatorGenerator.setIsChoice(isChoice);
    }

    // The doc observer is registered before any addField call, so it is attached while the fields
    // are being added. Its collected document is passed to writeSdoJarFile.
    SdoDocGeneratorObserver sdoDocGenerator = new SdoDocGeneratorObserver(new SdoFieldsHtmlTable());
    sdoGenerator.addObserver(sdoDocGenerator);

    SdoBodyParser parser = new SdoBodyParser();
    // The body is trimmed here and then wrapped as "{\n" + body + "\n}". The catch block below
    // maps parser positions back into this trimmed text.
    String body = statement.getParameter("SdoBody").getValue().trim();
    try {
      for (DataField dataField : parser.parse("{\n" + body + "\n}")) {
        sdoGenerator.addField(dataField);
        sdoValidatorGenerator.addField(dataField);
      }
    }
    catch (ParserException exception) {
      // Converts the parser's position into an offset within the trimmed body. One is subtracted
      // from the line, matching the "{" line added in front, and a positive column is made
      // zero-based, for example column 5 becomes 4, while a column of 0 or less becomes 0.
      int position = BufferUtils.getAbsolutePosition(body, exception.getLineNumber() - 1,
                                                     exception.getPositionInLine() > 0
                                                     ? exception.getPositionInLine() - 1
                                                     : 0);
      // Adds the offset of the body inside the original command. The search starts at the offset
      // returned by skipSpacesAndCommends, so the text before that point is not searched.
      position += statement.getOriginalStatement()
                            .indexOf(body, BufferUtils.skipSpacesAndCommends(statement.getOriginalStatement(), 0));
      // Rewrites the exception's line and position against the full original command before
      // rethrowing it, so the error points into what was actually entered.
      BufferUtils.setLineAndPositions(exception, statement.getOriginalStatement(), position);
      throw exception;
    }

    // Both generators must be finished before validation, because validate takes the bytecode with
    // class names from the finished class generator.
    sdoGenerator.finish();
    sdoValidatorGenerator.finish();
    feedbackInvoker.completeLongFeedback();

    // Validation runs before anything is written to the repository, so a failure here leaves the
    // stored archive untouched.
    sdoValidatorGenerator.validate(sdoGenerator.getByteCodeWithClassNames(), feedbackInvoker);

    return writeSdoJarFile(statement, params, sdoGenerator, sdoValidatorGenerator, sdoDocGenerator.getSdoDoc(),
                           feedbackInvoker);
  }

  /**
   * Enum variant: no validator, superclass or alias is set. The class gets the enum annotation and
   * enum-style HTML tables, and the untrimmed body is wrapped only as "{" + body + "}". Parse
   * errors propagate without the position remapping used for data SDOs.
   */
  protected boolean generateSdoEnumAndWriteToJarFile(String fullClassName, DSLStatement statement,
                                                     CreateSdoAfterBodyParameters params,
                                                     FeedbackInvoker feedbackInvoker) throws Exception
  {
    SdoCompiler compiler = new JavassistSdoCompiler(callable.getSystemClassLoaderChain());
    SdoGenerator sdoGenerator = SdoGenerator.create(compiler, fullClassName,
                                                    BufferUtils.extractUnwrappedJavaDoc(statement.getOriginalStatement()));
    sdoGenerator.addEnumAnnotation();
    SdoDocGeneratorObserver sdoDocGenerator = new SdoDocGeneratorObserver(new SdoEnumFieldsHtmlTable());
    sdoGenerator.addObserver(sdoDocGenerator);

    SdoEnumBodyParser parser = new SdoEnumBodyParser();
    // Fields go only to the class generator, since no validator is generated for an enum.
    for (DataField dataField : parser.parse("{" + statement.getParameter("SdoBody").getValue() + "}")) {
      sdoGenerator.addField(dataField);
    }
    sdoGenerator.finish();
    sdoGenerator.compile();
    if (feedbackInvoker != null) {
      feedbackInvoker.addFeedback("SDO Enum object created.\n");
    }
    // Passes a null validator, so writeSdoJarFile writes and removes only the class's own bytecode
    // and source entries.
    return writeSdoJarFile(statement, params, sdoGenerator, null, sdoDocGenerator.getSdoDoc(), feedbackInvoker);
  }

  /**
   * Returns the names of the loaded packages it unloaded. The set is empty when the archive does
   * not exist yet or no loaded package contains it. Validation during unloading is turned off when
   * noValidate is true.
   */
  protected Set<String> unloadPackagesWithArchive(String archiveName, boolean noValidate,
                                                  FeedbackInvoker feedbackInvoker, String indent) throws Exception
  {
    Set<String> packages = new HashSet<>();
    if (callable.getRepositoryAccessor().existsArchive(archiveName)) {
      for (String loadedPackageName : callable.getPackageManifestManager().listLoadedPackages()) {
        PackageDescriptor descriptor = callable.getPackageManifestManager().getPackage(loadedPackageName);
        Package loadedPackage = callable.getRepositoryAccessor().getPackage(descriptor.getPackageType(),
                                                                            descriptor.getPackageName());
        // A listed package that the repository no longer returns is skipped instead of being
        // unloaded.
        if (loadedPackage != null && loadedPackage.containsJAR(archiveName)) {
          callable.getPackageManifestManager().unloadPackage(loadedPackageName, !noValidate);
          feedbackInvoker.addFeedback(indent + "Package '" + descriptor.getFullName() + "' unloaded.\n");
          packages.add(loadedPackageName);
        }
      }
    }
    return packages;
  }

  /**
   * Loads back only packages that still exist and are not already loaded, so a package dropped in
   * between is skipped and one already loaded is not loaded twice.
   */
  protected void loadPackages(Set<String> packages, boolean noValidate,
                              FeedbackInvoker feedbackInvoker, String indent) throws Exception
  {
    for (String packageName : packages) {
      if (callable.getPackageManifestManager().existsPackage(packageName)
          && !callable.getPackageManifestManager().isPackageLoaded(packageName)) {
        callable.getPackageManifestManager().loadPackage(packageName, !noValidate);
        feedbackInvoker.addFeedback(indent + "Package '" + packageName + "' loaded.\n");
      }
    }
  }

  /**
   * Replaces the archive's content for one SDO while the packages using it are unloaded. It
   * returns true only when a package object was updated after the save.
   */
  protected boolean writeSdoJarFile(DSLStatement statement, CreateSdoAfterBodyParameters params,
                                    SdoGenerator sdoGenerator, SdoValidatorGenerator sdoValidatorGenerator,
                                    SdoHtmlDoc sdoDoc, FeedbackInvoker feedbackInvoker) throws Exception
  {
    feedbackInvoker.addFeedback("\nSaving SDO...\n");

    // Packages unloaded here are loaded back once the archive is saved
    Set<String> unloadedPackages = unloadPackagesWithArchive(params.archiveName,
                                                             params.create || params.noValidate, feedbackInvoker,
                                                             "  ");

    // Starting from the stored archive keeps every other entry it already holds. A new archive
    // starts empty.
    MemoryJarFile jarFile;
    if (callable.getRepositoryAccessor().existsArchive(params.archiveName)) {
      jarFile = new MemoryJarFile(callable.getRepositoryAccessor().getArchive(params.archiveName));
    }
    else {
      jarFile = new MemoryJarFile();
    }

    // Drops this SDO's old nested "$" classes and their semantic types before the new bytecode is
    // added, so nested classes that are no longer generated do not remain in the archive.
    removeSdoNestedClasses(jarFile, sdoGenerator.getSdoClass().getFullClassName(), feedbackInvoker);

    // updateEntries overwrites existing entries with the newly generated bytecode of the class
    // and, when present, of the validator.
    jarFile.updateEntries(sdoGenerator.getByteCode());
    if (sdoValidatorGenerator != null) {
      jarFile.updateEntries(sdoValidatorGenerator.getByteCode());
    }

    // With NO SOURCE the source entries are actively removed, because the archive may be a copy of
    // an earlier one that still holds them.
    if (!params.noSource) {
      jarFile.updateEntry(sdoGenerator.getSourceCodePathInJar(), sdoGenerator.getSourceCode().getBytes());
      if (sdoValidatorGenerator != null) {
        jarFile.updateEntry(sdoValidatorGenerator.getSourceCodePathInJar(),
                            sdoValidatorGenerator.getSourceCode().getBytes());
      }
    }
    else {
      jarFile.removeEntry(sdoGenerator.getSourceCodePathInJar());
      if (sdoValidatorGenerator != null) {
        jarFile.removeEntry(sdoValidatorGenerator.getSourceCodePathInJar());
      }
    }

    if (!params.noDoc) {
      // The archive name is set on the document before getFullHtml renders it.
      sdoDoc.setArchiveName(params.archiveName);
      jarFile.updateEntry(sdoDoc.getHtmlPathInJar(), sdoDoc.getFullHtml().getBytes());
    }
    else {
      jarFile.removeEntry(sdoDoc.getHtmlPathInJar());
    }

    // getEdlScript reads the previously stored script from this same jar entry, so it must run
    // before the entry is overwritten on the next line.
    String edlScript = getEdlScript(statement, jarFile, sdoGenerator.getSdoClass().getFullClassName(), params.archiveName,
                                    unloadedPackages);
    jarFile.updateEntry(SdoUtils.getEDLPathInJar(sdoGenerator.getSdoClass().getFullClassName()), edlScript.getBytes());

    // The repository archive is replaced by removing the old one and then adding the new jar bytes
    // under the same name.
    if (callable.getRepositoryAccessor().existsArchive(params.archiveName)) {
      callable.getRepositoryAccessor().removeArchive(params.archiveName);
      feedbackInvoker.addFeedback("  Archive '" + params.archiveName + "' removed.\n");
    }
    callable.getRepositoryAccessor().addArchive(params.archiveName, jarFile.getJarBytes());
    feedbackInvoker.addFeedback("  Archive '" + params.archiveName + "' added.\n");

    boolean packageUpdated = false;
    if (!unloadedPackages.isEmpty()) {
      // Only one element of the set is used: the first one the HashSet iterator yields. With
      // several unloaded packages, which one gets updated depends on that iteration order.
      String pkgFullName = unloadedPackages.iterator().next();
      Pair<PackageType, String> tokens = Package.parseFullName(unloadedPackages.iterator().next());
      // The full name is split into package type and name, and the package object is updated only
      // if the repository still has it.
      if (callable.getRepositoryAccessor().existsPackage(tokens.first, tokens.second)) {
        Package pkg = callable.getRepositoryAccessor().getPackage(tokens.first, tokens.second);
        updatePackageObject(pkg);
        feedbackInvoker.addFeedback("  Package '" + pkgFullName + "' updated.\n");
        packageUpdated = true;
      }
    }

    // Packages are loaded again only after the new archive is in place, so they load it rather
    // than the old one.
    loadPackages(unloadedPackages, params.noValidate, feedbackInvoker, "  ");
    feedbackInvoker.addFeedback("SDO saved.\n\n");
    return packageUpdated;
  }

  /**
   * Overridable hook that passes the package to the manifest manager's updatePackage with null as
   * its first argument.
   */
  protected void updatePackageObject(Package pkg) throws Exception
  {
    callable.getPackageManifestManager().updatePackage(null, pkg);
  }

  /**
   * Builds the EDL script stored in the archive. For an alter command it turns the text into a
   * create and, after the closing brace of the body, inserts namespace, archive and package
   * clauses plus any ancestor, interface and description clauses. Each of these comes from the
   * current command or, when missing there, from the previously stored create script.
   */
  protected String getEdlScript(DSLStatement statement, MemoryJarFile jarFile, String fullClassName,
                                String archiveName, Set<String> packages)
  {
    String script = AlterEventTriggerOperationImpl.replaceAlterWithCreate(statement.getOriginalStatement());
    // The check compares references: when the call returns the very same String instance, the
    // command is returned unchanged and no clauses are added.
    if (script == statement.getOriginalStatement()) {
      return script;
    }

    String body = statement.getParameter("SdoBody").getValue();
    // If the body text cannot be found in the converted script, the script is returned without
    // added clauses.
    int pos = script.indexOf(body);
    if (pos != -1) {
      pos += body.length();
      // Skips whitespace after the body to reach its closing brace.
      for (; pos < script.length() && Character.isWhitespace(script.charAt(pos)); pos++) {
      }
      // The rebuild happens only when a "}" follows the body. pos then points just past it.
      if (script.charAt(pos) == '}') {
        pos++;

        // Find indent
        StringBuilder builder = new StringBuilder();
        // The builder starts with everything up to and including the closing brace, followed by a
        // newline.
        builder.append(script, 0, pos);
        builder.append("\n");
        String ident = "";
        // Consumes whitespace after the brace. Spaces and tabs are collected and any other
        // whitespace, such as a newline, resets them, so ident becomes the indentation of the next
        // non-blank line. For example "}\n  description 'x'" gives an ident of two spaces, and pos
        // ends on "d".
        while (pos < script.length() && Character.isWhitespace(script.charAt(pos))) {
          char c = script.charAt(pos++);
          if (c == ' ' || c == '\t') {
            ident = ident + c;
          }
          else {
            ident = "";
          }
        }
        // When only whitespace follows the brace, no indentation is used.
        if (pos == script.length()) {
          ident = "";
        }

        // Looks for the previously stored script for this class. Only a script that starts with
        // "create" once comments are removed (compared case-insensitively) is parsed, using the
        // create operation that matches this operation's name. Parse failures and read errors
        // leave originalStatement null, so the defaults below apply.
        DSLStatement originalStatement = null;
        try {
          byte[] bytes = jarFile.getEntry(SdoUtils.getEDLPathInJar(fullClassName));
          if (bytes != null) {
            String originalScript = new String(bytes);
            originalScript = BufferUtils.removeComments(originalScript).trim();
            if (originalScript.length() >= "create".length()
                && originalScript.substring(0, 6).equalsIgnoreCase("create")) {
              try {
                AbstractDSLOperation<?> createOperation;
                if (getName().equals("alter sdo")) {
                  createOperation = new CreateSdoOperation();
                }
                else if (getName().equals("alter sdo enum")) {
                  createOperation = new CreateSdoEnumOperation();
                }
                else {
                  throw new Exception("Unknown operation '" + getName() + "'.");
                }
                originalStatement = createOperation.parseDsl(originalScript);
              }
              catch (Exception exception) {
              }
            }
          }
        }
        catch (IOException exception) {
        }

        // Namespace comes from the stored create script when present. Otherwise it is the package
        // part of the class name.
        if (originalStatement != null && originalStatement.getParameter("namespace").isPresent()) {
          builder.append(ident).append("namespace ")
                 .append(originalStatement.getParameter("namespace").getValue()).append("\n");
        }
        else {
          builder.append(ident).append("namespace ").append(SdoUtils.getPackageName(fullClassName)).append("\n");
        }

        // "add" is kept only when the stored create script used ADDARCHIVE. In every other case
        // the clause is written as "replace".
        if (originalStatement != null && originalStatement.getModifier("ADDARCHIVE").isPresent()) {
          builder.append(ident).append("add");
        }
        else {
          builder.append(ident).append("replace");
        }

        // Archive name comes from the stored create script when there is one. Otherwise the
        // archive being saved is used.
        if (originalStatement != null) {
          builder.append(" archive ").append(originalStatement.getParameter("ArchiveName")).append("\n");
        }
        else {
          builder.append(" archive ").append(archiveName).append("\n");
        }

        // Same choice between "add" and "replace" for the package clause, based on ADDPACKAGE.
        if (originalStatement != null && originalStatement.getModifier("ADDPACKAGE").isPresent()) {
          builder.append(ident).append("add");
        }
        else {
          builder.append(ident).append("replace");
        }

        // Without a stored script, the package is the first name in the set of unloaded packages,
        // or "unknownpackage" when none were unloaded.
        if (originalStatement != null) {
          builder.append(" package ").append(originalStatement.getParameter("PackageName")).append("\n");
        }
        else {
          builder.append(" package ")
                 .append(packages.stream().findFirst().orElse("unknownpackage")).append("\n");
        }

        try {
          // The lexer runs over the text after the indentation, so its positions are relative to
          // pos. That is why the remainder is taken from pos + lexer.getCurrentPosition().
          Lexer<LexerFactory.DummyTokenType> lexer = LexerFactory.createLexer(script.substring(pos));

          // A clause present in the current command is copied token by token from its text,
          // including the spaces after it. A missing clause is taken from the stored create script
          // instead. The lexer reads the clauses in the order ancestor, interface, description, so
          // present clauses are expected right after the body in that order.
          if (!statement.getParameter("AncestorSemanticType").isPresent()) {
            if (originalStatement != null && originalStatement.getParameter("AncestorSemanticType").isPresent()) {
              builder.append(ident).append("ancestor ")
                     .append(originalStatement.getParameter("AncestorSemanticType").getValue()).append("\n");
            }
          }
          else {
            int startPos = lexer.getCurrentPosition();
            lexer.readToken(); // Ancestor
            lexer.readToken(); // Ancestor Name
            lexer.skipSpaces(); // white spaces
            builder.append(ident).append(lexer.substring(startPos, lexer.getCurrentPosition()));
          }

          // Same rule for the interface clause. A copied value is lowercased, so TRUE becomes
          // "interface true".
          if (!statement.getModifier("ISINTERFACE").isPresent()) {
            if (originalStatement != null && originalStatement.getModifier("ISINTERFACE").isPresent()) {
              builder.append(ident).append("interface ")
                     .append(originalStatement.getModifier("ISINTERFACE").getToken().toLowerCase()).append("\n");
            }
          }
          else {
            int startPos = lexer.getCurrentPosition();
            lexer.readToken(); // IsInterface
            lexer.readToken(); // True or False
            lexer.skipSpaces(); // white spaces
            builder.append(ident).append(lexer.substring(startPos, lexer.getCurrentPosition()));
          }

          // Same rule for the description. A copied value has its single quotes escaped so the
          // rebuilt string literal stays well formed.
          if (!statement.getParameter("description").isPresent()) {
            if (originalStatement != null && originalStatement.getParameter("description").isPresent()) {
              builder.append(ident).append("description '")
                     .append(originalStatement.getParameter("description").getValue().replace("'", "\\'")).append("'\n");
            }
          }
          else {
            int startPos = lexer.getCurrentPosition();
            lexer.readToken(); // Description
            lexer.readToken(); // string
            lexer.skipSpaces(); // white spaces
            builder.append(ident).append(lexer.substring(startPos, lexer.getCurrentPosition()));
          }

          // Appends whatever follows the copied clauses. script is reassigned only here, so if the
          // lexer throws, the converted script is returned without the added clauses.
          builder.append(script.substring(pos + lexer.getCurrentPosition()));
          script = builder.toString();
        }
        catch (Exception exception) {
        }
      }
    }

    return script;
  }

  /**
   * Recreates the semantic type when none exists, on create, when a supplied ancestor, description
   * or interface flag differs from the stored one, or when the class name changed. The checks
   * after the null test run only for an existing type. A stored null ancestor or description
   * counts as unchanged, for example ancestor null with a new ancestor "Base" does not trigger a
   * rebuild.
   */
  protected void updateSemanticType(String objectName, String fullClassName, CreateSdoAfterBodyParameters params,
                                    FeedbackInvoker feedbackInvoker, boolean create) throws Exception
  {
    SemanticType semanticType = callable.getSemanticTypeCache().lookupSemanticType(objectName);
    if (semanticType == null
        || create

        // No need to change alterable fields otherwise
        || (params.ancestorPresent && (semanticType.getAncestorType() != null
                                       && !semanticType.getAncestorType().equals(params.ancestor)))
        || (params.descriptionPresent && (semanticType.getDescription() != null
                                          && !semanticType.getDescription().equals(params.description)))
        || (params.isInterfacePresent && (semanticType.isInterface() != params.isInterface))

        // Class name can change because of SDO namespace change
        || !semanticType.getClassName().equals(fullClassName)) {

      // The old type is removed first. A failure is rethrown with the type name and the original
      // exception as its cause.
      if (semanticType != null) {
        try {
          TypeFactory.removeSemanticType(semanticType.getTypeName(), true);
        }
        catch (Exception exception) {
          throw new Exception("Removing semantic type '" + semanticType.getTypeName() + "' failed.", exception);
        }
        feedbackInvoker.addFeedback("Semantic type '" + semanticType.getTypeName() + "' removed.\n");
      }

      // On alter, the old ancestor, description and interface flag are carried over and then
      // overridden by the values supplied in the command. On create, all three come from params
      // even if the command did not give them.
      SemanticType semanticTypeNew = new SemanticType(objectName, fullClassName);
      if (semanticType != null && !create) {
        semanticTypeNew.setAncestorType(semanticType.getAncestorType());
        semanticTypeNew.setDescription(semanticType.getDescription());
        semanticTypeNew.setInterface(semanticType.isInterface());
      }
      if (create || params.isInterfacePresent) {
        semanticTypeNew.setInterface(params.isInterface);
      }
      if (create || params.ancestorPresent) {
        semanticTypeNew.setAncestorType(params.ancestor);
      }
      if (create || params.descriptionPresent) {
        semanticTypeNew.setDescription(params.description);
      }
      TypeFactory.addSemanticType(semanticTypeNew);
      feedbackInvoker.addFeedback("Semantic type '" + semanticTypeNew.getTypeName() + "' added.\n");
    }
  }

  /**
   * Removes each class entry under the "$" prefix of this SDO and the semantic type named after
   * its nested part. For a prefix P$ and an entry P$mtag.class, the removed type is "mtag"; the 6
   * cut from the end is the length of ".class".
   */
  protected void removeSdoNestedClasses(MemoryJarFile jarFile, String sdoFullClassName,
                                        FeedbackInvoker feedbackInvoker) throws Exception
  {
    String sdoNestedPathInJar = MemoryJarFile.convertClassNameToPathInJar(sdoFullClassName) + "$";
    for (String entry : jarFile.listEntries()) {
      if (entry.startsWith(sdoNestedPathInJar) && entry.endsWith(".class")) {
        jarFile.removeEntry(entry);
        String nestedClassName = entry.substring(sdoNestedPathInJar.length(), entry.length() - 6);
        SemanticType semanticType = callable.getSemanticTypeCache().lookupSemanticType(nestedClassName);
        if (semanticType != null) {
          TypeFactory.removeSemanticType(semanticType.getTypeName(), true);
          feedbackInvoker.addFeedback("Semantic type '" + semanticType.getTypeName() + "' removed.\n");
        }
      }
    }
  }

  /**
   * Registers a semantic type for each nested "$" class found in the stored archive. Each type is
   * non-interface, has Object as its ancestor and the description "Map entry type.". An existing
   * type is replaced only when it points to a different class.
   */
  protected void createSemanticTypesForNestedClasses(String archiveName, String fullClassName,
                                                     FeedbackInvoker feedbackInvoker) throws Exception
  {
    if (callable.getRepositoryAccessor().existsArchive(archiveName)) {
      JarFile jarFile = SemanticUtils.getLibJarFile(archiveName, callable);
      String sdoNestedPathInJar = MemoryJarFile.convertClassNameToPathInJar(fullClassName) + "$";
      for (String entry : jarFile.listEntries()) {
        if (entry.startsWith(sdoNestedPathInJar) && entry.endsWith(".class")) {
          // Strips ".class" and turns slashes into dots, so "com/x/A$e.class" gives "com.x.A$e".
          // The slash prefix has the same length as the dotted form, so the substring on the next
          // line yields "e".
          String nestedClassFullName = entry.substring(0, entry.length() - 6).replace("/", ".");
          String nestedClassName = nestedClassFullName.substring(sdoNestedPathInJar.length());

          SemanticType semanticType = callable.getSemanticTypeCache().lookupSemanticType(nestedClassName);
          if (semanticType == null || !semanticType.getClassName().equals(nestedClassFullName)) {
            if (semanticType != null) {
              TypeFactory.removeSemanticType(semanticType.getTypeName(), true);
              feedbackInvoker.addFeedback("Semantic type '" + semanticType.getTypeName() + "' removed.\n");
            }

            semanticType = new SemanticType(nestedClassName, nestedClassFullName);
            semanticType.setInterface(false);
            semanticType.setAncestorType("Object");
            semanticType.setDescription("Map entry type.");
            TypeFactory.addSemanticType(semanticType);
            feedbackInvoker.addFeedback("Semantic type '" + semanticType.getTypeName() + "' created.\n");
          }
        }
      }
    }
  }

  /**
   * With no archive name, the lib archive is found from the type, or from the class name when the
   * type is null, and an exception is thrown if none is known. With a name, that archive is
   * returned when it holds the class. Otherwise the method returns null if ifexists is set and
   * throws if not.
   */
  protected String lookupArchiveWithClass(String archiveName, SemanticType type, String className, boolean ifexists)
          throws Exception
  {
    if (archiveName == null) {
      SemanticTypeInfo typeInfo =
              type != null ? SemanticUtils.getSemanticTypeInfo(type, callable) :
              SemanticUtils.getSemanticTypeInfo(className, callable);
      if (typeInfo.getLibJar() == null) {
        throw new Exception("Archive with SDO class not found in 'lib' area of Repository.");
      }
      return typeInfo.getLibJar();
    }

    if (SemanticUtils.existsClassInArchive(archiveName, callable.getRepositoryAccessor().getArchiveURL(archiveName))) {
      return archiveName;
    }

    if (ifexists) {
      return null;
    }

    throw new Exception("Archive '" + archiveName + "' does not contain SDO class '" + className + "'.");
  }

  /**
   * Throws only when some package owns the archive and that package is currently loaded. If no
   * package owns it, or the owner is unloaded, the method passes.
   */
  protected void checkThatPackageWithArchiveIsUnloaded(String archiveName) throws Exception
  {
    PackageDescriptor pkg = callable.getPackageManifestManager().getPackageByArchive(archiveName);
    if (pkg != null && callable.getPackageManifestManager().isPackageLoaded(pkg.getFullName())) {
      throw new Exception("SDO archive '" + archiveName + "' is loaded in package '" + pkg.getFullName()
                           + "' and cannot be dropped.");
    }
  }

  /**
   * SL form of a parsed command that carries the DSL statement unchanged. invoke reads the
   * package-private statement field directly.
   */
  public static class Definition extends AbstractSLStatement
  {

    DSLStatement statement;

    public Definition(String name, DSLStatement statement)
    {
      super(name);
      this.statement = statement;
    }

    public DSLStatement getStatement()
    {
      return statement;
    }

  }

}
