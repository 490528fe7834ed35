package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.frm.FrmFileWriter;
import com.alvitra.runtime.mf.operation.frm.FrmManifest;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileOutputStream;
import com.alvitra.slex.file.SLFileOutputStreamFactory;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.tools.mnode.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** <b>AbstractBackupNodeOperation</b> is a common area for Node backup/restore operations.
 */
public abstract class AbstractBackupNodeOperation<T extends RuntimeContext> extends AbstractFrmNodeOperation<T> 
{
    /** Temporary FRM filename. */
    protected static final String TMP_FRM_FILENAME = "tmp.frm";

    /** Constructs operation by initializing its _DefaultSyntax_.
     * @param name operation name.
     */
    protected AbstractBackupNodeOperation(String name)
    {
        // Delegates with a null alias, so the syntax carries only the upper-cased action name and
        // no alias.
        this(name, null);
    }

    /** Constructs operation by initializing its _DefaultSyntax_.
     * @param name operation name.
     * @param alias operation alias or null.
    */
    protected AbstractBackupNodeOperation(String name, String alias)
    {
        // The syntax must exist before any setter or modifier below, since all of them act on the
        // syntax field this call fills.
        createDSLSyntax( name );
        syntax.setAction( name.toUpperCase() );

        // A null alias is skipped so operations without one keep only their action name.
        if(alias != null)
            syntax.setAlias(alias);

        syntax.addModifier( new Modifier("MANIFEST", false)
            .addParameter( new IdentifierParameter("ManifestName") )
            .setSyntaxHintSpace());                         

        // AT and @ are interchangeable spellings of the keyword that introduces the FRM path.
        syntax.addModifier( new ChoiceModifier("").addPossibleValues( "AT", "@" ).
            setSyntaxHintSpace() ); 
      // Unnamed modifier holding the FRM path; convertDslToSl reads the FrmPath parameter without
      // an existence check, so a statement missing it fails there.
      syntax.addModifier( new Modifier("").setName("FrmPathModifier")
            .addParameter( new SLFilePathParameter("FrmPath"))
            .setSyntaxHintSpace());
        // The names WithoutData and WithoutDefrag are the keys convertDslToSl tests with
        // existsModifier; renaming one here silently turns the flag off.
        syntax.addModifier( new Modifier("NO DATA", false).setName("WithoutData") );
        syntax.addModifier( new Modifier("NO DEFRAG", false).setName("WithoutDefrag")
            .setSyntaxHintSpace());  
        syntax.addModifier( new Modifier("MNODE-SCRIPT", false)
            .addParameter( new SLFilePathParameter("MnodeScript")) );
        syntax.addModifier( new Modifier("TNODE-SCRIPT", false)                        
            .addParameter( new SLFilePathParameter("TnodeScript"))
            .setSyntaxHintSpace());           
        syntax.addModifier( new Modifier("PASSWORD", false)
            .addParameter( new StringParameter("Password")) );
        // Presence of WITH WAIT makes the definition synchronous; its absence yields isAsync true.
        syntax.addModifier( new Modifier("WITH WAIT", false).setName("WithWait") );
    }

    /**
     * Builds the definition from parsed parameters; optional text parameters become null when
     * absent, while flag modifiers become booleans.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // parse parameters:
        Definition def = createDefinition(statement, statement.getParameter("FrmPath").getValue(), 
           !statement.existsModifier("WithWait"),
           statement.existsParameter("ManifestName") ? statement.getParameter("ManifestName").getValue() : null,
           statement.existsModifier("WithoutData"), statement.existsModifier("WithoutDefrag"),
           statement.existsParameter("Password") ? statement.getParameter("Password").getValue() : null);
                    
              
        // Script paths are not constructor arguments, so they are set afterwards and stay null
        // when not given, which addScripts treats as nothing to add.
        if(statement.existsParameter("MnodeScript")) 
            def.setMnodeScript( statement.getParameter("MnodeScript").getValue());

        if(statement.existsParameter("TnodeScript")) 
            def.setTnodeScript( statement.getParameter("TnodeScript").getValue());

        return def;
    }     

    /** Creates backup/restore operation definition specific for particular operation.
     * @param statement operation statement. 
     * @param frmPath FRM path.
     * @param isAsync async flag.
     * @param manifestName manifest file name.
     * @param withoutData without data flag.
     * @param withoutDefrag without defrag flag.
     * @param password password for creating encrypted FRM.
     * @return operation definition.
     */
    protected abstract Definition createDefinition(DSLStatement statement, String frmPath, boolean isAsync,  
       String manifestName, boolean withoutData, boolean withoutDefrag, String password);

    //-------------------------------------------------- 
    /** Definition implements the details parsed out of the <code>AbstractBackupNodeOperation</code> action.
     * Based on <code>AbstractFrmNodeOperation.Definition</code> class.
    */
    public static class Definition extends AbstractFrmNodeOperation.Definition
    {
        /** Manifest filename. */
        private String manifestName;
        /** Whether do not backup data flag. */
        private boolean withoutData;
        /** Whether do not defragment files flag. */
        private boolean withoutDefrag;
        /** Mnode script path. */
        private String mnodeScript;
        /** Tnode script path. */
        private String tnodeScript;
        /** Password for creating encrypted FRM. */
        private String password;

        /** Constructs Definition by assigning members.
         * @param operationName operation name.
         * @param frmNode node name.
         * @param frmPath FRM path
         * @param isAsync async flag.
         * @param manifestName manifest filename.
         * @param withoutData without data flag.
         * @param withoutDefrag without defrag flag.
         * @param password password.
        */
        protected Definition(String operationName, String frmNode, String frmPath, boolean isAsync, 
            String manifestName, boolean withoutData, boolean withoutDefrag, String password)
        {
          // The FRM node passed here is the value the subclass's createDefinition supplies.
          super(operationName, frmNode, frmPath, isAsync );
          this.manifestName = manifestName;  
          this.withoutData = withoutData;
          this.withoutDefrag = withoutDefrag;   
          this.password = password;    
        }

        /** Returns manifest filename. 
         * @return manifest filename.
        */
        public String getManifestName() 
        {
          return manifestName;
        }

        /** Sets manifest filename.
         * @param manifestName manifest filename.
        */
        public void setManifestName(String manifestName) 
        {
          this.manifestName = manifestName;
        } 

        /** Returns tnode script path.
        * @return tnode script path.
        */
        public String getTnodeScript() 
        {
          return tnodeScript;
        }

        /** Sets tnode script path.
         * @param tnodeScript tnode script path.
        */
        public void setTnodeScript(String tnodeScript) 
        {
          this.tnodeScript = tnodeScript;
        } 

        /** Returns mnode script path.
        * @return mnode script path.
        */
        public String getMnodeScript() 
        {
          return mnodeScript;
        }

        /** Sets mnode script path.
         * @param mnodeScript mnode script path.
        */
        public void setMnodeScript(String mnodeScript) 
        {
          this.mnodeScript = mnodeScript;
        } 

        /** Tests whether data is not backuped.
         * @return true if data should not be backuped.
        */
        public boolean isWithoutData()
        {
          return withoutData;
        } 

        /** Tests whether files will not be defragmented during creation of FRM.
         * @return true if files will not be defragmented.
        */
        public boolean isWithoutDefrag()
        {
          return withoutDefrag;
        } 

        /** Returns password for creating encrypted FRM.
         * @return password.
        */
        public String getPassword()
        {
            return password;
        }
    } 

    // Statics ------------------------------------------------------------------------------------
    /** Gets manifest according to given manifest filename.
     * @param context runtime context.
     * @param manifestName manifest filename.
     * @return manifest.
    */
    protected static <T extends RuntimeContext> FrmManifest getManifest( T context, String manifestName )
    throws Exception 
    {
        FrmManifest manifest;

        // A null or empty name, or a name with no matching repository file, yields a new empty
        // manifest rather than an error.
        if(!StringUtils.isEmpty( manifestName ))
        {
            // Names are resolved under resources/ and get the .frmm extension if missing, e.g.
            // "full" becomes "resources/full.frmm" while "full.frmm" stays as given apart from the
            // prefix.
            String _manifestName = "resources/" + manifestName;
            if(!_manifestName.endsWith( ".frmm" ))
            
                _manifestName += ".frmm";

            if(context.getRepositoryAccessor().existsFile(_manifestName ))
            {
                // The repository content must deserialize to an FrmManifest; any other type fails
                // with a ClassCastException.
                manifest = (FrmManifest)context.getXSerializer().deserialize(
                                    context.getRepositoryAccessor().getFileContent(_manifestName ));                                                                                                                                  
            }                                 
            else            
                manifest = new FrmManifest();           
        }
        else
            manifest = new FrmManifest();
        return manifest;
    }
    
    /** Opens output stream for creating FRM on the target node using debugger methods.
      * @param session MFSession instance.
      * @param def operation definition.
      * @return output stream.
    */
    protected static OutputStream openFrmOutputStream(MFSession session, Definition def) 
    throws Exception
    {
        // The raw FRM path from the definition is first turned into the concrete path by
        // createFrmPath.
        return openFrmOutputStream(session, createFrmPath(def.getFrmPath()));
    }

    /** Opens output stream for creating FRM on the target node using debugger methods.
    * @param session MFSession instance.
    * @param frmPath FRM path.
    * @return output stream.
    */
    protected static OutputStream openFrmOutputStream(MFSession session, String frmPath) 
        throws Exception
    {
        SLFileOutputStream slFos = (SLFileOutputStream)new SLFileOutputStreamFactory().create( session, frmPath);
        try
        {
            // The remote file must be created before writing; an IOException here is rethrown with
            // the path in the message.
            slFos.create();        
        }
        catch(IOException e)
        {
            throw new Exception("Creating file '" + frmPath + "' failed.", e );
        }
              
        // The buffer size follows the session's transfer buffer size so writes reach the node in
        // chunks of that size.
        return new BufferedOutputStream(slFos, session.getSLSessionData().getTransferBufferSize());
    }

    /** Opens output stream for creating FRM on the local computer.
     * @param frmFile FRM file.
     * @return outputstream.
     */
    public static OutputStream openFrmOutputStream( File frmFile)
        throws Exception
    {        
        // Uses the default BufferedOutputStream size; the caller owns and must close the stream.
        return new BufferedOutputStream(new FileOutputStream(frmFile));
    }

    /** Adds scripts to FRM.
     * @param definition operation definition.
     * @param session MF session.
     * @param frmFileWriter FRM file writer.
     */
    protected static void addScripts(Definition definition, MFSession session, FrmFileWriter frmFileWriter)
    throws Exception
    {
        // Each script is read from the local file system and stored in the FRM under a fixed entry
        // name, mnode.slang or tnode.slang, whatever the source file was called.
        if(definition.getMnodeScript() != null)
        {
            sendSLMessage("Adding script '" + definition.getMnodeScript() + "'...\n", session);  
            frmFileWriter.addFile( "mnode.slang", 
                FileIOUtils.getFileContent( new File(definition.getMnodeScript())));
        }        

        if(definition.getTnodeScript() != null)
        {
            sendSLMessage("Adding script '" + definition.getTnodeScript() + "'...\n", session);                 
            frmFileWriter.addFile( "tnode.slang", 
                FileIOUtils.getFileContent( new File(definition.getTnodeScript())));
        }                                        
    }   

    /** Transfers local FRM file to specified path on the target node using debugger methods. 
     * @param session MFSession instance.
     * @param destFile local FRM file.
     * @param particularFrmPath particular FRM path.
    */
    protected static void downloadFrm( MFSession session, File destFile, String particularFrmPath ) 
    throws Exception
    { 
        sendSLMessage("\nDownloading Resource Module...\n\n", session);

        // Short pause so the message raised above reaches the client before the transfer starts.
        Utils.sleep(50);   // Enable flushing of SLM's
                                    
        FileInputStream fis = new FileInputStream( destFile );
        try
        {                                   
            SLFileUtils            fUtils = (SLFileUtils)new SLFileUtilsFactory().create(session, particularFrmPath);                                        
            // available() is used as the file length, which for a local FileInputStream is the
            // remaining byte count.
            fUtils.createFile( fis, fis.available(), false );                                                          
        }
        finally
        {     
            // The input stream is closed even when the remote file creation fails.
            fis.close();
        }

        sendSLMessage("\nResource Module Downloaded.\n", session);    
    } 

    /** Sends message to debugging client.
     * @param message message.
     * @param session MFSession instance.
    */
    protected static void sendSLMessage(String message, MFSession session) 
    throws FabricException
    {
        AbstractOperation.raiseSLMessage( new SLMessage(message, session) );
    }

    /** Sends message to debugging client.
     * @param message message.
     * @param session MFSession instance.
    */
    protected static void sendSLMessage(SLMessage message, MFSession session) 
    throws FabricException
    {
        AbstractOperation.raiseSLMessage( new SLMessage(message, session) );
    }
    
    /** Sends error message to debugging client.
     * @param message message.
     * @param session MFSession instance.
    */
    protected static void sendSLMessageError(String message, MFSession session) 
    throws FabricException
    {                    
        // The false argument marks the message as an error rather than ordinary output.
        AbstractOperation.raiseSLMessage( new SLMessage(message, false, session) );
    }

    /** Sends message to debugging client.
     * @param e exception.
     * @param session MFSession instance.
    */
    protected static void sendSLMessageError(Throwable e, MFSession session) 
    throws FabricException
    {                    
        AbstractOperation.raiseSLMessage( new SLMessage(e, session) );
    }
}
