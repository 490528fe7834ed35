/*
 * Builds a row set that describes the instance fields of a semantic type class, with one row per
 * field and eleven columns for name, type, default, constraints and description, all read from
 * field annotations. describe either lists every non-static, non-synthetic field of the given
 * class, or resolves a dotted entity path to a nested type through the SDR manager and lists that
 * type's fields or the one named field. addEntity reads the constraint annotations and passes type
 * text and default value to getTypeDefinition. getTypeDefinition recurses one level for each
 * nested element type, reading SemanticType, then SemanticType1, then SemanticType2. getTypeName
 * adds precision and scale for fields that are not enums.
 */
package com.alvitra.runtime.mf.operation.type;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.mf.operation.edl.annotations.Default;
import com.alvitra.runtime.mf.operation.edl.annotations.Description;
import com.alvitra.runtime.mf.operation.edl.annotations.Domain;
import com.alvitra.runtime.mf.operation.edl.annotations.Implicit;
import com.alvitra.runtime.mf.operation.edl.annotations.ImplicitMap;
import com.alvitra.runtime.mf.operation.edl.annotations.Key;
import com.alvitra.runtime.mf.operation.edl.annotations.Length;
import com.alvitra.runtime.mf.operation.edl.annotations.NotNull;
import com.alvitra.runtime.mf.operation.edl.annotations.Offset;
import com.alvitra.runtime.mf.operation.edl.annotations.Precision;
import com.alvitra.runtime.mf.operation.edl.annotations.Range;
import com.alvitra.runtime.mf.operation.edl.annotations.Regexp;
import com.alvitra.runtime.mf.operation.edl.annotations.Scale;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType1;
import com.alvitra.runtime.mf.operation.edl.annotations.SemanticType2;
import com.alvitra.runtime.mf.operation.edl.annotations.SuppressGenericType;
import com.alvitra.runtime.mf.operation.edl.annotations.Value;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sdrpath.ReferencePathException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.types.AbstractObjectType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SemanticTypeEntitiesDescriber
{
  /**
   * When true, describe ignores entity and lists every field of the class it is given.
   */
  private boolean entities;
  /**
   * Dotted entity path, read only when entities is false.
   */
  private String entity;
  private FabricContext context;

  public SemanticTypeEntitiesDescriber(boolean entities, String entity, FabricContext context)
  {
    this.entities = entities;
    this.entity = entity;
    this.context = context;
  }

  public RowSet describe(Class<?> clazz) throws Exception
  {
    RowSet result = new RowSet(createResultDescriptorForEntries());

    if (entities)
    {
      for (Field f : getAllFields(clazz))
        addEntity(result, f);
    }
    else
    {
      // The path is split at its last dot. For example, "a.b.c" gives entityName "c" and
      // parentSpath "//a/b", while "c" alone keeps parentSpath "//". "a." gives an empty
      // entityName, so every field of the type at "//a" is listed.
      int pos = entity.lastIndexOf('.');
      String parentSpath = "//";
      String entityName = entity;
      if (pos != -1)
      {
        // we need entity path specified without last name component
        entityName = entity.substring(pos + 1);
        parentSpath += entity.substring(0 , pos);
        parentSpath = parentSpath.replace('.','/');
      }

      try
      {
        // Resolves the type at the parent path relative to clazz; a bad path is turned into a
        // plain Exception that names the whole entity path.
        clazz = context.getSDRManagerFactory().createManager().getTypeAtPath(parentSpath, clazz);
      }
      catch (ReferencePathException e)
      {
        throw new Exception("Entity with path '" + entity + "' doesn't exist.");
      }

      if (entityName.length() == 0)
      {
        // return all
        for (Field f : getAllFields(clazz))
          addEntity(result, f);
      }
      else
      {
        // get last component
        final String finalEntityName = entityName;
        // Matches the last path component against field names; no match raises an exception rather
        // than returning an empty row set.
        Field f = getAllFields(clazz).stream().filter(ff -> ff.getName().equals(finalEntityName)).findAny().orElse(null);

        if (f != null)
          addEntity(result, f);
        else
          throw new Exception("Entity with path '" + entity + "' does not exist.");
      }
    }

    return result;
  }

  /**
   * Builds one row and adds it only after every column is set. A SQLException or RowException is
   * logged and that field's row is dropped, so describe still returns the rows for the other
   * fields.
   */
  private void addEntity(RowSet result, Field f)
  {
    Row row = result.newRow();

    try
    {
      TriggerFunctionParserContextImpl parserContext = new TriggerFunctionParserContextImpl(context);
      // get type into language representation
      Type<?> type = TypeFactory.resolveFieldType(f, parserContext);

      // Every column starts with a non-null default ("" or "false"), so absent annotations produce
      // blank cells rather than nulls.
      String name = f.getName();
      String typeS = "";
      String defaultValue = "";
      String notNull = "false";
      String length = "";
      String range = "";
      String domain = "";
      String matches = "";
      String isEnum = "false";
      String offset = "";
      String description = "";

      if (f.getAnnotation(NotNull.class) != null)
        notNull = "true";

      Length lengthAnnotation = f.getAnnotation(Length.class);
      if (lengthAnnotation != null)
        length = String.valueOf(lengthAnnotation.value());

      Regexp regexpAnnotation = f.getAnnotation(Regexp.class);
      if (regexpAnnotation != null)
        matches = regexpAnnotation.value();

      Offset offsetAnnotation = f.getAnnotation(Offset.class);
      // Shown as "begin - end"; for example, begin 0 and end 9 give "0 - 9".
      if (offsetAnnotation != null)
        offset = offsetAnnotation.begin() + " - " + offsetAnnotation.end();


      Description descriptionAnnotation = f.getAnnotation(Description.class);
      if (descriptionAnnotation != null)
        description = descriptionAnnotation.value();

      Domain domainAnnotation = f.getAnnotation(Domain.class);
      if (domainAnnotation != null)
      {
        // A named domain is shown as is; only an empty name falls back to the listed values, each
        // escaped by the field's type and joined by List.toString, as in "[e(v1), e(v2)]".
        domain = domainAnnotation.name();

        if (domain == null || domain.length() == 0)
        {
          List<String> domainList = new ArrayList<>();

          for (String v : domainAnnotation.values())
            domainList.add(type.escapeValue(v));

          domain = domainList.toString();
        }
      }

      Range rangeAnnotation = f.getAnnotation(Range.class);
      if (rangeAnnotation != null)
      {
        range = rangeAnnotation.name();

        if (range == null || range.length() == 0)
        {
          List<String> rangeList = new ArrayList<>();

          // startvalues[i] is paired with endvalues[i] by index. For example, starts {1, 10} and
          // ends {5, 20} give "[1 - 5, 10 - 20]" after escaping.
          for (int i = 0; i < rangeAnnotation.startvalues().length; i++)
          {
            rangeList.add(type.escapeValue(rangeAnnotation.startvalues()[i]) + " - " + type.escapeValue(rangeAnnotation.endvalues()[i]));
          }
          range = rangeList.toString();
        }
      }

      com.alvitra.runtime.mf.operation.edl.annotations.Enum enumAnnotation =
        f.getAnnotation(com.alvitra.runtime.mf.operation.edl.annotations.Enum.class);
      if (enumAnnotation != null)
        isEnum = "true";

      // Level 0 makes getTypeDefinition read the top-level SemanticType, Default, Implicit and
      // SuppressGenericType annotations.
      Pair<String, String> typesTuple = getTypeDefinition(f, f.getType(), parserContext, 0);

      typeS = typesTuple.first;
      defaultValue = typesTuple.second;

      // Enum is "true" when either the Enum annotation is present or the field's Java type is an
      // enum.
      if (f.getType().isEnum())
        isEnum = "true";

      // Column indices start at 1 and must follow the order set in
      // createResultDescriptorForEntries.
      row.setColumn(1, name);
      row.setColumn(2, typeS);
      row.setColumn(3, defaultValue);
      row.setColumn(4, notNull);
      row.setColumn(5, length);
      row.setColumn(6, range);
      row.setColumn(7, domain);
      row.setColumn(8, matches);
      row.setColumn(9, isEnum);
      row.setColumn(10, offset);
      row.setColumn(11, description);

      result.addToRowSet(row);
    }
    catch (SQLException | RowException e)
    {
      Trace.logException(this, e, true);
    }

  }

  /**
   * Returns a pair of (type text, default text). semanticLevel picks the annotation that describes
   * the element types: 0 reads SemanticType, 1 reads SemanticType1 and 2 reads SemanticType2, and
   * any other level leaves semanticTypes null. Default, Implicit and SuppressGenericType are read
   * only at level 0, so nested levels never carry defaults or suffixes.
   */
  private Pair<String, String> getTypeDefinition(Field f, Class<?> cls, TriggerFunctionParserContextImpl parserContext, int semanticLevel)
  {
    boolean implicit = false;
    boolean suppressGenericType = false;

    // here we can receive up to 3 semantic types
    String semanticTypes[] = null;
    Default defaultAnnotation = null;

    if (semanticLevel == 0)
    {
      defaultAnnotation = f.getAnnotation(Default.class);
      SemanticType stAnnotation = f.getAnnotation(SemanticType.class);

      // Slot 0 holds the key or element type name, slot 1 the map value type name and slot 2 the
      // namespace alias.
      if (stAnnotation != null)
        semanticTypes = new String[] { stAnnotation.type(), stAnnotation.type1(), stAnnotation.alias() };

      implicit = f.getAnnotation(Implicit.class) != null;
      suppressGenericType = f.getAnnotation(SuppressGenericType.class) != null;
    }
    else if (semanticLevel == 1)
    {
      SemanticType1 stAnnotation = f.getAnnotation(SemanticType1.class);

      if (stAnnotation != null)
        semanticTypes = new String[] { stAnnotation.type(), stAnnotation.type1(), stAnnotation.alias() };
    }
    else if (semanticLevel == 2)
    {
      SemanticType2 stAnnotation = f.getAnnotation(SemanticType2.class);

      if (stAnnotation != null)
        semanticTypes = new String[] { stAnnotation.type(), stAnnotation.type1(), stAnnotation.alias() };
    }

    String typeS = "";
    String defaultValue = "";
    Type<?> type = TypeFactory.resolveType(cls, parserContext);

    if (!cls.isArray() && !Collection.class.isAssignableFrom(cls))
    {
      if (Map.class.isAssignableFrom(cls))
      {
        typeS = "map(";

        ImplicitMap iMap = f.getAnnotation(ImplicitMap.class);

        // For a plain map, the key name comes from slot 0 and the value part comes from recursing
        // one level on the class of slot 1, which gives "map(<key>, <value>)". If this fails, the
        // error is logged and only "map(" plus any suffixes and ")" remain.
        if (iMap == null && semanticTypes != null)
        {
          try
          {
            Type<?> keyType = TypeFactory.resolveType(semanticTypes[0], parserContext);
            Type<?> valueType = TypeFactory.resolveType(semanticTypes[1], parserContext);

            typeS += getTypeName(null, keyType) + ", "
                       + getTypeDefinition(f, TypeFactory.resolveClass(valueType, parserContext), parserContext, semanticLevel + 1).first;
          }
          catch (Exception e)
          {
            Trace.logException(this, e, true);
          }
        }
        else if (iMap != null && semanticTypes != null)
        {
          // With ImplicitMap, slot 0 names an entry class whose public fields marked Key and Value
          // supply "<type> <name>" parts, as in "map(<entry>(<key>, <value>))". If several fields
          // carry the same marker, the last one wins.
          String key = null, value = null;

          try
          {
            Type<?> mapType = TypeFactory.resolveType(semanticTypes[0], parserContext);

            typeS += getTypeName(null, mapType) + "(";

            // The entry class is loaded through the context's system class loader chain, not
            // through this class's loader.
            Class<?> mapEntryClass = ClassUtils.loadClass(semanticTypes[0], context.getSystemClassLoaderChain());


            for (Field field : mapEntryClass.getFields())
            {
              if (field.getAnnotation(Key.class) != null)
              {
                Type<?> keyType = TypeFactory.resolveType(field.getType(), parserContext);
                key = getTypeName(field, keyType) + " " + field.getName();
              }

              if (field.getAnnotation(Value.class) != null)
              {
                Type<?> valueType = TypeFactory.resolveType(field.getType(), parserContext);
                value = getTypeName(field, valueType) + " " + field.getName();
              }
            }
          }
          catch (Exception e)
          {
            Trace.logException(this, e, true);
          }

          if (key != null)
            typeS += key;

          if (value != null)
            typeS += ", " + value;

          typeS += ")";
        }

        if (implicit)
          typeS += ", " + "xml-implicit-collection";

        if (suppressGenericType)
          typeS += ", " + "json-suppress-generic-type";

        typeS += ")";
        // The Default annotation is never applied to maps; their default is always the text "Empty
        // Map".
        defaultValue = "Empty Map";
      }
      else
      {
        // At levels above 0, defaultAnnotation is null, so nested scalar types get an empty
        // default.
        typeS = getTypeName(f, type);

        if (defaultAnnotation != null)
          defaultValue = defaultAnnotation.value();
      }

    }
    else
    {
      if (cls.isArray())
      {
        // resolve component type, we can have some annotations on it
        type = TypeFactory.resolveType(f.getType().getComponentType(), parserContext);
        typeS = getTypeName(f, type) + "[]";
      }
      else
      {
        // The list element type comes from slot 0 at the next level; an alias "ns" would give
        // "list(<element> alias ns)".
        typeS = "list(";

        // element type of the list comes from the first semantic type
        if (semanticTypes != null && semanticTypes[0] != null)
        {
          try
          {
            type = TypeFactory.resolveType(semanticTypes[0], parserContext);
            Class<?> ccls = TypeFactory.resolveClass(type, parserContext);
            typeS += getTypeDefinition(f, ccls, parserContext, semanticLevel + 1).first;
          }
          catch (ClassNotFoundException e)
          {
            Trace.logException(this, e, true);
          }
        }

        // namespace alias
        if (semanticTypes != null && semanticTypes[2] != null && semanticTypes[2].length() > 0)
          typeS += " alias " + semanticTypes[2];

        if (implicit)
          typeS += ", " + "xml-implicit-collection";

        if (suppressGenericType)
          typeS += ", " + "json-suppress-generic-type";

        typeS += ")";
      }

      // Default values are escaped by the current type, which is the element type for arrays and
      // for lists whose element resolved.
      if (defaultAnnotation != null && defaultAnnotation.values() != null)
      {
        List<String> defs = new ArrayList<>();

        for (String s : defaultAnnotation.values())
          defs.add(type.escapeValue(s));

        defaultValue = defs.toString();
      }
      else
      {
        // Without defaults, the fallback text depends on whether the field itself is an array.
        if (f.getType().isArray())
          defaultValue = "Null filled array";
        else
          defaultValue = "Empty List";
      }
    }

    return new Pair<String, String>(typeS, defaultValue);
  }

  /**
   * The column order here sets the setColumn indices 1 to 11 used in addEntity.
   */
  private RowMetaData createResultDescriptorForEntries()
  {
    RowMetaData result = new RowMetaData();

    AbstractDSLOperation.addColumn(result, "Element Name");
    AbstractDSLOperation.addColumn(result, "Type");
    AbstractDSLOperation.addColumn(result, "Default Value");
    AbstractDSLOperation.addColumn(result, "Not null");
    AbstractDSLOperation.addColumn(result, "Length");
    AbstractDSLOperation.addColumn(result, "Range");
    AbstractDSLOperation.addColumn(result, "Domain");
    AbstractDSLOperation.addColumn(result, "Matches");
    AbstractDSLOperation.addColumn(result, "Enum");
    AbstractDSLOperation.addColumn(result, "Offset");
    AbstractDSLOperation.addColumn(result, "Description");

    return result;
  }


  private List<Field> getAllFields(Class<?> cls)
  {
    // Drops static and synthetic fields, so constants and synthetic fields are not described as
    // entities.
    return ClassUtils.getAllFields(cls).stream().filter(f -> !f.isSynthetic() && !Modifier.isStatic(f.getModifiers())).collect(Collectors.toList());
  }

  /**
   * Object types return their bare name. Other types may take precision and scale from the field:
   * Precision 10 with Scale 2 gives "<name>(10,2)". Scale without Precision is ignored, and a null
   * field, as for a plain map key, gives the bare name.
   */
  protected String getTypeName(Field f, Type<?> t)
  {
    if (t instanceof AbstractObjectType)
      return t.getName();

    String typeS = t.getName();

    if (f != null)
    {
      if (!f.getType().isEnum())
      {
        Precision pa = f.getAnnotation(Precision.class);
        Scale sa = f.getAnnotation(Scale.class);

        if (pa != null)
        {
          typeS += "(" + pa.value();

          if (sa != null)
            typeS += "," + sa.value();

          typeS += ")";
        }
      }
    }

    return typeS;
  }

}
