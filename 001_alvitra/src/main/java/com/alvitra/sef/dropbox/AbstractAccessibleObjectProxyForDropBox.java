/*
 * Wraps the inherited reflective invokeMethod and invokeMethodWithReturn calls so callers never
 * see InvocationTargetException. Calls aimed at the DropBox surface a DropBoxException, and calls
 * aimed at a file system surface an IOException. Each invoke helper catches the reflective failure
 * and passes it to the matching unwrap method. That method hands back the original target
 * exception when it already has the wanted type, and otherwise wraps it with a formatted message.
 * The unwrap methods return the exception instead of throwing it, so callers write "throw
 * unwrap...(error)" and the compiler sees that the branch ends.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.dispatcher.AbstractAccessibleObjectProxy;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class AbstractAccessibleObjectProxyForDropBox extends AbstractAccessibleObjectProxy<DropBoxAccessorProxy> {
	protected void invokeDropBoxMethod(String methodName, Object... args) {
		try {
			invokeMethod(methodName, args);
		} catch (InvocationTargetException error) {
			// DropBoxException can be thrown here without a throws clause, so it is unchecked;
			// this keeps proxy methods free of checked exceptions.
			throw unwrapInvocationTargetExceptionToDropBox(error);
		}
	}

	protected <T> T invokeDropBoxMethodWithReturn(String methodName, Class<T> clazz, Object... args) {
		try {
			return invokeMethodWithReturn(methodName, clazz, args);
		} catch (InvocationTargetException error) {
			throw unwrapInvocationTargetExceptionToDropBox(error);
		}
	}

	/**
	 * The message is built from the whole InvocationTargetException, while the target is kept as
	 * the cause; when there is no target, only the message is kept.
	 */
	protected DropBoxException unwrapInvocationTargetExceptionToDropBox(InvocationTargetException error) {
		if (error.getTargetException() instanceof DropBoxException) {
			return (DropBoxException) error.getTargetException();
		} else if (error.getTargetException() != null) {
			return new DropBoxException(Utils.formatExceptionWithUnrepeatedCauses(error), error.getTargetException());
		} else {
			return new DropBoxException(Utils.formatExceptionWithUnrepeatedCauses(error));
		}
	}

	void invokeFileSystemMethod(String methodName, Object... args) throws IOException {
		try {
			invokeMethod(methodName, args);
		} catch (InvocationTargetException error) {
			// The checked IOException is rethrown as is, so file-system callers can handle it like
			// any other I/O failure.
			throw unwrapInvocationTargetExceptionToIOException(error);
		}
	}

	protected <T> T invokeFileSystemMethodWithReturn(String methodName, Class<T> clazz, Object... args) throws IOException {
		try {
			return invokeMethodWithReturn(methodName, clazz, args);
		} catch (InvocationTargetException error) {
			throw unwrapInvocationTargetExceptionToIOException(error);
		}
	}

	/**
	 * Unlike the DropBox variant, the message here is built from the target exception itself
	 * rather than from its reflective wrapper.
	 */
	protected IOException unwrapInvocationTargetExceptionToIOException(InvocationTargetException error) {
		if (error.getTargetException() instanceof IOException) {
			return (IOException) error.getTargetException();
		} else if (error.getTargetException() != null) {
			return new IOException(Utils.formatExceptionWithUnrepeatedCauses(error.getTargetException()), error.getTargetException());
		} else {
			return new IOException(Utils.formatExceptionWithUnrepeatedCauses(error));
		}
	}
}
