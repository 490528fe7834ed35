/*
 * Exposes event-building functions to the trigger expression language as eleven named entries,
 * registered by the package-private constructor into the name-keyed map of the FunctionUnit
 * parent. Each entry supplies its metadata, a parameter code array and a return type, and
 * getResult turns already-evaluated arguments into an event. Return types are resolved from
 * unevaluated expressions, so several entries evaluate the event id expression early to tag the
 * EventType. Events come from the session's eventDatagramFactory, and factory, setter and plugin
 * failures are rethrown as DataspaceException. The shared copyEIM helper moves correlation id,
 * event group id and event key between datagrams.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.EventType;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.mapper.ConverterPlugin;
import com.alvitra.omf.mapper.mf.ConverterPluginManager;
import com.alvitra.omf.mapper.mf.ConverterPluginManagerException;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.ExceptionEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.MailEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.evtrigger.function.expression.function.EventFunctionsUnit;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class EventsFunctionUnit
    extends FunctionUnit
{
    
    /**
     * Base for all entries here, parameterised by the concrete event class each one builds, so
     * createEvent hands back the right type without a cast at every caller.
     */
    abstract static class AbstractEventFunctionUnitEntry<T>
        extends AbstractFunctionUnitEntry
    {

        /**
         * Asks the session's datagram factory for a new event by id and casts it to T. Generics
         * are erased, so the cast checks nothing here. A factory event of the wrong class only
         * fails, with ClassCastException, where the caller assigns it to a concrete type, for
         * example AuditEvent in the audit entry. Factory errors become a DataspaceException that
         * names the event id.
         */
        @SuppressWarnings({ "unchecked", "unused" })
        protected T createEvent(Session session, String eventId)
        {
            T event = null;
            
            try
            {
                event = (T)session.sessionContext.eventDatagramFactory.createEvent(eventId);
            }
            catch (DatagramFactoryException exception)
            {
                throw new DataspaceException("Failed to create event [" + eventId + "] instance.",
                    exception);
            }
            
            return event;
            
        }
        
    }

    static class CreateAckUnitEntry
        extends EventsFunctionUnit.AbstractEventFunctionUnitEntry<AcknowledgementEvent>
    {
        
        @Override
        public FunctionMetaData getMetaData()
        {
            return EventFunctionsUnit.CreateAckFunction.metadata;
        }

        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 774, 788, 842, 2, 774, 788, 772 };

        }

        @Override
        public String getName()
        {
            return "createAck";
        }

        
        /**
         * The return type is the plain acknowledgement type and is not tagged with an event id,
         * unlike the create entries below.
         */
        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {
            return Types.getParameterSQLType(session, AcknowledgementEvent.class);
        }

        
        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            AcknowledgementEvent result;

            // Both type checks run before the factory is touched, so a bad call never produces a
            // half-built acknowledgement; a null first or second argument also fails here, because
            // instanceof is false for null.
            if (!(args[0] instanceof EventDatagram))
            {
                throw new DataspaceException("Invalid data type passed to 'createAck' function at first parameter. Should be EventDatagram type.");
            }
            if (!(args[1] instanceof Boolean))
            {
                throw new DataspaceException("Invalid data type passed to 'createAck' function at second parameter. Should be Boolean type.");
            }

            try
            {
                // The boolean from the second argument is passed straight to the factory together
                // with the event being acknowledged.
                result =
                    session.sessionContext.eventDatagramFactory.createAcknowledgement((EventDatagram)args[0],
                        ((Boolean)args[1]).booleanValue());

                //Check if AcknowledgeAction is specified
                if(args.length>2){
                    // The third argument is optional; a value that is not an AcknowledgeAction is
                    // silently ignored, and the factory's default action stays in place.
                    if(args[2] instanceof AcknowledgeAction){
                        result.setAction((AcknowledgeAction)args[2]);                
                    }
                }
            }
            catch (Exception exception)
            {
                throw new DataspaceException("Creating Acknowledgement Event failed.", exception);
            }
        
            return result;
            
        }
        
    }

    static class CreateAckForEventIdUnitEntry
        extends AbstractEventFunctionUnitEntry<AcknowledgementEvent>
    {

        @Override
        public FunctionMetaData getMetaData()
        {
            return EventFunctionsUnit.CreateAckForEventIdFunction.metadata;
        }

        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 772 };

        }

        @Override
        public String getName()
        {
            return "createAckForEventId";
        }

        
        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {
            return Types.getParameterSQLType(session, AcknowledgementEvent.class);
        }

        
        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            AcknowledgementEvent result;

            // Only the first argument is read, and it must be a String event id; null fails this
            // check too.
            if (!(args[0] instanceof String))
            {
                throw new DataspaceException("Invalid data type passed to 'createAckForEventId' function at second parameter. Should be String type.");
            }

            try
            {
                result =
                    session.sessionContext.eventDatagramFactory.createAcknowledgement(
                        (String)args[0]);
            }
            catch (Exception exception)
            {
                throw new DataspaceException("Creating Acknowledgement Event failed.", exception);
            }

            return result;
            
        }
        
    }

    static class CreateEventUnitEntry
        extends AbstractEventFunctionUnitEntry<ImmutableEventDatagram>
    {

        /**
         * Metadata is built per instance in the constructor instead of being taken from a shared
         * EventFunctionsUnit constant as most other entries do.
         */
        private final FunctionMetaData metadata;

        
        public CreateEventUnitEntry()
        {

            this.metadata = new FunctionMetaData("createEvent",
                TypeFactory.createEventType(), FunctionMetaData.Arguments.builder()
                    .add("eventId", TypeFactory.STRING, "result Event Id").build(),
                "Creates and returns an instance of an event with specified eventId.");
        }


        @Override
        public FunctionMetaData getMetaData()
        {
            return metadata;
        }


        @Override
        public String getName()
        {
            return "createEvent";
        }


        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 772 };

        }


        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {

            // Evaluates the first argument expression while the return type is being resolved, so
            // the event id must be computable at that point. A non-String value fails the cast
            // with ClassCastException, while null passes and tags the type with a null id. The
            // cast to EventType relies on Types returning an EventType for event classes.
            Type type = Types.getParameterSQLType(session, ImmutableEventDatagram.class);

            String eventId = (String)params[0].getValue(session);
            ((EventType)type).setEventId(eventId);

            return type;

        }


        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            // The id is read through checkArgumentType and passed as-is; unlike the audit entry,
            // no alias mapping is applied.
            String eventId = checkArgumentType(args, 0, String.class);

            return createEvent(session, eventId);
        }

    }


    static class CreateAuditEventUnitEntry
        extends AbstractEventFunctionUnitEntry<AuditEvent>
    {

        @Override
        public FunctionMetaData getMetaData()
        {
            return EventFunctionsUnit.CreateAuditEventFunction.metadata;
        }


        @Override
        public String getName()
        {
            return "createAuditEvent";
        }

        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 774, 788, 774, 788, 842, 2, 774, 788, 772 };
            
        }


        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {
            // Tags the type with the transformed id so that the declared type and the event built
            // in getResult carry the same id, for example "sql" becoming "event.audit.sql" in
            // both.
            Type type = Types.getParameterSQLType(session, AuditEvent.class);

            String eventId = (String)params[0].getValue(session);
            ((EventType)type).setEventId(transformEventId(eventId));

            return type;
        }


        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            String eventId = checkArgumentType(args, 0, String.class);

            // Message and severity are checked by hand before any event exists, so a wrong type
            // fails fast without a factory call.
            if (!(args[1] instanceof String))
            {
                throw new DataspaceException("Invalid argument is passed as the second parameter to 'createAuditEvent'. Should be string.");
            }
            String auditMessage = (String)args[1];
            
            if (!(args[2] instanceof Severity))
            {
                throw new DataspaceException("Invalid argument is passed as the third parameter to 'createAuditEvent'. Should be string.");
            }
            Severity severity = (Severity)args[2];

            // The event is created only after all three required arguments have passed their
            // checks, and the id goes through the same alias mapping as in resolveReturnDataType.
            AuditEvent auditEvent = createEvent(session, transformEventId(eventId));
            try
            {
                // Setter failures are wrapped with the transformed id, so the message shows the id
                // that was actually created, not the alias the caller wrote.
                auditEvent.setAuditData(auditMessage);
                auditEvent.setSeverity(severity);
            }
            catch (SecurityViolationException exception)
            {
                throw new DataspaceException("Failed to set audit event ["
                    +transformEventId(eventId)+"] properties.", exception);
            }

            //Check if EIM events is specified as fourth parameter (optional)
            if(args.length>3){
                // The fourth argument is optional; when it is an event, its correlation id, group
                // id and key are copied onto the audit event, and any other value is ignored.
                if(args[3] instanceof ImmutableEventDatagram){
                    
                    copyEIM((ImmutableEventDatagram)args[3], auditEvent);
                }
            }

            return auditEvent;
        }

        
        /**
         * Maps four short aliases to full audit event ids: "default" becomes "event.audit", while
         * "sql", "process" and "user" become "event.audit." plus the alias. Any other id is
         * returned unchanged, so callers can also pass a full id. A null id throws
         * NullPointerException from equals.
         */
        protected String transformEventId(String eventId)
        {
            if(eventId.equals("default"))
            {
                return "event.audit";
            }
            if(eventId.equals("sql"))
            {
                return "event.audit.sql";
            }
            if(eventId.equals("process"))
            {
                return "event.audit.process";
            }
            if(eventId.equals("user"))
            {
                return "event.audit.user";
            }

            return eventId;
        }
        
    }
    
    
    static class CreateMailEventUnitEntry
        extends AbstractEventFunctionUnitEntry<MailEvent>
    {

        @Override
        public FunctionMetaData getMetaData()
        {
            return EventFunctionsUnit.CreateMailEventFunction.metadata;
        }


        @Override
        public String getName()
        {
            return "createMailEvent";
        }


        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 774, 788, 774, 788, 774, 788, 774, 788, 842, 2, 774, 788, 842, 2, 774, 788,
                772 };

        }


        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {
            // Same early evaluation of the event id as the other create entries; here the id is
            // used without alias mapping.
            Type type = Types.getParameterSQLType(session, MailEvent.class);

            String eventId = (String)params[0].getValue(session);
            ((EventType)type).setEventId(eventId);

            return type;
        }


        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            // The first five arguments are read unconditionally: id, subject, body, content type
            // and To recipients. Only the Cc list and the EIM source at index six are optional.
            String eventId = checkArgumentType(args, 0, String.class);

            String subject = checkArgumentType(args, 1, String.class);

            String body = checkArgumentType(args, 2, String.class);
            
            String contentType= checkArgumentType(args, 3, String.class);
            
            String toRecipients = checkArgumentType(args, 4, String.class);
            
            String ccRecipients = null;
            if(args.length>5){
                ccRecipients = checkArgumentType(args, 5, String.class);
            }

            // A null content type falls back to "text/html", so a caller can pass null to get an
            // HTML mail.
            if(contentType==null){
                contentType="text/html";
            }
            
            // An empty or null To list is rejected before the event is created, so a mail event
            // never exists without recipients.
            if(toRecipients == null || toRecipients.isEmpty()){
                throw new DataspaceException("Recipients are not set for 'createMailEvent'.");
            }
            
            MailEvent mailEvent = createEvent(session, eventId);
            
            try
            {
                mailEvent.setSubject(subject);
                mailEvent.setBody(body);
                mailEvent.setContentType(contentType);
                
                // Recipients are split on commas with no trimming: "a,b" gives two entries, "a, b"
                // keeps a leading space on the second, and String.split drops trailing empties, so
                // "a," gives one. Arrays.asList returns a fixed-size list backed by the array.
                mailEvent.setTo(Arrays.asList(toRecipients.split(",")));
                // Cc is set only when present and non-empty, which leaves the event's own Cc value
                // untouched otherwise.
                if(ccRecipients!=null && !ccRecipients.isEmpty()){
                    mailEvent.setCc(Arrays.asList(ccRecipients.split(",")));    
                }
            }
            catch (SecurityViolationException exception)
            {
                throw new DataspaceException("Failed to set mail event ["+eventId+"] properties.", exception);
            }
            
            //Check if EIM events is specified as seventh parameter (optional)
            if(args.length>6){
                // The seventh argument, index six, is an optional event whose correlation data is
                // copied onto the mail; other values are ignored.
                if(args[6] instanceof ImmutableEventDatagram){
                    
                    copyEIM((ImmutableEventDatagram)args[6], mailEvent);
                }
            }

            return mailEvent;
            
        }

    }
    
    static class CreateFileEventUnitEntry
        extends AbstractEventFunctionUnitEntry<FileEvent>
    {

        @Override
        public FunctionMetaData getMetaData()
        {
            return EventFunctionsUnit.CreateFileEventFunction.metadata;
        }


        @Override
        public String getName()
        {
            return "createFileEvent";
        }


        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 774, 788, 772 };

        }


        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {

            // The declared type carries the id from the first argument, the same id getResult
            // later uses to create the event.
            Type type = Types.getParameterSQLType(session, FileEvent.class);

            String eventId = (String)params[0].getValue(session);
            ((EventType)type).setEventId(eventId);

            return type;

        }


        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            String eventId = checkArgumentType(args, 0, String.class);

            String filepath = checkArgumentType(args, 1, String.class);

            FileEvent fileEvent = createEvent(session, eventId);

            try
            {
                // Only wraps the path in a File and marks it STATIC; the file's content is not
                // read here, unlike createFileContent. Any init failure is wrapped with the event
                // id.
                fileEvent.init(new File(filepath), FileState.STATIC);
            }
            catch (Exception exception)
            {
                throw new DataspaceException("Failed to init file event ["+eventId+"].",
                    exception);
            }

            return fileEvent;
        }

    }


    static class CreateFileContentUnitEntry
        extends AbstractEventFunctionUnitEntry<BytesEvent>
    {

        @Override
        public FunctionMetaData getMetaData()
        {
            return EventFunctionsUnit.CreateFileContentFunction.metadata;
        }


        @Override
        public String getName()
        {
            return "createFileContent";
        }


        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 774, 788, 772 };

        }


        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {

            Type type = Types.getParameterSQLType(session, BytesEvent.class);

            String eventId = (String)params[0].getValue(session);
            ((EventType)type).setEventId(eventId);

            return type;

        }


        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            // The second argument may be a FileEvent or a String path; any other value, including
            // null, is rejected in the else branch and its class name, or "null", is reported.
            String eventId = checkArgumentType(args, 0, String.class);
            
            String filepath = null;
            FileEvent fileEvent = null;
            
            if (args[1] instanceof FileEvent){
                fileEvent = (FileEvent)args[1];
                try
                {
                    // Reading the absolute name can raise SecurityViolationException, which is
                    // wrapped before any event is created.
                    filepath = fileEvent.getAbsoluteFileName();
                }
                catch (SecurityViolationException exception)
                {
                    throw new DataspaceException("Failed to extract filename.", exception);
                }
            }
            else if (args[1] instanceof String){
                filepath = (String)args[1];
            }
            else {
                String type=(args[1] != null) ? args[1].getClass().getSimpleName() : "null";
                throw new DataspaceException("Invalid argument type, should be String or FileEvent, but passed '"+type+"'.");
            }

            // The event is created only once the path is known, so an unusable argument never
            // reaches the factory.
            BytesEvent bytesEvent = createEvent(session, eventId);

            try
            {
                // The whole file is read into memory in one call and stored as the event's bytes,
                // so very large files load in full.
                bytesEvent.setBytes(FileIOUtils.getFileContent(new File(filepath)));
                
                // Only when the source was a FileEvent are its correlation id, group id and key
                // copied, which ties the content event to the file event it came from; a plain
                // path has nothing to copy.
                if(fileEvent!=null){
                    copyEIM(fileEvent, bytesEvent);
                }
                
            }
            catch (Exception exception)
            {
                // Searches the exception's cause chain for a FileNotFoundException; when one is
                // found, a dedicated message names the path and adds a hint about escaping Windows
                // backslashes, instead of chaining the original exception.
                Throwable cause=Utils.getCause(exception, FileNotFoundException.class);
                if(cause instanceof FileNotFoundException){
                    throw new DataspaceException("Failed to init file event [" + eventId
                        + "]. Cause: File '"+filepath+"' not found.\n\nIn Windows systems, make sure to escape paths using \\\\ characters.", "00000", 0x1c4);
                }
                // Every other failure, including one thrown by copyEIM, which runs inside this
                // try, is wrapped with the generic init message.
                throw new DataspaceException("Failed to init file event [" + eventId + "].",
                    exception);
            }

            return bytesEvent;
        }

    }

    static class CreateExceptionEventUnitEntry
        extends AbstractEventFunctionUnitEntry<ExceptionEvent>
    {

        @Override
        public FunctionMetaData getMetaData()
        {
            return EventFunctionsUnit.CreateExceptionEventFunction.metadata;
        }


        @Override
        public String getName()
        {
            return "createExceptionEvent";
        }


        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 842, 2, 774, 788, 842, 2, 774, 788, 842, 2, 774, 788, 772 };

        }


        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {

            // The event id is fixed to "event.exception" and ignores the arguments, matching the
            // id getResult always creates.
            Type type = Types.getParameterSQLType(session, ExceptionEvent.class);

            ((EventType)type).setEventId("event.exception");

            return type;

        }


        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {

            // Every argument here is optional by type: a value of the wrong type is skipped
            // instead of rejected. args[0] is still read unconditionally, so the array must hold
            // at least one element.
            ExceptionEvent exceptionEvent = createEvent(session, "event.exception");

            //Check if message is specified for the exception event
            if(args[0] instanceof String){
                // A null or non-String message leaves the error message unset rather than failing.
                exceptionEvent.setErrorMessage((String)args[0]);
            }
            
            //Check if errorCode is specified for the exception event
            if(args.length>1){
                if(args[1] instanceof Number){
                    // Any Number is accepted and truncated by intValue, so 3.9 becomes 3 and a
                    // long above the int range wraps.
                    exceptionEvent.setErrorCode(((Number)args[1]).intValue());                
                }
            }
            
            //Check if severity is specified for the exception event
            if(args.length>2){
                if(args[2] instanceof Severity){
                    exceptionEvent.setSeverity((Severity)args[2]);                
                }
            }

            //Check if EIM events is specified as fourth parameter (optional)
            if(args.length>3){
                // As in the audit entry, the fourth argument optionally supplies correlation id,
                // group id and key from another event.
                if(args[3] instanceof ImmutableEventDatagram){
                    
                    copyEIM((ImmutableEventDatagram)args[3], exceptionEvent);
                }
            }
            
            return exceptionEvent;

        }
        
    }

    /**
     * Lets an expression copy correlation id, group id and key from one event onto another in
     * place; the target is changed and nothing is returned.
     */
    static class CopyEIMUnitEntry
        extends AbstractEventFunctionUnitEntry<ImmutableEventDatagram>
    {

        @Override
        public FunctionMetaData getMetaData()
        {
            return EventFunctionsUnit.CopyEIMFunction.metadata;
        }


        @Override
        public String getName()
        {
            return "copyEIM";
        }


        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 842, 2, 774, 788, 772 };

        }


        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {
            // SQL_ALL_TYPES is the declared return type, since getResult always returns null.
            return Type.SQL_ALL_TYPES;

        }


        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            // Both arguments must be events; copyEIM then picks what to copy from each one's
            // concrete datagram class.
            ImmutableEventDatagram fromEvent = checkArgumentType(args, 0, ImmutableEventDatagram.class);
            
            ImmutableEventDatagram toEvent = checkArgumentType(args, 1, ImmutableEventDatagram.class);
            
            copyEIM(fromEvent, toEvent);
            
            return null;
        }

    }

    /**
     * Runs a named converter plugin over an arbitrary value; the result type depends entirely on
     * the plugin, hence Type.OTHER.
     */
    static class ConvertUnitEntry
        extends EventsFunctionUnit.AbstractEventFunctionUnitEntry<Object>
    {

        @Override
        public FunctionMetaData getMetaData()
        {
            return EventFunctionsUnit.ConvertFunction.metadata;
        }

        @Override
        public String getName()
        {
            return "convert";
        }


        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 774, 788, 772 };

        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {
            return Type.OTHER;

        }

        
        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            
            ConverterPlugin converterPlugin = null;

            String converterName = checkArgumentType(args, 0, String.class);

            // A null converter name is rejected before the plugin manager is consulted.
            if(converterName==null)
            {
                throw new DataspaceException("Unable to resolve converter name for '"+getName()+"'.");
            }

            // The manager comes from the global DataspaceManager context, not the session, so
            // every session shares the same set of converters.
            ConverterPluginManager converterPluginManager = DataspaceManager.getContext()
                .getConverterPluginManager();

            if(converterPluginManager==null)
            {
                throw new DataspaceException("Converter plugin manager is not available.");
            }

            // Existence is checked first, so an unknown name gives a clear "does not exist"
            // message instead of a factory exception.
            if(!converterPluginManager.existsConverterPlugin(converterName))
            {
                throw new DataspaceException("Converter plugin '"+converterName+
                    "' does not exist.");
            }

            try
            {
                // createConverterPlugin is called on every invocation of convert; no plugin is
                // cached in this entry.
                converterPlugin=converterPluginManager.createConverterPlugin(converterName);
            }
            catch (ConverterPluginManagerException exception)
            {
                throw new DataspaceException("Unable to create converter '"+converterName+
                    "'.", exception);
            }

            

            try
            {
                // The second argument is handed to the plugin unchecked, so its type contract
                // belongs to the plugin, and any failure there is wrapped as "Conversion failed."
                return converterPlugin.convert(args[1]);
            }
            catch (Exception exception)
            {
                throw new DataspaceException("Conversion failed.", exception);
            }

        }
        

    }

    
    /**
     * Reads correlation id bytes, event group id and event key according to the source's class,
     * then writes them according to the target's class. The first matching instanceof branch wins
     * on each side. An OpaqueDatagram source has no correlation id, so an EventDatagram target
     * then gets a null one. A source of no listed class sends nulls for all three, and a target of
     * no listed class is left unchanged.
     */
    private static void copyEIM(ImmutableEventDatagram from, ImmutableEventDatagram to){
        
        String eventKey = null;
        String eventGroupId = null;
        byte[] correlationIdAsBytes = null;
        
        if (from instanceof EventDatagram){
            correlationIdAsBytes = ((EventDatagram)from).getCorrelationIdAsBytes();
            eventGroupId = from.getEventGroupId();
            eventKey = from.getEventKey();
        }
        else if (from instanceof ExceptionEventDatagram){
            correlationIdAsBytes = ((ExceptionEventDatagram)from).getCorrelationIdAsBytes();
            eventGroupId = from.getEventGroupId();
            eventKey = from.getEventKey();
        }
        else if (from instanceof AdvisoryEventDatagram){
            correlationIdAsBytes = ((AdvisoryEventDatagram)from).getCorrelationIdAsBytes();
            eventGroupId = from.getEventGroupId();
            eventKey = from.getEventKey();
        }
        else if (from instanceof OpaqueDatagram){
            // Group id and key are read through the common ImmutableEventDatagram getters; only
            // the correlation id needs the cast.
            eventGroupId = from.getEventGroupId();
            eventKey = from.getEventKey();
        }
        
        // Setters exist only on the concrete classes, so each target branch casts before writing;
        // an OpaqueDatagram target receives no correlation id.
        if (to instanceof EventDatagram){
            ((EventDatagram)to).setCorrelationIdAsBytes(correlationIdAsBytes);
            ((EventDatagram)to).setEventGroupId(eventGroupId);
            ((EventDatagram)to).setEventKey(eventKey);
        }
        else if (to instanceof ExceptionEventDatagram){
            ((ExceptionEventDatagram)to).setCorrelationIdAsBytes(correlationIdAsBytes);
            ((ExceptionEventDatagram)to).setEventGroupId(eventGroupId);
            ((ExceptionEventDatagram)to).setEventKey(eventKey);
        }
        else if (to instanceof AdvisoryEventDatagram){
            ((AdvisoryEventDatagram)to).setCorrelationIdAsBytes(correlationIdAsBytes);
            ((AdvisoryEventDatagram)to).setEventGroupId(eventGroupId);
            ((AdvisoryEventDatagram)to).setEventKey(eventKey);
        }
        else if (to instanceof OpaqueDatagram){
            ((OpaqueDatagram)to).setEventGroupId(eventGroupId);
            ((OpaqueDatagram)to).setEventKey(eventKey);
        }
        
    }
    
    static class CloneEventUnitEntry
        extends AbstractEventFunctionUnitEntry<ImmutableEventDatagram>
    {

        private final FunctionMetaData metadata;


        /**
         * Both the argument and the return use the generic event type built by TypeFactory, so any
         * event kind can be cloned.
         */
        public CloneEventUnitEntry()
        {

            this.metadata = new FunctionMetaData("cloneEvent", TypeFactory.createEventType(),
                FunctionMetaData.Arguments.builder()
                .add("event", TypeFactory.createEventType(), "event to be cloned").build(),
                "Returns a clone of the specified event. The result clone will be in uncoalesced state."
            );
        }

        @Override
        public FunctionMetaData getMetaData()
        {
            return metadata;
        }


        @Override
        public String getName()
        {
            return "cloneEvent";
        }


        @Override
        public short[] getParameters()
        {

            // Defining parameters
            return new short[] { 786, 788, 772 };

        }


        @Override
        public Type resolveReturnDataType(Session session, Expression[] params)
        {

            // The declared type is the generic event type without an event id, because the clone's
            // id is known only at run time.
            return Types.getParameterSQLType(session, ImmutableEventDatagram.class);

        }


        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes)
        {
            
            ImmutableEventDatagram event=checkArgumentType(args, 0, ImmutableEventDatagram.class);
            try
            {
                // Cloning is delegated to the session's datagram factory, and its checked failure
                // is wrapped.
                return session.sessionContext.eventDatagramFactory.cloneEvent(event);
            }
            catch (DatagramFactoryException exception)
            {
                throw new DataspaceException("Failed to clone event.", exception);
            }
            
        }
        
    }

    /**
     * Entries are keyed by getName in a HashMap, so registration order does not matter for lookup,
     * and a second entry with the same name would replace the first.
     */
    EventsFunctionUnit()
    {
        super(FunctionsUnitType.EVENTS);

        addEntry(new CreateAckUnitEntry());
        addEntry(new CreateAckForEventIdUnitEntry());
        
        addEntry(new CreateEventUnitEntry());
        addEntry(new CreateAuditEventUnitEntry());
        addEntry(new CreateMailEventUnitEntry());
        addEntry(new CreateFileEventUnitEntry());
        addEntry(new CreateFileContentUnitEntry());
        addEntry(new CreateExceptionEventUnitEntry());
        addEntry(new CloneEventUnitEntry());
        addEntry(new CopyEIMUnitEntry());
        
        addEntry(new ConvertUnitEntry());
        
        
    }

}
