/*
 * Describes a static class declared inside another generated class. Its full name is the parent's
 * full name joined to its own name with '$'. Two nested classes are equal when they have the same
 * full name, the same parent object and matching field sets.
 */
package com.alvitra.runtime.mf.operation.edl.generator;

/**
 * Class for representing a nested class declaration in java source code
 */
public class SdoNestedClass extends SdoClass
{
  private SdoClass parentClass;

  public SdoNestedClass(String className, SdoClass parentClass)
  {
    // The parent's full name is passed as the first superclass argument, so the parent must
    // already be named when the nested class is built.
    super(parentClass.getFullClassName(), className);
    this.parentClass = parentClass;
    setStatic(true);
  }

  @Override
  public String getFullClassName()
  {
    // For parent a.Outer and name Inner this yields a.Outer$Inner, the binary name form that class
    // loading uses for nested classes.
    return parentClass.getFullClassName() + "$" + getClassName();
  }

  @Override
  public String getPureCode()
  {
    return getCode(true, false);
  }

  @Override
  public String toString()
  {
    return getCode(false, false);
  }

  public SdoClass getParentClass()
  {
    return parentClass;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (!(obj instanceof SdoNestedClass))
    {
      return false;
    }

    SdoNestedClass otherClass = (SdoNestedClass) obj;

    if (!otherClass.getFullClassName().equals(getFullClassName()))
    {
      return false;
    }
    // Parents are compared by reference, so two parents that look alike but are different objects
    // make the nested classes unequal.
    if (otherClass.parentClass != parentClass)
    {
      return false;
    }

    if (otherClass.getFields().size() != getFields().size())
    {
      return false;
    }
    // Once the counts match, each of the other class's fields must equal one of this class's
    // fields; field order does not matter.
    for (SdoField fld : otherClass.getFields())
    {
      boolean found = false;
      for (SdoField own : getFields())
      {
        if (fld.equals(own))
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        return false;
      }
    }
    return true;
  }
}
