/*
 * Base reflection converter built on XStream's AbstractReflectionConverter, which does all of the
 * field reading and writing. It accepts every type, so which objects reach it depends only on how
 * it is registered; FabricReflectionConverter extends it with default handling.
 */
package com.alvitra.omf.xml.xstream.converters.reflection;

import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.reflection.AbstractReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * A converter that can call fields directly using reflection.
 *
 */
public class ReflectionConverter extends AbstractReflectionConverter {

    public ReflectionConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
        super(mapper, reflectionProvider);
    }

    public ReflectionConverter(
        Mapper mapper,
        ReflectionProvider reflectionProvider,
        DefaultsProvider defaultsProvider,
        ConverterLookup converterLookup)
    {
        super(mapper, reflectionProvider);
	throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Returns true for any class, including ones other converters also handle.
     */
    public boolean canConvert(Class type) {
        return true;
    }
}
