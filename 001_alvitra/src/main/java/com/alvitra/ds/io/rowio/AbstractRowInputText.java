/*
 * Base for text row readers. It holds the current text source with its byte size and file
 * position, a field cursor and a line counter, and it works out which line separator ends the
 * text. Subclasses supply readString. setSource loads new text and rewinds the field cursor, while
 * reset also clears the line count and empties the text.
 */
package com.alvitra.ds.io.rowio;

import java.io.IOException;

public abstract class AbstractRowInputText extends RowInputBase implements RowInputInterface {
	
	protected String text;
	protected int    line;
	protected int    field; // current field position 'off' or length of string
							// if no ofs
	protected final String LINE_SEPARATOR_N ="\n";
	protected final String LINE_SEPARATOR_RN ="\r\n";
	protected final String LINE_SEPARATOR_R ="\r";
	/**
	 * The separator bytes come from String.getBytes, which uses the platform default charset.
	 */
	protected final byte[] LINE_SEPARATOR_N_BYTES = LINE_SEPARATOR_N.getBytes();
	protected final byte[] LINE_SEPARATOR_RN_BYTES = LINE_SEPARATOR_RN.getBytes();
	protected final byte[] LINE_SEPARATOR_R_BYTES = LINE_SEPARATOR_R.getBytes();
	

	//-----------------------------------------------------
	public AbstractRowInputText() {
		// Starts with an empty byte buffer; the text arrives later through setSource.
		super(new byte[]{});
	}

	/**
	 * The line counter is left as it is, so line numbers keep counting across successive sources
	 * until reset.
	 */
	public void setSource(String text, int pos, int byteSize) {
		this.size  = byteSize;
		this.filePos =pos;
		this.text  = text;
		this.field=0;
	}
	//---
	public int getLineNumber(){
		return line;
	}
	public void increaseLine(){
		line++;
	}
	
	public void skippedLine(){
		skippedLines(1);
	}
	public void skippedLines(int skippedLines){
		line+=skippedLines;
	}
	//---
	
	public String getText(){
		return text;
	}
	@Override
	public void reset(){
		this.text  = "";
		this.filePos=0;
		this.field=0;
		this.line=0;
	}

	/**
	 * Every row string is accepted here.
	 */
	public boolean accepts(String rowString){
		return true;
	}
	
	public String getLineSeparator() {
		if(text!=null){
			// "\r\n" is tested before "\n" because text ending in "\r\n" also ends in "\n". For
			// example, "a\r\n" returns "\r\n" and "a\n" returns "\n"; text with no trailing
			// separator, or null text, returns null.
			if (text.endsWith(LINE_SEPARATOR_RN)) {
				return LINE_SEPARATOR_RN;
			} else if (text.endsWith(LINE_SEPARATOR_N)) {
				return LINE_SEPARATOR_N;
			} else if (text.endsWith(LINE_SEPARATOR_R)) {
				return LINE_SEPARATOR_R;
			}
		}
		return null;
	}
	/**
	 * Uses the same order and the same null result as getLineSeparator, but returns the matching
	 * byte array.
	 */
	public byte[] getLineSeparatorBytes() {
		if(text!=null){
			if (text.endsWith(LINE_SEPARATOR_RN)) {
				return LINE_SEPARATOR_RN_BYTES;
			} else if (text.endsWith(LINE_SEPARATOR_N)) {
				return LINE_SEPARATOR_N_BYTES;
			} else if (text.endsWith(LINE_SEPARATOR_R)) {
				return LINE_SEPARATOR_R_BYTES;
			}
		}
		return null;
	}
	
	public byte[] getLineSeparatorBytes(String lineDelimiter) {
		if(lineDelimiter!=null) {
			// The identity checks match the constants that getLineSeparator returns; an equal
			// string from any other source falls through to the equals checks, and an unknown or
			// null delimiter returns null.
			if (lineDelimiter== LINE_SEPARATOR_RN) {
				return LINE_SEPARATOR_RN_BYTES;
			} else if (lineDelimiter== LINE_SEPARATOR_N) {
				return LINE_SEPARATOR_N_BYTES;
			} else if (lineDelimiter== LINE_SEPARATOR_R) {
				return LINE_SEPARATOR_R_BYTES;
			} 
			else if (lineDelimiter.equals(LINE_SEPARATOR_RN)) {
				return LINE_SEPARATOR_RN_BYTES;
			} else if (lineDelimiter.equals(LINE_SEPARATOR_N)) {
				return LINE_SEPARATOR_N_BYTES;
			} else if (lineDelimiter.equals(LINE_SEPARATOR_R)) {
				return LINE_SEPARATOR_R_BYTES;
			}
		}
		return null;
	}

	//****************************************************************************************
	//abstract
	@Override
	public abstract String readString() throws IOException;
	
}
