package com.alvitra.lib.utils.parser;

import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;

import java.util.ArrayList;
import java.util.List;

/**
 * The bytes of a picture of a document, with its file name in the document and an id; the
 * parsers pass pictures in this form to the image processing.
 */
public class PictureData {

	private final byte[] data;

	private final String fileName;

	private final int id;

	public PictureData(byte[] data, String fileName, int id) {
		this.data = data;
		this.fileName = fileName;
		this.id = id;
	}

	public byte[] getData() {
		return data;
	}

	public String getFileName() {
		return fileName;
	}

	public int getId() {
		return id;
	}

	/**
	 * The pictures of a Word document, numbered from 1 in document order.
	 */
	public static List<PictureData> XWPFtoPictureData(List<XWPFPictureData> pictures) {
		List<PictureData> result = new ArrayList<>();
		for (XWPFPictureData picture : pictures) {
			result.add(new PictureData(picture.getData(), picture.getFileName(), result.size() + 1));
		}
		return result;
	}

	/**
	 * The pictures of a PowerPoint slide show, numbered from 1 in document order.
	 */
	public static List<PictureData> XSLFtoPictureData(List<XSLFPictureData> pictures) {
		List<PictureData> result = new ArrayList<>();
		for (XSLFPictureData picture : pictures) {
			result.add(new PictureData(picture.getData(), picture.getFileName(), result.size() + 1));
		}
		return result;
	}
}
