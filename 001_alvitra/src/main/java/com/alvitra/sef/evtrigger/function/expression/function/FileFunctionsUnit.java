/*
 * Exposes file operations as named functions for trigger expressions: copy, move, rename and
 * delete, zip and unzip, size, lineCount and exists. The constructor registers each function class
 * with the FILE unit. Each function class carries a static FunctionMetaData that describes its
 * name, result type and arguments, and it hands that to the base class. Copy, move, rename and
 * delete share one evaluation path in AbstractFileFunction: a subclass builds a
 * FileActionStrategy, the base class feeds it the source, runs it and turns failure into an
 * ExpressionExecutionException. The other five functions work on the file directly and return a
 * value or void.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.info.HelpRegistry;
import com.alvitra.lib.utils.ZipUtils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.evtrigger.file.CopyFileActionStrategy;
import com.alvitra.sef.evtrigger.file.DeleteFileActionStrategy;
import com.alvitra.sef.evtrigger.file.FileActionStrategy;
import com.alvitra.sef.evtrigger.file.MoveFileActionStrategy;
import com.alvitra.sef.evtrigger.file.RenameFileActionStrategy;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class FileFunctionsUnit extends AbstractFunctionsUnit {

	/**
	 * Read once when the class loads, from the system property with ".txlog" as the default, and
	 * passed unchanged to every strategy built below.
	 */
	private static final String tempDir = System.getProperty("EVFSDaemon.txlog.dir", ".txlog");
	/**
	 * Package-private, so only code in this package can create the unit; it registers nine
	 * function classes under FunctionsUnitType.FILE.
	 */
	FileFunctionsUnit()
	{ 
		super(FunctionsUnitType.FILE);
		
		registerFunction(CopyFunction.class);	
		registerFunction(MoveFunction.class);
		registerFunction(RenameFunction.class);
		registerFunction(DeleteFunction.class);
		registerFunction(ZipFunction.class);
		registerFunction(UnzipFunction.class);
		registerFunction(SizeFunction.class);	
		registerFunction(LineCountFunction.class);	
		registerFunction(ExistsFunction.class);	
	}
	
	/**
	 * Shared evaluation for functions that delegate to a FileActionStrategy; subclasses supply
	 * only createStrategy().
	 */
	static abstract class AbstractFileFunction extends AbstractFunctionExpression
	{

		protected AbstractFileFunction(FunctionMetaData metadata) {
			super(metadata);
		}

		/**
		 * Returns a void result when the strategy succeeds; every failure path ends in
		 * ExpressionExecutionException.
		 */
		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context)
				throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			// Delete declares a single argument, so the second is checked only when one was
			// passed.
			if(argumentsValues.size() > 1)
				checkArgumentNotNull(1);
			
			try{
				// createStrategy() runs before the source is set, and the copy, move and rename
				// versions read the target from argument 1 at this point.
				FileActionStrategy trigger = createStrategy();
				trigger.setDatagramFactory(context.getEventDatagramFactory());
				// A String is taken as a path and the action runs with no datagram; any other
				// value is passed as an ImmutableEventDatagram, and a value of some other type
				// fails this cast.
				if(argumentsValues.get(0).value instanceof String)
				{
					trigger.setSourceFilePath((String)argumentsValues.get(0).value);
					trigger.invokeAction(null);
				}
				else
				{
					trigger.invokeAction((ImmutableEventDatagram)argumentsValues.get(0).value);
				}
				
				// The strategy can report failure without throwing, so its status must be checked
				// here or a failed transaction would look like success.
				if(!trigger.isSuccessed())
				{
					throw new ExpressionExecutionException("File transaction failed. See trace log for details.", this);
				}
			}
			catch(FabricEventException exception)
			{
				// Wraps the fabric exception and keeps it as the cause.
				throw new ExpressionExecutionException("Failed to evaluate function. Cause: " + exception.getMessage(), this, exception);
			}
			
			// The function's result type is VOIDTYPE, so null stands for "no value".
			return makeExpressionResult(null);
		}
		
		/**
		 * Called once per evaluation, after the argument null checks, so implementations may read
		 * argumentsValues.
		 */
		protected abstract FileActionStrategy createStrategy();
	}
	
	public static class CopyFunction extends AbstractFileFunction
	{

		/**
		 * Built when the class is initialised, so it already exists when the constructor passes it
		 * to super.
		 */
		public static final FunctionMetaData metadata = createMetaData();
		private static FunctionMetaData createMetaData()
		{
			return new FunctionMetaData("copy", TypeFactory.VOIDTYPE, 
					FunctionMetaData.Arguments.builder().add("sourceFile", TypeFactory.STRING, 
																					TypeFactory.createEventType("FileEvent", FileEvent.class), "source file path or FileEvent")
										   .add("targetPath", TypeFactory.STRING, "target file dir path").build(),
						"Copies file '" + "sourceFile" + "' to '" + "targetPath" + "'.\n\n" 	 + HelpRegistry.dropboxHelp("Files ")
						);
		}
		
		public CopyFunction() {
			super(metadata);
		}

		@Override
		protected FileActionStrategy createStrategy() {
			// Argument 1 must be a String target directory; a non-String value fails this cast
			// before the action runs.
			return new CopyFileActionStrategy((String)argumentsValues.get(1).value, 
					tempDir,
					     false); 
		}
	
	}
	
	public static class MoveFunction extends AbstractFileFunction
	{

		public static final FunctionMetaData metadata = createMetaData();
		private static FunctionMetaData createMetaData()
		{
			return new FunctionMetaData("move", TypeFactory.VOIDTYPE,
						FunctionMetaData.Arguments.builder().add("sourceFile", TypeFactory.STRING, 
																					TypeFactory.createEventType("FileEvent", FileEvent.class), "source file path or FileEvent")
										   .add("targetPath", TypeFactory.STRING, "target file dir path").build(),
						"Moves file '" + "sourceFile" + "' to '" + "targetPath" + "'.\n\n" + HelpRegistry.dropboxHelp("Files ")
						);
		}
		
		public MoveFunction() {
			super(metadata);
		}

		@Override
		protected FileActionStrategy createStrategy() {
			// Same argument contract as copy: argument 1 is the target directory path.
			return new MoveFileActionStrategy((String)argumentsValues.get(1).value, 
					            	tempDir, false);
		}

	} 
	
	public static class RenameFunction extends AbstractFileFunction
	{

		public static final FunctionMetaData metadata = createMetaData();
		private static FunctionMetaData createMetaData()
		{
			return new FunctionMetaData("rename", TypeFactory.VOIDTYPE, 
										FunctionMetaData.Arguments.builder().add("sourceFile", TypeFactory.STRING, 
												TypeFactory.createEventType("FileEvent", FileEvent.class), "source file path or FileEvent")
										   .add("targetPath", TypeFactory.STRING, "target file path").build(),
						"Rename file '" + "sourceFile" + "' to '" + "targetPath" + "'.\n\n" + HelpRegistry.dropboxHelp("Files "));
		}
		
		public RenameFunction() {
			super(metadata);
		}

		@Override
		protected FileActionStrategy createStrategy() {
			// Here argument 1 is the full target file path, not a directory, as the metadata
			// states.
			return new RenameFileActionStrategy((String)argumentsValues.get(1).value,
					                                tempDir, false);
		}
	
	}
	
	public static class DeleteFunction extends AbstractFileFunction
	{

		public static final FunctionMetaData metadata = createMetaData();
		private static FunctionMetaData createMetaData()
		{
			return new FunctionMetaData("delete", TypeFactory.VOIDTYPE, 
					FunctionMetaData.Arguments.builder().add("sourceFile", TypeFactory.STRING, 
																					TypeFactory.createEventType("FileEvent", FileEvent.class), "source file path or FileEvent").build(),
						"Removes file '" + "sourceFile" + "'.\n\n" + HelpRegistry.dropboxHelp("Files "));
		}
		
		public DeleteFunction() {
			super(metadata);
		}

		@Override
		protected FileActionStrategy createStrategy() {
			// Delete has no target, so only the shared temp dir is passed.
			return new DeleteFileActionStrategy(tempDir, false);
		}
	
	}
	
	/**
	 * Returns the size of the file at a String path and rejects any other argument type.
	 */
	public static class SizeFunction extends AbstractFunctionExpression
	{

		public static final FunctionMetaData metadata = createMetaData();
		private static FunctionMetaData createMetaData()
		{
			return new FunctionMetaData("size", TypeFactory.LONG, 
					FunctionMetaData.Arguments.builder().add("filePath", TypeFactory.STRING, 
													TypeFactory.createEventType("FileEvent", FileEvent.class), 
													"source file path or FileEvent").build(),
						"Gets file size.\n\n" + HelpRegistry.dropboxHelp("Files "));
		}
		
		public SizeFunction() {
			super(metadata);
		}

		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context)
				throws ExpressionExecutionException {
			checkArgumentNotNull(0);

			if(argumentsValues.get(0).value instanceof String)
			{
				String filePath = (String)argumentsValues.get(0).value;
				File file = new File(filePath);
				// Checked first so that a missing path raises a clear error naming the file.
				if(!file.exists())
					throw new DataspaceException("File '" + filePath + "' doesn't exist.");
				
				// FileUtils.sizeOf returns the byte length of a file, or the summed size of its
				// contents for a directory.
				return makeExpressionResult(FileUtils.sizeOf(file));
			}
			else
			{
				throw new ExpressionExecutionException("Invalid parameter is passed to 'size' function. File path is expected.", this);
			}     	
		}
	}
	
	/**
	 * Unlike size and lineCount, a missing file yields false rather than an error.
	 */
	public static class ExistsFunction extends AbstractFunctionExpression
	{

		public static final FunctionMetaData metadata = createMetaData();
		private static FunctionMetaData createMetaData()
		{
			return new FunctionMetaData("exists", TypeFactory.BOOLEAN, 
					FunctionMetaData.Arguments.builder().add("filePath", TypeFactory.STRING, 
													TypeFactory.createEventType("FileEvent", FileEvent.class), 
													"source file path or FileEvent").build(), 
					 "Checks whether a file exists or not.");
		}
		
		public ExistsFunction() {
			super(metadata);
		}

		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context)
				throws ExpressionExecutionException {
			checkArgumentNotNull(0);

			if(argumentsValues.get(0).value instanceof String)
			{
				String filePath = (String)argumentsValues.get(0).value;
				File file = new File(filePath);
				return makeExpressionResult(file.exists());
			}
			else
			{
				throw new ExpressionExecutionException("Invalid parameter is passed to 'exists' function. File path is expected.", this);
			}     	
		}
	}

	/**
	 * Counts lines in a text file. The optional charset defaults to UTF-8, and the optional
	 * lineCountToAnalyze defaults to 0.
	 */
	public static class LineCountFunction extends AbstractFunctionExpression
	{
		public static final FunctionMetaData metadata = createMetaData();
		private static FunctionMetaData createMetaData()
		{
			return new FunctionMetaData("lineCount", TypeFactory.LONG,
					FunctionMetaData.Arguments.builder().add("filePath", TypeFactory.STRING,
							TypeFactory.createEventType("FileEvent", FileEvent.class),
							"source file path or FileEvent")
							 .addOptional("charset", TypeFactory.STRING,
									 "charset")
									 .addOptional("lineCountToAnalyze", TypeFactory.STRING,
											 "line count to analyze for approximate line count").build(),
											 "Gets count of lines for file.\nIf lineCountToAnalyze parameter is specified then approximate line count will be "
											 + "returned based on first lineCountToAnalyze line count.\n\n" + HelpRegistry.dropboxHelp("File path "));
		}

		public LineCountFunction() {
			super(metadata);
		}

		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context)
				throws ExpressionExecutionException {
			checkArgumentNotNull(0);

			if(argumentsValues.get(0).value instanceof String)
			{
				String filePath = (String)argumentsValues.get(0).value;
				Path path = Paths.get(filePath);
				if(!Files.exists(path))
					throw new DataspaceException("File '" + filePath + "' doesn't exist.");
				// UTF-8 is used when no charset argument is given or when it is not a String.
				Charset charset = StandardCharsets.UTF_8;
				if(argumentsValues.size() >= 2) {
					if(argumentsValues.get(1).value instanceof String) {
						// Charset.forName throws an unchecked exception for an unknown or
						// malformed name, and that exception is not caught in this method.
						charset = Charset.forName((String)argumentsValues.get(1).value);
					}
				}
				// The value is used only when it is a Number; otherwise it stays 0. A double such
				// as 12.7 is truncated to 12 by intValue().
				int lineCountToAnalyze = 0;
				if(argumentsValues.size() >= 3) {
					if(argumentsValues.get(2).value instanceof Number) {
						lineCountToAnalyze = ((Number)argumentsValues.get(2).value).intValue();
					}
				}
				try {
					// The help text says a non-zero count makes the result an estimate based on
					// that many leading lines; with 0 the count is passed on unchanged.
					return makeExpressionResult(com.alvitra.tools.lexer.FileUtils.getFileCharactersInfo(path.toFile(), charset, lineCountToAnalyze).getLinesCount());
				} catch (IOException e) {
					throw new ExpressionExecutionException("IO error: " + e.getMessage());
				}
			}
			else
			{
				throw new ExpressionExecutionException("Invalid parameter is passed to 'lineCount' function. File path is expected.", this);
			}
		}
	}
	
	/**
	 * Compresses one source path into a ZIP file at the target path; both arguments must be
	 * Strings.
	 */
	public static class ZipFunction extends AbstractFunctionExpression
	{

		public static final FunctionMetaData metadata = createMetaData();
		private static FunctionMetaData createMetaData()
		{
			return new FunctionMetaData("zip", TypeFactory.VOIDTYPE, 
					FunctionMetaData.Arguments.builder().add("sourceFile", TypeFactory.STRING, "source file path")
					        .add("resultZipFile", TypeFactory.STRING, "result zip file path").build(), 
						"Compresses file '" + "sourceFile" + "' and creates ZIP archive '" + "resultZipFile" 
						   + "'.\n\n" + HelpRegistry.dropboxHelp("Files "));
		}
		
		public ZipFunction() {
			super(metadata);
		}

		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context)
				throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			checkArgumentNotNull(1);
			
			try
			{
				// This check sits inside the try, but only IOException is caught, so this
				// exception goes straight to the caller.
				if(!(argumentsValues.get(0).value instanceof String) ||
					!(argumentsValues.get(1).value instanceof String))
					throw new ExpressionExecutionException("Invalid parameters are passed to 'zip' function. File paths are expected.", this);
				
				String sourceFile = (String)argumentsValues.get(0).value;
				String targetFile = (String)argumentsValues.get(1).value;
				
				// I/O errors from ZipUtils are wrapped into ExpressionExecutionException by the
				// catch below.
				ZipUtils.compress(new File(sourceFile), new File(targetFile));
			}
			catch(IOException exception)
			{
				throw new ExpressionExecutionException("Failed to evaluate function. Cause: " + exception.getMessage(), this, exception);
			}
			
			return makeExpressionResult(null);
		}
	
	}
	

	/**
	 * Extracts a ZIP archive into the result path; the argument and error handling match zip.
	 */
	public static class UnzipFunction extends AbstractFunctionExpression
	{

		public static final FunctionMetaData metadata = createMetaData();
		private static FunctionMetaData createMetaData()
		{
			return new FunctionMetaData("unzip", TypeFactory.VOIDTYPE, 
					FunctionMetaData.Arguments.builder().add("sourceFile", TypeFactory.STRING, "source ZIP file path")
					        .add("resultPath", TypeFactory.STRING, "result path").build(), 
						"Uncompresses file '" + "sourceFile" + "' and extracts it to '" + "resultPath" 
						   + "'.\n\n" + HelpRegistry.dropboxHelp("Files "));
		}
		
		public UnzipFunction() {
			super(metadata);
		}

		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context)
				throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			checkArgumentNotNull(1);
			
			try
			{
				if(!(argumentsValues.get(0).value instanceof String) ||
					!(argumentsValues.get(1).value instanceof String))
					throw new ExpressionExecutionException("Invalid parameters are passed to 'unzip' function. File paths are expected.", this);
				
				String sourceFile = (String)argumentsValues.get(0).value;
				String targetFile = (String)argumentsValues.get(1).value;
				
				// Argument 1 is the extraction destination, although the local variable is named
				// targetFile.
				ZipUtils.extract(new File(sourceFile), new File(targetFile));
			}
			catch(IOException exception)
			{
				throw new ExpressionExecutionException("Failed to evaluate function. Cause: " + exception.getMessage(), this, exception);
			}
			
			return makeExpressionResult(null);
		}
	}
}
