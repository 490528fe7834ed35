/*
 * Singleton datagram factory for exception events. It registers one prototype instance of each
 * exception class in this package, sets XML serializer defaults for the event header fields, and
 * narrows the base factory's create, clone and new-instance methods to return
 * ExceptionEventDatagram. ApplicationFabricException and its subclasses get their own
 * semantic-type and prototype-model checks, with an unknown subclass registered as a semantic type
 * on first use; every other event goes through the base class checks.
 */
package com.alvitra.sdo.excp;

import com.alvitra.Trace;
import com.alvitra.omf.SerializerSupportException;
import com.alvitra.omf.serializer.SerializerFactory;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.mf.admin.TypeFactory;

import java.util.HashSet;
import java.util.Set;

public class ExceptionDatagramFactory extends IAbstractDatagramFactory
{
    // Singleton
	private static ExceptionDatagramFactory instance = null;

    // Data attributes
	private Set<String> systemExceptions;

    // ------------------------------------------------------------------------
	protected ExceptionDatagramFactory() {
		// Passes the factory name, the "exception" category and a numeric value whose meaning
		// belongs to the base class.
		super("ExceptionDatagramFactory", "exception", 9969000000302072L);
		systemExceptions = new HashSet<String>();
		Trace.logDebug(this, "Instantiated Exception Datagram factory.");
	}

	@Override
	protected void addDatagramEntries() {
		// Fourteen prototypes are registered, each with a description. ApplicationFabricException
		// uses the overload without an event id, and the last five pass literal ids instead of
		// class constants.
		addDatagramEntry(new ApplicationFabricException(), "ApplicationFabricException event object.");
		addDatagramEntry(new ClientException(), "ClientException event object.", ClientException.EVENT_ID);
		addDatagramEntry(new DatabaseSQLException(), "DatabaseSQLException event object.", DatabaseSQLException.EVENT_ID);
		addDatagramEntry(new FabricEventException(), "FabricEventException event object.", FabricEventException.EVENT_ID);
		addDatagramEntry(new LanguageException(), "LanguageException event object.", LanguageException.EVENT_ID);
		addDatagramEntry(new SQLQueryException(), "SQLQueryException event object.", SQLQueryException.EVENT_ID);
		addDatagramEntry(new SQLQueryParseException(), "SQLQueryParseException event object.", SQLQueryParseException.EVENT_ID);
		addDatagramEntry(new SQLQueryValidationException(), "SQLQueryValidationException event object.", SQLQueryValidationException.EVENT_ID);
		addDatagramEntry(new ServiceFrameworkException(), "ServiceFrameworkException event object.", ServiceFrameworkException.EVENT_ID);
		addDatagramEntry(new SoapFaultException(), "SoapFaultException event object.", "exception.ws.SoapFault");
		addDatagramEntry(new SoapRequestException(), "SoapRequestException event object.", "exception.ws.SoapRequest");
		addDatagramEntry(new TransportException(), "TransportException event object.", "exception.mpi.Transport");
		addDatagramEntry(new ValidationException(), "ValidationException event object.", "exception.Validation");
		addDatagramEntry(new XMLParseException(), "XMLParseException event object.", "exception.xml.Parsing");
	}

    @Override
    public void initSerializer(SerializerFactory factory, String key) throws SerializerSupportException {
    	// Any factory other than an XSerializerFactory is left untouched.
    	if (factory instanceof XSerializerFactory) {
	        XSerializer serializer = (XSerializer)factory.lookupSerializer(key);
	        // For the header fields declared on IAbstractExceptionEvent, the defaults become empty
	        // byte arrays and empty strings.
	        serializer.getDefaultsProvider().setFieldDefault("eventSource", byte[].class, IAbstractExceptionEvent.class, new byte[0]);
	        serializer.getDefaultsProvider().setFieldStringDefault("eventId", String.class, IAbstractExceptionEvent.class, "");
	        serializer.getDefaultsProvider().setFieldStringDefault("eventKey", String.class, IAbstractExceptionEvent.class, "");
	        serializer.getDefaultsProvider().setFieldStringDefault("eventGroupId", String.class, IAbstractExceptionEvent.class, "");
	        serializer.getDefaultsProvider().setFieldDefault("correlationId", byte[].class, IAbstractExceptionEvent.class, new byte[0]);
	        serializer.getDefaultsProvider().setFieldStringDefault("eventReplyTo", String.class, IAbstractExceptionEvent.class, "");
	        // Ties the errorMessage name to Throwable's detailMessage field.
	        serializer.mapFieldToElement("errorMessage", Throwable.class, "detailMessage");
    	}
    }

    @Override
	protected void initSerializers() throws SerializerSupportException {
		// Only the serializer registered under "RuntimeCache$Serializer" is configured.
		XSerializerFactory factory = context.getXSerializerFactory();
		initSerializer(factory, "RuntimeCache$Serializer");
	}

	// Specific methods
	public static ExceptionDatagramFactory getInstance() {
		// The instance is created on the first call, and later calls return that same instance.
		if (instance == null) {
			instance = new ExceptionDatagramFactory();
		}
		return instance;
	}

    @Override
    public ExceptionEventDatagram createEvent(Prototype proto) throws DatagramFactoryException {
    	// This and the overrides below only cast the base result. A result that is not an
    	// ExceptionEventDatagram raises ClassCastException.
    	return (ExceptionEventDatagram)super.createEvent(proto);
    }

    @Override
    public ExceptionEventDatagram createEvent(String model) throws DatagramFactoryException {
    	return (ExceptionEventDatagram)super.createEvent(model);
    }

    @Override
    public ExceptionEventDatagram cloneEvent(ImmutableEventDatagram src) throws DatagramFactoryException {
    	return (ExceptionEventDatagram)super.cloneEvent(src);
    }

    public ExceptionEventDatagram createEvent(String model, ImmutableEventDatagram src) throws DatagramFactoryException {
        // The new event's sink is set to src's event source, so src must not be null.
        ExceptionEventDatagram ievent = (ExceptionEventDatagram)super.createEvent(model);
        ievent.setEventSink(src.getEventSource());
        return ievent;
    }

    @Override
    public ExceptionEventDatagram newEventInstance(SemanticType type) throws DatagramFactoryException {
    	return (ExceptionEventDatagram)super.newEventInstance(type);
	}

    @Override
    public ExceptionEventDatagram newEventInstance(String semType) throws DatagramFactoryException {
    	return (ExceptionEventDatagram)super.newEventInstance(semType);
    }

    @Override
    public ExceptionEventDatagram newEventInstanceFrom(String model) throws DatagramFactoryException {
    	return (ExceptionEventDatagram)super.newEventInstanceFrom(model);
    }

    @Override
    public ExceptionEventDatagram newEventInstanceFrom(ImmutableEventDatagram src) throws DatagramFactoryException {
    	return (ExceptionEventDatagram)super.newEventInstanceFrom(src);
    }

	@Override
	protected void checkSemanticType(String model, ImmutableEventDatagram src) throws DatagramFactoryException {
		// Only ApplicationFabricException and its subclasses take this branch. The other exception
		// classes registered above extend IAbstractExceptionEvent directly and go to the base
		// check.
		if (src instanceof ApplicationFabricException) {
			SemanticType semType = context.getSemanticTypeCache().lookupSemanticClass(src.getClass());
			// For an unknown class, a semantic type named after the simple class name, with
			// ApplicationFabricException as its ancestor, is created and registered. model is not
			// compared in this case.
			if (semType == null) {
				semType = TypeFactory.createSemanticType(src.getClass().getSimpleName(), src.getClass());
				semType.setAncestorType(ApplicationFabricException.class.getSimpleName());
				try {
					context.getSemanticTypeFactory().addSemanticType(semType);
				} catch (SemanticTypeFactoryException e) {
					// A registration failure is rethrown with the semantic type factory's own
					// error code.
					throw new DatagramFactoryException(e.getErrorCode(), e);
				}
			} else if (!model.equals(semType.getTypeName()) && !model.equals(semType.getAncestorType())) {
				// For a known class, model must equal the type name or the ancestor name. With a
				// cached type named FooException whose ancestor is ApplicationFabricException,
				// model "ApplicationFabricException" passes and "ClientException" fails with 5034.
				throw new DatagramFactoryException(5034, "Prototype model '" + model + "' does not match datagram semantic type '" + semType.getTypeName() + "'.");
			}
		} else {
			super.checkSemanticType(model, src);
		}
	}

	@Override
	protected void checkPrototypeModel(SemanticType semType, ImmutableEventDatagram src) throws DatagramFactoryException {
		if (src instanceof ApplicationFabricException) {
			// The type name is tested first, so the ancestor is read only when the name is not
			// ApplicationFabricException. Any other pair fails with 5035.
			if (!semType.getTypeName().equals(ApplicationFabricException.class.getSimpleName()) && !semType.getAncestorType().equals(ApplicationFabricException.class.getSimpleName())) {
				throw new DatagramFactoryException(5035, ErrorMessages.format("Event prototype model '%1$s' is not supported.", semType.getTypeName()));
			}
		} else {
			// Other events use the single-argument check, which does not look at src.
			checkPrototypeModel(semType);
		}
	}

	@Override
	protected void loadRegisteredPrototypes() throws DatagramFactoryException, SDOException {
		// This override and addSupportedTypes only delegate to the base class.
		super.loadRegisteredPrototypes();
	}

	@Override
	protected void addSupportedTypes() throws DatagramFactoryException {
		super.addSupportedTypes();
	}
}
