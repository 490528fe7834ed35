package com.alvitra.sdo.vcard;

/**
 * Phone Use Enum
 */
public enum PhoneUse {VOICE, FAX, MSG, CELL, PAGER}
