/*
 * Holds the size, archive and advisory settings that ContainerLogger reads on each size check and
 * rotation. Each setter writes a new value only when it differs and then calls the owning
 * container's onUpdate. init must run first, since it supplies that container, and it replaces a
 * null maxFiles or advisoryGeneration with -1. Advisories raised by the logger pass through here
 * to the container.
 */
package com.alvitra.sef.container;

import com.alvitra.Trace;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sef.FabricException;

public class ContainerLoggerParameters {
	private long    maxSize          = 0;
	private boolean archive          = false;
	private Integer maxFiles         = -1;	//-1 means unlimited number of archived files
	private boolean sequence         = false;
	/**
	 * -1 makes ContainerLogger raise a generation advisory on every rotation.
	 */
	private Integer advisoryGeneration = -1;
	private int		advisoryThreshold  = 0;	//0 means no advisory

	/**
	 * Not serialized; init must set it before any setter is called.
	 */
	private transient Container container;

	void init(Container container) {
		this.container = container;
		if (maxFiles == null) {
			maxFiles = -1;
		}
		if (advisoryGeneration == null) {
			advisoryGeneration = -1;
		}
	}

	public long getMaxSize() {
		return maxSize;
	}

	synchronized public void setMaxSize(long maxSize) {
		if (this.maxSize != maxSize) {
			this.maxSize = maxSize;
			container.onUpdate();
		}
	}

	public boolean isArchive() {
		return archive;
	}

	synchronized public void setArchive(boolean archive) {
		if (this.archive != archive) {
			this.archive = archive;
			container.onUpdate();
		}
	}

	public int getMaxFiles() {
		return maxFiles;
	}

	synchronized public void setMaxFiles(int maxFiles) {
		if (this.maxFiles != maxFiles) {
			this.maxFiles = maxFiles;
			container.onUpdate();
		}
	}

	public boolean isSequence() {
		return sequence;
	}

	synchronized public void setSequence(boolean sequence) {
		if (this.sequence != sequence) {
			this.sequence = sequence;
			container.onUpdate();
		}
	}

	public int getAdvisoryGeneration() {
		return advisoryGeneration;
	}

	synchronized public void setAdvisoryGeneration(int advisoryGeneration) {
		if (this.advisoryGeneration != advisoryGeneration) {
			this.advisoryGeneration = advisoryGeneration;
			container.onUpdate();
		}
	}

	public int getAdvisoryThreshold() {
		return advisoryThreshold;
	}

	/**
	 * Values above 100 are stored as 100, but the comparison uses the raw argument, so setting 150
	 * while 100 is stored still calls onUpdate.
	 */
	synchronized public void setAdvisoryThreshold(int advisoryThreshold) throws FabricException {
		if (this.advisoryThreshold != advisoryThreshold) {
			this.advisoryThreshold = Math.min(advisoryThreshold, 100);
			container.onUpdate();
		}
	}

	/**
	 * Failures are logged rather than thrown, so the logger's write path keeps going.
	 */
	protected void raiseAdvisory(AdvisoryEvent advisory) {
		try {
			container.raiseAdvisory(advisory);
		}
		catch (Exception e) {
			Trace.logException(this, e, true);
			Trace.logError(this, "Raising '" + advisory.getEventId() + "' failed.");
		}
	}
}
