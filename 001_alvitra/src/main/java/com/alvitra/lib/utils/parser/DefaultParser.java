/*
 * Puts all text that Apache Tika extracts from the stream into a single fragment, so the resulting
 * document has no finer structure. The fileName argument is stored as the inherited type field.
 */
package com.alvitra.lib.utils.parser;

import com.alvitra.ds.session.Session;

import java.io.InputStream;

import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;

public class DefaultParser extends FileParser {
	
	public DefaultParser(Session session, InputStream is, String fileName,
			FileParserSettings settings) {
		super(session, is, fileName, settings);
	}


	public StDocument parse() throws Exception {
		StDocument structure = new StDocument(settings);
		Fragment fragment = new Fragment(settings);
		Metadata meta = new Metadata();
		// Tika detects the format itself and fills meta, which is not read afterwards; setText
		// then applies the settings' post-processing to the extracted text.
		fragment.setText(new Tika().parseToString(is, meta));
		structure.getContent().add(fragment);
		return structure;
	}
	
}
