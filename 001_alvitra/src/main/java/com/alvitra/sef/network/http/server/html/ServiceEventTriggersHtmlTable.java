/*
 * Renders, as HTML, the event triggers configured for one service: a summary table with one row
 * per trigger, and a detail page for a single trigger. The table's init resolves the service
 * configuration from the request and opens a service accessor over the fabric connection. For each
 * trigger it merges three sources into one row: the configuration data, the live definition (read
 * only when the service is available and opened), and the accessor's current state and last error.
 * The name cell of each row links to the nested detail page. That page's init must run before
 * getHtml, because init sets the configuration object, the trigger name and the syntax that
 * getHtml reads.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.runtime.mf.operation.edl.javadoc.JavaDoc;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.tools.lexer.BufferUtils;

import java.sql.SQLException;
import java.util.stream.Collectors;

public class ServiceEventTriggersHtmlTable extends AbstractHtmlTable
{
    /**
     * The same constants are passed to addColumn in the constructor and to setColumn in init, so
     * each label is both the header text and the key of its cell.
     */
    private static String COLUMN_EVENT_TRIGGER_NAME = "Trigger Name";
    private static String COLUMN_TRIGGER_AUTO_ENABLE = "Trigger Auto Enable";
    private static String COLUMN_EVENT_SCOPE = "Event Scope";
    private static String COLUMN_ACTION_EVENT_ID = "Actionable Event Id";
    private static String COLUMN_ADVISORY_CAPABLE = "Advisory Capable";
    private static String COLUMN_EVENT_CAPABLE = "Event Capable";
    private static String COLUMN_EVENT_EVENT_ID = "Trigger Event Ids";
    
    private static String COLUMN_EVENT_TRIGGER_STATE = "Trigger State";
    private static String COLUMN_EVENT_TRIGGER_LAST_ERROR = "Last Error";
    
    /**
     * Link whose text is the trigger name and whose target is the URI registered for the detail
     * page. For service type "db", name "orders" and trigger "t1", the registry receives
     * "db.orders" and "t1".
     */
    public static class ServiceEventTriggerLink extends LinkToken
    {
        public ServiceEventTriggerLink ( final String serviceType,
                                         final String serviceName,
                                         final String triggerName )
        {
            super ( SorUriRegistry.registry ().formatFullUri ( ServiceEventTriggerHtml.class, serviceType + "." + serviceName, triggerName ),
                    triggerName );
        }
    }
    
    /**
     * Declares the nine columns once, centring the boolean auto-enable and capability columns and
     * left-aligning the rest; init fills rows against this metadata.
     */
    public ServiceEventTriggersHtmlTable()
    {
        final ExtendedRowMetaData meta = new ExtendedRowMetaData ();
        meta.addColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_TRIGGER_NAME, ExtendedRowMetaData.Align.LEFT );
        meta.addColumn ( ServiceEventTriggersHtmlTable.COLUMN_TRIGGER_AUTO_ENABLE, ExtendedRowMetaData.Align.CENTER );
        meta.addColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_SCOPE, ExtendedRowMetaData.Align.LEFT );
        meta.addColumn ( ServiceEventTriggersHtmlTable.COLUMN_ACTION_EVENT_ID, ExtendedRowMetaData.Align.LEFT );
        meta.addColumn ( ServiceEventTriggersHtmlTable.COLUMN_ADVISORY_CAPABLE, ExtendedRowMetaData.Align.CENTER );
        meta.addColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_CAPABLE, ExtendedRowMetaData.Align.CENTER );
        meta.addColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_EVENT_ID, ExtendedRowMetaData.Align.LEFT );
        meta.addColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_TRIGGER_STATE, ExtendedRowMetaData.Align.LEFT );
        meta.addColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_TRIGGER_LAST_ERROR, ExtendedRowMetaData.Align.LEFT );
        this.table = new RowSet ( meta );
    }
    
    @Override
    public String getTitle() { return "Service Event Triggers"; }
    
    @Override
    public void init ( final RuntimeContext runtime,
                       final HTTPServerFabricConnection connection,
                       final FabricHTTPRequest url ) throws Exception
    {
        // Any failure outside a single row, such as resolving the configuration or creating the
        // accessor, is logged and swallowed, so the page still renders with whatever rows were
        // added.
        try
        {
            final ServiceConfigurationObject sco = ServiceHtml.getServiceConfiguration ( runtime, url );
            final ServiceAccessor serviceAccessor = connection.createServiceAccessor ( sco.getServiceType (), sco.getServiceName () );
            for ( final String triggerName : sco.listEventTriggers () )
            {
                final Row row = this.table.newRow ();
                // A row, SQL or configuration exception affects only this trigger. addToRowSet is
                // the last step, so a failing trigger is left out of the table rather than shown
                // half-filled.
                try
                {
                    EventTriggerDefinition definition = null;
                    final EventTriggerData triggerData = sco.getEventTriggerData ( triggerName );
                    // The definition is fetched only from a live, opened service. Otherwise it
                    // stays null and the dashed branch below fills the definition columns.
                    if ( serviceAccessor.isAvailable () && serviceAccessor.isOpened () )
                        definition = serviceAccessor.getEventTriggerDefinition ( triggerName );
                    
                    // State and last error are asked for even when the service is unavailable. A
                    // null state shows as NOT_INITIALIZED, and a null error as "---".
                    EventTriggerState triggerState = serviceAccessor.getTriggerState ( triggerName );
                    if ( triggerState == null )
                        triggerState = EventTriggerState.NOT_INITIALIZED;
                    
                    String lastError = serviceAccessor.getLastError ( triggerName );
                    if ( lastError == null )
                        lastError = "---";
                    
                    row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_TRIGGER_NAME,
                                    new ComplexToken ().append ( ServiceHtml.EVENT_TRIGGER_IMAGE )
                                                       .append ( new ServiceEventTriggerLink ( sco.getServiceType (), sco.getServiceName (), triggerName ) ) );
                    
                    // Only a compiled definition can report its advisory and event capabilities
                    // and the event ids it raises. Any other definition keeps "---" in those three
                    // cells.
                    if ( definition != null )
                    {
                        Object advisoryCapable = "---";
                        Object eventCapable = "---";
                        Object triggerEventIds = "---";
                        if ( definition instanceof EventTriggerCompiledDefinition )
                        {
                            final EventTriggerCompiledDefinition compiledDefinition = ( EventTriggerCompiledDefinition) definition;
                            advisoryCapable = compiledDefinition.isAdvisoryCapable ();
                            eventCapable = compiledDefinition.isEventCapable ();
                            // Each raised event id becomes its own TextToken, so this cell holds a
                            // list of tokens rather than one string.
                            triggerEventIds = compiledDefinition.getRaisedEventIds ().stream ().map ( e -> new TextToken ( e ) ).collect ( Collectors.toList () );
                        }
                        
                        // This auto-enable value from the live definition is provisional:
                        // configuration data written further down replaces it.
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_TRIGGER_AUTO_ENABLE, Boolean.valueOf ( definition.isAutoEnable () ) );
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_SCOPE, definition.getEventScope () );
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_ACTION_EVENT_ID, definition.getActionableEventId () );
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_ADVISORY_CAPABLE, advisoryCapable );
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_CAPABLE, eventCapable );
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_EVENT_ID, triggerEventIds );
                    }
                    else
                    {
                        // Auto-enable is not set in this branch. It gets a value only when
                        // configuration data exists, and is otherwise left unset.
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_SCOPE, "---" );
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_ACTION_EVENT_ID, "---" );
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_ADVISORY_CAPABLE, "---" );
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_CAPABLE, "---" );
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_EVENT_ID, "---" );
                    }
                    
                    // Written after both branches, so a trigger that has configuration data shows
                    // the configured auto-enable flag over the definition's flag.
                    if ( triggerData != null )
                        row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_TRIGGER_AUTO_ENABLE, Boolean.valueOf ( triggerData.isAutoEnable () ) );
                    
                    row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_TRIGGER_STATE, triggerState.toString () );
                    row.setColumn ( ServiceEventTriggersHtmlTable.COLUMN_EVENT_TRIGGER_LAST_ERROR, lastError );
                    
                    this.table.addToRowSet ( row );
                }
                catch ( final RowException exception )
                { Trace.logException ( this, exception, false ); }
                catch ( final SQLException exception )
                { Trace.logException ( this, exception, false ); }
                catch ( final ServiceConfigurationException exception )
                { Trace.logException ( this, exception, false ); }
            }
        }
        catch ( final Exception exception )
        { Trace.logException ( this, exception, false ); }
    }
    
    /**
     * Detail page for one trigger. It shows the service and trigger name, the Javadoc taken from
     * the trigger's source, and the remaining source with syntax highlighting.
     */
    public static class ServiceEventTriggerHtml extends AbstractHtmlPage
    {
        private String triggerName;
        /**
         * Stays null when the service is not available and opened, or when the accessor returns no
         * syntax. getHtml reads null as "trigger missing or service not loaded".
         */
        private String triggerSyntax;
        private JavaDoc triggerJavaDoc;
        private ServiceConfigurationObject sco;
        
        @Override
        public void init ( final RuntimeContext runtime,
                           final HTTPServerFabricConnection connection,
                           final FabricHTTPRequest url ) throws Exception
        {
            this.sco = ServiceHtml.getServiceConfiguration ( runtime, url );
            // The trigger is identified by the triggerName URI parameter, the same value the
            // summary table's link passes.
            this.triggerName = url.getUriParameterOrThrowException ( "triggerName" );
            final ServiceAccessor serviceAccessor = connection.createServiceAccessor ( this.sco.getServiceType (), this.sco.getServiceName () );
            if ( serviceAccessor.isAvailable () && serviceAccessor.isOpened () )
                this.triggerSyntax = serviceAccessor.getEventTriggerSyntax ( this.triggerName );
            
            // The Javadoc has to be extracted before it is stripped from the syntax. Reversing
            // these two steps would leave nothing to extract.
            if ( this.triggerSyntax != null )
            {
                this.triggerJavaDoc = JavaDoc.Builder.extractJavaDoc ( this.triggerSyntax );
                this.triggerSyntax = BufferUtils.removeJavaDoc ( this.triggerSyntax );
            }
        }
        
        @Override
        public String getTitle() { return "Service Event Trigger: " + this.triggerName; }
        
        @Override
        public String getHtml()
        {
            final StringBuilder builder = new StringBuilder ();
            builder.append ( this.getHeaderHtml () );

            final PropertiesHtmlTable properties = new PropertiesHtmlTable ();
            properties.addIfNotNull ( "Service Trigger Name", this.triggerName );
            properties.addIfNotNull ( "Service", this.sco.getServiceType () + "." + this.sco.getServiceName () );
            builder.append ( properties.getHtml () );
            
            // With no syntax, the page ends after the properties table and a notice, and shows no
            // documentation or syntax sections.
            if ( this.triggerSyntax == null )
            {
                builder.append ( SorServletCss.subheader ( "TRIGGER DOESN'T EXIST OR SERVICE IS NOT LOADED" ) );
                return ( builder.toString () );
            }
            
            builder.append ( SorServletCss.subheader ( "Documentation" ) );
            // The Documentation subheader is written even when no Javadoc was found, in which case
            // the section is empty.
            if ( this.triggerJavaDoc != null )
                builder.append ( SorServletCss.makeJavaDocHtml ( this.triggerJavaDoc, null, null ) );
            
            builder.append ( SorServletCss.subheader ( "Syntax" ) );
            // The stripped trigger source is shown with SQL highlighting, followed by a newline.
            builder.append ( SorServletCss.hightlightCodeSQL ( this.triggerSyntax ) ).append ( "\n" );
            return ( builder.toString () );
        }
    }
}
