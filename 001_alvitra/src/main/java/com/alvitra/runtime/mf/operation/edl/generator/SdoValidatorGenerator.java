/*
 * Builds the source of a validator class for one generated data class, and can try it out on a
 * default instance of that class. Each addField call appends checks to the body of
 * validateInternal. Every check is wrapped so that its failure is merged into a shared
 * validationException field and the remaining checks still run. The finish method appends the
 * choice checks and the final throw, and adds the public validate(Object) entry point. It must be
 * called after the last field is added and before validate, which reflectively calls that entry
 * point on classes loaded from byte code in memory.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import com.alvitra.Trace;
import com.alvitra.lib.loader.FabricClassLoaderInMemory;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.runtime.mf.operation.edl.EDLException;
import com.alvitra.runtime.mf.operation.edl.EnumDataField;
import com.alvitra.runtime.mf.operation.edl.ListDataField;
import com.alvitra.runtime.mf.operation.edl.MapDataField;
import com.alvitra.runtime.mf.operation.edl.SdoUtils;
import com.alvitra.sdo.excp.ValidationError;
import com.alvitra.sdo.excp.ValidationException;
import com.alvitra.sdo.validation.FieldValidationException;
import com.alvitra.sdo.validation.ValidationUtils;
import com.alvitra.sdo.validation.Validator;
import com.alvitra.sef.evtrigger.function.types.EnumType;
import com.alvitra.sef.evtrigger.function.types.SemanticTypeType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SdoValidatorGenerator extends AbstractSdoGenerator
{
  /**
   * Full name of the class being validated; it is used as the argument type of validateInternal,
   * in the instanceof check and in merged error messages.
   */
  protected String                    validatedClassFullName;
  protected SdoMethod                 validationMethod;
  /**
   * When true, finish also adds checks that at most one of the added fields is non-null.
   */
  protected boolean                   isChoice        = false;
  /**
   * Records field names in the order they are added; the choice checks run in this order.
   */
  protected List<String>              fieldNames      = new ArrayList<String>();

  private SdoValidatorGenerator(SdoCompiler sdoCompiler, String packageName, String className, String validatedClassFullName)
  {
    super(sdoCompiler, packageName, className);
    this.validatedClassFullName = validatedClassFullName;
    // The generated class implements Validator and holds the exception gathered during one run.
    getSdoClass().setInterfaces(new String[]
    { Validator.class.getName() });
    addField(new SdoField(ValidationException.class.getName(), "validationException", "null"));

    validationMethod = new SdoMethod("void", "validateInternal");
    // Both generated methods are synchronized because validationException and notNullFieldName are
    // instance fields that each run resets and fills.
    validationMethod.setSynchronized(true);
    validationMethod.addArgument(validatedClassFullName, "object");
    validationMethod.addThrowsException(ValidationException.class.getName());
    // A null object passes validation, and clearing the exception first keeps errors from an
    // earlier run on the same instance out of this run.
    validationMethod.appendToBody("if (object == null) return;\n");
    validationMethod.appendToBody("validationException = null;\n");
    addMethod(validationMethod);
  }

  public static SdoValidatorGenerator create(SdoCompiler sdoCompiler, String packageName, String className)
  {
    // A null package is treated as the default package, so no leading dot is added to the
    // validated class name.
    if (packageName == null)
    {
      packageName = "";
    }
    String validatedClassFullName = className;
    if (packageName.length() > 0)
    {
      validatedClassFullName = packageName + "." + className;
    }
    // The validator keeps the simple class name but is placed in the package that SdoUtils derives
    // from the data class's package.
    packageName = SdoUtils.getValidatorPackageName(packageName);
    return new SdoValidatorGenerator(sdoCompiler, packageName, className, validatedClassFullName);
  }

  public static SdoValidatorGenerator create(SdoCompiler sdoCompiler, String fullClassName)
  {
    String packageName = "";
    int pos;
    // Splits at the last dot: "com.x.Order" gives package "com.x" and class "Order"; a name with
    // no dot keeps the empty package.
    if ((pos = fullClassName.lastIndexOf('.')) != -1)
    {
      packageName = fullClassName.substring(0, pos);
      fullClassName = fullClassName.substring(pos + 1);
    }
    return create(sdoCompiler, packageName, fullClassName);
  }

  public void addField(DataField dataField) throws EDLException
  {
    // The name is recorded even when the field adds no checks, so it still takes part in choice
    // validation.
    fieldNames.add(dataField.getName());
    if (dataField.isNotNull())
    {
      // The not-null check comes before any type-specific check for the same field.
      addValidationMethod("validateNotNull(\"" + dataField.getName() + "\", object." + getGetterForField(dataField.getName()) + "());");
    }
    // Map and enum fields get only their own checks; every other kind, lists included, goes
    // through addSimpleField.
    if (dataField instanceof MapDataField)
    {
      addMapField((MapDataField) dataField);
    }
    else if (dataField instanceof EnumDataField)
    {
      addEnumField((EnumDataField) dataField);
    }
    else
    {
      addSimpleField(dataField);
    }
  }

  public void addSimpleField(DataField field) throws EDLException
  {
    Type<?> type = field.getType();
    if (type instanceof SemanticTypeType)
    {
      // Semantic-type fields are checked against the generated Java class of that type, passed as
      // a class literal.
      addValidationMethod("validate(\"" + field.getName() + "\", object." + getGetterForField(field.getName()) + "(), " + type.getJavaClassName() + ".class);");
    }

    if (field.getDomainName() != null)
    {
      addValidationMethod("validateInNamedDomain(\"" + field.getName() + "\", object." + getGetterForField(field.getName()) + "(), \"" + field.getDomainName() + "\");");
    }

    if (field.getRangeName() != null)
    {
      addValidationMethod("validateInNamedRange(\"" + field.getName() + "\", object." + getGetterForField(field.getName()) + "(), \"" + field.getRangeName() + "\");");
    }

    // Allowed values are turned into Java initializer expressions and added to a list field that
    // the generated constructor fills; a value with no initializer is skipped.
    if (field.getDomainValues() != null && field.getDomainValues().size() > 0)
    {
      String diomainFieldName = field.getName() + "DomainValues";
      addField(new SdoField("java.util.List", diomainFieldName, "new java.util.ArrayList()"));
      for (String value : field.getDomainValues())
      {
        String strValue = type.getDefaultObjectInitializer(value);
        if (strValue != null)
        {
          getSdoConstructor().appendToBody(diomainFieldName + ".add(" + strValue + ");\n");
        }
      }
      addValidationMethod("validateInDomain(\"" + field.getName() + "\", object." + getGetterForField(field.getName()) + "(), " + diomainFieldName + ");");
    }

    if (field.getRangeValues() != null && field.getRangeValues().size() > 0)
    {
      // Each range becomes a (from, to) entry in a generated list; a range is dropped if either
      // bound has no initializer.
      String diomainFieldName = field.getName() + "RangeValues";
      addField(new SdoField("java.util.List", diomainFieldName, "new java.util.ArrayList()"));
      for (Map.Entry<String, String> val : field.getRangeValues())
      {
        String strFrom = type.getDefaultObjectInitializer(val.getKey());
        String strTo = type.getDefaultObjectInitializer(val.getValue());
        if (strFrom != null && strTo != null)
        {
          getSdoConstructor().appendToBody(
              diomainFieldName + ".add(new java.util.AbstractMap.SimpleEntry(" + strFrom + "," + strTo + "));\n");
        }
      }
      addValidationMethod("validateInRange(\"" + field.getName() + "\", object." + getGetterForField(field.getName()) + "(), " + diomainFieldName + ");");
    }

    if (field.getRegexp() != null)
    {
      String diomainFieldName = field.getName() + "Regexp";
      addField(new SdoField("java.util.regex.Pattern", diomainFieldName));
      // The regular expression is compiled once in the generated constructor rather than on every
      // validation.
      getSdoConstructor().appendToBody(diomainFieldName + " = java.util.regex.Pattern.compile(\"" + field.getRegexp() + "\");\n");
      addValidationMethod("validateRegexp(\"" + field.getName() + "\", object." + getGetterForField(field.getName()) + "(), " + diomainFieldName + ");");
    }

    if (field.getLength() != null)
    {
      try
      {
        addValidationMethod("validateLength(\"" + field.getName() + "\", object." + getGetterForField(field.getName()) + "(), " + field.getLength() + ");");
      }
      catch (NumberFormatException e)
      {
        Trace.logException(this, e, false);
      }
    }
    // Precision is checked first on the field itself, and then, for a list, on its element
    // definition.
    addPrecisionValidation(field, null);
    if (field instanceof ListDataField)
    {
      ListDataField listField = (ListDataField) field;
      // The element's precision is checked through the list field's getter, since the element has
      // no getter of its own.
      addPrecisionValidation(listField.getElementDataField(), listField.getName());
    }
    if (field.getEnumName() != null)
    {
      // An enum name must resolve in the runtime semantic type cache at generation time, otherwise
      // generation stops with an EDLException.
      SemanticType enumType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType(field.getEnumName());
      if (enumType == null)
      {
        throw new EDLException("Semantic type '" + field.getEnumName() + "' not found.");
      }
      addValidationMethod("validateEnum(\"" + field.getName() + "\", object." + getGetterForField(field.getName()) + "(), " + enumType.getClassName() + ".class);");
    }
  }

  private void addPrecisionValidation(DataField field, String fieldName)
  {
    if (field.getPrecision() != null)
    {
      try
      {
        // Scale defaults to zero; a list "amounts" with element precision 10 and scale 2 produces
        // validatePrecisionAndScale("amounts", object.getAmounts(), 10, 2).
        Integer scale = field.getScale() != null ? field.getScale().intValue() : 0;
        if (fieldName == null)
        {
          fieldName = field.getName();
        }
        addValidationMethod("validatePrecisionAndScale(\"" + fieldName + "\", object." + getGetterForField(fieldName) + "(), " + field.getPrecision() + ", " + scale + ");");
      }
      catch (NumberFormatException e)
      {
        Trace.logException(this, e, false);
      }
    }
  }

  public void addEnumField(EnumDataField field) throws EDLException
  {
    EnumType type = (EnumType) field.getType();
    // Enums that are not user-defined get no generated check.
    if (!type.isUserDefinedEnum())
    {
      return;
    }
    addValidationMethod("validateEnum(\"" + field.getName() + "\", " + getObjectGetterForField(field) + ", " + type.getSemanticTypeClassName() + ".class);");
  }

  public void addMapField(MapDataField field) throws EDLException
  {
    Type<?> valueType = field.getValueType();
    // Only maps whose value type is a semantic type get a check.
    if (valueType instanceof SemanticTypeType)
    {
      addValidationMethod("validate(\"" + field.getName() + "\", object." + getGetterForField(field.getName()) + "(), null, " + valueType.getJavaClassName() + ".class);");
    }
  }

  protected String getObjectGetterForField(DataField field)
  {
    return "object." + getGetterForField(field.getName()) + "()";
  }

  public void finish()
  {
    // Choice checks are appended after all the field checks, and the final throw comes after them,
    // so every gathered error is reported at once.
    addChoiceValidation();
    validationMethod.appendToBody("if (validationException != null) throw validationException;");
    SdoMethod method = new SdoMethod("void", "validate");
    method.setSynchronized(true);
    method.addArgument("Object", "object");
    method.addThrowsException(ValidationException.class.getName());
    // The generated entry point accepts any object, rejects a null or a wrong class before the
    // cast, and hands off to validateInternal.
    method.appendToBody("   if (object == null) return;\n" + "   if (!(object instanceof " + validatedClassFullName
        + "))\n" + "       throw new com.alvitra.sdo.excp.ValidationException(com.alvitra.sdo.ErrorCodes.SDO_VALIDATION_FAILED, \n"
        + "         \"Wrong class passed for validation, expecting '" + validatedClassFullName
        + "', instead of '\" + object.getClass().getName() + \"'\");\n   validateInternal((" + validatedClassFullName
        + ")object);\n");
    addMethod(method);
  }

  public void addChoiceValidation()
  {
    if (!isChoice())
    {
      return;
    }
    // Add field
    addField(new SdoField(String.class.getName(), "notNullFieldName", "null"));
    // Reset on every validation run, the validator instance may be reused
    validationMethod.appendToBody("notNullFieldName = null;\n");
    for (String fieldName : fieldNames)
    {
      // Each non-null field either records its name or, if another field was already recorded,
      // reaches the else branch, which is the wrapped throw below.
      validationMethod.appendToBody("if (object." + getGetterForField(fieldName) + "() != null ){\n" + "   if (notNullFieldName == null)\n" + "     notNullFieldName = \""
          + fieldName + "\";\n" + "   else\n");
      // The thrown FieldValidationException is caught by the wrapper and merged, so extra non-null
      // fields are reported together with the other errors.
      addValidationCode("throw new " + FieldValidationException.class.getName() + "(\"" + fieldName
          + "\", \"This field cannot be not null because there is already exists not null field '\"" + "+ notNullFieldName " + "+ \"'. "
          + "Choice doesn't allow more then one not null fields.\");");
      validationMethod.appendToBody("}\n");
    }
  }

  /**
   * Prefixes the code with the ValidationUtils class name and wraps it into a
   * try-catch clause.
   */
  protected void addValidationMethod(String code)
  {
    addValidationCode(ValidationUtils.class.getName() + "." + code);
  }

  protected void addValidationCode(String code)
  {
    // Any exception from a check is merged into validationException under the validated class
    // name, so later checks still run.
    validationMethod.appendToBody("try {" + code + " }catch(Exception e){validationException=" + ValidationUtils.class.getName() + ".mergeExceptions(validationException, e, \""
        + validatedClassFullName + "\");}\n");
  }

  public void validate(Map<String, byte[]> validatedClasses, AbstractDSLOperation.FeedbackInvoker feedbackInvoker)
      throws EDLException
  {
    if (feedbackInvoker != null)
    {
      feedbackInvoker.addFeedback("Validating SDO...");
    }
    // A fresh in-memory loader that delegates to the compiler's class loader keeps these test
    // classes separate, and the finally block removes them again.
    FabricClassLoaderInMemory cloader = new FabricClassLoaderInMemory(sdoCompiler.getClassLoader());
    try
    {
      cloader.addClasses(validatedClasses);
      cloader.addClasses(getByteCodeWithClassNames());
      Class<?> validatorClass = ClassUtils.loadClass(getSdoClass().getFullClassName(), cloader);
      Class<?> validatatedClass = ClassUtils.loadClass(validatedClassFullName, cloader);
      // Both classes need public no-argument constructors; the validator is run on a freshly
      // built, unset data object.
      Object validator = validatorClass.newInstance();
      Object validatated = validatatedClass.newInstance();
      Method init = validatorClass.getDeclaredMethod("validate", Object.class);
      // Reflection wraps anything the validator throws, so all validation outcomes arrive as
      // InvocationTargetException.
      init.invoke(validator, validatated);
    }
    catch (InvocationTargetException ie)
    {
      if (ie.getTargetException() == null)
      {
        throw new EDLException(ie.getMessage());
      }
      else if (!(ie.getTargetException() instanceof ValidationException))
      {
        throw new EDLException(ie.getTargetException().getMessage());
      }
      ValidationException ve = (ValidationException) ie.getTargetException();
      // The message lists each validation error as "name : value" on its own line.
      String message = "" + ve.getMessage() + "\n";
      for (ValidationError err : ve.getErrors())
      {
        message += err.name + " : " + err.value + "\n";
      }
      // Without a feedback channel, validation errors stop the process; with one, they are
      // reported and the method goes on to report OK.
      if (feedbackInvoker == null)
      {
        throw new EDLException(message);
      }
      feedbackInvoker.addFeedback(message);
    }
    catch (EDLException ee)
    {
      // EDLExceptions pass through unchanged so the generic handler below does not wrap them
      // again.
      throw ee;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new EDLException("Compilation failed, internal error: " + e.toString());
    }
    finally
    {
      cloader.removeClasses(validatedClasses.keySet());
      cloader.removeClasses(getByteCodeWithClassNames().keySet());
    }
    if (feedbackInvoker != null)
    {
      feedbackInvoker.addOK();
    }
  }
  public boolean isChoice()
  {
    return isChoice;
  }

  public void setIsChoice(boolean isChoice)
  {
    this.isChoice = isChoice;
  }
}
