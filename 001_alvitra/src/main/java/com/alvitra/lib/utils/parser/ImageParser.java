/*
 * Returns a document holding one fragment that has no text and no images, so that fragment's
 * isEmpty is true.
 */
package com.alvitra.lib.utils.parser;

import com.alvitra.ds.session.Session;

import java.io.InputStream;

public class ImageParser extends FileParser {

	public ImageParser(Session session, InputStream is, String fileName, FileParserSettings settings) {
		super(session, is, fileName, settings);
	}

	public StDocument parse() throws Exception {
		StDocument structure = new StDocument(settings);
		Fragment fragment = new Fragment(settings);
		structure.getContent().add(fragment);

		return structure;
	}
}
