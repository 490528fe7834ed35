/*
 * Command-line tool that reads the XML file named by the first argument and deserializes each
 * ProcessorNode element under ProcessorNodes/nodes/entry into a ManagedNode. Each node is appended
 * to a newly created ManagedNodes store, and the store is saved once the whole document has been
 * processed.
 */
package com.alvitra.tools.mnode;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.xml.XMLNode;
import com.alvitra.lib.xml.XMLNodeEventListener;
import com.alvitra.lib.xml.XMLNodeEventSource;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.RuntimeContext;

import java.io.File;

class ProcessorNodesConverter {

	public static void main(String[] args) {
		try {
			// Only called to get the runtime singleton before the serializer is created; its
			// return value is not used.
			RuntimeContext.getInstance();
			XSerializer serializer = XSerializerFactory.getInstance().createSerializer("test");
			XMLNodeEventSource source = new XMLNodeEventSource();
			String path = "//ProcessorNodes/nodes/entry/ProcessorNode";
			ManagedNodes nodes = new ManagedNodes();
			// The store is created before any listener callback appends to it.
			nodes.createStore();
			source.addEventListener(
					"//ProcessorNodes/nodes/entry/ProcessorNode",
					new XMLNodeEventListener() {

						@Override
						public void onData(XMLNode xmlNode) {
							// A node that fails to deserialize or append is printed and skipped,
							// so the rest of the file is still converted.
							try {
								ManagedNode node = (ManagedNode) serializer.deserialize(xmlNode.getXDoc());
								System.out.println("Processing node: " + node.getName());
								nodes.appendNode(node);
							} catch (Exception error) {
								error.printStackTrace();
							}

						}

						@Override
						public String getXPath() {
							return "//ProcessorNodes/nodes/entry/ProcessorNode";
						}

						@Override
						public String getEventId() {
							return null;
						}
					});

			// The whole input file is read into memory as a string before the events are fired.
			source.initFromString(new String(FileIOUtils.getFileContent(new File(args[0]))));
			source.invoke();
			// Saving happens only after invoke has delivered every matching element.
			nodes.save();
			System.out.println("Processing Completed");
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
}
