/*
 * Implements the console command that creates a managed node. It parses the node name into a
 * statement whose directory is under "nodes" and whose deploy path is a "deploy" subdirectory. On
 * invocation it validates options, writes a deployment descriptor, runs an external "-init"
 * process and then patches the XDO files that process leaves under the node's ".tfcache" tree. The
 * acceptor, directory-table and timezone helpers edit those files, so they must run after the
 * process has finished. TLP and HTTP acceptor ports come from the container's ranges, skipping
 * ports other managed nodes claim and ports the host reports busy. Host, port and fabric directory
 * values are kept as global variables in one literal pool per node, and the node's files refer to
 * them through "$gvar:(...)" macros.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.serializer.Serializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.StDeployGenerator;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.container.Container;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.discovery.DiscoveryModuleConfiguration;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;
import com.alvitra.sef.network.utils.NetworkUtils;
import com.alvitra.sef.utils.WrongParameterException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements operation 'create managed node'.
 */
public class CreateManagedNodeOperation extends AbstractAddSetNodeOperation {

    /** Operation name. */
    private static final String NAME = "create managed node";

    /**
     * Creates new instance of <code>CreateManagedNodeOperation</code>.
     */
    public CreateManagedNodeOperation() {
        super(NAME);

        syntax.setAction("CREATE MANAGED NODE");
        // convertDslToSl reads this parameter back by the key "NodeName", so renaming it here
        // requires changing that lookup as well.
        syntax.addActionParameter(new IdentifierParameter("NodeName"));
        addCommonCreateAddSetModifiers(syntax, false);

        syntax.setDescription("Creates a new managed node with the specified name and adds it to the list managed nodes.\n" +
                              "Automatically generates a deployment descriptor for the new node.");

        syntax.setSyntaxDescription("Optional parameters:\n\n" + getCommonCreateAddSetModifiersDescription());

        syntax.setExamples("create managed node TestNode\n" +
                           "create managed node TestNode -java-home 'c:/java/jdk_1.6_30'\n" +
                           "create managed node TestNode -java-cfg 'D:/TMP/tnode.conf' -java-args '-Xmx1024m'\n" +
                           "create managed node TestNode autostart true position first\n" +
                           "create managed node TestNode -admin '9999'\n" +
                           "create managed node TestNode -admin '$hostname:9999'\n" +
                           "create managed node TestNode -admin '$hostname:(eth0):9999'");
    }

    //
    // MNodeRuntimeContext callable - set in the super class.
    //

    @Override
    public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException {
        // The cast relies on the superclass producing a Definition; this override only adds the
        // name and the two paths that invoke later reads.
        Definition def = (Definition) super.convertDslToSl(stmt);

        def.managedNode.setName(stmt.getParameter("NodeName").getValue());
        // The path is resolved against the process's working directory at parse time; for example,
        // a working directory of /opt/app and the name TestNode give /opt/app/nodes/TestNode.
        def.managedNode.setDir(new File("nodes" + File.separator +
                                        def.managedNode.getName()).getAbsolutePath());
        // This matches the "deploy" subdirectory that generateDeploymentDescriptor creates under
        // the same node directory.
        def.managedNode.setDdx(def.managedNode.getDir() + File.separator + "deploy");

        return def;
    }

    /**
     * The steps run in a fixed order. Validation and the duplicate-name check come before any file
     * is written. The init process must finish before the acceptor, directory-table and timezone
     * steps edit its output, and the node is added to the container last. Collected warnings are
     * returned in the response, which carries null when there are none.
     */
    @Override
    public SLResponse invoke(SLStatement stmt, MFSession mfs, long magic) throws Exception {
        // Check all parameters, and generate warning for declared ones that
        // don't exist.
        StringBuilder warnings = new StringBuilder();
        Definition def = (Definition) stmt;
        ManagedNode newNode = def.managedNode;
        newNode.setDefaults();
        checkParameters(newNode, warnings);

        // A node without an explicit Java home inherits the container's one; this happens after
        // checkParameters, so the inherited value is not checked there.
        if (newNode.getJavaHome() == null) {
            newNode.setJavaHome(callable.container.getJavaHomePath());
        }

        checkPositionNodeName(def);

        // Check if a managed node with a given name already exists. It is an
        // error. If it does not exist, continue execution.
        checkError(!callable.container.getManagedNodes().existsNode(newNode.getName()),
                   "Node already exists.");

        Trace.logInfo(this, "Creating managed node '" + def.managedNode.getName() + "'...");

        // Create managed node's root directory if it does not exist.
        File nodeRootDir = new File(newNode.getDir());
        // An existing directory is reused as it is and not recreated.
        if (!nodeRootDir.exists()) {
            FileIOUtils.newFileDir(nodeRootDir.getAbsolutePath());
        }

        // If a Java configuration file is provided, check if it exists.
        // A warning is issued if it does not exist.
        if (newNode.getJavaCfg() != null) {
            checkWarning("-JAVA-CFG", getJavaCfgPath(newNode), false, warnings);
        }

        // The new node's descriptor takes its settings from the runtime context's own descriptor,
        // apart from the context name and container class.
        generateDeploymentDescriptor(newNode.getName(), newNode.getDir(), callable.getDdx(),
                callable.getXSerializer());

        // Prepare the arguments to the java command used to create a directory
        // structure for managed nodes.
        List<String> args = new ArrayList<>();
        Utils.fillCommandArgs(newNode, callable.getSTRootDir(), "-init", args);
        Trace.logInfo(this, args.toString());

        // Start the process and wait for it the managed node directory structure
        // to be created.
        Utils.startProcessAndWaitForCompletion(args.toArray(new String[0]));
        // Passing true also writes the node's GlobalVariables.xdo. setDirectoryTable below
        // rewrites that file after adding the fabric directory variable, so the final file holds
        // both the port and the directory variables.
        setAcceptors (callable, newNode, true);
        setDirectoryTable(callable, newNode.getName(), newNode.getDir(), true);
        setTimezone(callable, newNode);
        // Registration happens only after every file step has succeeded; if an earlier step
        // throws, the name is not registered and a retry passes the existence check, reusing any
        // directory already created.
        addNodeToContainer(def);
        Trace.logInfo(this, "Managed node '" + def.managedNode.getName() + "' created.");

        return new SLResponse(warnings.length() > 0 ? warnings.toString() : null);
    }

    /**
     * Checks if all parameters passed in the parsed statement are valid, and
     * creates warnings if the program can continue its execution,
     * but the parameter do not exist.
     *
     * @param node the managed node to check.
     * @param warnings the buffer collecting the warnings.
     *
     * @throws WrongParameterException <b>Error:</b> Parameter does not exist.
     */
    private static void checkParameters(ManagedNode node, StringBuilder warnings)
            throws WrongParameterException {
        // Check existence of a directory passed as '-exec-dir' option, and issue
        // a warning if it not exists.
        checkWarning("-EXEC-DIR", node.getExecDir(), true, warnings);
        // Check if a Java Home option is valid and issue a warning if it is
        // not, allowing program to continue its execution.
        checkWarning("-JAVA-HOME", node.getJavaHome(), true, warnings);
    }

    /**
     * Builds a fresh descriptor that keeps the given context name and the Container class but
     * copies every other listed setting from srcDdx. It writes the descriptor as rtcontext.cdx in
     * rootDir/deploy, runs StDeployGenerator on that directory and then deletes the cdx file,
     * leaving the generated output in place.
     */
    static void generateDeploymentDescriptor(String ctxName, String rootDir,
                                             CtxDeploymentDescriptor srcDdx,
                                             XSerializer serializer) throws Exception {
        CtxDeploymentDescriptor ddx = new CtxDeploymentDescriptor();

        // Take managedNode name and set it into destination context
        // properties.
        ddx.setContextName(ctxName);
        // Use the default context classes.
        ddx.setContainerClass(Container.class.getName());

        // Use the same information to set up
        // destination context from source context, passed as Managed Node Runtime
        // context - except the context name and
        // context class names.
        ddx.setAuthenticationModule(srcDdx.getAuthenticationModule());
        ddx.setBatchSize(srcDdx.getBatchSize());
        ddx.setClusterEnabled(srcDdx.isClusterEnabled());
        ddx.setClusterName(srcDdx.getClusterName());
        ddx.setCoherenceAutoBind(srcDdx.isCoherenceAutoBind());
        ddx.setConnectionRetry(srcDdx.getConnectionRetry());
        ddx.setConnectionTimeout(srcDdx.getConnectionTimeout());
        ddx.setContextTimeout(srcDdx.getContextTimeout());
        ddx.setContextType(srcDdx.getContextType());
        ddx.setDiscoveryProtocol(srcDdx.getDiscoveryProtocol());
        ddx.setInitialContextFactory(srcDdx.getInitialContextFactory());
        ddx.setIOTimeout(srcDdx.getIOTimeout());
        ddx.setLicenseKey(srcDdx.getLicenseKey());
        ddx.setLicenseTs(srcDdx.getLicenseTs());
        ddx.setPresence(srcDdx.isPresence());
        ddx.setProviderArchive(srcDdx.getProviderArchive());
        ddx.setProviderURL(srcDdx.getProviderURL());
        ddx.setReferral(srcDdx.getReferral());
        ddx.setRuntimeCacheForceLock(srcDdx.isRuntimeCacheForceLock());
        ddx.setRuntimeContextAutoUnload(srcDdx.isRuntimeContextAutoUnload());
        ddx.setSecurityCredentials(srcDdx.getSecurityCredentials());
        ddx.setSecurityPrincipal(srcDdx.getSecurityPrincipal());
        ddx.setSTRoot(srcDdx.getSTRoot());

        // Uses the same "deploy" location that convertDslToSl records as the node's deploy path.
        File ddxDir = new File(rootDir, "deploy");

        if (!ddxDir.exists()) {
            ddxDir.mkdirs();
        }

        File ddxFile = new File(ddxDir, "rtcontext.cdx");
        ddxFile.createNewFile();

        FileIOUtils.putFile(ddxDir.getAbsolutePath(),
                            ddxFile.getName(), serializer.serialize(ddx).getBytes());

        // The cdx file is deleted only after the generator has run on the directory that contains
        // it.
        StDeployGenerator.generate(ddxDir);

        // At last remove DDX file - leave the deployment directory. Deployment
        // directory will be used.
        ddxFile.delete();
    }

    /**
     * Each protocol gets its own variables and port search, TLP first and then HTTP. With add
     * false, only the pool variables and acceptor files change and the node's global variables
     * file is not rewritten.
     */
    static void setAcceptors(MNodeRuntimeContext callable, ManagedNode node, boolean add) throws Exception {
        // The pool must exist before setAcceptor stores variables in it.
        String poolName = getPoolName(callable, node.getName());

        setAcceptor(callable, node, poolName, LinkProtocol.TLP);
        setAcceptor(callable, node, poolName, LinkProtocol.HTTP);
        if (add) {
            updateGlobalVariables(callable, node.getDir());
        }
    }

    /**
     * Returns the node's pool name and creates an empty literal pool the first time; later calls
     * for the same node find the existing pool.
     */
    static String getPoolName(MNodeRuntimeContext callable, String name) throws Exception {
        String poolName = getPoolName(name);

        if (!callable.getGlobalVariableFactory().existsLiteralPool(poolName)) {
            callable.getGlobalVariableFactory().addLiteralPool(poolName);
        }

        return poolName;
    }

    /**
     * Dots become underscores because the "$gvar:(pool.var)" references use a dot between pool and
     * variable; for example, node "eu.west" maps to pool "eu_west". Names such as "a.b" and "a_b"
     * therefore share one pool.
     */
    static String getPoolName(String name) {
        return name.replace('.', '_');
    }

    /**
     * Stores "localhost" and a free port as the pool variables <protocol>_host and
     * <protocol>_port. It then rewrites the default acceptor file produced by the init process so
     * that its URL refers to those variables instead of a literal address. The file must already
     * exist, which is why this runs after the process.
     */
    private static void setAcceptor(MNodeRuntimeContext callable, ManagedNode node, String poolName,
                                    LinkProtocol protocolName) throws Exception {
        callable.getGlobalVariableFactory().setVariable(poolName, protocolName + "_host", "localhost");
        callable.getGlobalVariableFactory().setVariable(poolName, protocolName + "_port",
                Integer.toString(findAvailablePort(callable, node.getName(), protocolName)));
        File acceptorFile = new File(node.getDir() + "/.tfcache/objects/sys/network/acceptors/" + protocolName + "/" + protocolName.name() + "Acceptor.Default.xdo");
        Acceptor tlpAcceptor = (Acceptor) callable.getXSerializer().deserialize(FileIOUtils.getFileContent(acceptorFile));
        tlpAcceptor.setURL(getUrl(protocolName, poolName));
        FileIOUtils.putFile(acceptorFile.getParent(), acceptorFile.getName(), callable.getXSerializer().serialize(tlpAcceptor).getBytes());
    }

    /**
     * Only TLP and HTTP have port ranges on the container; any other protocol raises a
     * FabricException.
     */
    private static int findAvailablePort(MNodeRuntimeContext callable, String nodeName, LinkProtocol protocol) throws FabricException {
        MNodeContainer container = callable.container;

        switch (protocol) {
            case TLP:
                return findPort(callable, nodeName, protocol, container.getMinTlpPortPositive(),
                        container.getMaxTlpPortPositive());
            case HTTP:
                return findPort(callable, nodeName, protocol, container.getMinHttpPortPositive(),
                        container.getMaxHttpPortPositive());
            default:
                throw new FabricException("Invalid LinkProtocol!");
        }
    }

    /**
     * For pool P and protocol string X, gives "$gvar:(P.X_host):$gvar:(P.X_port)", which expands
     * to host:port from the variables stored by setAcceptor.
     */
    private static String getUrl(LinkProtocol protocolName, String poolName) {
        return "$gvar:("+ poolName +"." + protocolName + "_host):$gvar:("+ poolName +"." + protocolName + "_port)";
    }

    /**
     * First collects the ports each managed node uses for this protocol, then returns the lowest
     * port in the inclusive range that is neither collected nor busy on the host. If no port
     * qualifies, it throws a FabricException.
     */
    private static int findPort(MNodeRuntimeContext callable, String nodeName, LinkProtocol linkProtocol, int fromPort,
                                int toPort) throws FabricException {
        String managedNodeStr = "managed node '" + nodeName + "'";
        Set<Integer> managedNodeTlpPorts = new HashSet<>();

        for (ManagedNode managedNode : callable.getManagedNodes()) {

            // A node the moderator knows about reports its live acceptor addresses; for any other
            // node, the acceptor files on disk are read instead.
            FabricNodeReference nodeRef = callable.getModerator().lookupFabricNode(managedNode.getName());
            if (nodeRef != null) {
                for (LinkAddress addr : nodeRef.getAcceptors()) {
                    if (addr.getProtocol() == linkProtocol) {
                        managedNodeTlpPorts.add(addr.getAddress().getPort());
                    }
                }
            }
            else {
                try {
                    // Each file's URL is macro-expanded and the text after the last colon is
                    // parsed as the port; for example, "localhost:9100" yields 9100. A read or
                    // parse failure is only logged, and that node's remaining files are skipped,
                    // so its ports are not excluded.
                    for (File file : FileIOUtils.directoryList(managedNode.getDir() + "/.tfcache/objects/sys/network/acceptors/" + linkProtocol + "/", "*.xdo")) {
                        Acceptor acceptor = (Acceptor) callable.getXSerializer().deserialize(FileIOUtils.getFileContent(file));
                        String url = new MacroProcessor().process(acceptor.getURL());
                        int index = url.lastIndexOf(":");
                        if (index != -1) {
                            managedNodeTlpPorts.add(Integer.valueOf(url.substring(index + 1)));
                        }
                    }
                } catch (Exception e) {
                    Trace.logError(CreateManagedNodeOperation.class,
                            "Obtaining " + linkProtocol.name() + " acceptor for " + managedNodeStr + " failed. " +
                                    "Cause: " + e.getMessage());
                }
            }
        }

        // For example, a range given as 9200..9100 is scanned as 9100..9200, and the error message
        // reports it in that swapped order.
        if (toPort < fromPort) {
            // swap the bounds so that the range is ascending
            int tmp = toPort;
            toPort = fromPort;
            fromPort = tmp;
        }

        boolean found = false;
        int i = fromPort;
        // The scan stops at the first usable port. For example, with range 9100..9102, port 9100
        // claimed by another node and 9101 busy on the host, the result is 9102.
        while (i <= toPort) {
            if (isPortAvailable(i, managedNodeTlpPorts)) {
                found = true;
                break;
            }
            i++;
        }

        if (!found) {
            throw new FabricException("Assigning " + linkProtocol.name() + " port for " + managedNodeStr + " failed." +
                    " Cause: " + "All ports from range [" + fromPort + "," + toPort + "] are used.");
        }
        else {
            Trace.logInfo(CreateManagedNodeOperation.class, linkProtocol.name() + " port " + i + " assigned for " + managedNodeStr + ".");
            return i;
        }
    }

    /**
     * The set lookup comes first, so the host is probed only for ports no managed node claims;
     * only host-busy ports are logged.
     */
    private static boolean isPortAvailable(int port, Set<Integer> managedNodeTlpPorts) {
        if (!managedNodeTlpPorts.contains(port)) {
            if (NetworkUtils.isPortAvailable(port)) {
                return true;
            }
            else {
                Trace.logInfo(CreateManagedNodeOperation.class, "Port '" + port + "' is used by another application.");
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Returns without doing anything when the runtime context has no "Default" TLP acceptor, not
     * even writing the global variables. Otherwise it adds a link under the new node's name in its
     * own directory table. It also rewrites the new node's discovery file so its fabric directory
     * refers to a global variable and its multicast settings match the source.
     */
    static void setDirectoryTable(MNodeRuntimeContext callable, String mnodeName,
                                  String mnodeDir, boolean updateGlv) throws Exception {
        TLPAcceptor acceptor = callable.getTLPAcceptorFactory().lookupAcceptor("Default");
        if (acceptor == null) {
            return;
        }
        
        Serializer serializer = callable.getXSerializer();
        //Set Discovery link on Moderator pointing to this (MNode) own Default Acceptor
        DiscoveryLink link = new DiscoveryLink(callable.getName(), getURL(acceptor));
        callable.getDiscoveryModule().getDirectoryTable().addLink(mnodeName, link);

        //Set Fabric Directory for newly created MNode
        //Read source MNode's DiscoveryModule
        DiscoveryModuleConfiguration mNode =
                callable.getDiscoveryModuleFactory().getActiveModuleConfiguration();

        //Read newly created Node's Discovery Module
        File discoveryFile = new File(mnodeDir +
                "/.tfcache/objects/sys/discovery/DiscoveryModule.Default.xdo");
        // This file is produced by the init process, so it must exist before this call.
        DiscoveryModuleConfiguration tNodeDiscovery =
                readDiscoveryModule(discoveryFile, serializer);

        //Take source MNode's Fabric Directory and set the proper Fabric
        //Directory to be used by created MNode
        setFabricDirectory(callable, mnodeName, mnodeDir, tNodeDiscovery,
                getFabricDirectory(mNode).toRealPath());

        // Write the global variables to the node's GlobalVariables.xdo.
        if (updateGlv) {
            // The globals file is written before the discovery file, so the fabricDirectory
            // variable referenced there is already present.
            updateGlobalVariables(callable, mnodeDir);
        }

        //Initialize all other relevant variables for the new MNode from source MNode
        tNodeDiscovery.setParameter("multicastEnabled",
                mNode.getParameter("multicastEnabled"));
        // The three multicast values are copied from the source module parameter by parameter, so
        // other parameters keep the values the init process wrote.
        tNodeDiscovery.setParameter("multicastAddress",
                mNode.getParameter("multicastAddress"));
        tNodeDiscovery.setParameter("multicastWaitingTime",
                mNode.getParameter("multicastWaitingTime"));

        //Write new MNode's Discovery Module
        writeDiscoveryModule(tNodeDiscovery, discoveryFile, serializer);
    }

    /**
     * The protocol's URL prefix is added only when the URL has no "://" scheme part, for example
     * turning "host:9000" into prefix plus "host:9000".
     */
    private static String getURL(TLPAcceptor acceptor) {
        String url = acceptor.getURL();
        return url.contains("://") ? url : acceptor.getProtocol().getURLPrefix() + url;
    }

    /**
     * Serializes the runtime context's whole global variable set, including every pool and not
     * only this node's, into the node's GlobalVariables.xdo.
     */
    private static void updateGlobalVariables(MNodeRuntimeContext callable, String mnodeDir) throws Exception {
        File globalFile = new File(mnodeDir +
                "/.tfcache/globals/GlobalVariables.xdo");
        FileIOUtils.putFile(globalFile.getParent(),
                globalFile.getName(), callable.getXSerializer().serialize(callable.getGlobalVariableFactory().getGlobalVariables()).getBytes());
    }

    static DiscoveryModuleConfiguration readDiscoveryModule(File file, Serializer s) throws Exception {
        return (DiscoveryModuleConfiguration) Utils.readObject(file.getAbsolutePath(), s);
    }

    static void writeDiscoveryModule(DiscoveryModuleConfiguration dmc, File file, Serializer s) throws Exception {
        Utils.writeObject(dmc, file.getAbsolutePath(), s);
    }

    /**
     * Macros in the stored value are expanded before it becomes a Path; a null result yields null.
     */
    static Path getFabricDirectory(DiscoveryModuleConfiguration dmc) throws Exception {
        String directoryPath = new MacroProcessor().process(dmc.getParameter("fabricDirectory"));
        return directoryPath != null ? Paths.get(directoryPath) : null;
    }

    /**
     * Stores the directory as a variable in the node's pool and points the module's
     * "fabricDirectory" parameter at that variable. When called from setDirectoryTable the path
     * comes from toRealPath and is absolute, so it is stored unchanged.
     */
    static void setFabricDirectory(MNodeRuntimeContext callable, String mnodeName,String mnodeDir,
                                   DiscoveryModuleConfiguration dmc, Path fabricDirectory) throws Exception {
        String poolName = getPoolName(callable, mnodeName);

        callable.getGlobalVariableFactory().setVariable(getPoolName(callable, mnodeName),
                "fabricDirectory", fabricDirectory.isAbsolute() ?
                        fabricDirectory.toString() :
                        Paths.get(mnodeDir).toRealPath().relativize(fabricDirectory).toString());

        //Create a variable with Fabric Directory value in GLV
        //Assign this variable to Discovery Module's property
        dmc.setParameter("fabricDirectory", getUrl(poolName));
    }

    /**
     * For example, pool "TestNode" gives "$gvar:(TestNode.fabricDirectory)".
     */
    private static String getUrl(String poolName) {
        return "$gvar:(" + poolName + ".fabricDirectory)";
    }

    /**
     * If the node has no dataspace file, the runtime context's own DataspaceStore is written as it
     * is. Otherwise the file is loaded, "dtspace.timezone" is set to the context's timezone ID,
     * for example "Europe/Paris", and the store is written back.
     */
    static void setTimezone(MNodeRuntimeContext callable, ManagedNode node) throws Exception {
        File dsFile = new File(node.getDir() + "/.tfcache/objects/sys/dataspace/DataspaceStore.xdo");
        DataspaceStore dspace;

        if (!dsFile.exists()) {
            Utils.writeObject(callable.getDataspaceStore(), dsFile.getAbsolutePath(), callable.getXSerializer());
        } else {
            dspace = (DataspaceStore)Utils.readObject(dsFile.getAbsolutePath(), callable.getXSerializer());
            dspace.properties.put("dtspace.timezone", callable.getNodeTimezone().getID());
            Utils.writeObject(dspace, dsFile.getAbsolutePath(), callable.getXSerializer());
        }
    }
}
