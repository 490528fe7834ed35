package com.alvitra.sef.network.http.server.jaxrs.params;

import com.alvitra.sef.network.http.server.jaxrs.WsModel;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.models.MethodModel;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;

/**
 * Creating instances of parameter types in resource methods. It covers:
 * <ul>
 * <li>assignable objects for parameters in injection context.</li>
 * <li>primitive objects by statements like Integer.valueOf(value).</li>
 * <li>enums parameters by statement like Enum.valueOf(Enum1.class, value).</li>
 * <li>converting using media type using message reader.</li>
 * </ul>
 * <p>
 * The order of functionality does matter.
 */
public class ParametersInstantiator {
    private WsModel model;

    /**
     * Constructor.
     *
     * @param model model of ws.
     */
    public ParametersInstantiator(WsModel model) {
        this.model = model;
    }

    /**
     * @param methodModel  methodModel method model with param processors.
     * @param context      context of injection.
     * @return Instantiate parameter types in upper parts.
     */
    public Object[] instantiate(MethodModel methodModel, InjectionContext context) {
        // Values are collected in processor order, which must match the Java method's parameter
        // order because the array is passed positionally.
        List<Object> parameters = new ArrayList<Object>();
        for (ParamProcessor processor : methodModel.getParameterProcessors()) {
            Object value = processor.process(context);

            // A null value, for example from a file parameter, skips conversion and is passed as
            // null, which fails on invocation for a primitive parameter type.
            if (value != null) {
                // The converter result is discarded, so the raw String is still what gets added.
                if (value instanceof String && processor.getParamConverter() != null) {
                    processor.getParamConverter().fromString((String) value);
                } else if (!processor.getParameter().getType().isAssignableFrom(value.getClass())) {
                    try {
                        Instantiator primitiveInstantiator = getPrimitiveInstantiator(processor.getParameter().getType());
                        if (primitiveInstantiator != null) {
                            // Number parsing failures such as "abc" for an int, and conversion
                            // failures, are all turned into 400 by the catch below.
                            value = primitiveInstantiator.instantiate((String) value);
                        } else {
                            value = serializeValue(processor.getParameter(), (String) value, context);
                        }
                    } catch (Exception e) {
                        throw new BadRequestException("Conversion of parameter '" + processor.getName() + "' failed.", e);
                    }
                }
            }
            parameters.add(value);
        }
        return parameters.toArray();
    }

    /**
     * Serializing value of parameters by media type.
     *
     * @param param   param of method.
     * @param value   uri value of param.
     * @param context context of injection.
     * @return serialized object from value.
     * @throws IOException
     */
    private Object serializeValue(Parameter param, String value, InjectionContext context) throws IOException {
        // The request's Content-Type header drives reader selection. If the header is absent,
        // MediaType.valueOf fails and the surrounding catch reports it as 400.
        MediaType mediaType = MediaType.valueOf(context.get(FabricHTTPRequest.class).getRequest().getHeader(HttpHeaders.CONTENT_TYPE));
        MessageBodyReader reader = model.getMessageBodyReader(param.getType(), param.getType().getGenericSuperclass(), param.getAnnotations(), mediaType);
        // The fallback applies only when no reader exists for the declared form type, and then the
        // value is retried as JSON.
        if (reader == null && "x-www-form-urlencoded".equals(mediaType.getSubtype())) {
            // it is probably www forms request but converted into json
            mediaType = MediaType.APPLICATION_JSON_TYPE;
            reader = model.getMessageBodyReader(param.getType(), param.getType().getGenericSuperclass(), param.getAnnotations(), mediaType);
        }

        if (reader == null) {
            throw new ProcessingException("Cannot find reader for parameter type " + param.getType() + " and media type " + mediaType + ".");
        }

        // The generic superclass is passed as the generic type, not the parameter's declared
        // generic type. The string is encoded with the platform default charset.
        return reader.readFrom(param.getType(), param.getType().getGenericSuperclass(), param.getAnnotations(), mediaType,
                context.get(HttpHeaders.class).getRequestHeaders(), new ByteArrayInputStream(value.getBytes()));
    }

    /**
     * Function interface for creation object from string.
     */
    interface Instantiator {
        /**
         * @param value string value.
         * @return Created object from string value represented by implemented type.
         */
        Object instantiate(String value);
    }

    /**
     * @param type type of parameter.
     * @return Instantiator object if the given parameter type is primitive type or enum.
     */
    private Instantiator getPrimitiveInstantiator(Class<?> type) {
        // Boxed and primitive forms share one parser. Boolean.valueOf never fails: anything except
        // a case-insensitive "true" gives false.
        if (type == Integer.TYPE || type == Integer.class) {
            return new Instantiator() {
                public Object instantiate(String value) {
                    return Integer.valueOf(value);
                }
            };
        } else if (type == Boolean.TYPE || type == Boolean.class) {
            return new Instantiator() {
                public Object instantiate(String value) {
                    return Boolean.valueOf(value);
                }
            };
        } else if (type == Byte.TYPE || type == Byte.class) {
            return new Instantiator() {
                public Object instantiate(String value) {
                    return Byte.valueOf(value);
                }
            };
        } else if (type == Short.TYPE || type == Short.class) {
            return new Instantiator() {
                public Object instantiate(String value) {
                    return Short.valueOf(value);
                }
            };
        } else if (type == Long.TYPE || type == Long.class) {
            return new Instantiator() {
                public Object instantiate(String value) {
                    return Long.valueOf(value);
                }
            };
        } else if (type == Float.TYPE || type == Float.class) {
            return new Instantiator() {
                public Object instantiate(String value) {
                    return Float.valueOf(value);
                }
            };
        } else if (type == Double.TYPE || type == Double.class) {
            return new Instantiator() {
                public Object instantiate(String value) {
                    return Double.valueOf(value);
                }
            };
        } else if (type.isEnum()) {
            return new Instantiator() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                public Object instantiate(String value) {
                    if (value == null) {
                        return null;
                    }
                    try {
                        return Enum.valueOf((Class) type, value);
                    } catch (Exception e) {
                        throw new ProcessingException("Cannot convert value '" + value + "' to enum '" + type + "'.");
                    }
                }
            };
        } else {
            return null;
        }
    }
}
