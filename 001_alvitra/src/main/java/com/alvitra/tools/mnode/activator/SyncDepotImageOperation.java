/*
 * Implements the 'sync depot image' command, which copies one depot image version, or every stored
 * version, to other management nodes. The constructor builds the grammar, convertDslToSl turns a
 * parsed command into a Definition, and invoke checks the connection and the optional target
 * before passing the resolved version list to doSync. doSync runs on its own thread: it checks
 * each version with checkImage, keeps the versions for which nodes are reported, and uploads them
 * with uploadImageToMnodes. invoke returns a PseudoSLResponse at once, so all results reach the
 * user only as session messages from that thread.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of <code>'sync depot image'</code> operation.
 */
class SyncDepotImageOperation extends AbstractUpgradeOperation {

    public static final String NAME = "sync depot image";

    SyncDepotImageOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("SYNC DEPOT IMAGE");

        // The user gives either one version or the keyword ALL (alias *); when ALL is chosen no
        // Version parameter exists, which convertDslToSl maps to '*'.
        syntax.addModifier(new ChoiceModifier()
                .addModifier(new Modifier()
                        .addParameter(makeVersionParameter(true)))
                .addModifier(new Modifier("ALL").setAlias("*"))
                .setSyntaxHintSpace()
        );
        syntax.addModifier(new AtNodeOrAtDomainModifier(false, new NodeCompletionAdviser()));

        syntax.setDescription("sync depot image <Version> - Synchronizes the specified image over all management nodes in the sysplex.\n" +
                "sync depot image all       - Synchronizes all images stored in the depot over all management nodes in the sysplex.\n");
        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "  at node <NodeName> - Executes this operation for the specified management node (it should not be a current node).");
        syntax.setExamples("sync depot image 3.6.005.35_jdk8\n" +
                "sync depot image all\n" +
                "sync depot image 3.6.005.35_jdk8 at node Mnode2");
    }

    /**
     * Offers only the names from getMnodeNames; the current node is not offered because invoke
     * rejects it as a target.
     */
    private class NodeCompletionAdviser extends AbstractCompletionAdviser<Activator> {
        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            try {
                return callable.getMnodeNames();
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // A missing Version parameter means ALL was chosen; e.g. 'sync depot image all at node
        // Mnode2' gives version '*' and nodeName 'Mnode2', while omitting 'at node' leaves
        // nodeName null.
        return new Definition(dslStatement.existsParameter("Version") ? dslStatement.getParameter("Version").getValue() : "*",
                AtNodeOrAtDomainModifier.getValue(dslStatement));
    }

    @Override
    public SLResponse invoke(final SLStatement statement, final MFSession session,
                             final long sessionId) throws Exception {
        Definition definition = (Definition) statement;

        // Fails fast, before any target check or thread start, when there is no managed-node
        // connection.
        if (!callable.isMnodeConnected()) {
            throw new FabricException("Connection with managed node is not established.");
        }

        // A null nodeName means no target was given; a given target must be another running
        // management node, never the current one.
        if (definition.nodeName != null) {
            if (definition.nodeName.equals(callable.getNodeName())) {
                throw new FabricException(definition.nodeName + " is a current node.");
            } else if (!callable.getMnodeNames().contains(definition.nodeName)) {
                throw new FabricException(definition.nodeName + " is not a running management node.");
            }
        }

        // The version list is resolved here, on the calling thread, before the background thread
        // starts.
        doSync(definition.nodeName, (ActivatorMFSession) session, sessionId, listImageVersions(definition));

        return new PseudoSLResponse();
    }

    private List<String> listImageVersions(Definition definition) {
        return definition.version.equals("*") ? callable.listImageVersions() : Arrays.asList(new String[]{definition.version});
    }

    private void doSync(final String nodeName, final ActivatorMFSession session,
                        final long sessionId, final List<String> versions) throws Exception {
        FabricThreadManager.getInstance().createThread("FSYS:Activator.SyncImage", "Synchronizes depot images.", () -> {
            Utils.sleep(500);
            Map<String, Activator.ImageData> images = checkImages(nodeName, session, sessionId, versions);
            // An empty map means no version had nodes to sync, or every check failed with a
            // warning, so nothing is uploaded.
            if (images.isEmpty()) {
                raiseSLMessage("\nAll is up to date. Synchronization not needed.\n", session);
                raiseSLMessage(null, session);
            } else {
                try {
                    // A false return is reported as a closed managed-node connection; any thrown
                    // error is reported with its message, and both paths end with a null message.
                    if (!uploadImageToMnodes(session, images, false, sessionId)) {
                        raiseSLMessageError("Connection to managed node closed. Synchronization failed.", session);
                        raiseSLMessage(null, session);
                    }
                } catch (Throwable e) {
                    raiseSLMessageError(e.getMessage(), session);
                    raiseSLMessage(null, session);
                }
            }
        }).start();
    }

    /**
     * Maps each version to ImageData holding the local image path and the node set from
     * checkImage; versions with an empty set are left out.
     */
    private Map<String, Activator.ImageData> checkImages(String nodeName, ActivatorMFSession session, long sessionId, List<String> versions) {
        Map<String, Activator.ImageData> result = new HashMap<>();
        for (String version : versions) {
            try {
                raiseSLMessage("\n", session);
                Set<String> nodes = checkImage(nodeName, version, session, sessionId);
                if (!nodes.isEmpty()) {
                    result.put(version, new Activator.ImageData(Activator.getImageFile(version).getPath(), nodes));
                }
            } catch (Throwable e) {
                raiseSLMessage("\nWARNING: " + Utils.formatException(e, "\n       ") + "\n", session);
            }
        }
        return result;
    }

    @Override
    protected String getBroadcastResponsePrefix() {
        return "Sync at";
    }

    /**
     * version is either a concrete version or '*'; nodeName is null when no 'at node' target was
     * given.
     */
    static class Definition extends BroadcastDefinition {
        private String version;
        private String nodeName;

        Definition(String version, String nodeName) {
            super(NAME, true);
            this.version = version;
            this.nodeName = nodeName;
        }
    }
}
