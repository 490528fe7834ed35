package com.alvitra.sdo.event;

import com.alvitra.lib.analyzer.TypeAnalyzerException;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sef.utils.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Class <code>MapEvent</code> implements the Event
 * object with the data represented by a <code>java.util.Map</code> object.
 */
public class MapEvent extends AbstractMutableEvent implements EventDatagram {

  //-------------------------------------------
  //  Instance Variables
  //-------------------------------------------
  /**
   * The data object
   */
  protected HashMap<String, Object> map;

  /**
   * Maps a String property name to the parser that runs over that property's value during
   * doAnnotate. It is transient, so it is not written out with the event.
   */
  protected transient Map<String, BiConsumer<MapEvent,String>> specialAnnotations;

  //-------------------------------------------
  //  Constants
  //-------------------------------------------
  private static final char HASH_SIGN = '#';
  /**
   * Locator prefix. Together with HASH_SIGN it both starts a value and ends the value before it in
   * parseString.
   */
  private static final char AT_SIGN = '@';

  //-------------------------------------------
  //  Constructors/Initializers
  //-------------------------------------------

  protected MapEvent() {
    // Initialize instance variables
    map = new HashMap<>();
  }

  /**
   * Constructs a new MapEvent object with the given event ID.
   *
   * @param eventId event ID
   * @exception SDOFormatException thrown if the given event ID has invalid format
   */
  protected MapEvent(String eventId) throws SDOFormatException {
    super(eventId);
    // Initialize instance variables
    map = new HashMap<>();
  }

  /**
   * Sets the entire map of named name-value pairs.
   *
   * @param newMap A map
   * @exception SecurityViolationException thrown if the target set of data can't be changed based on
   * the current event subscription. Each property must be allowed to change.
   */
  public void setMap(Map<String, Object> newMap) throws SecurityViolationException {
    // State and write checks run before cloneDataSafe, so a rejected call leaves the shared data
    // untouched.
    assertState();
    assertWriteAccess();
    // The map may be shared with a clone of this event, so it is copied before it is mutated in
    // place. A null newMap throws in putAll only after the old contents are cleared.
    cloneDataSafe();
    this.map.clear();
    this.map.putAll(newMap);
  }

  public HashMap<String, Object> getMap() throws SecurityViolationException {
    assertReadAccess();
    // Returns a shallow copy, so adding or removing keys does not change this event, but mutable
    // values such as byte arrays are still shared.
    return (HashMap<String, Object>) map.clone();
  }

  /**
   * Return the property value with the given name, as a boolean.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public boolean getBoolean(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    return EventPropertyValidator.checkBooleanValue(value);
  }

  /**
   * Return the property value with the given name, as a byte.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public byte getByte(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    return EventPropertyValidator.checkByteValue(value);
  }

  /**
   * Return the property value with the given name, as a short.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public short getShort(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    return EventPropertyValidator.checkShortValue(value);
  }

  /**
   * Return the property value with the given name, as a char.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public char getChar(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    // A missing property yields null, which fails this check, so an absent char property throws
    // rather than returning a default.
    if (value instanceof Character) {
      return (Character) value;
    } else {
      throw new SDOException("Property is not a valid Character.");
    }
  }

  /**
   * Return the property value with the given name, as an integer.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public int getInt(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    return EventPropertyValidator.checkIntValue(value);
  }

  /**
   * Return the property value with the given name, as a long.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public long getLong(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    return EventPropertyValidator.checkLongValue(value);
  }

  /**
   * Return the property value with the given name, as a float.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public float getFloat(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    return EventPropertyValidator.checkFloatValue(value);
  }

  /**
   * Return the property value with the given name, as a double.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public double getDouble(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    return EventPropertyValidator.checkDoubleValue(value);
  }

  /**
   * Return the property value with the given name, as a BigDecimal.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public BigDecimal getBigDecimal(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    return EventPropertyValidator.checkBigDecimalValue(value);
  }

  /**
   * Return the property value with the given name, as a string.
   *
   * @param name The name of the property
   * @return The property value or null
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public String getString(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    // An absent property and a property stored as null both return null here instead of throwing.
    if (value == null) return null;
    else {
      return EventPropertyValidator.checkStringValue(value);
    }
  }

  /**
   * Return the property value with the given name, as a byte_array.
   * Returns null if the underlying value is null.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public byte[] getBytes(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    if (value == null) return null;
    else {
      if (value instanceof byte[]) {
        byte[] array = (byte[]) value;
        // Returns a copy, so a caller writing into the array cannot change the stored value.
        return array.clone();
      } else {
        throw new SDOException("Property is not a valid byte_array.");
      }
    }
  }

  /**
   * Return the property value with the given name, as a DateTime.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public Date getDate(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    // As in getChar, an absent or null value throws. The Date itself is returned without copying.
    if (value instanceof Date) {
      return (Date) value;
    } else {
      throw new SDOException("Property is not a valid Date.");
    }
  }

  /**
   * Return the property value with the given name, as any object.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public Object getObject(String name) throws SecurityViolationException, SDOException {
    assertReadAccess();
    Object value = map.get(name);
    // Only byte arrays are copied. Every other value is returned as stored.
    return ((value instanceof byte[]) ? ((byte[]) value).clone() : value);
  }

  /**
   * Return the property value with the given name, as any object.
   *
   * @param name The name of the property
   * @return The property value
   * @exception SecurityViolationException If security rules are violated
   * @exception SDOException If this datagram doesn't have the property.
   */
  public Object get(String name) throws SecurityViolationException, SDOException {
    return getObject(name);
  }


  /**
   * Return a set of all property names, as Strings.
   *
   * @exception SecurityViolationException If security rules are violated
   * @return Property names
   */
  public Set<String> getMapNames() throws SecurityViolationException {
    assertReadAccess();
    // The copy keeps the returned set separate from later changes to the map.
    return new HashSet<>(map.keySet());
  }

  /**
   * Sets the property with the given name, as a boolean. The property type must be a boolean.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setBoolean(String name, boolean value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a byte. The property type must be a byte.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setByte(String name, byte value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a short. The property type must be a short.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setShort(String name, short value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a char. The property type must be a char.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setChar(String name, char value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as an int. The property type must be an int.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setInt(String name, int value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a long. The property type must be a long.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setLong(String name, long value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a float. The property type must be a float.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setFloat(String name, float value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a double. The property type must be a double.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setDouble(String name, double value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a BigDecimal. The property type must be BigDecimal.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setBigDecimal(String name, BigDecimal value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a string. The property type must be String.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setString(String name, String value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a DateTime. The property type must be DateTime.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setDate(String name, java.util.Date value) throws SecurityViolationException {
    doSetObject(name, value);
  }

  /**
   * Sets the property with the given name, as a byte_array buffer. The property type must be byte_array.
   *
   * @param name The property name
   * @param value The value to set, must be not null
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * event type has a different property type)
   */
  public void setBytes(String name, byte[] value) throws SecurityViolationException {
    // The array is copied before it is stored, so later writes by the caller do not reach the
    // event. A null array throws NullPointerException.
    doSetObject(name, value.clone());
  }

  /**
   * Sets the property with the given name, as bytes.
   *
   * @param name The property name
   * @param value The value to set, must be not null
   * @param offset An index of the first byte to be used
   * @param length The number of bytes to be used
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * data elem type has a different property type)
   */
  public void setBytes(String name, byte[] value, int offset, int length) throws SecurityViolationException {
    // Copies only the range from offset to offset+length. A bad range throws from arraycopy before
    // anything is stored.
    byte[] newValue = new byte[length];
    System.arraycopy(value, offset, newValue, 0, length);
    doSetObject(name, newValue);
  }

  /**
   * Sets the property with the given name, as any object. The property type must match
   * the object type.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * data elem type has a different property type)
   */
  protected synchronized void doSetObject(String name, Object value) throws SecurityViolationException {
    // The typed setters all funnel here. It is synchronized, so the check-then-put sequence runs
    // as one step per instance.
    assertState();
    assertWriteAccess();
    putValue(name, value);
  }

  /**
   * This helper skips the state and write checks. Callers must have done them already, as
   * doSetObject and the addTags/addLocators entry points do.
   */
  private void putValue(String name, Object value) {
    cloneDataSafe();
    map.put(name, value);
  }

  /**
   * Sets the property with the given name, as any object. The property type must match
   * the object type.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * data elem type has a different property type)
   */
  public void setObject(String name, Object value) throws SecurityViolationException, SDOException{
    assertState();
    assertWriteAccess();

    // Each branch routes through a typed setter, so byte arrays get copied and only the listed
    // types are ever stored. A null value throws NullPointerException in the else branch, when
    // getClass is called.
    if (value instanceof Boolean) {
      setBoolean(name, (Boolean) value);
    } else if (value instanceof Character) {
      setChar(name, (Character) value);
    } else if (value instanceof Byte) {
      setByte(name, (Byte) value);
    } else if (value instanceof Short) {
      setShort(name, (Short) value);
    } else if (value instanceof Integer) {
      setInt(name, (Integer) value);
    } else if (value instanceof Long) {
      setLong(name, (Long) value);
    } else if (value instanceof Float) {
      setFloat(name, (Float) value);
    } else if (value instanceof Double) {
      setDouble(name, (Double) value);
    } else if (value instanceof BigDecimal) {
      setBigDecimal(name, (BigDecimal) value);
    } else if (value instanceof String) {
      setString(name, (String) value);
    } else if (value instanceof Date) {
      setDate(name, (Date) value);
    } else if (value instanceof byte[]) {
      setBytes(name, (byte[]) value);
    } else {
      throw new SDOException("Invalid data type '"+value.getClass().getName()+"' for event ["+eventId+"].");
    }
  }

  /**
   * Sets the property with the given name, as any object. The property type must match
   * the object type.
   *
   * @param name The property name
   * @param value The value to set
   * @exception com.alvitra.sdo.SDOPropertyException property can't be set (Event action is probably not allowed, of the
   * data elem type has a different property type)
   */
  public void set(String name, Object value) throws SecurityViolationException, SDOException{
    setObject(name, value);
  }

  /**
   * Does object have an item with this name?
   *
   * @param name The name of the item
   * @return True if the property exists.
   * @exception SecurityViolationException If security rules are violated
   */
  public boolean itemExists(String name) throws SecurityViolationException {
    assertReadAccess();
    return map.containsKey(name);
  }

	/**
   * Clears event data.
   */
  public void clearData() throws SecurityViolationException {
    assertState();
    assertWriteAccess();
    // The old map is replaced rather than cleared, so a clone that still shares it keeps its
    // contents.
    map = new HashMap<String, Object>();
  }

	public void addTag(String tag) throws SecurityViolationException, SDOException {
		// A tag must be at least two characters and start with '#'. For example, "#urgent" stores
		// key "urgent" with value "tag".
		if (tag.length() < 2 || !tag.startsWith("#")) throw new SDOFormatException("Invalid hashtag format.");
		setString(tag.substring(1), "tag");
	}

	public void addTagsAll(String string) throws SecurityViolationException {
		assertState();
	  assertWriteAccess();
		parseString(string, HASH_SIGN);
	}

	public void addTagsAllFrom(String sourcePropertyName)
			throws SecurityViolationException, SDOException {
		assertState();
		assertWriteAccess();
		// The tags are read from the named String event property when the event is annotated, not
		// now.
		addSpecialAnnotation(sourcePropertyName, ADD_TAGS);
	}

	public void addLocator(String locator) throws SecurityViolationException, SDOException {
		// The same rule as addTag, with '@'. "@home" stores key "home" with value "locator".
		if (locator.length() < 2 || !locator.startsWith("@")) throw new SDOFormatException("Invalid locator format.");
		setString(locator.substring(1), "locator");
	}

	public void addLocatorsAll(String string) throws SecurityViolationException {
		assertState();
	  assertWriteAccess();
		parseString(string, AT_SIGN);
	}

	public void addLocatorsAllFrom(String sourcePropertyName)
			throws SecurityViolationException, SDOException {
		assertState();
		assertWriteAccess();
		addSpecialAnnotation(sourcePropertyName, ADD_LOCATORS);
	}

	public void addTagsAndLocatorsAll(String string)
			throws SecurityViolationException {
		assertState();
	  assertWriteAccess();
		// -1 matches neither delimiter character, so parseString accepts values of both kinds.
		parseString(string, -1);
	}

	public void addTagsAndLocatorsAllFrom(String sourcePropertyName)
			throws SecurityViolationException, SDOException {
		assertState();
		assertWriteAccess();
		addSpecialAnnotation(sourcePropertyName, ADD_ALL);
	}

	//==============================================
	// Internal methods
	//==============================================

	/**
	 * Maps value delimiter to property value
	 */
	private static String getValue(char delimiter) {
    // Any delimiter other than '#' maps to "locator". Callers only ever pass '#' or '@'.
    return delimiter == HASH_SIGN ? "tag" : "locator";
  }

	/**
	 * Checks whether the character is a delimiter
	 */
	private static boolean isDelimiter(char c) {
    return (c == HASH_SIGN || c == AT_SIGN);
  }

	/**
	 * Checks whether the character ends a tag or locator value
	 */
	private static boolean isEndOfValue(char c) {
    return Character.isWhitespace(c) || isDelimiter(c);
  }

	/**
	 * Adds tags and/or locators from a string<p>
	 * If delimiter is -1 then all possible values are
	 * taken out from the string
	 */
	private void parseString(String str, int delimiter) {
    // Example: "#a @b ##c" yields a=tag, b=locator and c=tag. A run of delimiters is skipped, and
    // the last delimiter in the run decides the kind.
    int i = 0;
    int iBegin;
    while (i < str.length()) {
      // Shift to delimiter
      while (i < str.length() && !isDelimiter(str.charAt(i))) i++;
      if (i < str.length()) {
        // Shift beyond delimiter
        while (i < str.length() && isDelimiter(str.charAt(i))) i++;
        // Shift to real start of value
        if (i < str.length()) {
          // This is the final delimiter before the value, so "@#x" counts x as a tag.
          char currentDelimiter = str.charAt(i-1);
          iBegin = i;
          // Shift to end of value
          while (i < str.length() && !isEndOfValue(str.charAt(i))) i++;
          // Add value if it matches input requirements
          if (i > iBegin && (delimiter == -1 || currentDelimiter == delimiter)) {
            // A repeated name overwrites the earlier entry, so the last kind seen wins.
            putValue(str.substring(iBegin, i), getValue(currentDelimiter));
          }
        }
      }
    }
  }

	@Override
	protected Object getAcknowledgementData()
			throws SecurityViolationException, SDOException {
		// Returns the live map, not a copy.
		return map;
	}

	@Override
	protected void doCloneReturnData() {
	  // Gives this event its own map so that writes made after cloning do not reach the source.
	  if (map != null) map = (HashMap<String, Object>) map.clone();
	}

	@Override
	protected Class getPropertyClass(String sdrPath)
			throws SDOPropertyException, TypeAnalyzerException {
		// The result of the superclass call is ignored. It is made for its checks, and map
		// properties are always reported as String.
		super.getPropertyClass(sdrPath);
		return String.class;
	}

	@Override
	protected void setAnnotatedProperty(String name, Object value) throws SDOException {
		// Non-null values are stored as their string form, matching the String type reported by
		// getPropertyClass.
		super.setAnnotatedProperty(name, value != null ? value.toString() : value);
	}

	@Override
	protected void doAnnotate() throws SDOException {
		super.doAnnotate();
		if (specialAnnotations != null) {
			for (Map.Entry<String,BiConsumer<MapEvent,String>> entry : specialAnnotations.entrySet()) {
				// Each registered source property is parsed after the ordinary annotation, using
				// its current string value.
				entry.getValue().accept(this, getEventStringProperty(entry.getKey()));
			}
		}
	}

	private static final BiConsumer<MapEvent,String> ADD_TAGS = (event,str) -> event.parseString(str, HASH_SIGN);
	private static final BiConsumer<MapEvent,String> ADD_LOCATORS = (event,str) -> event.parseString(str, AT_SIGN);
	private static final BiConsumer<MapEvent,String> ADD_ALL = (event,str) -> event.parseString(str, -1);
	/**
	 * The property must exist and be of String type. Registering a different parser for the same
	 * property widens it to ADD_ALL, so tags and locators are both parsed.
	 */
	private synchronized void addSpecialAnnotation(String propertyName, BiConsumer<MapEvent,String> value) throws SDOException {
		checkPropertyName(propertyName);
		if (eventProperties == null || !eventProperties.containsKey(propertyName)) {
			throw new SDOPropertyException("Property '"+propertyName+"' does not exist"+inEventInfo());
		}
		if (getEventPropertyType(propertyName) != PropertyType.String) {
			throw new SDOPropertyException("Property '"+propertyName+"' is not String property "+inEventInfo());
		}
		if (specialAnnotations == null) {
			specialAnnotations = new HashMap<>();
		}
		BiConsumer<MapEvent,String> oldValue = specialAnnotations.get(propertyName);
		if (oldValue == null) {
			specialAnnotations.put(propertyName, value);
		} else if (oldValue != value) {
			specialAnnotations.put(propertyName, ADD_ALL);
		}
	}

	//==============================================
	// Utility methods
	//==============================================

  @Override
  public boolean equals(Object other) {
    return (this == other) || ((other instanceof MapEvent) && super.equals(other) &&
        Utils.equalsNullSafe(map, ((MapEvent)other).map));
  }

}
