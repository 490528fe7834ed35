package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.List;

/** <b>AbstractClientOperation</b> is a base class for all client-to-sysplex management operations. */
public abstract class AbstractClientOperation extends AbstractSysplexOperation
{
    /** Operation definition.
     */
    public static class Definition extends AbstractSLStatement
    {
        /** Client id as defined by client statement. */
        String                                 clientId;

        /** Constructs Definition by assigning operation name
         * @param operationName operation name
         * @param clientId client component full name.
         */             
        public Definition(String operationName, String clientId)
        {
            super(operationName);
    
            this.clientId = clientId;
        }

        /** Gets clientId. */
        public String getClientId()
        {
            return clientId;
        }   

        /** Sets clientId. */
        public void setClientId(String clientId)
        {
            this.clientId = clientId;
        }      
    }

    AbstractClientOperation(String operationName, boolean allowOverride)
    {     
        // The allowOverride flag is passed to the sysplex operation base unchanged.
        super(allowOverride);

        createDSLSyntax( operationName );

            syntax.setAction( operationName )                
                .addActionParameter( new ExpressionParameter("ClientId")
                    .setExcludedDelimiters("@="));

        syntax.setSyntaxDescription( initSyntaxDescription() ); 
        syntax.setExamples( getExamples() );    
        syntax.addTag( OperationTag.moderator);   
    } 

    /** Initializes syntax description. Inheritor should override this to provide proper value.
     * @return syntax description.
    */
    String initSyntaxDescription()
    {
          // The NodeName prefix is optional; the node name is taken from this prefix in invoke.
          return "Parameter ClientId must have the following format: [<NodeName>://]<ComponentType>.<ComponentName>";              
    }
    
    /** Returns examples. Inheritor should override this to provide examples.
    * @return examples.
    */
    String getExamples()
    {
      return getName() + " Client_SLANG.Client1_TestNode\n" + getName() + " TestNode1://Client_SLANG.Client1_TestNode";
    }

    @Override
    protected void doInternalParseCompletionResponse(SLResponse response, List<String> rslts)
    {
        try 
        {
            RowSet rs = response.getRowSet();

            rs.beforeFirst();
            while(rs.next())
            {  
                try 
                {
                    // Columns 1 to 3 of each row are combined into a full component name; a bad
                    // row is logged and skipped so the remaining rows still complete.
                    rslts.add(ModeratorUtils.makeComponentFullName(rs.getString(1), rs.getString(2), rs.getString(3)));
                }    
                catch(Exception e)
                {
                    Trace.logException(this, e, false);
                }            
            }
        }           
        catch(Exception e)
        {
            Trace.logException(this, e, false);
        } 
    } 
      
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return createDefinition(syntax.getName(), statement);
    } 

    /** Creates operation definition from specified statement.
     * @param operationName operation name.
     * @param statement statement that needs to be parsed to create operation definition.
     * @return operation definition.
     */
    public static Definition createDefinition(String operationName, DSLStatement statement) 
    throws ParsingException
    {
         // Without a ClientId parameter the client id is null.
         return new Definition(operationName, statement.existsParameter("ClientId") ? 
            statement.getParameter("ClientId").getValue() : null );
    } 
    
    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        // clientId must have the following format: [<NodeName>://]<ComponentType>.<ComponentName>
        // obtain node name from client id:
        String clientId = ((Definition)sl).clientId;
        // A client id without a node prefix yields whatever extractNodeName returns for it, which
        // is then passed on as the target node.
        String trNodeName = ModeratorUtils.extractNodeName( clientId );

        return invoke(trNodeName, sl, session, timeout, false, false);   
    }  
}
