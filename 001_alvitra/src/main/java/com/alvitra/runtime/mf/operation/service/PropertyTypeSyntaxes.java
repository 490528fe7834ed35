/*
 * Describes the declarative syntax of each service configuration property type and turns one
 * parsed DSL property line back into a ServiceConfigurationProperty. Each PropertySyntax pairs a
 * ServicePropertyType with a grammar (getSyntax) and a parser (parse) that reads the named
 * parameters that grammar produces. Three abstract families share the line header (type keyword
 * plus PropertyName) and the LABEL, DESCRIPTION, GROUP and REQUIRED modifiers: scalar types with
 * an optional "=" default and a RANGE set, factory or object types driven by a TYPE modifier, and
 * list or table types whose default is a nested block of properties. A static registry keyed by
 * type hands out one shared instance per type through getPropertySyntax.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.service.osf.config.AbstractServiceConfigurationObject;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.PasswordPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.DoubleParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.NumericParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementModifierValue;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementSetValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * This class contains classes to generate property type syntaxes
 * and classes to generate property objects from DSL statement part.
 *
 */
public class PropertyTypeSyntaxes
{

  /**
   * Contract of one property type: getSyntax and parse must agree on parameter names, because
   * parse looks values up by the names the grammar assigned.
   */
  public interface PropertySyntax
  {
    public ServicePropertyType getType();

    public AbstractModifier<?> getSyntax();

    public ServiceConfigurationProperty parse( StatementValueList line ) throws Exception;
  }


  /**
   * Base for scalar types; subclasses supply the value grammar and the string-to-object
   * conversion, and this class builds the common line shape and parses it in a fixed order.
   */
  public static abstract class AbstractPropertySyntax
    implements PropertySyntax
  {
    @Override
    public AbstractModifier<?> getSyntax()
    {
      // The compound is named after the type, so each type's grammar gets a distinct name, formed
      // from the type's string form followed by "propertycompound".
      CompoundModifier syntax = new CompoundModifier( getType() + "propertycompound" );
      syntax.addModifier( new Modifier( getType().toString() ).setName( "PropertyType" ) );
      syntax.addParameter( new IdentifierParameter( "PropertyName" ).setName( "PropertyName" ) );
      // The default value reuses the subclass value grammar under the name "DefaultValue", which
      // parse later reads; the whole "=" part is optional.
      syntax.addModifier( new Modifier( "=", "equals" ).addParameter( getPropertyValueSyntax( "DefaultValue" ) ).setRequired( false ) );
      appendStaticPropertyModifiers( syntax );
      return syntax;
    }

    /**
     * Called once per grammar slot with a different name ("DefaultValue", "Value1"), so
     * implementations must build a new parameter each time.
     */
    protected abstract AbstractParameter<?> getPropertyValueSyntax( String parameterName );

    protected abstract Object onParsePropertyValue( String value )
      throws Exception;

    public Object parsePropertyValue( String value )
      throws Exception
    {
      // A null value maps to a null result without reaching the subclass converter.
      if ( value == null )
      {
        return null;
      }

      try
      {
        return onParsePropertyValue( value );
      }
      catch ( Exception exception )
      {
        // Any converter failure, such as Long.valueOf on "3.5", is rethrown as a plain Exception
        // carrying the offending value and only the cause's message.
        throw new Exception( "Failed to parse property value '" + value + "'. Cause: " + exception.getMessage() );
      }
    }

    protected void appendStaticPropertyModifiers( CompoundModifier modifier )
    {
      // RANGE takes a set whose items use the same value grammar as the default, collected under
      // "rangeparameter" for parseRangeModifier.
      modifier.addModifier( new Modifier( "RANGE" ).addParameter( new SetParameter( "rangeparameter" ).addParameter( getPropertyValueSyntax( "Value1" ) ) ).setRequired( false ) );
      appendStaticPropertyModifiersExceptRange( modifier );
    }

    protected void parseRangeModifier( StatementValueList line, ServiceConfigurationProperty property )
    {
      // An absent RANGE leaves the property's range untouched.
      StatementSetValue range = line.getSet( "rangeparameter" );
      if ( !range.isPresent() )
      {
        return;
      }

      // Range items are joined with commas as raw strings without passing through
      // parsePropertyValue; RANGE (a, b, c) becomes "a,b,c".
      StringBuilder stringRange = new StringBuilder();
      for ( int i = 0; i < range.size(); i++ )
      {
        if ( i > 0 )
        {
          stringRange.append( "," );
        }
        // Reads only the first value of each set element, cast to a parameter value.
        stringRange.append( ( (StatementParameterValue) range.getElement( i ).getValue( 0 ) ).getValue() );
      }

      property.setRange( stringRange.toString() );
    }

    /**
     * Static so the factory, object, list and table families, which do not extend this class, can
     * share the same trailing modifiers.
     */
    protected static void appendStaticPropertyModifiersExceptRange( CompoundModifier modifier )
    {
      modifier.addModifier( new Modifier( "LABEL" ).addParameter( new StringParameter( "labelName" ) ).setRequired( false ) );
      modifier.addModifier( new Modifier( "DESCRIPTION" ).addParameter( new StringParameter( "description" ) ).setRequired( false ) );
      modifier.addModifier( new Modifier( "GROUP" ).addParameter( new StringParameter( "groupName" ) ).setRequired( false ) );
      modifier.addModifier( new Modifier( "REQUIRED" ).setRequired( false ) );
    }

    /**
     * Applies each optional modifier only when present, so absent ones keep whatever
     * createProperty set.
     */
    protected static void parseStaticPropertyModifiersExceptRange( StatementValueList line, ServiceConfigurationProperty property )
    {
      if ( line.getParameter( "labelName" ).isPresent() )
      {
        property.setLabel( line.getParameter( "labelName" ).getValue() );
      }

      if ( line.getParameter( "description" ).isPresent() )
      {
        property.setDescription( line.getParameter( "description" ).getValue() );
      }

      if ( line.getParameter( "groupName" ).isPresent() )
      {
        property.setGroup( line.getParameter( "groupName" ).getValue() );
      }

      // REQUIRED carries no value; its mere presence sets the flag, and nothing here sets it back
      // to false.
      if ( line.getModifier( "REQUIRED" ).isPresent() )
      {
        property.setRequired( true );
      }
    }

    /**
     * Builds the property from the PropertyName parameter and the syntax's type with no initial
     * value, and marks it exportable for every family that calls it.
     */
    protected static ServiceConfigurationProperty createProperty( StatementValueList line, PropertySyntax syntax )
      throws Exception
    {
      ServiceConfigurationProperty property = new AbstractServiceConfigurationObject()
      .createProperty( line.getParameter( "PropertyName" ).getValue(), syntax.getType(), null );
      property.setExportable( true );
      return property;
    }

    @Override
    public ServiceConfigurationProperty parse( StatementValueList line )
      throws Exception
    {
      ServiceConfigurationProperty property = createProperty( line, this );
      parseStaticPropertyModifiersExceptRange( line, property );
      // Order is create, common modifiers, range, then default; a default that fails conversion
      // aborts the parse after the earlier setters ran.
      parseRangeModifier( line, property );

      if ( line.getParameter( "DefaultValue" ).isPresent() )
      {
        // The default is converted by the subclass, so a URL default becomes a URI and a NUMERIC
        // default a Long.
        property.setDefault( parsePropertyValue( line.getParameter( "DefaultValue" ).getValue() ) );
      }

      return property;
    }
  }


  /**
   * Base for types whose value grammar is a string literal and whose value is kept as the string
   * itself unless a subclass overrides the conversion.
   */
  static abstract class AbstractStringPropertySyntax
    extends
    AbstractPropertySyntax
  {
    @Override
    protected AbstractParameter<?> getPropertyValueSyntax( String parameterName )
    {
      return new StringParameter( parameterName );
    }

    @Override
    protected Object onParsePropertyValue( String value )
      throws Exception
    {
      return value;
    }
  }

  static public class StringPropertySyntax
    extends
    AbstractStringPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.STRING;
    }
  }

  static public class XMLPropertySyntax
    extends
    AbstractStringPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.XML;
    }
  }

  static public class TextPropertySyntax
    extends
    AbstractStringPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.TEXT;
    }
  }

  static public class SQLPropertySyntax
    extends
    AbstractStringPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.SQL;
    }
  }

  static public class URLPropertySyntax
    extends
    AbstractStringPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.URL;
    }

    @Override
    protected Object onParsePropertyValue( String value )
      throws Exception
    {
      // A malformed URI fails here and is reported through the wrapped exception in
      // parsePropertyValue.
      return new URI( value );
    }
  }

  static public class PasswordPropertySyntax
    extends
    AbstractStringPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.PASSWORD;
    }

    @Override
    protected Object onParsePropertyValue( String value )
      throws Exception
    {
      // Wraps the text so the default is held as a PasswordPropertyValue rather than a bare
      // string.
      return new PasswordPropertyValue( value );
    }
  }

  static public class NumericPropertySyntax
    extends
    AbstractPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.NUMERIC;
    }

    @Override
    protected Object onParsePropertyValue( String value )
      throws Exception
    {
      // Integral only; values outside the long range or with a fraction fail conversion.
      return Long.valueOf( value );
    }

    @Override
    protected AbstractParameter<?> getPropertyValueSyntax( String parameterName )
    {
      return new NumericParameter( parameterName );
    }
  }

  static public class DecimalPropertySyntax
    extends
    AbstractPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.DECIMAL;
    }

    @Override
    protected Object onParsePropertyValue( String value )
      throws Exception
    {
      // Accepts any text Double.valueOf accepts, including forms like "1e3".
      return Double.valueOf( value );
    }

    @Override
    protected AbstractParameter<?> getPropertyValueSyntax( String parameterName )
    {
      return new DoubleParameter( parameterName );
    }
  }

  static class EnumerationPropertySyntax
    extends
    AbstractPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.ENUMERATION;
    }

    @Override
    public AbstractModifier<?> getSyntax()
    {
      // Reuses the scalar grammar and then makes RANGE mandatory, since an enumeration's allowed
      // values come from its range; both checks guard against the base grammar changing.
      CompoundModifier syntax = (CompoundModifier) super.getSyntax();

      if ( syntax.getElement( "RANGE" ) != null &&
        syntax.getElement( "RANGE" ) instanceof AbstractModifier )
      {
        ( (AbstractModifier<?>) syntax.getElement( "RANGE" ) ).setRequired( true );
      }
      return syntax;
    }

    @Override
    protected AbstractParameter<?> getPropertyValueSyntax( String parameterName )
    {
      // Enumeration values are identifiers rather than quoted strings, and the parsed default
      // stays the raw identifier text.
      return new IdentifierParameter( parameterName );
    }

    @Override
    protected Object onParsePropertyValue( String value )
      throws Exception
    {
      return value;
    }
  }

  static class BooleanPropertySyntax
    extends
    AbstractPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.BOOLEAN;
    }

    @Override
    protected AbstractParameter<?> getPropertyValueSyntax( String parameterName )
    {
      return new BooleanParameter( parameterName );
    }

    @Override
    protected Object onParsePropertyValue( String value )
      throws Exception
    {
      // Only a case-insensitive "TRUE" yields true; every other text, such as "yes", yields
      // Boolean.FALSE instead of failing.
      return ( value.equalsIgnoreCase( "TRUE" ) ? Boolean.TRUE : Boolean.FALSE );
    }
  }

  /**
   * Base for types whose value is an object built from a TYPE modifier instead of an "=" literal;
   * there is no RANGE, and parse always sets a default.
   */
  static abstract class AbstractFactoryObjectPropertySyntax
    implements PropertySyntax
  {
    @Override
    public AbstractModifier<?> getSyntax()
    {
      CompoundModifier syntax = new CompoundModifier( getType() + "propertycompound" );
      syntax.addModifier( new Modifier( getType().toString() ).setName( "PropertyType" ) );
      syntax.addParameter( new IdentifierParameter( "PropertyName" ).setName( "PropertyName" ) );
      // The identifier under TYPE is named by the subclass ("FactoryType" or "ObjectType") so
      // onParsePropertyValue can read it back.
      syntax.addModifier( new Modifier( "TYPE" ).addParameter( new IdentifierParameter( getTypeParameterName() ) ) );
      AbstractPropertySyntax.appendStaticPropertyModifiersExceptRange( syntax );
      return syntax;
    }

    @Override
    public ServiceConfigurationProperty parse( StatementValueList line )
      throws Exception
    {
      ServiceConfigurationProperty property = AbstractPropertySyntax.createProperty( line, this );
      AbstractPropertySyntax.parseStaticPropertyModifiersExceptRange( line, property );
      // Unlike the scalar family, the default is set on every parse, even when the line gives no
      // TYPE.
      property.setDefault( onParsePropertyValue( line ) );
      return property;
    }

    protected abstract String getTypeParameterName();

    protected abstract Object onParsePropertyValue( StatementValueList line )
      throws Exception;
  }

  static abstract class AbstractFactoryPropertySyntax
    extends
    AbstractFactoryObjectPropertySyntax
  {
    protected String getTypeParameterName()
    {
      return "FactoryType";
    }

    protected Object onParsePropertyValue( StatementValueList line )
      throws Exception
    {
      // When the line has no TYPE parameter the literal "FactoryType" is used as the type; the
      // name is always the literal "FactoryName".
      String type = "FactoryType", name = "FactoryName";

      if ( line.getParameter( getTypeParameterName() ).isPresent() )
      {
        type = line.getParameter( getTypeParameterName() ).getValue();
      }
      return createFactoryObject( type, name );
    }

    /**
     * Receives type first and name second; the concrete subclasses pass them to their value
     * constructors as name first, type second.
     */
    protected abstract Object createFactoryObject( String factoryType, String factoryName );
  }

  static public class JDBCFactoryPropertySyntax
    extends
    AbstractFactoryPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.JDBC_FACTORY;
    }

    @Override
    protected Object createFactoryObject( String factoryType, String factoryName )
    {
      return new JDBCFactoryPropertyValue( factoryName, factoryType );
    }
  }

  static public class TransportFactoryPropertySyntax
    extends
    AbstractFactoryPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.TRANSPORT_FACTORY;
    }

    @Override
    protected Object createFactoryObject( String factoryType, String factoryName )
    {
      return new TransportFactoryPropertyValue( factoryName, factoryType );
    }
  }

  static public class ClientFactoryPropertySyntax
    extends
    AbstractFactoryPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.CLIENT_FACTORY;
    }

    @Override
    protected Object createFactoryObject( String factoryType, String factoryName )
    {
      return new ClientFactoryPropertyValue( factoryName, factoryType );
    }
  }

  static class ObjectPropertySyntax
    extends
    AbstractFactoryObjectPropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.OBJECT;
    }

    @Override
    public AbstractModifier<?> getSyntax()
    {
      CompoundModifier syntax = (CompoundModifier) super.getSyntax();
      // Inserts CTX_NAMESPACE at index 3 of the inherited compound instead of appending it after
      // the shared trailing modifiers.
      syntax.addModifierAt( 3, new Modifier( "CTX_NAMESPACE" ).addParameter( new StringParameter( "ctxNamespace" ) ) );
      return syntax;
    }

    @Override
    protected String getTypeParameterName()
    {
      return "ObjectType";
    }

    @Override
    protected Object onParsePropertyValue( StatementValueList line )
      throws Exception
    {
      String type = "ObjectType", name = "ObjectName";
      // Without a CTX_NAMESPACE modifier the reference context is ROOT with the literal "path"; a
      // given namespace replaces only that second argument.
      ReferenceContext ctx = new ReferenceContext( ReferenceContext.ROOT, "path" );

      if ( line.getParameter( getTypeParameterName() ).isPresent() )
      {
        type = line.getParameter( getTypeParameterName() ).getValue();
      }

      if ( line.getParameter( "ctxNamespace" ).isPresent() )
      {
        ctx = new ReferenceContext( ReferenceContext.ROOT, line.getParameter( "ctxNamespace" ).getValue() );
      }

      return new ObjectPropertyValue( name, type, ctx );
    }
  }

  static abstract class AbstractListTablePropertySyntax
    implements PropertySyntax
  {
    /**
     * Grammar of the nested property block; only the block-taking constructor sets it.
     */
    private BlockModifier block;

    AbstractListTablePropertySyntax()
    {
    }

    AbstractListTablePropertySyntax( BlockModifier block )
    {
      this.block = block;
    }

    @Override
    public AbstractModifier<?> getSyntax()
    {
      // getSyntax needs the block, so instances built with the no-argument constructor fail here
      // while parse still works on them.
      if ( block == null )
      {
        throw new RuntimeException( "Block modifier should be set for AbstractListTablePropertySyntax before getSyntax call." );
      }
      CompoundModifier syntax = new CompoundModifier( getType() + "propertycompound" );
      syntax.addModifier( new Modifier( getType().toString() ).setName( "PropertyType" ) );
      syntax.addParameter( new IdentifierParameter( "PropertyName" ).setName( "PropertyName" ) );

      // The block is wrapped in an optional compound modifier with its own compact syntax.
      CompoundModifier equlasModifier = new CompoundModifier( "equlascompoundmodifier" ).addModifier( block ).setRequired( false );
      // The compact form shown for the optional block, replacing its full expansion.
      equlasModifier.setCompactSyntax( "[ (<property>, ...)]" );
      syntax.addModifier( equlasModifier );

      AbstractPropertySyntax.appendStaticPropertyModifiersExceptRange( syntax );
      return syntax;
    }

    @Override
    public ServiceConfigurationProperty parse( StatementValueList line )
      throws Exception
    {
      ServiceConfigurationProperty property = AbstractPropertySyntax.createProperty( line, this );
      AbstractPropertySyntax.parseStaticPropertyModifiersExceptRange( line, property );

      // The block value is looked up under "PropertiesBlock", so the supplied BlockModifier must
      // produce a value with that name for the default to be read.
      StatementModifierValue bodyModifier = line.getModifier( "PropertiesBlock" );
      if ( bodyModifier.isPresent() )
      {
        // A present modifier of any other value type is ignored and leaves the default unset.
        if ( bodyModifier instanceof StatementBlockValue )
        {
          property.setDefault( onParse( (StatementBlockValue) bodyModifier ) );
        }
      }

      return property;
    }

    protected abstract Object onParse( StatementBlockValue body )
      throws Exception;
  }

  static public class ListPropertySyntax
    extends
    AbstractListTablePropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.LIST;
    }

    ListPropertySyntax()
    {
    }

    ListPropertySyntax( BlockModifier block )
    {
      super( block );
    }

    @Override
    protected Object onParse( StatementBlockValue body )
      throws Exception
    {
      // Keeps the nested properties in the order parseServiceProperties reports them, duplicates
      // included.
      final List<Object> result = new ArrayList<Object>();
      ServicePropertiesSyntax.parseServiceProperties( body, new ServicePropertiesSyntax.PropertyObserver()
      {
        public void onProperty( ServiceConfigurationProperty property )
          throws Exception
        {
          result.add( property );
        }
      } );

      return result;
    }
  }

  static public class TablePropertySyntax
    extends
    AbstractListTablePropertySyntax
  {
    @Override
    public ServicePropertyType getType()
    {
      return ServicePropertyType.TABLE;
    }

    TablePropertySyntax()
    {
    }

    TablePropertySyntax( BlockModifier block )
    {
      super( block );
    }

    @Override
    protected Object onParse( StatementBlockValue body )
      throws Exception
    {
      // Keys nested properties by name; a later property with the same name replaces the earlier
      // one, and Hashtable rejects a null name.
      @SuppressWarnings("unchecked")
      final Hashtable result = new Hashtable();
      ServicePropertiesSyntax.parseServiceProperties( body, new ServicePropertiesSyntax.PropertyObserver()
      {
        public void onProperty( ServiceConfigurationProperty property )
          throws Exception
        {
          result.put( property.getName(), property );
        }
      } );

      return result;
    }
  }

  /**
   * One shared instance per type; filled once in the static initializer and only read afterwards.
   */
  private static Map<ServicePropertyType, PropertySyntax> propertySyntaxes;

  static
  {
    // The map must exist before any addProperty call in this block.
    propertySyntaxes = new HashMap<ServicePropertyType, PropertySyntax>();
    addProperty( new StringPropertySyntax() );
    addProperty( new URLPropertySyntax() );
    addProperty( new PasswordPropertySyntax() );
    addProperty( new XMLPropertySyntax() );
    addProperty( new TextPropertySyntax() );
    addProperty( new SQLPropertySyntax() );
    addProperty( new NumericPropertySyntax() );
    addProperty( new DecimalPropertySyntax() );
    addProperty( new EnumerationPropertySyntax() );
    addProperty( new BooleanPropertySyntax() );
    addProperty( new JDBCFactoryPropertySyntax() );
    addProperty( new TransportFactoryPropertySyntax() );
    addProperty( new ClientFactoryPropertySyntax() );
    addProperty( new ListPropertySyntax() );
    addProperty( new TablePropertySyntax() );
    addProperty( new ObjectPropertySyntax() );
  }

  private static void addProperty( PropertySyntax property )
  {
    // Keyed by the instance's own getType, so a second syntax of the same type would replace the
    // first.
    propertySyntaxes.put( property.getType(), property );

  }

  public static PropertySyntax getPropertySyntax( ServicePropertyType type )
    throws RuntimeException
  {
    PropertySyntax propertyType = propertySyntaxes.get( type );
    // Types with no registered syntax are rejected with a RuntimeException rather than returning
    // null.
    if ( propertyType == null )
    {
      throw new RuntimeException( "Unsupportable property type '" + type + "'." );
    }
    return propertyType;
  }

  public static PropertySyntax getPropertySyntax( String type )
    throws RuntimeException
  {
    // Upper-cases before lookup, so "string" resolves to STRING; a name matching no constant fails
    // in valueOf before the registry is consulted.
    ServicePropertyType enumType = ServicePropertyType.valueOf( type.toUpperCase() );
    return getPropertySyntax( enumType );
  }
}
