/*
 * Registers serializer aliases with an AliasManager in two groups: JVM system classes
 * (addSysAliases) and the platform's own semantic types, datagrams and exceptions
 * (addSysTypeAliases). Each registration written here goes through a doAlias overload. The
 * overload fills in a null description or ancestor, or takes the alias from the class's simple
 * name, then forwards to AbstractSerializerUtils.addSemanticType. doFakeAlias draws a number from
 * an AliasManagerImpl's serial id allocator and registers nothing, which holds a place in the
 * numbering. The realias and hidden-type overrides act only when the manager is an
 * AliasManagerImpl and do nothing for any other manager.
 */
package com.alvitra.omf.serializer;

import com.alvitra.Trace;
import com.alvitra.lib.utils.JVM;
import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.omf.FactoryManagerException;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.mapper.Mapper;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimePackageManifest;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.mf.admin.cfo.ClientFactoryObject;
import com.alvitra.runtime.mf.admin.dfo.JDBCFactoryObject;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.runtime.mf.admin.tfo.TransportFactoryObject;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.StructuredDataObject;
import com.alvitra.sdo.file.FileMetaInfo;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.DataRow;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetProxy;
import com.alvitra.sdo.sys.Bytes;
import com.alvitra.sdo.sys.Null;
import com.alvitra.sdo.sys.SysId;
import com.alvitra.sdo.sys.Text;
import com.alvitra.sdo.utils.EventInfo;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;
import com.alvitra.sef.dispatcher.AbstractSerializerUtils;
import com.alvitra.sef.evtrigger.EventTriggerAction;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.metrics.MetricDefinition;
import com.alvitra.sef.metrics.RuntimeMetric;
import com.alvitra.sef.pkg.ComponentPackageManifest;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.PasswordPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.eim.EventIdentity;
import com.alvitra.service.osf.eim.EventIdentityPlugin;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.osf.registry.ConfigurationProperties;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javassist.CannotCompileException;
import javassist.NotFoundException;

import javax.naming.NamingException;

/**
 * Specific Serializer Utility funtions for this Serializer.
 */
public class SerializerUtils extends AbstractSerializerUtils
{
  /**
   * Category handed to addSemanticType as a type's ancestor; calls that give none use overloads
   * that forward without this argument.
   */
  public enum SemanticTypeAncestor
  {
    primitive,
    collection,
    complex
  }


  // Adds mappings for system classes of the current JVM.
  public static void addSysAliases (AliasManager aliasManager) throws FactoryManagerException
  {
    // Logs before the null check, so this debug line appears even when the call then fails with
    // error 3003.
    Trace.logDebug(SerializerUtils.class, "Adding system aliases...");

    // Immediately throw an exception if the alias manager is null.
    if (aliasManager == null)
    {
      throw new FactoryManagerException(3003,
                                        "Alias manager is null.");
    }

    // Hidden/object types

    doAlias(aliasManager, "null", Mapper.Null.class);

    // Primitive types
    doAlias(aliasManager, "int", Integer.class, SemanticTypeAncestor.primitive);
    // Wrapper classes stand for the primitive names, and all eight of them are tagged with the
    // primitive ancestor.
    doAlias(aliasManager, "float", Float.class, SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "double", Double.class, SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "long", Long.class, SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "short", Short.class, SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "char", Character.class, SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "byte", Byte.class, SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "boolean", Boolean.class, SemanticTypeAncestor.primitive);

    // Base types
    doAlias(aliasManager, "number", Number.class);
    // Object, BigInteger and BigDecimal are tagged primitive, while Number just above is
    // registered with no ancestor at all.
    doAlias(aliasManager, "object", Object.class, SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "bigint", BigInteger.class, SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "decimal", BigDecimal.class, SemanticTypeAncestor.primitive);

    // Text types
    doAlias(aliasManager, "string_buffer", StringBuffer.class);
    // String carries the primitive ancestor; StringBuffer above is registered by alias and class
    // only.
    doAlias(aliasManager, "string", String.class, SemanticTypeAncestor.primitive);

    // System types
    doAlias(aliasManager, "java_class", Class.class);
    doAlias(aliasManager, "method", Method.class);
    doAlias(aliasManager, "constructor", Constructor.class);
    doAlias(aliasManager, "field", Field.class);

    // Date types
    doAlias(aliasManager, "date", Date.class, SemanticTypeAncestor.primitive);

    // URL types
    doAlias(aliasManager, "url", URL.class);

    // Collection types
    doAlias(aliasManager, "bit_set", BitSet.class, SemanticTypeAncestor.collection);
    // The names ending in int go to the interfaces Map, List and Set; the plain names list, set
    // and map below go to ArrayList, HashSet and HashMap.
    doAlias(aliasManager, "mapint", Map.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "entry", Map.Entry.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "properties", Properties.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "listint", List.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "setint", Set.class, SemanticTypeAncestor.collection);

    // Concrete Collection
    doAlias(aliasManager, "linked_list", LinkedList.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "list", ArrayList.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "vector", Vector.class, SemanticTypeAncestor.collection);

    // java.util.SortedMap
    doAlias(aliasManager, "sortedMap", TreeMap.class, SemanticTypeAncestor.collection);

    // Concrete java.util.Collection
    doAlias(aliasManager, "sortedSet", TreeSet.class, SemanticTypeAncestor.collection);

    // Concrete Map and Set types
    doAlias(aliasManager, "hashtable", Hashtable.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "set", HashSet.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "map", HashMap.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "concurrent_hash_map", ConcurrentHashMap.class, SemanticTypeAncestor.collection);
    doAlias(aliasManager, "linked_hash_map", LinkedHashMap.class, SemanticTypeAncestor.collection);

    // Misc types
    doAlias(aliasManager, "file", File.class);
    doAlias(aliasManager, "locale", Locale.class);
    // The alias gregorian_calendar is bound to the abstract Calendar class, not to
    // GregorianCalendar.
    doAlias(aliasManager, "gregorian_calendar", Calendar.class);

    // Primitive Arrays
    doAlias(aliasManager, "byte_array", byte[].class);

    // If the vm supports AWT add awt mappings.

    JVM jvm = new JVM();

    // A new JVM helper answers whether AWT is present; the AWT classes are loaded by name only
    // inside this branch, so no class literal ties this code to them when the check fails.
    if (jvm.supportsAWT())
    {
      doAlias(aliasManager, "awt_color", jvm.loadClass("java.awt.Color"));
      doAlias(aliasManager, "awt_font", jvm.loadClass("java.awt.Font"));
      doAlias(aliasManager, "awt_text_attribute", jvm.loadClass("java.awt.font.TextAttribute"));
    }

    // If the vm supports SQL add Sql.. mappings

    if (jvm.supportsSQL())
    {
      // The three java.sql time classes are tagged primitive, matching the ancestor given to the
      // java.util date alias.
      doAlias(aliasManager, "SqlTimestamp", jvm.loadClass("java.sql.Timestamp"), SemanticTypeAncestor.primitive);
      doAlias(aliasManager, "SqlTime", jvm.loadClass("java.sql.Time"), SemanticTypeAncestor.primitive);
      doAlias(aliasManager, "SqlDate", jvm.loadClass("java.sql.Date"), SemanticTypeAncestor.primitive);
    }

    // JDK 1.4.x specific classes.

    if (JVM.is1_4())
    {
      doAlias(aliasManager, "auth_subject", jvm.loadClass("javax.security.auth.Subject"));
      // linked_hash_map was already passed unconditionally above; when is1_4 returns true it
      // reaches the manager a second time, now with the class loaded by name, and the result rests
      // on how addSemanticType treats a repeated alias.
      doAlias(aliasManager, "linked_hash_map", jvm.loadClass("java.util.LinkedHashMap"));
      doAlias(aliasManager, "linked_hash_set", jvm.loadClass("java.util.LinkedHashSet"));
      doAlias(aliasManager, "trace", jvm.loadClass("java.lang.StackTraceElement"));
      doAlias(aliasManager, "currency", jvm.loadClass("java.util.Currency"));
    }

    // JDK 1.5.x specific classes.

    if (JVM.is1_5())
    {
      // Checked independently of the 1.4 branch, so when both checks return true both groups of
      // classes are registered.
      doAlias(aliasManager, "duration", jvm.loadClass("javax.xml.datatype.Duration"));
      doAlias(aliasManager, "enum_set", jvm.loadClass("java.util.EnumSet"));
      doAlias(aliasManager, "enum_map", jvm.loadClass("java.util.EnumMap"));
      doAlias(aliasManager, "string_builder", jvm.loadClass("java.lang.StringBuilder"));
      doAlias(aliasManager, "uuid", jvm.loadClass("java.util.UUID"));
    }
  }


  /**
   * Add system Semantic Types.
   */
  public static void addSysTypeAliases (AliasManager aliasManager) throws FactoryManagerException
  {
    // Same rule as addSysAliases: a null manager fails with error 3003, checked only after the
    // debug line is logged.
    Trace.logDebug(SerializerUtils.class, "Adding system Semantic Type aliases...");

    // Immediately throw an exception if the alias manager is null.
    if (aliasManager == null)
    {
      throw new FactoryManagerException(3003,
                                        "Alias manager is null.");
    }

    // Fake this alias so the serial id allocator doesn't conflict.
    doFakeAlias(aliasManager, "Wizard.PANEL");

    doAlias(aliasManager, "RuntimeContextDescriptor", CtxDeploymentDescriptor.class);
    doAlias(aliasManager, "SemanticType", SemanticType.class);

    // OSF Models.
    doAlias(aliasManager, "Property", ServiceConfigurationProperty.class);
    // Dotted names such as Property.ADVANCED and Value.PASSWORD are plain alias strings given
    // explicitly; none is formed from the class name.
    doAlias(aliasManager, "Property.ADVANCED", ConfigurationProperty.class);
    doAlias(aliasManager, "Value.PASSWORD", PasswordPropertyValue.class);
    doAlias(aliasManager, "Value.TRANSPORT_FACTORY", TransportFactoryPropertyValue.class);
    doAlias(aliasManager, "Value.JDBC_FACTORY", JDBCFactoryPropertyValue.class);
    doAlias(aliasManager, "Value.CLIENT_FACTORY", ClientFactoryPropertyValue.class);
    doAlias(aliasManager, "Value.OBJECT", ObjectPropertyValue.class);

    // Registry.
    doAlias(aliasManager, "Registry.PROPERTIES", ConfigurationProperties.class);

    // Service configurations.

    doAlias(aliasManager, "Handler.EVENT", EventHandler.class);
    // ADVISORY here differs only in case from the alias advisory given to AdvisoryEventDatagram
    // further down.
    doAlias(aliasManager, "ADVISORY", StateAdvisoryDefinition.class);

    // System void type.
    doAlias(aliasManager, com.alvitra.sdo.sys.Void.class);

    // Null, Text and Bytes are passed by class alone; Text and Bytes also carry the complex
    // ancestor through the class-plus-ancestor overload.
    doAlias(aliasManager, Null.class);
    doAlias(aliasManager, Text.class, SemanticTypeAncestor.complex);
    doAlias(aliasManager, Bytes.class, SemanticTypeAncestor.complex);
    // Holds one allocator number between Bytes and SystemId without registering any Map type;
    // Wizard.PANEL and WizardConfiguration are held the same way.
    doFakeAlias(aliasManager, "Map");
    // Alias, class and description with no ancestor resolve to the four-argument String overload,
    // which forwards all three unchanged.
    doAlias(aliasManager, "SystemId", SysId.class, "System Identifier.");
    doAlias(aliasManager, "EIMTrackingInfo", EventIdentity.class, "Event Identity Manager tracking information.");

    // Container Service Configuration Objects.

    doAlias(aliasManager, "ServiceConfiguration", ServiceConfigurationObject.class, "Service Configuration Object.");
    doFakeAlias(aliasManager, "WizardConfiguration");

    doAlias(aliasManager, "TransportFactory", TransportFactoryObject.class, "Transport Connection Factory.");
    doAlias(aliasManager, "ClientFactory", ClientFactoryObject.class, "Client Connection Factory.");
    doAlias(aliasManager, "JDBCFactory", JDBCFactoryObject.class, "JDBC Connection Factory.");

    doAlias(aliasManager, "METRIC", MetricDefinition.class, "Metric Definition.");
    // Fully qualified, as is the sys Void above, because the simple names would resolve to the
    // implicitly imported java.lang.Package and java.lang.Void.
    doAlias(aliasManager, com.alvitra.repository.pkg.Package.class, "Package.");
    doAlias(aliasManager, PackageType.class, "Package Type.");
    doAlias(aliasManager, OrderedMap.class, "Ordered Map.");

    doAlias(aliasManager, RuntimeMetric.class, "Runtime Metric.");
    doAlias(aliasManager, EventIdentityPlugin.class, "Event Identity Plugin for all plug-ins.");
    doAlias(aliasManager, EventAnnotation.class, "Event Annotation object.");

    // Structured Data Objects.
    doAlias(aliasManager, StructuredDataObject.class, "Ancestor of all Structured Data Objects.");
    doAlias(aliasManager, DatagramFactory.class, "Ancestor of all Datagram Factories.");

    // Datagrams.
    doAlias(aliasManager, "event", ImmutableEventDatagram.class, "Immutable Event Datagram object type.",
            SemanticTypeAncestor.primitive);
    // Class plus description with no ancestor goes to the Class-and-String overload, which passes
    // the class straight on and derives no alias in this code.
    doAlias(aliasManager, Prototype.class, "Datagram Prototype Definition.");

    doAlias(aliasManager, EventTriggerDefinition.class, "Event Trigger Definition.");

    doAlias(aliasManager, DataRow.class, "Structured Data Object Row Interface.");
    // Class, description and ancestor go through the overload that takes the alias from
    // getSimpleName, so this registers under RowArray, and RowSet below under RowSet.
    doAlias(aliasManager, RowArray.class, "Structured Data Object Row Array.", SemanticTypeAncestor.complex);
    doAlias(aliasManager, RowSet.class, "Structured Data Object Row Set.", SemanticTypeAncestor.complex);
    doAlias(aliasManager, RowSetProxy.class, "Structured Data Object Row Set Proxy.");
    doAlias(aliasManager, Row.class, "Structured Data Object Row (tuple set).", SemanticTypeAncestor.complex);
    doAlias(aliasManager, RowMetaData.class, "Row Meta Data.", SemanticTypeAncestor.complex);
    doAlias(aliasManager, ColumnDescriptor.class, "Column descriptor.", SemanticTypeAncestor.complex);
    doAlias(aliasManager, FileMetaInfo.class, "Structured Data Object File State.", SemanticTypeAncestor.complex);
    doAlias(aliasManager, EventTriggerAction.class, "Ancestor for all event trigger actions.");

    doAlias(aliasManager, RuntimePackageManifest.class, "Runtime Package Manifest.");
    doAlias(aliasManager, ComponentPackageManifest.class, "Component Package Manifest.");
    doAlias(aliasManager, PackageDescriptor.class, "Package Manifest.");

    doAlias(aliasManager, EventInfo.class, "Event Info.");

    // Existential types.
    doAlias(aliasManager, "datagram", EventDatagram.class, "Event Datagram interface type.",
            SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "advisory", AdvisoryEventDatagram.class, "Advisory Event Datagram object type.",
            SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "exception", ExceptionEventDatagram.class, "Exception Event Datagram object type.",
            SemanticTypeAncestor.primitive);
    doAlias(aliasManager, "opaque", OpaqueDatagram.class, "Opaque Datagram object type.",
            SemanticTypeAncestor.primitive);

    // Exceptions.
    doAlias(aliasManager, Throwable.class);
    // Exception alone gets an explicit alias, jexception; every other throwable in this group is
    // registered by class only.
    doAlias(aliasManager, "jexception", Exception.class);
    doAlias(aliasManager, RuntimeException.class);
    doAlias(aliasManager, NullPointerException.class);
    doAlias(aliasManager, IllegalAccessException.class);
    doAlias(aliasManager, IllegalStateException.class);
    doAlias(aliasManager, InstantiationException.class);
    doAlias(aliasManager, IndexOutOfBoundsException.class);
    doAlias(aliasManager, SecurityException.class);
    doAlias(aliasManager, IOException.class);
    doAlias(aliasManager, CannotCompileException.class);
    doAlias(aliasManager, NotFoundException.class);
    doAlias(aliasManager, ConversionException.class);
    doAlias(aliasManager, NoSuchMethodException.class);
    doAlias(aliasManager, OutOfMemoryError.class);
    doAlias(aliasManager, IllegalArgumentException.class);
    doAlias(aliasManager, NamingException.class);
    doAlias(aliasManager, ClassCastException.class);
    doAlias(aliasManager, EOFException.class);
    doAlias(aliasManager, FileNotFoundException.class);
    doAlias(aliasManager, NumberFormatException.class);
    doAlias(aliasManager, SQLException.class);
    doAlias(aliasManager, NoClassDefFoundError.class);
    doAlias(aliasManager, ClassNotFoundException.class);
    doAlias(aliasManager, NoSuchElementException.class);

    // Time unit aliases.
    TimeUnitHelper.addAlias(aliasManager);
    // Runs after TimeUnitHelper.addAlias, so the inherited system semantic types are added last,
    // after every alias written above.
    addSystemSemanticTypes(aliasManager);
  }


  /**
   * Package-private, like the Class-only overload, so helpers in this package such as
   * SizeUnitHelper can register aliases; it forwards alias and class with nothing else.
   */
  static void doAlias (AliasManager manager, String alias, Class typeClass) throws FactoryManagerException
  {
    AbstractSerializerUtils.addSemanticType(manager, alias, typeClass);
  }


  /**
   * Full form with alias, description and ancestor; the alias-plus-ancestor overload and the
   * class-description-ancestor overload both end here.
   */
  private static void doAlias (AliasManager manager, String alias, Class typeClass,
                               String description, SemanticTypeAncestor ancestor) throws FactoryManagerException
  {
    AbstractSerializerUtils.addSemanticType(manager, alias, typeClass, description, ancestor);
  }


  // Wrapper method.
  private static void doAlias (AliasManager manager, String alias, Class typeClass,
                               SemanticTypeAncestor ancestor) throws FactoryManagerException
  {
    // Passes a null description, so the ancestor is the only detail added beyond alias and class.
    doAlias(manager, alias, typeClass, null, ancestor);
  }


  /**
   * Class only; any naming is left entirely to addSemanticType.
   */
  static void doAlias (AliasManager manager, Class typeClass) throws FactoryManagerException
  {
    AbstractSerializerUtils.addSemanticType(manager, typeClass);
  }


  private static void doAlias (AliasManager manager, Class typeClass, SemanticTypeAncestor ancestor)
    throws FactoryManagerException
  {
    // The cast fixes the null as the String description when the compiler picks among the
    // addSemanticType overloads.
    AbstractSerializerUtils.addSemanticType(manager, typeClass, (String)null, ancestor);
  }


  private static void doAlias (AliasManager manager, Class typeClass, String description,
                               SemanticTypeAncestor ancestor) throws FactoryManagerException
  {
    // For example RowSet.class yields the alias RowSet; for a nested class getSimpleName gives
    // only the inner name, with no outer class or package.
    doAlias(manager, typeClass.getSimpleName(), typeClass, description, ancestor);
  }


  private static void doAlias (AliasManager manager, String typeName, Class typeClass, String description)
    throws FactoryManagerException
  {
    AbstractSerializerUtils.addSemanticType(manager, typeName, typeClass, description);
  }


  private static void doAlias (AliasManager manager, Class typeClass, String description)
    throws FactoryManagerException
  {
    AbstractSerializerUtils.addSemanticType(manager, typeClass, description);
  }


  private static void doAlias (AliasManager manager, String alias, Class typeClass,
                               String description, String ancestorType)
    throws FactoryManagerException
  {
    // The ancestor comes in as text here, and the base method receives it before the description,
    // the reverse of the order in this signature.
    AbstractSerializerUtils.addSemanticType(manager, alias, typeClass, ancestorType, description);
  }


  // Consumes a serial id without registering an alias.
  static void doFakeAlias (AliasManager manager, String alias)
  {
    // Only an AliasManagerImpl exposes the serial id allocator; for any other manager nothing is
    // drawn and the call returns quietly.
    if (manager instanceof AliasManagerImpl)
    {
      ((AliasManagerImpl)manager).serialIdAllocator.getNumber();
    }
  }


  /**
   * Same AliasManagerImpl test as doFakeAlias: any other manager type ignores the request without
   * an error.
   */
  @Override
  public void realias (AliasManager manager, String alias, Class typeClass) throws FactoryManagerException
  {
    if (manager instanceof AliasManagerImpl)
    {
      ((AliasManagerImpl)manager).realias(alias, typeClass);
    }
  }


  @Override
  public void realias (AbstractSerializerFactory factory, String alias, Class typeClass)
    throws FactoryManagerException
  {
    // Delegates through the factory's aliasManager field; a null factory fails with
    // NullPointerException at this point.
    realias(factory.aliasManager, alias, typeClass);
  }


  @Override
  protected void fakeAlias (AliasManager manager, String alias)
  {
      // Instance entry point for the base class that reuses the static helper, so both paths draw
      // from the allocator the same way.
      doFakeAlias(manager, alias);
  }


  // Don't add the type to the type chooser.
  @Override
  protected void addHiddenType (AliasManager manager, String className)
  {
    // Non-AliasManagerImpl managers skip the hidden marking entirely, with no error raised.
    if (manager instanceof AliasManagerImpl)
    {
      ((AliasManagerImpl)manager).aliasHidden(className);
    }
  }
}
