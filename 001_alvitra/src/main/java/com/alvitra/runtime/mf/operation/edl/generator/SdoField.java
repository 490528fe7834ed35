package com.alvitra.runtime.mf.operation.edl.generator;

/**
 * Class for representing a field declaration in java source code, such as
 * "protected java.lang.String name = null;".
 */
public class SdoField extends SdoCommon
{
  private String type;
  private String name;
  private String initializer;

  public SdoField(String type, String name)
  {
    this(type, name, null);
  }

  /**
   * The initializer is the source text after "=", or null for a field without one.
   */
  public SdoField(String type, String name, String initializer)
  {
    this.type = type;
    this.name = name;
    this.initializer = initializer;
    // Generated fields are reached through their accessors; callers widen the modifier where the
    // field itself must be public.
    setModifier("protected");
  }

  public String getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }

  public String getInitializer()
  {
    return initializer;
  }

  public void setInitializer(String initializer)
  {
    this.initializer = initializer;
  }

  @Override
  protected String getCode(boolean pure)
  {
    StringBuilder code = new StringBuilder();
    code.append(super.getCode(pure));
    code.append(type).append(" ").append(name);
    if (initializer != null && initializer.length() > 0)
    {
      code.append(" = ").append(initializer);
    }
    code.append(";");
    return code.toString();
  }

  /**
   * Two fields are equal when their declarations, annotations included, are the same, so equal
   * nested classes can be recognised.
   */
  @Override
  public boolean equals(Object other)
  {
    return (other instanceof SdoField) && toString().equals(other.toString());
  }

  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }

  @Override
  public String toString()
  {
    return getCode(false);
  }
}
