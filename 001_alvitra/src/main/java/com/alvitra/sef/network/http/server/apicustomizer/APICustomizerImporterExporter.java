package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class APICustomizerImporterExporter {
  public enum ImportRulesMethod {
    REPLACE,
    MERGE
  }

  /**
   * Export API customization rules to JSON.
   */
  public static String exportToJson(APICustomizerConfiguration configuration,
      Set<String> includeRuleIds, Set<String> includeRuleTypes) throws APICustomizerException {
    // A null or empty filter set means no filtering on that field; type filters match the simple
    // class name, not the full class name.
    ArrayList<AbstractRule> rules = new ArrayList<>(configuration.listAllRules().stream()
        .filter(rule -> includeRuleIds == null || includeRuleIds.size() == 0 || includeRuleIds.contains(rule.getRuleId()))
        .filter(rule -> includeRuleTypes == null || includeRuleTypes.size() == 0 || includeRuleTypes.contains(rule.getClass().getSimpleName()))
        .collect(Collectors.toList()));
    try {
      return HTTPUtils.getJsonSerializerForJaxrx().withPrettyPrint(true).serialize(rules);
    } catch (SerializerException e) {
      throw new APICustomizerException("Failed to serialize rules.", e);
    }
  }

  /**
   * Imports API customization rules from JSON.
   */
  public static void importFromJson(APICustomizerConfiguration configuration, String json,
      ImportRulesMethod importRulesMethod) throws APICustomizerException {
    // Rules are first applied to a copy so that a failing rule throws before the real
    // configuration is touched.
    APICustomizerConfiguration newConfiguration = new APICustomizerConfiguration(configuration);

    if (importRulesMethod == ImportRulesMethod.REPLACE) {
      newConfiguration.clear();
    }

    try {
      List<AbstractRule> rules = HTTPUtils.getJsonSerializerForJaxrx().deserialize(ArrayList.class, json);

      // Try to import all rules into new configuration. If exception is thrown, new configuration will be discarded.
      for (AbstractRule rule : rules) {
        // Remove previous rule with same id (if exists).
        newConfiguration.removeRuleById(rule.getRuleId());
        // Removing the old rule before adding gives later rules precedence; with duplicate ids in
        // the input, the last one wins.
        newConfiguration.addRule(rule);
      }

      // The real configuration is cleared only after every rule has validated on the copy.
      if (importRulesMethod == ImportRulesMethod.REPLACE) {
        configuration.clear();
      }

      // Apply the rules to the actual configuration; they were already checked against the copy above.
      for (AbstractRule rule : rules) {
        // Remove previous rule with same id (if exists).
        configuration.removeRuleById(rule.getRuleId());

        // Each add is validated again here, so a failure at this point leaves the real
        // configuration partly updated.
        configuration.addRule(rule);
      }
    } catch (SerializerException e) {
      throw new APICustomizerException("Failed to serialize rules. " +
          Utils.formatExceptionWithUnrepeatedCauses(e));
    }
  }
}
