/*
 * Holds parser options in a map that accepts only the listed keys, plus two flags, forceGrammar
 * and preserveStructure, that FileParserUtil.postProcess reads. Typed getters cast the stored
 * Object to the type each option needs, and fall back to a default when the key is absent or
 * mapped to null.
 */
package com.alvitra.lib.utils.parser;

import com.alvitra.lib.utils.UtilitiesException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileParserSettings {

	public static String ESC_PPT_ITEM_OPTION = "esc.microsoft.ppt.item";
	public static String ESC_PPT_TABLE_OPTION = "esc.microsoft.ppt.table";
	public static String ESC_PPT_TABLE_ROW_OPTION = "esc.microsoft.ppt.table.row";
	public static String ESC_PPT_TABLE_CELL_OPTION = "esc.microsoft.ppt.table.cell";
	public static String ESC_PPT_SHAPE_OPTION = "esc.microsoft.ppt.shape";
	public static String FILE_NAME = "file.name";
	public static String FILE_DATE = "file.date";
	public static String CONTENT_LEVELS = "content.levels";
	public static String PARSER_JSON_EXCLUDED_FIELDS = "json.excluded.fields";
	public static String IMAGE_OCREADER = "image.ocreader";
	public static String IMAGE_PROCESS = "image.process";
	public static String IMAGE_MINSIZE = "image.minSize";
	public static String IMAGE_PROCESS_PREFIX = "image.process.";
	public static String IMAGE_PARALLEL_DEGREE = "image.parallel.degree";
	public static int DEFAULT_PARALLEL_DEGREE = 4;

	/**
	 * Keys are matched exactly, so addOptions accepts only these strings; the list is fixed-size
	 * and built from the constants' values when the class loads.
	 */
	private static List<String> availableOptions = Arrays.asList(ESC_PPT_ITEM_OPTION, ESC_PPT_TABLE_OPTION,
			ESC_PPT_TABLE_ROW_OPTION, ESC_PPT_TABLE_CELL_OPTION, ESC_PPT_SHAPE_OPTION, FILE_NAME, FILE_DATE,
			PARSER_JSON_EXCLUDED_FIELDS, CONTENT_LEVELS, IMAGE_OCREADER, IMAGE_PROCESS, IMAGE_PARALLEL_DEGREE,
			IMAGE_MINSIZE);
	private boolean preserveStructure;
	private boolean forceGrammar;

	private Map<String, Object> options = new HashMap<>();

	public boolean isPreserveStructure() {
		return preserveStructure;
	}

	public void setPreserveStructure(boolean preserveStructure) {
		this.preserveStructure = preserveStructure;
	}
	
	/**
	 * A null map is ignored. Keys are copied one at a time, so when an unknown key throws, any
	 * keys handled before it in the map's iteration order stay stored.
	 */
	public void addOptions(Map<String, Object> opts) throws UtilitiesException {
		if (opts != null) {
			for (String opt : opts.keySet()) {
				if (availableOptions.contains(opt)) {
					options.put(opt, opts.get(opt));
				} else {
					throw new UtilitiesException("Option " + opt + " does not exist.");
				}
			}
		}
	}

	/**
	 * An absent key and a key mapped to null both yield defaultVal.
	 */
	public Object getOption(String option, Object defaultVal) {
		Object val = options.get(option);
		if (val == null) {
			return defaultVal;
		} else {
			return val;
		}
	}

	public Object getOption(String option) {
		return getOption(option, null);
	}

	public List<String> getExcludedFields() {
		return (List<String>) getOption(PARSER_JSON_EXCLUDED_FIELDS);
	}

	/**
	 * Each item becomes a string through String.valueOf, so [1, 2] gives ["1", "2"]; a missing
	 * option gives null, not an empty list.
	 */
	public List<String> getLevelWindow() {
		List option = (List) getOption(CONTENT_LEVELS);
		if (option == null) {
			return null;
		}
		List<String> res = new ArrayList<String>();
		for (Object item : option) {
			res.add(String.valueOf(item));
		}
		return res;
	}

	public boolean isForceGrammar() {
		return forceGrammar;
	}

	public void setForceGrammar(boolean forceGrammar) {
		this.forceGrammar = forceGrammar;
	}

	/**
	 * True only when image.process holds Boolean true and image.ocreader is set; a stored value
	 * that is not a Boolean throws ClassCastException here.
	 */
	public boolean imageProcessingAvailable() {
		Boolean imProc = (Boolean)getOption(IMAGE_PROCESS);
		boolean imageProcess = imProc != null && imProc;
		return imageProcess && getImageProcessor() != null;
	}

	public String getImageProcessor(){
		return (String) getOption(IMAGE_OCREADER);
	}

	/**
	 * The (int) cast unboxes an Integer, so the option must hold an Integer; when it is absent the
	 * result is 4.
	 */
	public int getImageParallelDegree() {
		return (int) getOption(IMAGE_PARALLEL_DEGREE, DEFAULT_PARALLEL_DEGREE);
	}

	public Integer getImageMinSize() {
		return (Integer) getOption(IMAGE_MINSIZE, null);
	}

}
