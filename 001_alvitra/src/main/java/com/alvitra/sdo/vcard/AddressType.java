package com.alvitra.sdo.vcard;

/**
 * Address Type Enum
 */
public enum AddressType {HOME, WORK}
