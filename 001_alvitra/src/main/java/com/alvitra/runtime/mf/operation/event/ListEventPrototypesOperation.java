/*
 * Implements the command that lists event prototypes as a table, filtered by an optional id
 * pattern, model name and payload semantic type. convertDslToSl captures the options in a
 * Definition. invoke first validates the model and type combination in checkModel, then walks the
 * cache's event ids and sorts matching prototypes into user events and three system groups by id
 * prefix. Each group is then emitted in turn through addPrototypes. The Semantic Type column
 * exists only when the model needs one and the System column only with ALL, so
 * createResultDescriptor and getValues must test the same flags.
 */
package com.alvitra.runtime.mf.operation.event;

import com.alvitra.lib.analyzer.TypeAnalyzer;
import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.lib.analyzer.TypeGraph;
import com.alvitra.lib.analyzer.TypeGraphVisitor;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.AbstractEventPrototypeOperation;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ListEventPrototypesOperation extends AbstractEventPrototypeOperation
{
  public static final String NAME = "list event prototypes";

  public ListEventPrototypesOperation()
  {
    createDSLSyntax(NAME);
    syntax.setAction("LIST EVENT PROTOTYPES");
    // ALL, with alias '*', adds non-user prototypes; without it, ids accepted by isNonUserEvent
    // are never fetched.
    syntax.addModifier(new Modifier("ALL", false).setAlias("*"));
    syntax.addModifier(createLikeModifier());
    syntax.addModifier(
      new CompoundModifier(false).
      addModifier(
        new Modifier("MODEL").
        addParameter(new IdentifierParameter("Model").setCompletionAdviser(new EventModelCompletionAdviser()))
      ).
      addModifier(
        new CompoundModifier(false).
        addModifier(
          new Modifier("TYPE").
          addParameter(new IdentifierParameter("Type").setCompletionAdviser(new AbstractOperation.SemanticTypeCompletionAdviser()))
        ).
        addModifier(new Modifier("NESTED", false))
      )
    );
    syntax.setDescription("Returns a list of user event prototypes.");
    syntax.setSyntaxDescription("Optional parameters:\n\n" +
        "   all            - Returns a list of all (user and system) event prototypes.\n" +
        "   like           - Returns a list of event prototypes whose event id matches the specified pattern.\n" +
        getLikeModifierDescription("                    ", "\n") +
        "   model          - Returns a list of event prototypes matches the specified model.\n" +
        "                    Full list of supported models can be obtained with 'list event prototype models' command.\n" +
        "      type -        Returns a list of event prototypes whose payload object matches the specified semantic type.\n" +
        "                    This parameter is applicable only to 'DataEvent', 'DeltaEvent', 'OpaqueEvent' models.\n" +
        "      type nested - Returns a list of event prototypes whose payload object matches the specified semantic type\n" +
        "                    or contains any nested object of the specified type.\n" +
        "                    This parameter is applicable only to 'DataEvent', 'DeltaEvent', 'OpaqueEvent' models."
    );
    syntax.setExamples(
        "list event prototypes\n" +
        "list event prototypes all\n" +
        "list event prototypes like '.*log.*'\n" +
        "list event prototypes all like '%log%\n" +
        "list event prototypes model TextEvent\n" +
        "list event prototypes model TextEvent all\n" +
        "list event prototypes model DataEvent type TestType\n" +
        "list event prototypes model DataEvent type TestType nested\n" +
        "list event prototypes all model DataEvent type TestType"
    );
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException
  {
    // Absent options become null or false; the type name goes through resolveTypeName and is later
    // compared with String.equals against resolved semantic names.
    return new Definition(
      getLikeParameterValue(stmt),
      stmt.existsParameter("Model") ? stmt.getParameter("Model").getValue() : null,
      stmt.existsParameter("Type") ? resolveTypeName(stmt.getParameter("Type").getValue()) : null,
      stmt.existsModifier("NESTED"),
      stmt.existsModifier("ALL")
    );
  }

  static class Definition extends AbstractSLStatement
  {
    String pattern;
    String model;
    String semanticType;
    boolean isNested;
    boolean isAll;

    Definition(String pattern, String model, String semanticType, boolean isNested, boolean isAll)
    {
      super(NAME);
      this.pattern = pattern;
      this.model = model;
      this.semanticType = semanticType;
      this.isNested = isNested;
      this.isAll = isAll;
    }
  }
  
  /**
   * Orders prototypes by model name only; List.sort is stable, so prototypes sharing a model keep
   * the order in which listEventIds returned them.
   */
  private static final Comparator<Pair<String, Prototype>> PROTOTYPE_COMPARATOR =
      Comparator.comparing(pair -> pair.second.getModelName());

  @Override
  public SLResponse invoke(SLStatement stmt, MFSession session, long timeout) throws Exception
  {
    Definition args = (Definition) stmt;
    // checkModel runs before any row work, so an inapplicable TYPE option fails the whole command
    // with an exception instead of returning an empty table; its second element decides whether
    // the Semantic Type column and the payload checks are used.
    Pair<PrototypeModel, Boolean> modelSpec = checkModel(args);
    // A null pattern means no id filtering; matchesPattern then accepts every non-null id.
    Pattern p = args.pattern != null ? compileExtendedPattern(args.pattern) : null;
    RowSet result = new RowSet(createResultDescriptor(modelSpec.second, args.isAll));
    List<Pair<String, Prototype>> userEvents = new ArrayList<>();
    List<Pair<String, Prototype>> systemAdvisories = new ArrayList<>();
    List<Pair<String, Prototype>> systemEvents = new ArrayList<>();
    List<Pair<String, Prototype>> systemExceptions = new ArrayList<>();
    
    // The loop only sorts ids into groups; ordering and type filtering happen in addPrototypes,
    // which keeps user rows ahead of advisories, then events, then exceptions.
    for(String eventId : listEventIds(p))
    {
      if(isNonUserEvent(eventId))
      {
        if(args.isAll)
        {
          Pair<String, Prototype> prototype = getPrototype(eventId, args.model);
          if(prototype != null)
          {
            // A non-user id starting with none of 'advisory', 'event' or 'exception' matches no
            // branch and is left out of the table.
            if(eventId.startsWith("advisory"))
            {
              systemAdvisories.add(prototype);
            }
            else if(eventId.startsWith("event"))
            {
              systemEvents.add(prototype);
            }
            else if(eventId.startsWith("exception"))
            {
              systemExceptions.add(prototype);
            }
          }
        }
      }
      else
      {
        Pair<String, Prototype> prototype = getPrototype(eventId, args.model);
        if(prototype != null)
        {
          userEvents.add(prototype);
        }
      }
    }
    addPrototypes(userEvents, args, false, modelSpec, result);
    addPrototypes(systemAdvisories, args, true, modelSpec, result);
    addPrototypes(systemEvents, args, true, modelSpec, result);
    addPrototypes(systemExceptions, args, true, modelSpec, result);
    return new SLResponse(result);
  }

  private List<String> listEventIds(Pattern pattern)
  {
    // Reserved ids are dropped before pattern matching; matches() needs the whole id to match, so
    // '.*log.*' is required to find 'log' anywhere in an id.
    return callable.getDatagramPrototypeCache().listEventIds().stream().
        filter(eventId -> !isReservedEvent(eventId) && matchesPattern(eventId, pattern)).
        collect(Collectors.toList());
  }
  
  private static boolean matchesPattern(String eventId, Pattern pattern)
  {
    return eventId != null && (pattern == null || pattern.matcher(eventId).matches());
  }

  private Pair<String, Prototype> getPrototype(String eventId, String model)
  {
    // A null lookup fails matchesModel, so ids without a prototype are skipped.
    Prototype prototype = callable.getDatagramPrototypeCache().lookupPrototype(eventId);
    return matchesModel(prototype, model) ? new Pair<String, Prototype>(eventId, prototype) : null;
  }
  
  private static boolean matchesModel(Prototype prototype, String model)
  {
    // With no model requested, every prototype found matches; otherwise the requested name is
    // compared with the prototype's model name through Utils.equalsNullSafe.
    return prototype != null && (model == null || Utils.equalsNullSafe(model, prototype.getModelName()));
  }

  private void addPrototypes(List<Pair<String, Prototype>> prototypes, Definition args, boolean isSystem,
      Pair<PrototypeModel, Boolean> modelSpec, RowSet result) throws Exception
  {
    // Sorts the caller's list in place before rows are emitted.
    prototypes.sort(PROTOTYPE_COMPARATOR);
    for(Pair<String, Prototype> prototypeSpec : prototypes)
    {
      // Keeps system rows out of the table when ALL is absent, whatever the list holds.
      if(!args.isAll && isSystem)
      {
        continue;
      }
      // typeSpec.first is the resolved payload type shown in the Semantic Type cell, and
      // typeSpec.second decides whether the row is kept.
      Pair<String, Boolean> typeSpec = checkSemanticType(modelSpec.second, args, prototypeSpec.first);
      if(typeSpec.second)
      {
        add(result, getValues(
            prototypeSpec.first,
            prototypeSpec.second,
            modelSpec.second,
            typeSpec.first,
            args.isAll,
            isSystem
            ).toArray());
      }
    }
  }

  private Pair<PrototypeModel, Boolean> checkModel(Definition args) throws Exception
  {
    PrototypeModel model = (args.model != null ? checkModel(args.model) : null);
    // The boolean records whether the chosen model carries a payload type; when it is false, a
    // TYPE option is rejected below.
    Pair<PrototypeModel, Boolean> result = new Pair<PrototypeModel, Boolean>(model, needSemanticType(model));
    if(!result.second && args.semanticType != null)
    {
      throw new Exception("Semantic type is applicable only to 'DataEvent', 'DeltaEvent' or 'OpaqueEvent' models.");
    }
    return result;
  }

  private Pair<String, Boolean> checkSemanticType(boolean withSemanticType, Definition args, String eventId) throws Exception
  {
    if(withSemanticType)
    {
      // The type's existence is checked once per prototype reaching this point, so with no
      // matching prototypes an unknown type yields an empty table instead of an exception.
      if(args.semanticType != null && !callable.getSemanticTypeCache().existsSemanticType(args.semanticType))
      {
        throw new Exception("Semantic type not found.");
      }
      // The cast expects prototypes of models needing a semantic type to be PayloadEvent
      // instances; a null payload class leaves payloadType null.
      Class payloadClass = ((PayloadEvent)getEventPrototype(eventId)).getPayloadClass();
      String payloadType = payloadClass != null ? skipNull(callable.getSemanticTypeCache().resolveSemanticClass(payloadClass)) : null;
      Pair<String, Boolean> result = new Pair<String, Boolean>(payloadType, false);
      checkPayload(args, payloadClass, payloadType, result);
      return result;
    }
    return new Pair<String, Boolean>(null, true);
  }

  private void checkPayload(Definition args, Class payloadClass, String payloadType, Pair<String, Boolean> result) throws Exception
  {
    // Without TYPE every payload is accepted; with it, a plain match needs the payload's own
    // semantic name to equal it, e.g. type TestType keeps a DataEvent whose payload resolves to
    // TestType and drops one resolving to anything else or to null.
    if(args.semanticType != null)
    {
      if(!args.isNested)
      {
        result.second = args.semanticType.equals(payloadType);
      }
      else
      {
        checkNestedPayload(args, payloadClass, result);
      }
    }
    else
    {
      result.second = true;
    }
  }

  private void checkNestedPayload(final Definition args, Class payloadClass, final Pair<String, Boolean> result)
  {
    // Any exception from building or walking the graph is caught here, leaving result.second false
    // so the prototype is omitted and the listing continues.
    try
    {
      // Walks the payload class's type graph and sets the flag as soon as a node's raw class
      // resolves to the requested semantic type; visit returns false at that point and true for
      // every other node.
      callable.getTypeAnalyzerFactory().createTypeAnalyzer().getTypeGraph(payloadClass).traverse(
          new TypeGraphVisitor()
          {
            @Override
            public boolean visit(TypeGraph node, int level) throws TypeAnalyzerException
            {
              Class nestedClass = TypeAnalyzer.getRawClass(node.getType());
              if(nestedClass != null &&
                 args.semanticType.equals(callable.getSemanticTypeCache().resolveSemanticClass(nestedClass)))
              {
                result.second = true;
                return false;
              }
              return true;
            }

            @Override
            public void afterChildrenVisit(TypeGraph node, int level) throws TypeAnalyzerException
            {
              //do nothing
            }
          });
    }
    catch(Exception e)
    {
      //ignore
    }
  }

  private List<String> getValues(String eventId, Prototype prototype, boolean withType, String semanticType, boolean needAll, boolean isSystem)
      throws Exception
  {
    // Builds one row's cells in column order: the id wrapped by StringUtils.wrapEventId, the
    // model, an optional semantic type, an optional system flag, then the global and valid flags
    // as strings.
    List<String> result = new ArrayList<String>(Arrays.asList(
      StringUtils.wrapEventId(eventId),
      prototype.getModelName()
    ));
    // These conditions must match those in createResultDescriptor, or cells shift under the wrong
    // headers; e.g. with ALL but no type the row has five cells: id, model, system, global, valid.
    if(withType)
    {
      result.add(semanticType);
    }
    if(needAll)
    {
      result.add(Boolean.toString(isSystem));
    }
    result.add(Boolean.toString(callable.getDatagramPrototypeFactory().isPrototypeGlobal(eventId)));
    result.add(Boolean.toString(prototype.isValid()));
    return result;
  }

  private static RowMetaData createResultDescriptor(boolean withSemanticType, boolean isAll)
  {
    // The column count ranges from four (no type, no ALL) to six (both).
    RowMetaData result = new RowMetaData();
    addColumn(result, "Event Id");
    addColumn(result, "Model");
    if(withSemanticType)
    {
      addColumn(result, "Semantic Type");
    }
    if(isAll)
    {
      addColumn(result, "System");
    }
    addColumn(result, "Global");
    addColumn(result, "Valid");
    return result;
  }
}
