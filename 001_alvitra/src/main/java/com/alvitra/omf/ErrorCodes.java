/*
 * Integer error codes for the OMF exception classes, all between 3000 and 3046; ObjectConverter
 * and SerialVersionMismatchException take their codes from here, and the exception classes pair
 * them with the "OMF" prefix they set in init.
 */
package com.alvitra.omf;

/**
 * Error codes for Exceptions thrown by OMF library
 * 
 */
public class ErrorCodes {

	/**
	 * SerialVersionMismatchException's init assigns this as its errorCode.
	 */
	public static final int OMF_GENERAL_ERROR                         = 3000;
	public static final int OMF_OPERATION_NOT_SUPPORTED               = 3001;
	public static final int OMF_OPERATION_FAILED                      = 3002;
	/**
	 * Codes 3003 to 3006 describe bad arguments: null, null or empty, wrong format and wrong
	 * value.
	 */
	public static final int OMF_NULL_PARAMETER                        = 3003;
	public static final int OMF_NULL_OR_EMPTY_PARAMETER               = 3004;
	public static final int OMF_INVALID_PARAMETER_FORMAT              = 3005;
	public static final int OMF_INVALID_PARAMETER_VALUE               = 3006;
	/**
	 * Converter plugin codes are split: 3007 and 3008 here, 3043 and 3044 further down.
	 */
	public static final int OMF_CONVERTER_PLUGIN_NOT_SPECIFIED        = 3007;
	public static final int OMF_CONVERTER_PLUGIN_NOT_INITIALIZED      = 3008;
	/**
	 * Semantic mapper codes run from 3009 to 3013; each long name is wrapped, so its value sits on
	 * the following line.
	 */
	public static final int OMF_SEMANTIC_MAPPER_DECODER_ALREADY_REGISTERED 
			                                                          = 3009;
	public static final int OMF_SEMANTIC_MAPPER_DECODER_NOT_REGISTERED= 3010;
	public static final int OMF_SEMANTIC_MAPPER_DOMAIN_ALREADY_REGISTERED 
                                                                      = 3011;
    public static final int OMF_SEMANTIC_MAPPER_DOMAIN_NOT_REGISTERED = 3012;
    public static final int OMF_SEMANTIC_MAPPER_CONVERSION_FAILED     = 3013;
    /**
     * Serialization codes come in pairs, one for writing and one for reading, for the general,
     * Java, JSON and XML forms, spanning 3014 to 3021.
     */
    public static final int OMF_SERIALIZATION_FAILED                  = 3014;
    public static final int OMF_DESERIALIZATION_FAILED                = 3015;
    public static final int OMF_JAVA_SERIALIZATION_FAILED             = 3016;
    public static final int OMF_JAVA_DESERIALIZATION_FAILED           = 3017;
    public static final int OMF_JSON_SERIALIZATION_FAILED             = 3018;
    public static final int OMF_JSON_DESERIALIZATION_FAILED           = 3019;
    public static final int OMF_XML_SERIALIZATION_FAILED              = 3020;
    public static final int OMF_XML_DESERIALIZATION_FAILED            = 3021;
    public static final int OMF_SEMANTIC_TYPE_ALREADY_EXISTS          = 3021;
    public static final int OMF_SEMANTIC_TYPE_NOT_EXISTS              = 3022;
    public static final int OMF_INVALID_SEMANTIC_TYPE                 = 3023;
    public static final int OMF_SEMANTIC_CLASS_MISMATCH               = 3024;
    /**
     * ObjectConverter.loadClass throws with this code when the named class cannot be loaded
     * through the given loader.
     */
    public static final int OMF_SEMANTIC_CLASS_NOT_FOUND              = 3025;
    public static final int OMF_SEMANTIC_CLASS_ALREADY_ALIASED        = 3026;
    public static final int OMF_CLASS_NOT_ALIASED                     = 3027;
    public static final int OMF_FIELD_RESOLVING_FAILED                = 3028;
    public static final int OMF_SERIAL_SUPPORT_GENERATION_FAILED      = 3029;
    /**
     * Decode table and domain map codes each pair an already-exists case with a not-exists case.
     */
    public static final int OMF_VALUE_ALREADY_EXISTS_IN_DECODE_TABLE  = 3030;
    public static final int OMF_VALUE_NOT_EXISTS_IN_DECODE_TABLE      = 3031;
    public static final int OMF_VALUE_ALREADY_EXISTS_IN_DOMAIN_MAP    = 3032;
    public static final int OMF_VALUE_NOT_EXISTS_IN_DOMAIN_MAP        = 3033;
    public static final int OMF_XML_ELEMENT_MISMATCH                  = 3034;
    /**
     * Serializer factory and serializer registration codes, 3035 to 3040.
     */
    public static final int OMF_INVALID_SERIALIZER_FACTORY_CLASS      = 3035;
    public static final int OMF_SERIALIZER_FACTORY_INITIALIZATION_FAILED = 3036;
    public static final int OMF_SERIALIZER_FACTORY_ALREADY_EXISTS     = 3037;
    public static final int OMF_SERIALIZER_FACTORY_NOT_EXISTS         = 3038;
    public static final int OMF_SERIALIZER_ALREADY_EXISTS             = 3039;
    public static final int OMF_SERIALIZER_NOT_EXISTS                 = 3040;
    /**
     * XML event registration pair.
     */
    public static final int OMF_XML_EVENT_ALREADY_REGISTERED          = 3041;
    public static final int OMF_XML_EVENT_NOT_REGISTERED              = 3042;
	public static final int OMF_CONVERTER_PLUGIN_ALREADY_REGISTERED   = 3043;
    public static final int OMF_CONVERTER_PLUGIN_DOES_NOT_EXIST       = 3044;
    /**
     * ObjectConverter.convert wraps exceptions raised while building or filling the new instance
     * in this code.
     */
    public static final int OMF_OBJECT_CONVERSION_FAILED              = 3045;
    public static final int OMF_SERIALIZATION_CREATION_FAILED         = 3046;
}
