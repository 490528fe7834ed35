package com.alvitra.runtime.mf.operation;

import com.alvitra.sef.FabricException;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Functions to support modifiers like:
 *
   PARAMETERS = (
        (TestParam = 7)
   )
 *
 */
public class SetParametersModifier extends Modifier {
  /*===========================================================================*\
  *                               STATIC METHODS                                *
  \*===========================================================================*/

  /**
   * Retrieves a set of parameters from the specified DSL statement with the specified parameter name. Each parameter of
   * the set corresponds to a property and its associated value.
   * <p>
   *
   * @param statement       The DSL statement from which to extract the parameter set.
   * @param parametersKey   The key for the parameter set.
   *
   * @return A map of the properties and their values.
   */
  public static Map<String,String> getValue(StatementValueList statement, String parametersKey)
  {
    // Defaults to the element keys "Name" and "Value", the same ones used by the default
    // constructor.
    return getValue (statement, parametersKey, "Name", "Value");
  }

  /**
   * Retrieves a set of parameters from the specified DSL statement with the specified parameter name. Each parameter of
   * the set corresponds to a property and its associated value.
   * <p>
   * <pre>
   *      TEST (KEY1 ABC, KEY2 DEF)
   * </pre>
   *
   * @param statement       The DSL statement from which to extract the parameter set.
   * @param parametersKey   The key for the parameter set.
   * @param nameKey         The key for the name element within the set.
   * @param valueKey        The key for the value element within the set.
   *
   * @return A map of the properties and their values.
   */
  public static Map<String,String> getValue(StatementValueList statement, String parametersKey, String nameKey, String valueKey)
  {
    // Each set element is expected to be a StatementValueList holding both a name parameter and a
    // value parameter.
    StatementSetValue parameters = statement.getSet(parametersKey);

    // If a name appears twice, the later value replaces the earlier one, so (A = 1), (A = 2) gives
    // A=2. An empty set gives an empty map. A null value makes Collectors.toMap throw
    // NullPointerException.
    return  IntStream.range(0, parameters.size())
                         .mapToObj(i -> (StatementValueList) parameters.getElement(i))
                         .collect(
                           Collectors.toMap(
                             p -> p.getParameter(nameKey).getValue(),
                             p -> p.getParameter(valueKey).getValue(),
                             (a, b) -> b
                           )
                         );
  }

  /*===========================================================================*\
  *                                CONSTRUCTORS                                 *
  \*===========================================================================*/

  public SetParametersModifier (String modifierName, String parametersKey) {
    // By default the modifier is required.
    this(modifierName, parametersKey, true);
  }

  public SetParametersModifier (String modifierName, String parametersKey, boolean required) {
    // Names are identifiers and values are strings, which matches the keys that the two-argument
    // getValue reads.
    this(modifierName, parametersKey, new IdentifierParameter("Name"), new StringParameter("Value"), required);
  }

  public SetParametersModifier (String modifierName,
                                String parametersKey,
                                AbstractParameter nameParam,
                                AbstractParameter valueParam,
                                boolean required)
  {
    super(modifierName, required);
    // Each set element has the form name = value, with "=" as the delimiter between the two parts.
    addParameter(
      new SetParameter(parametersKey, nameParam, valueParam)
        .setDelimiter(new Modifier("="))
    );
  }

  /*===========================================================================*\
  *                               PUBLIC METHODS                                *
  \*===========================================================================*/

  public static boolean getBoolean (String property, String value) throws Exception {
    // Only "true" or "false", in any case, is a boolean value.
    if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
      throw new FabricException("Invalid boolean value '" + value + "' for property '" + property + "'.");
    }
    return Boolean.parseBoolean(value);
  }

  public static int getInt (String property, String value) throws Exception{
    // A non-numeric value or one outside the int range, such as "3000000000", is rethrown as a
    // FabricException that names the property.
    try {return Integer.parseInt(value);} catch (Exception e) {
      throw new FabricException ("Invalid integer value '" + value + "' for property '" + property + "'.");
    }
  }

  public static long getLong (String property, String value) throws Exception{
    // A non-numeric value or one outside the long range is rethrown as a FabricException that
    // names the property.
    try {return Long.parseLong(value);} catch (Exception e) {
      throw new FabricException("Invalid long value '" + value + "' for property '" + property + "'.");
    }
  }

}
