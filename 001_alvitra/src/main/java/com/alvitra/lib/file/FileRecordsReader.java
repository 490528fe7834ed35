package com.alvitra.lib.file;

import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException;
import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessorExceptionStrategy;

import java.io.IOException;

/**
 * Reads the records of a whole file: the lines of the descriptor's line range are read one by one
 * by the record reader of the descriptor, which hands each record to the record listener. A record
 * that cannot be read goes to the exception strategy, which decides whether reading goes on;
 * without a strategy the failure is thrown.
 */
public class FileRecordsReader {

	private final FileDescriptorFactory factory;
	private FileDescriptorFactory.RecordListener recordListener;
	private FileDescriptorProcessorExceptionStrategy exceptionStrategy;

	FileRecordsReader(FileDescriptorFactory factory) {
		this.factory = factory;
		this.recordListener = factory.getRecordListener();
	}

	public void setRecordListener(FileDescriptorFactory.RecordListener recordListener) {
		this.recordListener = recordListener;
	}

	public void setExceptionStrategy(FileDescriptorProcessorExceptionStrategy exceptionStrategy) {
		this.exceptionStrategy = exceptionStrategy;
	}

	/**
	 * Skips the lines before the start line (or the first line if the descriptor says so) and
	 * reads every following line up to the end line, 0 or less meaning the last line of the file.
	 * Line numbers are 1-based and count every line of the file.
	 */
	public void readSingleFile(FileLinesReader linesReader) throws IOException, FileDescriptorProcessingException {
		FileDescriptor fileDescriptor = factory.getFileDescriptor();
		OneRecordReader recordReader = factory.createOneRecordReader();
		recordReader.setRecordListener(recordListener);
		recordReader.startFileProcessing();

		int lineNumber = 0;
		int skipLines = fileDescriptor.getSkipLinesCount();
		while (lineNumber < skipLines && linesReader.hasNext(false)) {
			lineNumber++;
		}

		// Lines holding only whitespace are skipped, as file tables skip them, but still counted.
		while (linesReader.hasNext(true)) {
			lineNumber += linesReader.getLastSkippedLines() + 1;
			if (fileDescriptor.getEndAtLine() > 0 && lineNumber > fileDescriptor.getEndAtLine()) {
				break;
			}
			try {
				recordReader.readRecord(linesReader.current());
			} catch (FileDescriptorProcessingException e) {
				FileDescriptorProcessorExceptionStrategy.StrategyAction action = (exceptionStrategy != null)
						? exceptionStrategy.onException(e)
						: FileDescriptorProcessorExceptionStrategy.StrategyAction.RETHROW;
				if (action == FileDescriptorProcessorExceptionStrategy.StrategyAction.RETHROW) {
					throw e;
				} else if (action == FileDescriptorProcessorExceptionStrategy.StrategyAction.STOP) {
					break;
				}
				factory.getLogger().logInfo(e.getMessageForLog());
			}
		}

		recordReader.endFileProcessing();
		factory.getLogger().logDebug("Records read: " + recordReader.getRecordCounter() + ", skipped: "
				+ recordReader.getSkippedCounter() + ", rejected: " + recordReader.getRejectedCounter() + ".");
	}
}
