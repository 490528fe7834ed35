package com.alvitra.tools.slang;

import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.runtime.deploy.StDeployGenerator;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.io.File;

/**
 * Tool operation that changes properties of the deployment descriptor archive at a local path,
 * after the optional key check, and writes the archive back in place.
 */
public class AlterDdxOperation extends AbstractDdxOperation
{
    public static final String NAME = "alter ddx";

    public AlterDdxOperation()
    {
        createDSLSyntax(NAME);

        // Location and SET PROPERTIES are both required here; without a location the command is
        // left to the connected node, which alters its own archive.
        createDSLSyntaxForSetOperations(NAME, syntax, new AbstractSyntaxUpdater(), true, true);

        addKeyModifier( syntax );

        syntax.setDescription("Alters the specified properties of the deployment descriptor archive (i.e. stdeploy.jar) " +
                "found at the specified location.");

        addKeyDescription( syntax );

        syntax.setExamples("alter ddx at 'C:/AlviTra/deploy' set properties (user = 'Bob', password = '123')\n" +
                "alter ddx at 'C:/AlviTra/deploy' set properties (clusterEnabled = 'true', cluster = 'Primary') key '123'");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement definition) throws ParsingException
    {
        return doConvertDslToSl( getName(), definition );
    }

    public static SLStatement doConvertDslToSl( String name, DSLStatement statement ) throws ParsingException
    {
        Definition definition = new Definition( name );
        fillSetPropertiesDefinition( definition, statement );
        // The key is null when no SerialKey parameter was given.
        definition.key = statement.existsParameter("SerialKey") ? statement.getParameter("SerialKey").getValue() : null;
        return definition;
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession mfSession, long serRef) throws Exception
    {
        return doInvoke( callable, sl, mfSession, serRef );
    }

    /**
     * Form used by the node, where no one can be prompted for the key, so it must come with the
     * statement.
     */
    public static SLResponse doInvoke( SLStatement sl, MFSession mfSession, long serRef ) throws Exception
    {
        return doInvoke( null, sl, mfSession, serRef );
    }

    private static <T extends Object> SLResponse doInvoke( T caller, SLStatement sl, MFSession mfSession, long serRef )
            throws Exception
    {
        Definition definition = (Definition)sl;
        File location = new File(definition.location);

        CtxDeploymentDescriptor ddx = DeployUtils.getDeploymentDescriptor( location );

        SLResponse checkSerialKey = confirmSecurityKey( caller, ddx, definition.key );

        // A non-null response means the key prompt was cancelled; nothing is changed.
        if( checkSerialKey != null )
            return checkSerialKey;

        // An unknown property throws before the archive is written, so the archive stays as it was.
        setProperties( ddx, definition.properties );
        StDeployGenerator.generate( location, ddx );

        return new SLResponse();
    }

    public static class Definition extends SetPropertiesDefinition
    {
        /**
         * Null when the statement carried no key.
         */
        String key;

        Definition( String name )
        {
            super( name );
        }
    }
}
