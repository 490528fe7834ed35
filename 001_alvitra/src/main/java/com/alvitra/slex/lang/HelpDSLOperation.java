/*
 * Implements the help command, with alias "?". The constructor declares the accepted forms:
 * nothing, the word ALL, or an operation name optionally followed by SYNTAX. convertDslToSl turns
 * a parsed statement into a Definition. internalInvoke then answers with one of four results: a
 * full help page, a syntax-only reply, the operations whose names match a partial name, or the
 * whole list of visible operations. The static helpers build the page text with simple bold and
 * italic tags and indent every line, and they accept any Operation, so other commands can reuse
 * them. The completion hook turns a response's rows into sorted suggestions.
 */
package com.alvitra.slex.lang;

import com.alvitra.Trace;
import com.alvitra.ds.mf.DataspaceLexiconProcessor;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.HelpOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.TextParameter;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class HelpDSLOperation<T extends SLCallable> extends AbstractDSLOperation<T> {

  protected static final String NAME = "help";

  /**
   * Eight spaces put before every printed line. printWithIndention also falls back to it when it
   * is given a null indent.
   */
  private static final String INDENTION = "        ";


  public HelpDSLOperation() {
    createDSLSyntax(NAME);
    syntax.setAction("HELP");

    // The false flag makes the whole argument optional. The choice is either ALL alone or an
    // operation name with an optional trailing SYNTAX, and "syntax" is registered as an excluded
    // value for the name.
    syntax.addModifier(
      new ChoiceModifier(false).setSyntaxHintSpace()
        .addModifier(new Modifier("ALL"))
        .addModifier(new CompoundModifier()
          .addParameter(new TextParameter("operation").addExclusionValue("syntax"))
          .addModifier(new Modifier("SYNTAX", false))));

    syntax.setAlias("?");

    syntax.setDescription(
        "help                     - Shows a list of basic operations available in the current context.\n" +
        "help all                 - Shows a list of all operations available in the current context.\n" +
        "help <Operation>         - Shows a syntax and description of the specified operation.\n" +
        "help <Operation> syntax  - Shows a syntax of the specified operation.\n" +
        "help console             - Shows a list of available operations in the console.\n" +
        "help console <Operation> - Shows a syntax and description of the specified console operation."
    );

    syntax.setSyntaxDescription("Alias ? does not applicable for console commands.");

    syntax.setExamples("""
        help
        help all
        help connect
        help create dataspace syntax
        ?
        ? all
        ? list nodes
        help console
        help console r:""");

    syntax.addTag(OperationTag.session);

    syntax.addCompletionCommand("help all");
  }


  @Override
  public boolean isVisible(MFSession session) {
    return true;
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
    // ALL is tested first, so it wins even if a name was also parsed. The operation branch records
    // whether SYNTAX was present. With neither, the default Definition asks for the plain list.
    if (dslStatement.existsModifier("ALL")) {
      return new Definition(true);
    }

    if (dslStatement.existsParameter("operation")) {
      return new Definition(
          dslStatement.getParameter("operation").getValue(),
          dslStatement.existsModifier("SYNTAX"));
    }

    return new Definition();
  }


  /**
   * Example: for "help conn", where "conn" is not an exact visible operation, getVisibleOperation
   * returns null. listVisibleOperations, filtered by "conn", then supplies the matching names,
   * returned as a list. Only an empty match set gives the unsupported-request error, which carries
   * a false flag.
   */
  protected SLResponse internalInvoke(Definition statement, MFSession mfSession) throws Exception {
    if (statement.isHelpByOperationName()) {
      String operationName = statement.getOperationName();

      Operation<T> operation = provider.getVisibleOperation(operationName, mfSession);
      if (operation != null) {
        if (statement.isSyntaxOnly()) {
          return internalInvokeHelpForOperationSyntax(operationName, operation);
        }
        else {
          return internalInvokeHelpForOperation(operationName, operation, mfSession);
        }
      }
      else {
        Set<String> operations = provider.listVisibleOperations(mfSession, operationName);
        if (!operations.isEmpty()) {
          return new HelpSLResponse(null, null, operations);
        }
        return new SLResponse("Unsupported language request '" + operationName + "'.", false);
      }
    }
    else {
      // Both "help" and "help all" reach this branch, since neither sets an operation name. The
      // null filter asks the provider for the unfiltered list.
      return new HelpSLResponse(null, null, provider.listVisibleOperations(mfSession, null));
    }
  }

  /**
   * Builds the page in two parts: the description block, then syntax, syntax description, alias,
   * tags, since, status and examples. Each section is skipped when its value is empty or null,
   * except syntax, which is always printed. For the slang tool both parts are also handed over
   * separately in a HelpSLResponse; other callers get only the joined text.
   */
  public static SLResponse internalInvokeHelpForOperation(String operationName, Operation<?> operation,
                                                                 MFSession mfSession) {
    if (operation != null) {
      StringBuilder builder = new StringBuilder();

      String description = operation.getDescription(mfSession);

      if (!StringUtils.isEmpty(description)) {
        builder.append("<b>Description:</b>\n\n");
        printWithIndention(builder, INDENTION, description, null);

        builder.append("\n");
      }

      // Taken before the builder is replaced, so the description part can be returned on its own
      // as well as inside the full text.
      String formattedDescription = builder.toString();

      builder = new StringBuilder();
      builder.append("<b>Syntax:</b>\n\n");
      printWithIndention(builder, INDENTION, operation.getSyntax(mfSession), null);

      String syntaxDescription = operation.getSyntaxDescription(mfSession);

      if (!StringUtils.isEmpty(syntaxDescription)) {
        builder.append("\n");
        printWithIndention(builder, INDENTION, syntaxDescription, null);
      }

      if (operation.getAlias() != null) {
        builder.append("\n<b>Alias:</b>  ").append(operation.getAlias()).append("\n");
      }

      Set<String> tags  = operation.getTags(mfSession);
      // Tags are joined with ", " and no trailing separator, for example "session, admin", in the
      // set's iteration order.
      if ((tags != null) && (tags.size() > 0)) {
        builder.append("\n<b>Tags:</b>   ");

        for (Iterator<String> iter = tags.iterator(); iter.hasNext();) {
          builder.append(iter.next());

          if (iter.hasNext()) {
            builder.append(", ");
          }
        }

        builder.append("\n");
      }

      if (operation.getInitialVersion() != null) {
        builder.append("\n<b>Since:</b>\n\n");
        printWithIndention(builder, INDENTION, operation.getInitialVersion(), null);
      }

      if (operation.getStatus() != null) {
        builder.append("\n<b>Status:</b>\n\n");
        printWithIndention(builder, INDENTION, operation.getStatus(), null);
      }

      if (operation.getExamples(mfSession) != null) {
        builder.append("\n");
        builder.append("<b>Examples:</b>\n\n");
        // Examples is the only section whose lines are wrapped in italic tags, so "help all"
        // becomes "        <i>help all</i>".
        printWithIndention(builder, INDENTION, operation.getExamples(mfSession), new Pair<>("<i>", "</i>"));
      }

      String otherInfo = builder.toString();
      String text = formattedDescription + otherInfo;
      return isFromSlangTool(mfSession) ? new HelpSLResponse(text, formattedDescription, otherInfo) : new SLResponse(text);
    }
    else {
      return new SLResponse("Unsupported language request '" + operationName + "'.", false);
    }
  }

  /**
   * Passes null as the session, unlike the full page. A null operation gives the same
   * unsupported-request error as the full page.
   */
  public static SLResponse internalInvokeHelpForOperationSyntax(String operationName, Operation<?> operation) {
    return (operation != null) ? new SLResponse(operation.getSyntax(null))
                               : new SLResponse("Unsupported language request '" + operationName + "'.", false);
  }

  /**
   * Splits value with readLine and appends each line as indent, then the text (wrapped in the tag
   * pair when one is given), then '\n'. Example: value "a\nb" with indent "  " and no tag appends
   * "  a\n  b\n". A trailing newline in value adds no empty line, because readLine drops it. A
   * read failure is logged and what was appended so far stays. Value must not be null, since
   * StringReader rejects null.
   */
  public static void printWithIndention(StringBuilder builder,
                                          String indention, String value, Pair<String,String> tag) {

    BufferedReader reader = new BufferedReader(new StringReader(value));
    if (indention == null) {
      indention = INDENTION;
    }

    try {
      String temp;
      while ((temp = reader.readLine()) != null) {
        builder.append(indention).append((tag != null) ? (tag.first + temp + tag.second) : temp).append('\n');
      }
    }
    catch (Exception error) {
      Trace.logError(HelpOperation.class, error.getMessage());
    }

  }

  /**
   * Collects every non-empty cell of every row, reading columns from index 1 up to the column
   * count. A read failure is logged and the method keeps the completions gathered before it.
   */
  @Override
  protected void doInternalParseCompletionResponse(SLResponse response, List<String> completions) {
    RowSet rowSet = response.getRowSet();
    int columnCount = rowSet.getRowMetaData().getColumnCount();

    try {
      // Rewinds the cursor, so every row is read even if the row set was already iterated.
      rowSet.beforeFirst();

      while (rowSet.next()) {
        for (int i = 1; i <= columnCount; i++) {
          String s = rowSet.getString(i);
          if ((s != null) && (s.length() > 0)) {
            completions.add(s);
          }
        }
      }
    }
    catch (Exception exception) {
      Trace.logException(this, exception, false);
    }

    // "all" is added before sorting, so it sorts among the gathered names.
    completions.add("all");

    Collections.sort(completions);

    // Runtime operations are appended after the sort, so they stay at the end in the order the
    // processor returns them.
    if (RuntimeState.isActive()) {
      completions.addAll(DataspaceLexiconProcessor.listRuntimeOperations(null, null));
    }
  }

  /**
   * Parsed form of a help request. A non-null operationName selects help by name, and syntaxOnly
   * only matters in that case. getScript rebuilds the command: name "connect" with syntaxOnly
   * gives "help connect syntax", helpAll gives "help all", and the empty form gives "help " with a
   * trailing space.
   */
  public static class Definition extends AbstractSLStatement {

    private boolean helpAll = false;
    private String operationName = null;

    private boolean syntaxOnly = false;

    public Definition() {
      super(NAME);
    }

    public Definition(String operationName) {
      super(NAME);

      this.operationName = operationName;
    }

    public Definition(String operationName, boolean syntaxOnly) {
      super(NAME);

      this.operationName = operationName;
      this.syntaxOnly = syntaxOnly;
    }

    public Definition(boolean helpAll) {
      super(NAME);

      this.helpAll = helpAll;
    }

    public String getOperationName() {
      return operationName;
    }

    public boolean isHelpAll() {
      return helpAll;
    }

    public boolean isSyntaxOnly() {
      return syntaxOnly;
    }

    public boolean isHelpByOperationName() {
      return operationName != null;
    }

    public String getScript() {
      return "help " +
                 (helpAll
                      ? "all"
                      : (operationName != null) ? operationName + (syntaxOnly ? " syntax" : "") : "");
    }
  }

}
