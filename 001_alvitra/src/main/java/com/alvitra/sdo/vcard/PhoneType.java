package com.alvitra.sdo.vcard;

/**
 * Phone Type Enum
 */
public enum PhoneType {HOME, WORK}
