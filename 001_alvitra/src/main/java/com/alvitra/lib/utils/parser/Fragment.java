/*
 * Holds the text parts, id, outline level and images of one piece of a parsed document. The text
 * setters run their input through FileParserUtil.postProcess using the settings given at
 * construction, while merge joins fields directly without processing them again.
 */
package com.alvitra.lib.utils.parser;

import java.util.LinkedList;
import java.util.List;

public class Fragment {

	private int Id;

	private String Titles;

	private String Text;

	private String Footers;

	private String Notes;

	private String Comments;

	private String OutlineLevel;

	private List<Image> Images = new LinkedList<>();

	private transient FileParserSettings settings;

	public Fragment(FileParserSettings settings) {
		this.settings = settings;
	}

	/**
	 * settings is assigned first because setText needs it for post-processing.
	 */
	public Fragment(FileParserSettings settings, int idx, String text, String level) {
		this(settings);
		setId(idx);
		setText(text);
		setOutlineLevel(level);
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getTitles() {
		return Titles;
	}

	public void setTitles(String titles) {
		this.Titles = FileParserUtil.postProcess(titles, settings);
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		this.Text = FileParserUtil.postProcess(text, settings);
	}

	public String getFooters() {
		return Footers;
	}

	public void setFooters(String footers) {
		this.Footers = FileParserUtil.postProcess(footers, settings);
	}

	public String getNotes() {
		return Notes;
	}

	public void setNotes(String notes) {
		this.Notes = FileParserUtil.postProcess(notes, settings);
	}

	public String getComments() {
		return Comments;
	}

	public void setComments(String comments) {
		this.Comments = FileParserUtil.postProcess(comments, settings);
	}

	public String getOutlineLevel() {
		return OutlineLevel;
	}

	public void setOutlineLevel(String outlineLevel) {
		this.OutlineLevel = outlineLevel;
	}

	public List<Image> getImages() {
		return Images;
	}

	public void setImages(List<Image> images) {
		Images = images;
	}

	/**
	 * Only Text and Images count, so a fragment holding just titles or notes still reports empty.
	 */
	public boolean isEmpty() {
		return (Text == null || Text.isEmpty()) && Images.isEmpty();
	}

	/**
	 * This fragment's id and outline level are kept, and the other fragment's images are appended
	 * to this list.
	 */
	public void merge(Fragment fragment) {
		Titles = concat(Titles, fragment.Titles);
		Footers = concat(Footers, fragment.Footers);
		Notes = concat(Notes, fragment.Notes);
		Comments = concat(Comments, fragment.Comments);
		Text = concat(Text, fragment.Text);
		Images.addAll(fragment.Images);
	}

	/**
	 * Null plus null stays null; otherwise nulls are dropped, and a newline separates the two
	 * parts only when the first is non-empty: ("a", "b") gives "a\nb", and ("", "b") gives "b".
	 */
	private String concat(String str1, String str2) {
		String res = "";
		if (str1 == null && str2 == null) {
			return null;
		}
		if (str1 != null) {
			res = res + str1;
		}
		if (str2 != null) {
			if (!res.isEmpty()) {
				res = res + "\n";
			}
			res = res + str2;
		}
		return res;
	}
}
