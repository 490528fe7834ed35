package com.alvitra.lib.file;

import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes records to a writer, one line each, through the record writer of the descriptor. Lines
 * end with the descriptor's lines delimiter or, without one, with the line separator of the
 * system. The writer is left open.
 */
public class FileRecordsWriter {

	private final Writer writer;
	private final OneRecordWriter recordWriter;
	private final String linesDelimiter;

	FileRecordsWriter(FileDescriptorFactory factory, Writer writer) {
		this.writer = writer;
		this.recordWriter = factory.createOneRecordWriter();
		String delimiter = factory.getFileDescriptor().getUnescapedLinesDelimiter();
		this.linesDelimiter = (delimiter != null && delimiter.length() > 0) ? delimiter : System.lineSeparator();
	}

	/**
	 * Writes the record of the given key: an object of the record's semantic type, or the list of
	 * the field values of an untyped record. A null key stands for the only record of a descriptor
	 * without key.
	 */
	public void writeRecord(String recordKey, Object recordObject) throws FileDescriptorProcessingException, IOException {
		writer.write(recordWriter.writeRecord(recordKey, recordObject));
		writer.write(linesDelimiter);
	}
}
