package com.alvitra.lib.utils.parser;

/**
 * An image of a parsed document with the text recognized on it. The text setter post-processes
 * its input with the settings given at construction, as the fragment setters do.
 */
public class Image {

	private int Id;

	private String File;

	private String Text;

	/**
	 * Transient so settings stay out of serialized output.
	 */
	private transient FileParserSettings settings;

	public Image(FileParserSettings settings) {
		this.settings = settings;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getFile() {
		return File;
	}

	public void setFile(String file) {
		File = file;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		this.Text = FileParserUtil.postProcess(text, settings);
	}
}
