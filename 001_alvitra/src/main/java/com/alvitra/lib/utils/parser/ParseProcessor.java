/*
 * Picks a parser for an input stream by the MIME type Tika detects: image types go to ImageParser,
 * PDF to PDFBoxParser, DOCX, PPT and PPTX to POIParser, and everything else to DefaultParser.
 * After parsing, the file name, a semantic path, the extension and the dates are filled in from
 * config whenever the parser left them empty. The remaining methods extract plain text through
 * Tika.
 */
package com.alvitra.lib.utils.parser;

import com.alvitra.ds.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;

public class ParseProcessor {
	private static Set<String> PDFBOX_TYPES = new HashSet<String>();
	
	static {PDFBOX_TYPES.add(FileParser.PDF_TYPE);}
	
	private static Set<String> POI_TYPES = new HashSet<String>();
	
	static {
		POI_TYPES.add(FileParser.DOCX_TYPE);
		POI_TYPES.add(FileParser.PPT_TYPE);
		POI_TYPES.add(FileParser.PPTX_TYPE);
	}

	private static Tika tika;
	
	/**
	 * Parses a document from the input stream, choosing the parser by the detected type.
	 * 
	 * @return parsed document
	 * @throws Exception
	 */
	public static StDocument parseToDoc(Session session, InputStream is, String fileName,
			boolean preserveStructure, boolean forceGrammar, Map<String, Object> config) throws Exception {
		// The stream is wrapped so type detection can read its head and then reset, letting the
		// chosen parser read from the first byte.
		TikaInputStream tikaStream = TikaInputStream.get(is);
		String type = getTika().detect(tikaStream);
		tikaStream.reset();
		FileParserSettings settings = new FileParserSettings();
		settings.setPreserveStructure(preserveStructure);
		settings.addOptions(config);
		settings.setForceGrammar(forceGrammar);
		
		FileParser parser;
		// The detected MIME type, not the file name, is what the parser receives as its type.
		if (type.startsWith("image")) {
			parser = new ImageParser(session, tikaStream, type, settings);
		} else if (PDFBOX_TYPES.contains(type)) {
			parser = new PDFBoxParser(session, tikaStream, type, settings);
		} else if (POI_TYPES.contains(type)) {
			parser = new POIParser(session, tikaStream, type, settings);
		} else {
			parser = new DefaultParser(session, tikaStream, type, settings);
		}
		
		StDocument doc = parser.parse();
		
		// File name data from config is applied only when the parser set no file name itself.
		if (config != null 
				&& config.containsKey(FileParserSettings.FILE_NAME) 
				&& doc.getFileName() == null) {
			String fName = (String) config.get(FileParserSettings.FILE_NAME);
			doc.setFileName(fName);

			if (fName != null) {
				List<String> l = new ArrayList<>();
				String bName = FilenameUtils.getBaseName(fName);
				// The base name is split on dots, underscores, hyphens and spaces, and purely
				// numeric tokens are dropped: "report_07-final.v2.docx" gives base
				// "report_07-final.v2", tokens report, 07, final, v2, and semantic path "report
				// final v2".
				StringTokenizer tokenizer = new StringTokenizer(bName, "._- ");

				while (tokenizer.hasMoreTokens()) {
					l.add(tokenizer.nextToken());
				}

				List<String> fl = new LinkedList<>();
				for (String token:l) {
					if (!token.matches("\\d+")) {
						fl.add(token);
					}
				}

				doc.setSemanticPath(String.join(" ", fl));
			}
			doc.setDocExtension(FilenameUtils.getExtension(fName));
		}
		
		if (config != null 
				&& config.containsKey(FileParserSettings.FILE_DATE) 
				&& doc.getCreatedOn() == null) {
			// When the parser found no creation date, the configured file date becomes both the
			// created and the modified date.
			Date dt = (Date) config.get(FileParserSettings.FILE_DATE);
			doc.setCreatedOn(dt);
			doc.setModifiedOn(dt);
		}
		
		return doc;
	}

	/**
	 * Extracts text from InputStream to String
	 * 
	 * @param is
	 *            input stream
	 * @return extracted String
	 * @throws IOException
	 * @throws TikaException
	 */
	public static String parseToString(InputStream is) throws IOException, TikaException {
		// Builds a new Tika instance on every call, unlike getText, which reuses the shared one.
		return new Tika().parseToString(is);
	}

	/**
	 * Created on first use and reused afterwards by parseToDoc and getText.
	 */
	private static Tika getTika() {
		if (tika == null) {
			tika = new Tika();
		}
		return tika;
	}

	/**
	 * Extracted text.
	 * 
	 * @param is
	 * @return
	 * @throws TikaException
	 * @throws IOException
	 */
	public static String getText(InputStream is) throws TikaException, IOException {
		return getTika().parseToString(is);
	}

	public static void main(String[] args) throws Exception {
		String fileName = "c:\\bin\\nodes\\ner\\2.ppt";

		TikaInputStream tikaStream = TikaInputStream.get(new FileInputStream(new File(fileName)));
		new Tika().detect(tikaStream);
	}

}
