/*
 * Turns a throwable into an HTTP response by choosing the registered mapper whose declared
 * exception type is closest to the thrown class. toResponse keeps only mappers whose generic type
 * argument, found by getException through reflection, is a supertype of the thrown class. It sorts
 * those candidates by how many superclass steps separate the thrown class from that type, then
 * asks each in turn until one returns a non-null response. If a mapper throws, the error is logged
 * and the default mapper answers, as it also does when no candidate responds.
 */
package com.alvitra.sef.network.http.server.jaxrs.exception;

import com.alvitra.Trace;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Encapsulates a mappers chain. This one will iterate over the chain querying
 * every of its mapper to output the result.
 * 
 *
 */
public class ExceptionMappersChain implements ExceptionMapper {
	/**
	 * Mappers in registration order; List.sort is stable, so mappers at equal distance are tried
	 * in this order.
	 */
	private List<ExceptionMapper> chain = new ArrayList<>();
	private ExceptionMapper<Throwable> defaultMapper = new DefaultToStringThrowableMapper();

	public void add(ExceptionMapper mapper) {
		chain.add(mapper);
	}

	@Override
	public Response toResponse(Throwable exception) {
		// A null exception is matched as Throwable, so only mappers declared for Throwable
		// qualify.
		Class<?> clazz = (exception != null) ? exception.getClass() : Throwable.class;
		ArrayList<ExceptionMapper> sortedChain = (ArrayList<ExceptionMapper>) chain.stream()
				.filter(m -> getException(m.getClass()).isAssignableFrom(clazz))
				.collect(Collectors.toList());
		sortedChain.sort(new Comparator<ExceptionMapper>() {
			@Override
			public int compare(ExceptionMapper o1, ExceptionMapper o2) {
				Class<?> e1 = getException(o1.getClass());
				Class<?> e2 = getException(o2.getClass());

				if (e1 == e2) {
					return 0;
				}

				if (e1 == null) {
					return 1;
				}

				if (e2 == null) {
					return -1;
				}
				
				// Example: a NotFoundException is two steps from WebApplicationException but five
				// from Throwable, so WebApplicationExceptionMapper is tried before
				// ThrowableMapper.
				int d1 = distance(e1, clazz);
				int d2 = distance(e2, clazz);

				return (d1<d2) ? -1 : ((d1>d2) ? 1 : 0);
			}

			private int distance(Class<?> e1, Class<?> clazz) {
				int distance = 0;

				// Counting stops at Throwable, so a mapper declared for Throwable always gets the
				// full depth of the thrown class.
				while ((clazz != e1) && (clazz != Throwable.class)) {
					distance++;

					clazz = clazz.getSuperclass();
				}
				
				return distance;
			}
		});
		try {
			// A null response passes the exception to the next candidate.
			for (ExceptionMapper<Throwable> mapper : sortedChain) {
				Response response = mapper.toResponse(exception);
				if (response != null) {
					return response;
				}
			}
		} catch (Exception e) {
			Trace.logException(this, e, true);
		}

		return defaultMapper.toResponse(exception);
	}

	/**
	 * Returns the type argument that the mapper class binds for AbstractExceptionMapper or
	 * ExceptionMapper, checking its direct superclass and then its direct interfaces, and
	 * recursing only into raw interfaces; null when none binds it. For example, ThrowableMapper
	 * gives Throwable.
	 */
	private Class<?> getException(Class<?> clazz) {
		Type superclass = clazz.getGenericSuperclass();
		if (superclass != null && superclass instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) superclass;
			if (parameterizedType.getRawType() == AbstractExceptionMapper.class
					|| parameterizedType.getRawType() == ExceptionMapper.class) {
				return (Class<?>) parameterizedType.getActualTypeArguments()[0];
			}
		}

		for (Type genericInterface : clazz.getGenericInterfaces()) {
			if (genericInterface instanceof ParameterizedType) {
				ParameterizedType interfaceType = (ParameterizedType) genericInterface;

				if (interfaceType.getRawType() == AbstractExceptionMapper.class
						|| interfaceType.getRawType() == ExceptionMapper.class) {
					return (Class<?>) interfaceType.getActualTypeArguments()[0];
				}
			}

			if (genericInterface instanceof Class<?>) {
				Class<?> result = getException((Class<?>) genericInterface);
				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}
}
