/*
 * Changes the sysplex domain a node refers to and flags the node for restart. invoke compares the
 * requested domain with the current one and, only when they differ, hands the statement to the
 * inherited dispatch with "*" as the node name. invokeLocal rewrites the referral in the node's
 * deployment descriptor and then marks the configuration as requiring a restart.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.runtime.ConfigurationState;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.runtime.deploy.StDeployGenerator;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.io.File;

public class AlterSysplexDomainOperation extends AbstractModeratorOperation
{
    public static final String NAME = "alter sysplex domain";




    public AlterSysplexDomainOperation()
    {
        // This flag pair differs from AbstractNodeOperation, whose constructors always pass true
        // as the second flag.
        super(true, false);
        createDSLSyntax(NAME);

        syntax.setAction("ALTER SYSPLEX DOMAIN")
                .addActionParameter(new StringParameter("NewDomain"));
        syntax.setDescription("Alters the Sysplex domain.\n" +
                "Node restart will be required after this operation.");
        syntax.addTag(OperationTag.sysplex);
    }






    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException
    {
        return new Definition(statement.getParameter("NewDomain").getValue());
    }






    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long callTimeoutMillis) throws Exception
    {
        // Comparing first avoids regenerating descriptors and forcing a restart for no change;
        // String.equals is case-sensitive, so "Prod" and "prod" count as different domains.
        if (!callable.getDomain().equals(((Definition) statement).domain))
        {
            return invoke("*", statement, session, callTimeoutMillis, true, false);
        }
        else
            return new SLResponse("The same domain, no changes required.");
    }





    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session,
                                  long callTimeoutMillis) throws Exception
    {
        // The descriptor is read from the node's ddx location, its referral replaced by the new
        // domain, and the result regenerated at that same location.
        File ddxLocation = DeployUtils.getDdxLocation(callable);
        CtxDeploymentDescriptor descriptor = DeployUtils.getDeploymentDescriptor(ddxLocation);
        descriptor.setReferral(((Definition) statement).domain);
        StDeployGenerator.generate(ddxLocation, descriptor);

        // Set only after generation returns; if any earlier step throws, the configuration state
        // is left unchanged.
        callable.setConfigurationState(ConfigurationState.RESTART_REQUIRED);

        return new SLResponse("Node restart required.");
    }





    static class Definition extends AbstractSLStatement
    {
        private String domain;


        Definition(final String domain)
        {
            super(NAME);
            this.domain = domain;
        }
    }
}
