/*
 * Implements a semantic-type command that returns the ancestor tree of semantic types: by default
 * only user types, or all types with the ALL modifier. The constructor registers the command
 * syntax. convertDslToSl records which modifiers were present in a Definition. invoke takes the
 * tree map from the semantic type cache and serializes it as XML or JSON when asked, or otherwise
 * wraps it in a one-column row set. XML is tested before JSON, so the XML flag takes precedence if
 * both are set.
 */
package com.alvitra.runtime.mf.operation.type;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractSemanticTypeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.Map;

public class SelectAncestorTreeOperation extends AbstractSemanticTypeOperation
{
  public static final String NAME = "select ancestor tree";

  public SelectAncestorTreeOperation()
  {
    createDSLSyntax(NAME);

    syntax.setAction("SELECT ANCESTOR TREE");

    // ALL is optional and may also be written as "*".
    syntax.addModifier((AbstractModifier) new Modifier("ALL", false).setAlias("*").setSyntaxHintSpace());

    syntax.addModifier(
      new CompoundModifier("AsFormat", false).addModifier(new Modifier("AS"))
        .addModifier(
          new ChoiceModifier("Format").addPossibleValues("XML", "JSON")));

    syntax.setDescription(
      "Returns an object containing a tree of ancestors for user semantic types.");

    syntax.setSyntaxDescription("Optional parameters:\n\n" +
                                "   all     - Returns a tree of ancestors for all (system and user) semantic types.\n" +
                                "   as xml  - Shows the result object in XML format.\n" +
                                "   as json - Shows the result object in JSON format."
    );
  }

  @Override public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException
  {
    // The format choice is read by the value that was chosen, not by the "AsFormat" name; with
    // neither XML nor JSON present, invoke falls through to the row set result.
    return new Definition(stmt.existsModifier("ALL"),
      stmt.existsModifier("XML"),
      stmt.existsModifier("JSON"));
  }

  @Override public SLResponse invoke(SLStatement rawDef, MFSession session, long timeout) throws Exception
  {
    Definition def = (Definition) rawDef;

    // The ALL flag only selects which tree the cache returns; the output steps that follow are the
    // same for both trees.
    Map<String, Object> map =
      def.isAll ? callable.getSemanticTypeCache().getAncestorTree() :
        callable.getSemanticTypeCache().getUserAncestorTree();

    if (def.asXML)
    {
      return new SLResponse(callable.getXSerializer().serialize(map));
    }

    if (def.asJSON)
    {
      return new SLResponse(callable.getJSONSerializer().serialize(map));
    }

    // The row set has a single generic "Ancestors" column, which the inherited addValues fills
    // from the same map.
    RowSet resultSet = new RowSet(createResultDescriptor());

    addValues(resultSet, map);

    return new SLResponse(resultSet);
  }

  private static RowMetaData createResultDescriptor()
  {
    RowMetaData result = new RowMetaData();
    addGenericColumn(result, "Ancestors");
    return result;
  }

  /**
   * invoke casts its statement to this type, so statements for this operation must come from
   * convertDslToSl.
   */
  static class Definition extends AbstractSLStatement
  {
    private boolean isAll, asXML, asJSON;

    public Definition(boolean isAll, boolean asXML, boolean asJSON)
    {
      super(NAME);

      this.isAll = isAll;
      this.asXML = asXML;
      this.asJSON = asJSON;
    }
  }
}
