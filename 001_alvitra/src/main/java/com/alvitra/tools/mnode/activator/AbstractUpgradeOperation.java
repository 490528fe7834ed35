/*
 * Gives upgrade operations shared syntax pieces and image helpers: a Version parameter whose
 * completion lists the Activator's depot image versions, lookup of an image file that falls back
 * to other OS variants, and validation that checks the local archive and manifest before asking
 * other nodes to describe the same version. Validation returns the names of the nodes that failed,
 * and uploadImageToMnodes forwards image data only while a management node is connected.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.tools.mnode.Utils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract super class for upgrade operations.
 *
 */
abstract class AbstractUpgradeOperation extends AbstractActivatorOperation
{
	@Override
	protected void createDSLSyntax(String name)
	{
		super.createDSLSyntax(name);
		syntax.addTag(OperationTag.upgrade);
	}

	ExpressionParameter makeVersionParameter(boolean setCompletion)
	{
		ExpressionParameter versionParameter = new ExpressionParameter("Version");

		if (setCompletion)
			versionParameter.setCompletionAdviser(new VersionCompletionAdviser());

		return versionParameter;
	}

	void addVersionModifier(boolean setCompletion)
	{
		syntax.addModifier((AbstractModifier)new Modifier()
			.addParameter(makeVersionParameter(setCompletion))
			.setSyntaxHintSpace());
	}

	class VersionCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser<Activator>
	{
		@Override
		protected List<String> doGetCompletions(String prompt, MFSession session)
		{
			// Uses natural String order, so "10.0" sorts before "9.0".
			return AbstractUpgradeOperation.this.callable.listImageVersions()
				       .stream()
				       .sorted()
				       .collect(Collectors.toList());
		}
	}

	File getImageFile(String version)
	{
		Activator.OS os = Activator.getOS();

		File imageFile = Activator.getImageFile(version, os);

		// The current OS is tried first; if its file is missing, the first existing file among the
		// other OS values in enum order is returned. If none exists, the result is a nonexistent
		// file, so callers still need to check exists().
		if (!imageFile.exists())
			for (Activator.OS nextOS : Activator.OS.values())
			{
				if (nextOS != os)
				{
					imageFile = Activator.getImageFile(version, nextOS);
					if (imageFile.exists())
						return imageFile;
				}
			}

		return imageFile;
	}

	String getImageInfo(String version, ImageManifest manifest)
	{
		return "\n\nImage " + version + ":" +
				"\n   Version:      " + getValue("Version", manifest) +
				"\n   Build:        " + getValue("Build", manifest) +
				"\n   Platform:     " + getValue("Platform", manifest) +
				"\n   JDK:          " + getValue("JDK", manifest) +
				"\n   Release Date: " + getValue("ReleaseDate", manifest) +
				"\n";
	}

	String getValue(String name, ImageManifest manifest)
	{
		String value = manifest.getProperty(name);

		// A null or empty property both print as n/a.
		return value == null || value.isEmpty() ? "n/a" : value;
	}

	Set<String> checkImage(String centralNodeName, String version, MFSession session, long timeout)
			throws Exception
	{
		raiseSLMessage("\nValidating image " + version + " in " + callable.getNodeName() + "... ", session);
		// This uses the one-argument getImageFile, not the OS fallback of getImageFile above.
		File imageFile = Activator.getImageFile(version);
		if (!imageFile.exists())
			throw new FabricException("Image archive not found in depot.");

		ImageManifest manifest = Activator.getImageManifest(version);
		if (!manifest.isValid())
			throw new FabricException("Image manifest not valid.");

		raiseSLMessage("OK", session);
		raiseSLMessage(getImageInfo(version, manifest), session);

		Set<String> errorSet = new HashSet<>();
		// Other nodes are asked only when the central node is not this node: null broadcasts to
		// the connected nodes, and any other name asks just that node.
		if (centralNodeName == null || !centralNodeName.equals(callable.getNodeName()))
		{
			Map<String, Object> result = invokeDescribeImage(centralNodeName, version, imageFile.length(),
			                                                 (AbstractMFSession) session, timeout);

			// The result is null when the broadcast is skipped for lack of a connection, and the
			// error set then stays empty.
			if (result != null)
				for (Map.Entry<String, Object> entry : result.entrySet())
				{
					raiseSLMessage("\nValidating image " + version + " in " + entry.getKey() + "... ", session);

					// A value that is not an SLResponse, including null, counts as no response;
					// both that case and a not-OK response add the node name to the returned set.
					if (entry.getValue() instanceof SLResponse)
						if (((SLResponse) entry.getValue()).isOK())
							raiseSLMessage("OK\n", session);
						else
						{
							raiseSLMessage("\nWARNING: " + Utils.formatException(
									((SLResponse) entry.getValue()).getException(), "\n       "), session);
							errorSet.add(entry.getKey());
						}
					else
					{
						raiseSLMessageError("Response not received.", session);
						errorSet.add(entry.getKey());
					}
				}
		}

		return errorSet;
	}

	private Map<String,Object> invokeDescribeImage(String centralNodeName, String version, long imageSize, AbstractMFSession session, long timeout)
			throws Exception
	{
		DescribeDepotImageOperation.Definition definition = new DescribeDepotImageOperation.Definition(version, imageSize);

		// With a central node, the single reply is wrapped in a map keyed by that node's name, so
		// both branches feed the same loop in checkImage.
		return centralNodeName == null ?
				invokeBroadcastCommand(definition, session, timeout) :
					Collections.singletonMap(centralNodeName, callable.invokeCommand(new Activator.CommandData(centralNodeName, session,
					                                                definition), timeout));
	}

	boolean uploadImageToMnodes(ActivatorMFSession session, Map<String,Activator.ImageData> imageMap, boolean sync, long timeout)
			throws Exception
	{
		if (callable.isMnodeConnected())
		{
			// Returns false without sending anything when no management node is connected; when a
			// request is sent, its result is discarded.
			callable.invokeMNodeRequest(2,
			                            new Activator.UploadImageCommandData(session, imageMap, sync), timeout);
			return true;
		}
		else
			return false;
	}
}
