/*
 * Holds the parts of one Java method declaration and renders them as source text in getCode. The
 * argument and exception lists stay null until something is added to them, unless arguments are
 * passed in. The body is a buffer that callers extend piece by piece, so statements appear in the
 * order they were appended. Modifier text comes first from the parent class's getCode, and an
 * abstract method gets a semicolon instead of a body.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for representing a method declaration in java source code
 */
public class SdoMethod extends SdoCommon
{
  private String                          returnType;
  private String                          name;
  private StringBuilder                   body = new StringBuilder();
  private List<Map.Entry<String, String>> arguments;
  private List<String>                    throwsExceptions;

  public SdoMethod(String returnType, String name)
  {
    this(returnType, name, null);
  }
  public SdoMethod(String returnType, String name, List<Map.Entry<String, String>> arguments)
  {
    this.returnType = returnType;
    this.name = name;
    this.arguments = arguments;
    // Every method starts with the public modifier.
    setModifier("public");
  }

  public String getReturnType()
  {
    return returnType;
  }

  public String getName()
  {
    return name;
  }

  public String getBody()
  {
    // Returns the raw appended text inside braces, without the line breaks and indentation that
    // getCode adds.
    return "{" + body.toString() + "}";
  }

  public void addArgument(String type, String name)
  {
    if (arguments == null)
    {
      arguments = new ArrayList<Map.Entry<String, String>>();
    }
    arguments.add(new AbstractMap.SimpleEntry<String, String>(type, name));
  }

  public List<Map.Entry<String, String>> getArguments()
  {
    return arguments;
  }

  public void appendToBody(String src)
  {
    body.append(src);
  }

  public List<String> getThrowsExceptions()
  {
    return throwsExceptions;
  }

  public void addThrowsException(String exception)
  {
    if (throwsExceptions == null)
    {
      throwsExceptions = new ArrayList<String>();
    }

    throwsExceptions.add(exception);
  }

  @Override
  public String getPureCode()
  {
    return getCode(true);
  }

  @Override
  protected String getCode(boolean pure)
  {
    StringBuilder code = new StringBuilder();
    code.append(super.getCode(pure));
    // A null or empty return type is left out, so the name follows the modifier text directly.
    if (returnType != null && returnType.length() > 0)
    {
      code.append(returnType).append(" ");
    }
    code.append(name).append("(");
    if (arguments != null && arguments.size() > 0)
    {
      for (Map.Entry<String, String> arg : arguments)
      {
        code.append(arg.getKey()).append(" ").append(arg.getValue()).append(", ");
      }
      // Removes the trailing ", " left by the loop; for arguments (int a) and (String b) the text
      // "int a, String b, " becomes "int a, String b".
      code.delete(code.length() - 2, code.length());
    }
    code.append(")");
    if (throwsExceptions != null && throwsExceptions.size() > 0)
    {
      code.append(" throws ");
      for (String exception : throwsExceptions)
      {
        code.append(exception).append(", ");
      }
      // Trims the last separator the same way, so two exceptions render as "throws A, B".
      code.delete(code.length() - 2, code.length());
    }
    if (isAbstract())
    {
      code.append(";");
    }
    else
    {
      code.append("\n{\n");
      // The body is indented with three spaces, and it goes between brace lines that getCode
      // writes itself.
      SdoClass.allign(code, "   ", body.toString());
      // Puts the closing brace on its own line whatever character the body ended with.
      if (code.charAt(code.length() - 1) != '\n')
      {
        code.append("\n");
      }
      code.append("}");
    }
    return code.toString();
  }

  @Override
  public String toString()
  {
    return getCode(false);
  }
}
