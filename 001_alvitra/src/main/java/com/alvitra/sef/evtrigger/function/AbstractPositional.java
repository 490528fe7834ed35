package com.alvitra.sef.evtrigger.function;

/**
 * Base of the trigger function nodes (statements and expressions) that remember where they stand
 * in the script. A position of -1 means it is not known.
 */
public abstract class AbstractPositional {

	private int beginPosition = -1;
	private int endPosition = -1;

	public int getBeginPosition() {
		return beginPosition;
	}

	public void setBeginPosition(int beginPosition) {
		this.beginPosition = beginPosition;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(int endPosition) {
		this.endPosition = endPosition;
	}

	public void setBeginEndPositions(int beginPosition, int endPosition) {
		this.beginPosition = beginPosition;
		this.endPosition = endPosition;
	}

	/**
	 * Gives the target the same span, so a node that replaces this one reports the same place.
	 */
	protected void clonePositionsTo(AbstractPositional target) {
		target.setBeginEndPositions(beginPosition, endPosition);
	}
}
