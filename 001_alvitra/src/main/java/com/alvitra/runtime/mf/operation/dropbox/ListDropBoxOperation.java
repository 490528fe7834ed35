/*
 * Implements the LIST DROPBOX command: it parses an optional name mask, an optional node or domain
 * target and an optional set of owner names, then builds a twelve-column row set. Dropbox profiles
 * from the local or remote manager are filtered by LIST access, mask and owner, and each one's
 * state is found by opening an accessor and looking it up in the domain's dropbox table. Table
 * entries that have no matching profile are appended afterwards with placeholder values. invoke
 * gathers the owners and hands the parsed statement to invokeDescribe, which builds the rows and
 * returns them in an SLResponse.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.Trace;
import org.hsqldb.lib.StringComparator;
import com.alvitra.omf.java.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractDropBoxOperation;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxTable;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxAccessControlOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ListDropBoxOperation extends AbstractDropBoxOperation<RuntimeContext>
{
	/**
	 * Used both as the DSL syntax name in the constructor and as the statement name given to
	 * Definition.
	 */
	public static final String NAME="list dropbox";

	/**
	 * Carries the parsed DSL statement from convertDslToSl to invoke, which reads the mask, target
	 * and owner block from it.
	 */
	public static class Definition extends AbstractSLStatement
	{
		private DSLStatement statement;

		public Definition(DSLStatement statement)
		{
			super(NAME);
			this.statement=statement;
		}
	}

	public ListDropBoxOperation()
	{
		super();
		createDSLSyntax(NAME);
		syntax.setAction("LIST DROPBOX");
		// The mask is optional and written in parentheses, e.g. list dropbox (a%); when it is
		// absent, invokeDescribe applies no name filter.
		syntax.addParameter(new ExpressionParameter("mask", '(', ')').setRequired(false));
		syntax.addModifier(new AtNodeOrAtDomainModifier().setRequired(false));
		// The OWNER block holds any number of quoted owner names, each read in invoke as the
		// "owner" parameter of one line.
		syntax.addModifier(new BlockModifier("OWNER")
			.setName("ownerblock")
			.addModifier(new RepeatableModifier("repeatable")
				.addParameter(new StringParameter("owner")))
			.setRequired(false));


		syntax.setDescription("A Drop Box is a secure exchange point for files, similar to a managed FTS site or Cloud Storage service.\n"+
		"\n"+
		"This command returns list of all registered Drop Boxes in a domain, a specific or current node. Results\n"+
		"may be filtered by Dropbox name, mask or wild card to search for specific Dropbox profiles.\n"+
		"\n"+
		"Filter Example:\n"+
		"\n"+
		"       list dropbox (a%)\n"+
		"       list dropbox (s???admin)\n"+
		"\n"+
		"Where % may be any string and ? may be any character used to filter\n"+
		"\n"+
		"       list dropbox owner ('Bob')\n"+
		"\n"+
		"Owner name must be in quotes and does not support wild cards or masks\n"+
		"\n"+
		"If the modifier @ DOMAIN is specified then all profiles for all users are shown within a Domain.\n"+
		"\n"+
		"Dropbox Profiles are synchronized across the Domain, however actual storage is tied to a specific node\n"+
		"where the content is hosted. Any node can access any Dropbox, but may incur the overhead of remote file\n"+
		"processing as data content is moved across the network in chunks to the node where a data request is made.\n"+
		"\n"+
		"The following information is available in a Dropbox Profile and may be retrieved using a combination of\n"+
		"commands such as DESCRIBE DROPBOX, LIST DROPBOX with modifiers:\n"+
		"\n"+
		"        Name                       The Global (unique) name of a Dropbox\n"+
		"        Host Node                  The node that hosts the physical storage\n"+
		"        Owner                      Owner of the Dropbox, which may be a Group\n"+
		"        Managed By                 The Management Node that controls Dropbox host\n"+
		"        Join Sequence Id           Domain Join sequence, used to troubleshoot network errors\n"+
		"        State                      Current state of the Dropbox in the Domain\n"+
		"        Root Folder                Physical directory (mount point) for the Dropbox\n"+
		"        FS Client Factory          Implementation Factory for Dropbox Storage (File System or Hadoop)\n"+
		"        Folder Count               Number of folders (top level directories) in a Dropbox\n"+
		"        Enabled                    Security status of the Dropbox (disabled content is not removed)\n"+
		"        Last Error                 Last error message or issue\n"+
		"        Acceptors                  Network access point that can be used to connect\n"+
		"        Size on Disk               Size of content (currently not implemented)\n"+
		"\n"+
		"Dropbox States:\n"+
		"\n"+
		"        ONLINE_STANDALONE - DropBox is accessible only in local (hosted) node by owner\n"+
		"        ONLINE_GLOBAL     - DropBox has joined the Domain and is accessible across the sysplex\n"+
		"        OFFLINE           - DropBox host node is offline\n"+
		"        DUPLICATE_NAME    - DropBox with this name already exists, duplicate is inaccessible\n"+
		"        REJECTED          - DropBox is rejected for security or network reasons\n"+
		"\n"+
		"Once created a Dropbox Profile is replicated to all Management Nodes in a Domain. If an MNode is offline,\n"+
		"replication and synchronization will resume once the node joins the sysplex. Profile name collision that\n"+
		"may result from an intermittent outage or network issue is resolved using internal Timestamp and Sequence\n"+
		"mechanisms.  In the event there are valid duplicate definitions with active content, the first Dropbox to\n"+
		"join the Domain becomes the active one. The duplicate name will then have to be resolved by collaborative\n"+
		"action between Owner and Administrator.\n");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		return new Definition(statement);
	}

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
	{
		// Stays null when the owner block has no lines, and the later filters treat null as "no
		// owner filter"; duplicate names collapse in the set.
		Set<String> owners=null;
		DSLStatement statement=((ListDropBoxOperation.Definition) definition).statement;

		StatementBlockValue block = statement.getBlock("ownerblock");
        for (StatementValueList line : block.getLines()) {
            if (owners==null) owners=new HashSet<>();
            owners.add(line.getParameter("owner").getValue());
        }

		return invokeDescribe(statement,session,timeout,owners);
	}

	private SLResponse invokeDescribe(DSLStatement statement, MFSession session, long timeout, Set<String> owners)
	{
		// The column order here must match the Object arrays built for profile rows and for
		// table-only rows further down.
		RowSet rowSet=new RowSet(new RowMetaData()
			.addColumn("Name",String.class)
			.addColumn("Node Name",String.class)
			.addColumn("Root Folder",String.class)
			.addColumn("FS Client Factory",String.class)
			.addColumn("Folders Count",String.class)
			.addColumn("Owner",String.class)
			.addColumn("Enabled",String.class)
			.addColumn("Status",String.class)
			.addColumn("Managed By",String.class)
			.addColumn("Sequence Id",String.class)
			.addColumn("Last Error",String.class)
			.addColumn("Acceptors",String.class));

		Pattern maskregexp=null;
		String mask=statement.getParameter("mask").getValue();
		if (mask!=null)
		{
			// Converts the user mask to a regex: % becomes .* and ? becomes .?, so "a%" gives
			// "a.*", which matches "alpha" but not "beta". Because matches() is used later, the
			// whole name must fit the pattern.
			mask=mask.replaceAll("%",".*");
			mask=mask.replaceAll("\\?",".?");
			maskregexp=Pattern.compile(mask);
		}

		// Items come from the domain-wide dropbox table; after trimming, they become the extra
		// rows for table entries with no live profile.
		List<DropBoxTable.DropBoxTableItem> itemsFromTable = callable.getDropBoxManagerRemote().getDropBoxTableManager().getDropBoxTable().getItems();

		// Sorts by management node, then host node, then dropbox name, which sets the order of the
		// trailing table-only rows.
		itemsFromTable.sort((first, second) -> {
			int c = new StringComparator().compare(first.getMnodeName(), second.getMnodeName());
			if (c!=0) return c;
			c = new StringComparator().compare(first.getDropBoxNodeName(), second.getDropBoxNodeName());
			if (c!=0) return c;
			c = new StringComparator().compare(first.getDropBoxName(), second.getDropBoxName());
			return c;
		});

		List<DropBox> dropBoxes;
		String nodeName = AtNodeOrAtDomainModifier.getValue(statement);
		// "*" means the whole domain: profiles come from the remote manager and the table items
		// are not narrowed.
		if ("*".equals(nodeName)) {
			dropBoxes = callable.getDropBoxManagerRemote().getDropBoxes();
		} else if (nodeName == null) {
			dropBoxes = callable.getDropBoxManager().getDropBoxes();
			itemsFromTable.removeIf(item -> !callable.getName().equals(item.getDropBoxNodeName()));
		} else {
			// A named node: profiles for that node come from the remote manager, and only table
			// items hosted there are kept.
			dropBoxes = callable.getDropBoxManagerRemote().getDropBoxes(nodeName);
			itemsFromTable.removeIf(item -> !nodeName.equals(item.getDropBoxNodeName()));
		}
		for (DropBox dropBox : dropBoxes)
		{
			// Removes the table entry for this profile before any filter runs. A profile skipped
			// by access, mask or owner therefore also never comes back as a table-only row.
			itemsFromTable.removeIf(item -> dropBox.getName().equals(item.getDropBoxName()) && dropBox.getNodeName().equals(item.getDropBoxNodeName()));

			// Profiles the session owner may not LIST are left out of the output.
			if (!DropBoxUtils.hasUserAccess(dropBox, session.getOwnerName(), DropBoxAccessControlOperation.LIST)) continue;
			if (maskregexp!=null && !maskregexp.matcher(dropBox.getName()).matches()) continue;
			// Owner matching is an exact, case-sensitive set lookup; an empty or null owner set
			// lets every owner through.
			if (owners!=null && owners.size()>0 && !owners.contains(dropBox.getOwner())) continue;

			// Any failure while building this profile's row is logged and only that row is
			// skipped; the loop goes on with the next profile.
			try {
				String state="OK";
				String lastError="";
				String managedBy="n/a";
				String sequenceId="n/a";

				if (dropBox.isEnabled()) {
					try {
						// Opens the accessor through the local manager when this node hosts the
						// dropbox, and through the remote manager otherwise.
						DropBoxAccessor accessor= callable.getName().equals(dropBox.getNodeName()) ?
								callable.getDropBoxManager().createDropBoxAccessor(dropBox.getName()) :
								callable.getDropBoxManagerRemote().createDropBoxAccessor(dropBox.getName());

						try {
							if (accessor==null) {
								state="ERROR";
								lastError="Acceptor not initialized.";
							}
							else {
								if (accessor.isError()) {
									state="ERROR";
									if (accessor.getException()!=null) {
										lastError=Utils.formatExceptionWithUnrepeatedCauses(accessor.getException());
									}
								} else {
									// With a healthy accessor, the table entry supplies the domain
									// state. If there is no entry, the dropbox is reported
									// ONLINE_STANDALONE and keeps the "n/a" management and
									// sequence values.
									DropBoxTable.DropBoxTableItem item = callable.getDropBoxManagerRemote().getDropBoxTableManager().getDropBoxTable().lookupDropBoxTableItem(dropBox.getName(), dropBox.getNodeName());
									if (item == null) {
										state = DropBoxTable.DropBoxTableItemState.ONLINE_STANDALONE.toString();
									} else {
										state = item.getState().toString();
										managedBy = item.getMnodeName();
										// The join timestamp is what the Sequence Id column shows.
										sequenceId = String.valueOf(item.getJoinTimestamp());
									}
								}
							}
						}
						finally {
							// The accessor is closed on every path, including after an error state
							// is recorded.
							if (accessor!=null) {
								accessor.close();
							}
						}
					}
					catch (Exception e) {
						// Any exception while opening or querying the accessor is reported with
						// the same state and message as a null accessor; the exception itself is
						// not kept.
						state = "ERROR";
						lastError = "Acceptor not initialized.";
					}
				}
				else {
					// Disabled dropboxes are never probed, so managedBy and sequenceId stay "n/a"
					// and lastError stays empty.
					state = "DISABLED";
				}
				rowSet.addToRowSet(new Object[]{
						dropBox.getName(),
						dropBox.getNodeName(),
						dropBox.getRootFolder(),
						dropBox.getFsClientFactory(),
						dropBox.getFolders().size(),
						dropBox.getOwner(),
						dropBox.isEnabled(),
						state,
						managedBy,
						sequenceId,
						lastError,
						DropBoxUtils.listAcceptorsForDropBox(callable, dropBox.getName()).stream().collect(Collectors.joining(","))});
			}
			catch (Exception e) {
				Trace.logException(this,e,true);
			}
		}

		// Rows for table entries without a matching profile get only the mask and owner filters;
		// fields known only to a live profile show "n/a".
		for (DropBoxTable.DropBoxTableItem item : itemsFromTable) {
			try {
				if (maskregexp != null && !maskregexp.matcher(item.getDropBoxName()).matches()) {
					continue;
				}
				if (owners != null && owners.size() > 0 && !owners.contains(item.getOwner())) {
					continue;
				}

				rowSet.addToRowSet(new Object[]{
						item.getDropBoxName(),
						item.getDropBoxNodeName(),
						"n/a",
						"n/a",
						"n/a",
						item.getOwner(),
						"n/a",
						item.getState().toString(),
						item.getMnodeName(),
						item.getJoinTimestamp(),
						"n/a",
						"n/a"});
			} catch (Exception e) {
				Trace.logException(this, e, true);
			}
		}

		return new SLResponse(rowSet);
	}
}
