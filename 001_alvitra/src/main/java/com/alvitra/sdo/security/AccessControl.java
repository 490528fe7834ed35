package com.alvitra.sdo.security;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.enums.ReadAccess;
import com.alvitra.sdo.enums.TransmitAccess;
import com.alvitra.sdo.enums.WriteAccess;

import java.util.Arrays;

/**
 * AccessControl class is a lightweight and compact object that represents an
 * access control list (ACL) entry. The ACL keeps a single byte for each of
 * the read, write and transmit privileges.
 */
public class AccessControl extends CloneableDataObject {
	/**
	 * Creates a new AccessControl object with the default read, write and
	 * transmit privileges.
	 */
	public AccessControl() {
		this(false);
	}

	/**
	 * Creates a new AccessControl object with either the default or the global
	 * read, write and transmit privileges.
	 * 
	 * @param global
	 *            the global ACL privilege mode.
	 */
	public AccessControl(boolean global) {
		if (global) {
			// Global mode differs from the default only in the transmit byte; read and write bytes
			// match the field initializer.
			ACL = new byte[] { 27, 37, 46 };
		}
	}

	/**
	 * The array is kept as given, not copied, so later changes by the caller show through this
	 * object and the getters assume it holds at least three bytes.
	 */
	protected AccessControl(byte[] ACL) {
		this.ACL = ACL;
	}

	/**
	 * Each setter validates against its own enum before writing, so an invalid mode leaves the ACL
	 * unchanged.
	 */
	public void setReadAccess(byte accessMode) throws AccessControlException {
		if (!ReadAccess.isValid(accessMode)) {
			throw new AccessControlException("Invalid Read Access mode specified.");
		}

		this.ACL[READ_PRIVILEGE_ARRAY_INDEX] = accessMode;
	}

	public byte getReadAccess() {
		return this.ACL[READ_PRIVILEGE_ARRAY_INDEX];
	}

	public void setWriteAccess(byte accessMode) throws AccessControlException {
		if (!WriteAccess.isValid(accessMode)) {
			throw new AccessControlException("Invalid Write Access mode specified.");
		}

		this.ACL[WRITE_PRIVILEGE_ARRAY_INDEX] = accessMode;
	}

	public byte getWriteAccess() {
		return this.ACL[WRITE_PRIVILEGE_ARRAY_INDEX];
	}

	public void setTransmitAccess(byte accessMode) throws AccessControlException {
		if (!TransmitAccess.isValid(accessMode)) {
			throw new AccessControlException("Invalid Transmit Access mode specified.");
		}

		this.ACL[TRANS_PRIVILEGE_ARRAY_INDEX] = accessMode;
	}

	public byte getTransmitAccess() {
		return this.ACL[TRANS_PRIVILEGE_ARRAY_INDEX];
	}

	@Override
	public AccessControl clone() {
		// The shallow clone would share the ACL array; it is replaced below so setters on the copy
		// do not change the original.
		AccessControl result = (AccessControl) super.clone();

		// the clone gets its own copy of the ACL array
		result.ACL = (ACL != null) ? ACL.clone() : null;
		return result;
	}

	@Override
	public String toString() {
		return "Access Control: Read Access=" + ReadAccess.toString(this.getReadAccess()) + ", Write Access="
				+ WriteAccess.toString(this.getWriteAccess()) + ", Transmit Access="
				+ TransmitAccess.toString(this.getTransmitAccess());
	}

	/**
	 * Returns a selector friendly toString format.
	 */
	public String toSelectorString() {
		return ReadAccess.toString(this.getReadAccess()) + "," + WriteAccess.toString(this.getWriteAccess()) + ","
				+ TransmitAccess.toString(this.getTransmitAccess());
	}

	@Override
	public boolean equals(Object o) {
		// Equality compares the three privilege bytes by content, not by array identity, and two
		// null arrays count as equal.
		return (this == o)
				|| ((o instanceof AccessControl) && Arrays.equals(this.ACL, ((AccessControl) o).ACL));
	}

	/**
	 * First byte stores read access privileges.
	 */
	private static final int READ_PRIVILEGE_ARRAY_INDEX = 0;
	/**
	 * Middle byte stores write access privileges.
	 */
	private static final int WRITE_PRIVILEGE_ARRAY_INDEX = 1;
	/**
	 * Last byte stores transmit access privileges.
	 */
	private static final int TRANS_PRIVILEGE_ARRAY_INDEX = 2;

	/**
	 * Every instance starts with these default bytes unless the global constructor or the
	 * protected one replaces the array.
	 */
	private byte[] ACL = { 27, 37, 44 };
}
