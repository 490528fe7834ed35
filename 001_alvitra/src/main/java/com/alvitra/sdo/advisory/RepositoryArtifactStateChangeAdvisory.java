package com.alvitra.sdo.advisory;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.enums.Severity;

/**
 * Advisory event for a changed repository artifact.
 */
public final class RepositoryArtifactStateChangeAdvisory extends AdvisoryEvent
{
	/** Advisory event name. */
	public static final String EVENT_ID = "advisory.repository.ArtifactChange"; 

	/**
	 * Defaults describe an informational change to an object entity until setters replace them.
	 */
	private ArtifactState state = ArtifactState.CHANGED;
	private String message;
	private String artifactPath;
	/**
	 * Never set directly; it is derived only from the path in setArtifactPath.
	 */
	private String artifactExtension;
	private CachedEntity entityType = CachedEntity.OBJECT;
	private Severity severity = Severity.INFO;
	
	/** 
	 * Default constructor.
	 */
	public RepositoryArtifactStateChangeAdvisory()
	{
		eventId = EVENT_ID;
	}

	/** 
	 * Returns the state of the artifact.
	 * @return State
	 */
	public ArtifactState getState()
	{
		return state;
	}

	/** 
	 * Sets the state of this advisory.
	 * @param state State.
	 */
	public void setState(ArtifactState state)
	{
		// Every setter in this class calls assertState() before changing a field.
		assertState();
		this.state = state;
	}

	/** 
	 * Sets the message associated with a change in the state of the artifact.
	 * @param message Message.
	 */
	public void setMessage(String message)
	{
		assertState();
		this.message = message;
	}

	/** 
	 * Returns the message associated with a change in the state of the artifact.
	 * @return Message.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Sets the artifact's version file path and derives its extension.
	 * @param artifactPath The artifact version file path.
	 */
	public void setArtifactPath(String artifactPath)
	{
		assertState();
		this.artifactPath = artifactPath;
		// The extension is derived in the same call as the path, so the two always match; setting
		// the path is the only way to change the extension.
		this.artifactExtension = FileIOUtils.getExtension(artifactPath);
	}
	
	/**
	 * Returns the artifact version file path.
	 * @return The artifact version file path.
	 */
	public String getArtifactPath()
	{
		return artifactPath;
	}
	
	/**
	 * Sets the entity type of the artifact.
	 * @param entityType The entity type of the artifact
	 */
	public void setEntityType(CachedEntity entityType)
	{
		assertState();
		this.entityType = entityType;
	}
	
	/**
	 * Returns the entity type of the artifact.
	 * @return The entity type.
	 */
	public CachedEntity getEntityType()
	{
		return entityType;
	}
	
	/**
	 * Sets the severity of the event.
	 * @param severity The severity of the event.
	 */
	public void setSeverity(Severity severity)
	{
		assertState();
		this.severity = severity;
	}
	
	/**
	 * Returns the severity of the event.
	 * @return The severity.
	 */
	public Severity getSeverity()
	{
		return severity;
	}
	
	/**
	 * Returns the file extension of the artifact.
	 * @return The file extension.
	 */
	public String getArtifactExtension()
	{
		return artifactExtension;
	}
}
