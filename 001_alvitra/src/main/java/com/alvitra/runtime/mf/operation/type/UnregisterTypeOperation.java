/*
 * Registers the "unregister type|sdo <name>" command, which removes a user semantic type.
 * convertDslToSl resolves the typed name and records the FORCE and IF EXISTS modifiers in a
 * Definition. invoke looks the type up in the semantic type cache, then refuses missing types
 * (unless IF EXISTS was given) and system types, and otherwise asks TypeFactory to remove the type
 * with the force flag. Completion offers only the cache's user semantic types.
 */
package com.alvitra.runtime.mf.operation.type;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractSemanticTypeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

public class UnregisterTypeOperation extends AbstractSemanticTypeOperation
{
  public static final String NAME = "unregister type";

  public UnregisterTypeOperation()
  {
    super(true);

    createDSLSyntax(NAME);

    // Either SDO or TYPE is accepted after UNREGISTER.
    syntax.setAction("UNREGISTER")
      .setPredicate(new ChoiceModifier().addPossibleValues("SDO", "TYPE").setIncludeToDefinition(true));

    syntax.addParameter(new IdentifierParameter("TypeName"));

    syntax.addModifier(
      (AbstractModifier) new Modifier("FORCE").setRequired(false).setSyntaxHint(SyntaxHint.SPACE));
    syntax.addModifier((AbstractModifier) new Modifier("IF EXISTS").setRequired(false).setSyntaxHint(SyntaxHint.SPACE));

    syntax.setDescription(
      "unregister type <TypeName>           - Unregisters the specified semantic type.\n" +
      "unregister type <TypeName> force     - Unregisters the specified semantic type without checking for dependencies (e.g. event prototypes).\n" +
      "unregister type <TypeName> if exists - Unregisters the specified semantic type if type exists."
    );

    syntax.addCompletionCommand("list types");

    syntax.setHiddenAlias("unregister semantic type");
  }

  @Override public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException
  {
    // The name is resolved through the inherited resolveTypeName before being stored, so invoke
    // looks up the resolved form.
    return new Definition(resolveTypeName(stmt.getParameter("TypeName").getValue()), stmt.existsModifier("FORCE"),
      stmt.existsModifier("IF EXISTS"));
  }

  @Override protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session,
      List<String> completionsList)
  {
    // Only user types are offered, which matches invoke refusing to remove system types.
    completionsList.addAll(callable.getSemanticTypeCache().listUserSemanticTypes());
  }

  @Override public SLResponse invoke(SLStatement rawDef, MFSession session, long timeout) throws Exception
  {
    Definition def = (Definition) rawDef;

    SemanticType type = callable.getSemanticTypeCache().lookupSemanticType(def.typeName);

    // A missing type gives an empty successful response under IF EXISTS and a failure message
    // otherwise.
    if (type == null)
    {
      if(def.ifExists)
        return new SLResponse();

      return new SLResponse("Semantic type not found.", false);
    }
    if (type.isSystem())
    {
      return new SLResponse("System semantic type cannot be removed.", false);
    }

    // Removes the type by the name held in the cache entry, not the typed name. The force flag is
    // passed on, and the command description says it skips dependency checks.
    TypeFactory.removeSemanticType(type.getTypeName(), def.isForce);

    return new SLResponse();
  }

  /**
   * Exposes typeName and isForce through getters; ifExists has no getter and is read only inside
   * this class.
   */
  public static class Definition extends AbstractSLStatement
  {
    private String typeName;
    private boolean isForce;
    private boolean ifExists;

    public Definition(String typeName, boolean isForce, boolean ifExists)
    {
      super(NAME);

      this.typeName = typeName;
      this.isForce = isForce;
      this.ifExists = ifExists;
    }

    public String getTypeName()
    {
      return typeName;
    }

    public boolean isForce()
    {
      return isForce;
    }
  }
}
