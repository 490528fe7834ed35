/*
 * Gathers Swagger model definitions into a map of simplified models and renders one SDO create or
 * alter command per model. Import starts from all definitions or from a single reference. It
 * converts each property to an SDO type string, records the definition names the model references,
 * and then recursively imports those. The map is both the result store and the visited set for
 * that recursion. Command generation orders the models by a topological sort of their reference
 * graph. Create commands also write the namespace, archive and package, so the three setters must
 * be called first.
 */
package com.alvitra.sef.network.http.server.swagger.importer;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;
import org.codehaus.plexus.util.dag.DAG;
import org.codehaus.plexus.util.dag.TopologicalSorter;

import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.RefModel;
import io.swagger.models.Swagger;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SwaggerImporterTypeCache {

  private final Swagger swagger;
  private final SwaggerImporter.ModelNamesRewriter rewriter;

  /**
   * Name is the Swagger definition key, not the rewritten name. References hold simple ref names
   * in field order and can repeat when several fields point to the same model.
   */
  public static class SwaggerSdoModel {
    private String name;
    private List<String> references = new ArrayList<>();
    private List<SwaggerSdoModelField> fields = new ArrayList<>();

    public SwaggerSdoModel(String name) {
      this.name = name;
    }
  }

  /**
   * Type is the SDO type text produced by resolvePropertyType, for example "list(int)" or a
   * rewritten model name.
   */
  public static class SwaggerSdoModelField {
    private String name;
    private String type;

    public SwaggerSdoModelField(String name, String type) {
      this.name = name;
      this.type = type;
    }
  }

  /**
   * Keyed by the original definition name, which is also the form stored in references, so lookups
   * during import and sorting match.
   */
  private final Map<String, SwaggerSdoModel> swaggerSdoModelsMap = new HashMap<>();
  private String namespace;
  private String packageName;
  private boolean addPackage;
  private String archiveName;
  private boolean addArchive;

  public SwaggerImporterTypeCache(Swagger swagger, SwaggerImporter.ModelNamesRewriter rewriter) {
    this.swagger = swagger;
    this.rewriter = rewriter;
  }

  public void importModels() {
    for (Map.Entry<String, Model> entry : swagger.getDefinitions().entrySet())
      importModel(entry.getKey(), entry.getValue());
  }

  public void importModel(RefProperty refProperty) {
    importModel(refProperty.getSimpleRef());    
  }

  public void importModel(RefModel refModel) {
    importModel(refModel.getSimpleRef());    
  }

  /**
   * Returns false only when the name is not a definition. It returns true even when the definition
   * is not a ModelImpl and nothing is stored.
   */
  public boolean importModel(String ref) {
    Model model = swagger.getDefinitions().get(ref);
    if (model != null) {
      importModel(ref, model);
      return true;
    }

    return false;
  }

  /**
   * Only plain ModelImpl definitions are imported; any other Model subtype is skipped without a
   * message.
   */
  private void importModel(String name, Model model) {
    if (model instanceof ModelImpl)
      importModelImpl(name, (ModelImpl) model);
  }  

  private void importModelImpl(String name, ModelImpl model) {
    // The early return ends recursion on models already seen, including cycles, and stops a second
    // import from duplicating fields.
    if (swaggerSdoModelsMap.containsKey(name))
      return;

    SwaggerSdoModel swaggerSdoModel = new SwaggerSdoModel(name);

    for (Map.Entry<String, Property> entry : model.getProperties().entrySet()) {
      Property property = entry.getValue();
      // As a side effect, each ref found in this property, including refs nested in array items,
      // is appended to the model's references.
      String type = resolvePropertyType(property, swaggerSdoModel.references, rewriter);

      swaggerSdoModel.fields.add(new SwaggerSdoModelField(entry.getKey(), type));
    }

    // Registered before the references are imported so that cyclic references terminate
    swaggerSdoModelsMap.put(swaggerSdoModel.name, swaggerSdoModel);

    // Each reference is looked up by name, so refs missing from the definitions are ignored here.
    for (String reference : swaggerSdoModel.references)
      importModel(reference);
  }

  /**
   * Maps a Swagger type and format to an SDO type string and falls back to "object" when the type
   * is unknown. Refs are added to dependencies only when it is non-null. A missing format does not
   * match any branch. For example, an integer with no format gives "long" and a number with no
   * format gives "double", and both log an error.
   */
  public static String resolvePropertyType(Property property, List<String> dependencies,
      SwaggerImporter.ModelNamesRewriter rewriter) {
    String type = "object";
    if ("integer".equalsIgnoreCase(property.getType())) {
      type = "long";
      if ("int32".equalsIgnoreCase(property.getFormat())) {
        type = "int";
      } else if ("int64".equalsIgnoreCase(property.getFormat())) {
        type = "long";
      } else {
        Trace.logError(SwaggerImporterTypeCache.class,
            "Unknown property format '" + property.getFormat() + "' of type '" + property.getType() + "'.");
      }
    } else if ("number".equalsIgnoreCase(property.getType())) {
      type = "double";
      if ("float".equalsIgnoreCase(property.getFormat())) {
        type = "float";
      } else if ("double".equalsIgnoreCase(property.getFormat())) {
        type = "double";
      } else {
        Trace.logError(SwaggerImporterTypeCache.class,
            "Unknown property format '" + property.getFormat() + "' of type '" + property.getType() + "'.");
      }
    } else if ("string".equalsIgnoreCase(property.getType())) {
      type = "string";
      if ("byte".equalsIgnoreCase(property.getFormat())) {
        type = "string";
      } else if ("binary".equalsIgnoreCase(property.getFormat())) {
        type = "byte[]";
      } else if ("string".equalsIgnoreCase(property.getFormat()) || "".equalsIgnoreCase(property.getFormat()) || "password".equalsIgnoreCase(property.getFormat())) {
        type = "string";
      } else if ("date".equalsIgnoreCase(property.getFormat())) {
        type = "SqlDate";
      } else if ("date-time".equalsIgnoreCase(property.getFormat())) {
        type = "date";
      } else {
        Trace.logError(SwaggerImporterTypeCache.class,
            "Unknown property format '" + property.getFormat() + "' of type '" + property.getType() + "'.");
      }
    } else if ("boolean".equalsIgnoreCase(property.getType())) {
      type = "boolean";
    } else if ("array".equalsIgnoreCase(property.getType())) {
      // Arrays recurse on the item property, so an array of int32 arrays gives "list(list(int))".
      String itemType = resolvePropertyType(((ArrayProperty) property).getItems(), dependencies, rewriter);
      type = "list(" + itemType + ")";
    } else if ("ref".equalsIgnoreCase(property.getType())) {
      // The emitted type uses the rewritten name, while the dependency keeps the raw simple ref so
      // that it matches the definition keys.
      type = rewriter.rewrite(((RefProperty) property).getSimpleRef());
      if (dependencies != null)
        dependencies.add(((RefProperty) property).getSimpleRef());
    } else if (property instanceof MapProperty) {
      // The key is always string. The value part is the map property's own type lowercased; the
      // value schema is not inspected.
      type = "map(string, " + property.getType().toLowerCase() + ")";
    } else {
      Trace.logError(SwaggerImporterTypeCache.class,
          "Unknown property ' of type '" + property.getType() + "' and format '" + property.getFormat() + "'.");
    }
    return type;
  }

  /**
   * Get SDO create commands per Swagger model.
   * @param alter Should SDO be altered (namespace, archive and package will not be added if true).
   * @return Per Swagger model
   * @throws SwaggerBuilderException
   */
  public Map<String, String> getSwaggerSdoModelsCommands(boolean alter) throws SwaggerBuilderException {

    // Models come first in the sorter's order. Models that neither reference nor are referenced by
    // another model come after them.
    List<SwaggerSdoModel> swaggerSdoModels = getTopologyOrderedModels(swaggerSdoModelsMap);

    Map<String, String> result = new LinkedHashMap<>();
    for (SwaggerSdoModel swaggerSdoModel : swaggerSdoModels) {
      StringBuilder builder = new StringBuilder();

      String action = alter ? "alter" : "create";

      // The command header uses the rewritten name, while the result map below is keyed by the
      // original name.
      builder.append(action + " sdo " + rewriter.rewrite(swaggerSdoModel.name)).append("\n");

      builder.append("  as\n");
      builder.append("  {\n");
      for (SwaggerSdoModelField field : swaggerSdoModel.fields) {
        String name = field.name;

        // Field names containing '-', ':' or a space get a camel-cased identifier, and the
        // original text is kept as an alias.
        if (StringUtils.containsAny(field.name, '-',':', ' ')) {
          String aliasName =  com.alvitra.lib.utils.StringUtils.toCamelCase(field.name, false, '-', ':', ' ');
          name = aliasName + " alias '" + field.name + "'";
        }

        builder.append("    " + field.type + " " + name + ";\n");
      }

      builder.append("  }\n");

      // Alter commands leave these out. The add flags choose between the "add" and "replace"
      // keywords.
      if (!alter) {
        builder.append("  namespace ").append(namespace).append("\n");
        builder.append(addArchive ? "  add " : "  replace ").append("archive ").append(archiveName).append("\n");
        builder.append(addPackage ? "  add " : "  replace ").append("package ").append(packageName).append("\n");
      }

      // LinkedHashMap keeps the sorted order for callers that iterate the result.
      result.put(swaggerSdoModel.name, builder.toString());
    }

    return result;
  }

  /**
   * Get SDO create commands per Swagger model.
   * @return Per Swagger model
   * @throws SwaggerBuilderException
   */
  public Map<String, String> getSwaggerSdoModelsCommands() throws SwaggerBuilderException {
    return getSwaggerSdoModelsCommands(false);
  }

  /**
   * Adds an edge from each model to every model it references. The DAG rejects an edge that would
   * close a cycle. Any exception from building or sorting the graph is rethrown as
   * SwaggerBuilderException that carries only the message.
   */
  public List<SwaggerSdoModel> getTopologyOrderedModels(Map<String, SwaggerSdoModel> swaggerSdoModels)
      throws SwaggerBuilderException {

    try {
      DAG dag = new DAG();
      for (SwaggerSdoModel model : swaggerSdoModels.values()) {
        for (String refModelName : model.references) {
          dag.addEdge(model.name, refModelName);
        }
      }

      List<String> sortedModelNames = TopologicalSorter.sort(dag);

      List<SwaggerSdoModel> res = new LinkedList<>();
      for (String modelName : sortedModelNames) {
        res.add(swaggerSdoModels.get(modelName));
      }

      // Models with no edges never become vertices, so they are appended here in map iteration
      // order.
      for (String modelName : swaggerSdoModels.keySet()) {
        if (!sortedModelNames.contains(modelName)) {
          res.add(swaggerSdoModels.get(modelName));
        }
      }
      return res;
    } catch (Exception e) {
      throw new SwaggerBuilderException(e.getMessage());
    }
  }

  private Set<String> getAllReferences(SwaggerSdoModel m, Set<String> set) {
    if (m == null) {
      return set;
    }

    set.addAll(m.references);
    for (String reference : m.references) {
      if (!set.contains(reference)) {
        getAllReferences(swaggerSdoModelsMap.get(reference), set);
      }
    }

    set.remove(m.name);

    return set;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  /**
   * When addPackage is true the command says "add package", otherwise "replace package".
   */
  public void setPackage(String packageName, boolean addPackage) {
    this.packageName = packageName;
    this.addPackage = addPackage;
  }

  /**
   * When addArchive is true the command says "add archive", otherwise "replace archive".
   */
  public void setArchive(String archiveName, boolean addArchive) {
    this.archiveName = archiveName;
    this.addArchive = addArchive;
  }

  public SwaggerImporter.ModelNamesRewriter getRewriter() {
    return rewriter;
  }
}
