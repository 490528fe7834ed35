package com.alvitra.sdo.advisory;

import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.enums.StateAdvisoryType;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Advisory that contains information related to a State change.
 *
 * A StateAdvisory is initialized from a StateAdvisoryDefinition.
 */
public abstract class StateAdvisory extends AdvisoryEvent
{
	private String advisoryName = "";
    private StateAdvisoryType advisoryType = StateAdvisoryType.INFORMATION;
    private String advisoryMessage = null;
    /**
     * Starts empty, so setProperty ignores every name until init supplies the definition's
     * properties.
     */
    private HashMap<String, String> advisoryProperties = new HashMap<>();

    /**
	 * Initializes this StateAdvisory from a StateAdvisoryDefinition.
	 * 
	 * @param advisory StateAdvisoryDefinition
     * @throws SDOFormatException Thrown if there is an representation error.
	 */
	public void init(StateAdvisoryDefinition advisory) throws SDOFormatException
    {
        assertState();

		advisoryName = advisory.getName();
		advisoryType = advisory.getType();
        // The definition's map is kept by reference, not copied here.
        advisoryProperties = advisory.getProperties();
	}

    /**
	 * Returns the type of this advisory. 
	 * 
	 * @return StateAdvisoryType
	 */
	public StateAdvisoryType getType()
	{
		return advisoryType;
	}

	/**
	 * Returns the name of this advisory. 
	 * 
	 * @return String
	 */
	public String getName()
	{
		return advisoryName;
	}

	/**
	 * Returns a message describing this advisory.
	 * 
	 * @return String
	 */
	public String getMessage()
	{
		return advisoryMessage;
	}

	/**
	 * Sets a message describing this advisory. 
	 * 
	 * @param message	String that contains the message.
	 */
	public void setMessage(String message)
	{
		assertState();

		this.advisoryMessage = message;
	}

	/**
	 * Returns the value of a property associated with this advisory,
	 * or {@code null} if the property doesn't exist.
	 * 
	 * @param name	String that contains the name of the property.
	 * @return String
	 */
	public String getProperty(String name)
	{
		return advisoryProperties.get(name);
	}

	/**
	 * Sets a property/value pair. 
	 * 
	 * This method will do nothing when the property doesn't exist.
	 * 
	 * @param name	String that contains the name of the property.
	 * @param value	String that contains the value of the property.
	 */
	public void setProperty(String name, String value)
	{
		assertState();

		// Only names already present are updated; an unknown name is silently ignored, so no new
		// property can be added.
		if(advisoryProperties.containsKey(name))
		{
        	// Runs before the write so that internal data is cloned before it changes.
        	cloneDataSafe();
			advisoryProperties.put(name, value);
		}
	}

	/**
	 * Returns {@code true} if the property exists, otherwise {@code false}.
	 *
	 * @param name	String that contains the name of the property.
	 * @return boolean
	 */
	public boolean existsProperty(String name)
	{
		return advisoryProperties.containsKey(name);
	}

	/**
	 * Returns the property names of this advisory. 
	 * 
	 * @return Set<String>
	 */
	public Set<String> getPropertyNames()
	{
		// Returns a copy, so callers changing the set do not alter the properties. A null map
		// gives an empty set.
		return advisoryProperties != null ? new HashSet<>(advisoryProperties.keySet()) : new HashSet<>();
	}

	/** Clones internal data. */
	@Override
    protected void doCloneData()
	{
		// A shallow HashMap copy is enough here because String keys and values cannot be modified.
		advisoryProperties  =
			advisoryProperties != null ?
				(HashMap<String, String>)advisoryProperties.clone() : null;
	}
}
