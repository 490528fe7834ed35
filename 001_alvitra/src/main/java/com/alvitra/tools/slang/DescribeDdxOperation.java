/*
 * Implements the "describe ddx" command, which reports the settings stored in a deployment
 * descriptor archive at a local location. The constructor registers the syntax: the action, a
 * location modifier, the key modifier, a description and examples. convertDslToSl turns a parsed
 * statement into a Definition that holds the location and an optional serial key. invoke loads the
 * descriptor from that location and runs the key check. It then returns a two-column
 * Property/Value row set. The static doConvertDslToSl and doInvoke take their inputs explicitly;
 * the instance methods pass in the operation name and the inherited callable.
 */
package com.alvitra.tools.slang;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.runtime.deploy.DeploymentDescriptor;
import com.alvitra.runtime.mf.operation.LocalLocationModifier;
import com.alvitra.runtime.mf.operation.LocationModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;

import java.io.File;
import java.util.Date;

public class DescribeDdxOperation extends AbstractDdxOperation
{
    public static final String NAME = "describe ddx";

    public DescribeDdxOperation()
    {
        createDSLSyntax(NAME);

        // The LocalLocationModifier supplies the location that LocationModifier.getValue reads
        // back in doConvertDslToSl.
        syntax.setAction("DESCRIBE DDX").
                addModifier( (AbstractModifier)
                        new LocalLocationModifier().setSyntaxHintSpace()
                );
        
        addKeyModifier( syntax );

        syntax.setDescription("Shows information about the deployment descriptor archive (i.e. stdeploy.jar) found " +
                "at the specified location.");

        addKeyDescription( syntax );
        
        syntax.setExamples("describe ddx at 'C:/AlviTra/deploy'\n" +
                "describe ddx at 'C:/AlviTra/deploy' key '123'");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement definition) throws ParsingException
    {
        return doConvertDslToSl( getName(), definition );
    }

    /**
     * doConvertDslToSl
     * 
     * @param name String
     * @param definition DSLStatement
     * @return SLStatement
     * @throws ParsingException
     */
    public static SLStatement doConvertDslToSl( String name, DSLStatement definition) throws ParsingException
    {
        // The key is null when the statement has no SerialKey parameter. Any supplied key is kept
        // as given and checked later by confirmSecurityKey.
        return new Definition( name, LocationModifier.getValue(definition),
                definition.existsParameter("SerialKey") ? definition.getParameter("SerialKey").getValue() : null);
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession mfSession, long serRef) throws Exception
    {
        return doInvoke( callable, sl, mfSession, serRef );
    }

    /**
     * doInvoke
     *
     * @param caller T
     * @param sl SLStatement
     * @param mfSession MFSession
     * @param serRef long
     * @return SLResponse
     * @throws Exception
     */
    public static <T extends Object> SLResponse doInvoke( T caller, SLStatement sl, MFSession mfSession,
                                                          long serRef )
            throws Exception
    {
        SLResponse ddxResponse;
        // The cast assumes sl was produced by doConvertDslToSl. Any other SLStatement type fails
        // here with a ClassCastException.
        Definition definition = (Definition)sl;

        // The location string is treated as a file system path, and the descriptor is read from it
        // before any key check or output.
        DeploymentDescriptor ddx = DeployUtils.getDeploymentDescriptor( new File(definition.location) );

        SLResponse checkSerialKey = confirmSecurityKey( caller, ddx, definition.key );

        // A non-null result from the key check is returned as-is, so no rows are built and no
        // descriptor values are exposed in that case.
        if( checkSerialKey != null )
            return checkSerialKey;

        // Rows are added in a fixed order, and each one is a two-element array that matches the
        // Property and Value columns.
        RowSet rsDdx = new RowSet( createResultDescriptor() );

        rsDdx.addToRowSet( new Object[]{"Install Root", skipNull( ddx.getSTRoot() ) } );
        rsDdx.addToRowSet( new Object[]{"Startup Dir", skipNull( ddx.getStartupDir() ) } );
        rsDdx.addToRowSet( new Object[]{"Node", skipNull( ddx.getContextName() ) } );
        rsDdx.addToRowSet( new Object[]{"User", skipNull( ddx.getSecurityPrincipal() ) } );
        rsDdx.addToRowSet( new Object[]{"Domain", skipNull( ddx.getReferral() ) } );
        // Boolean properties are autoboxed directly; only the string-valued properties pass
        // through skipNull.
        rsDdx.addToRowSet( new Object[]{"Cluster Enabled", ddx.isClusterEnabled() } );
        rsDdx.addToRowSet( new Object[]{"Cluster Name", skipNull( ddx.getClusterName() ) } );
        rsDdx.addToRowSet( new Object[]{"Authentication Module", skipNull( ddx.getAuthenticationModule() ) } );
        rsDdx.addToRowSet( new Object[]{"Discovery Module", skipNull( ddx.getDiscoveryProtocol() ) } );
        rsDdx.addToRowSet( new Object[]{"Coherence", ddx.isCoherenceAutoBind() } );
        rsDdx.addToRowSet( new Object[]{"Dataspace", ddx.isDataspaceAutoBind() } );
        rsDdx.addToRowSet( new Object[]{"Presence", ddx.isPresence() } );
        rsDdx.addToRowSet( new Object[]{"Repository", ddx.isRepositoryAutoBind() } );
        rsDdx.addToRowSet( new Object[]{"Force Lock", ddx.isRuntimeCacheForceLock() } );
        rsDdx.addToRowSet( new Object[]{"Security", ddx.isSecurityEnabled() } );
        rsDdx.addToRowSet( new Object[]{"Unload on Last", ddx.isRuntimeContextAutoUnload() } );
        rsDdx.addToRowSet( new Object[]{"Reference Class", skipNull(ddx.getContainerClass()) } );
        rsDdx.addToRowSet( new Object[]{"Vendor", skipNull(ddx.getVendorString()) } );
        // "DDX Security" is true when the descriptor carries a non-empty license key, and false
        // when the key is null or empty.
        rsDdx.addToRowSet( new Object[]{ "DDX Security", !StringUtils.isEmpty(ddx.getLicenseKey()) } );
        // A license timestamp of 0 means no expiration and shows as "N/A". Any other value is read
        // as epoch milliseconds, so 86400000 becomes a Date one day after the epoch.
        rsDdx.addToRowSet( new Object[]{ "Expiration Time", ddx.getLicenseTs() != 0L ? new Date(ddx.getLicenseTs()) : "N/A" } );

        ddxResponse = new SLResponse( rsDdx );

        return ddxResponse;
    }

    /**
     * The two columns line up with the element order of every row array added in doInvoke.
     */
    private static RowMetaData createResultDescriptor()
    {
        RowMetaData ddx = new RowMetaData();

        addColumn( ddx, "Property" );
        addColumn( ddx, "Value" );

        return ddx;
    }

    /**
     * Carries the inherited name and location plus the optional key. The key is package-private so
     * doInvoke can read it without a getter.
     */
    public static class Definition extends AbstractDefinition
    {
        String key;

        Definition( String name, String location, String key )
        {
            super( name, location );
            this.key = key;
        }
    }
}
