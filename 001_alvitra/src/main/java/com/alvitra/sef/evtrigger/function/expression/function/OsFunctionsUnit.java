package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.lexer.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class OsFunctionsUnit extends AbstractFunctionsUnit {
	OsFunctionsUnit() {
		super(FunctionsUnitType.OS);
		registerFunction(ExecFunction.class);
	}

	public static class ExecFunction extends AbstractFunctionExpression {
		public static String NAME = "exec";
		public final static FunctionMetaData metadata = createMetaData();

		private static FunctionMetaData createMetaData() {
			FunctionMetaData metaData = new FunctionMetaData(NAME,
					TypeFactory.createSemanticTypeType(ExecResult.class),
					FunctionMetaData.Arguments.builder()
						.add("command", TypeFactory.STRING, "command with arguments")
						.addOptional("env", TypeFactory.createArrayType(TypeFactory.STRING),
								"environment variable in format <name>=<value>")
						.addOptional("directory", TypeFactory.STRING,
								"home directory")
						.build(),
					"Executes system command.");
			return metaData;
		}

		public ExecFunction() {
			super(metadata);
		}

		@Override
		protected ValueAccessor onEvaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
			checkArgumentNotNull(0);
			OsCommandExecutor.Builder builder = OsCommandExecutor.builder();
			builder.command((String)argumentsValues.get(0).value);
			builder.env(argumentsValues.size() > 1 ? (String[])argumentsValues.get(1).value : null);
			builder.homeDirectory(argumentsValues.size() > 2 ? (String)argumentsValues.get(2).value : null);

			return makeExpressionResult(builder.build().execute());
		}

		@Override
		public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
			super.validate(context);
		}
	}

	public static class OsCommandExecutor {
		private String command;
		private String homeDirectory;
		private String[] env;

		private OsCommandExecutor() {

		}

		public ExecResult execute() {
			File homeDirectoryFile = null;
			if ( homeDirectory != null ) {
				homeDirectoryFile = new File(homeDirectory);
				if ( !homeDirectoryFile.exists() || !homeDirectoryFile.isDirectory()) {
					return ExecResult.homeDirectoryDoesntExist(homeDirectory);
				}
			}

			String errorMessageToAppend = null;
			Process process = null;
			int code = 0;
			StreamReader outputStreamReader = new StreamReader("Output");
			StreamReader errorStreamReader = new StreamReader("Error");
			try {
				List<String> cmdarray = new ArrayList<String>();
				ProcessBuilder.Redirect redirect = splitCommand(command, cmdarray);
				ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
			    processBuilder.environment().putAll(splitEnv(env));
			    processBuilder.directory(homeDirectoryFile);
			    if ( redirect != null ) {
			    	processBuilder.redirectOutput(redirect);
			    }

			    try {
					process = processBuilder.start();
				} catch (Exception e) {
					return ExecResult.execCallFailed(e);
				}

			    outputStreamReader.setInputStream(process.getInputStream());
			    outputStreamReader.start();
			    errorStreamReader.setInputStream(process.getErrorStream());
			    errorStreamReader.start();

				code = process.waitFor();
			} catch (InterruptedException e) {
				code = ExecResult.EXECUTION_INTERRUPTED;
				errorMessageToAppend = e.getMessage();
			} catch (Exception e) {
				code = ExecResult.EXECUTION_EXCEPTION;
				errorMessageToAppend = e.getMessage();
			} finally {
				outputStreamReader.interruptMutex();
				errorStreamReader.interruptMutex();
				outputStreamReader.join(2000);
				errorStreamReader.join(2000);
			}
			if ( errorMessageToAppend != null ) {
				errorStreamReader.append(errorMessageToAppend);
			}

			return ExecResult.builder()
					.setCode(code)
					.setError(errorStreamReader.getBuffer())
					.setOutput(outputStreamReader.getBuffer())
					.build();
		}

		private ProcessBuilder.Redirect splitCommand(String command, List<String> cmdarray) {
			ProcessBuilder.Redirect redirect = null;
			// an unquoted trailing '>' or '>>' redirects the output to a file
			for (int i = command.length()-1; i >= 0; i--) {
				char c = command.charAt(i);
				if ( "'\"".indexOf(c) != -1) {
					break;
				} else if (c == '>' ) {
					if ( i+1 < command.length() ) {
						if ( i > 0 && command.charAt(i-1) == '>' ) {
							redirect = ProcessBuilder.Redirect.appendTo(new File(command.substring(i+1).trim()));
							i--;
						} else {
							redirect = ProcessBuilder.Redirect.to(new File(command.substring(i+1).trim()));
						}
					}
					if ( i > 0 ) {
						command = command.substring(0, i);
					}
					break;
				}
			}

			try {
				Lexer<LexerFactory.DummyTokenType> lexer = LexerFactory.createLexer(command);
				int oldPosition = 0;
				while (true) {
					Token<LexerFactory.DummyTokenType> token = lexer.readToken();
					if ( token.getCommonType() == CommonTokenType.BUFFER_END ) {
						if ( oldPosition < lexer.getLength() ) {
							cmdarray.addAll(splitBySpaces(lexer.substring(oldPosition, lexer.getLength())));
						}
						break;
					} else if ( token.getCommonType() == CommonTokenType.STRING_LITERAL ) {
						if ( lexer.getCurrentTokenPosition() > oldPosition ) {
							cmdarray.addAll(splitBySpaces(lexer.substring(oldPosition, lexer.getCurrentTokenPosition())));
						}
						cmdarray.add(token.getValue());
						oldPosition = lexer.getCurrentPosition();
					}
				}
			} catch ( LexerException e) {
				Trace.logError(this, "Failed to create lexer. Cause: " + e);
				cmdarray.addAll(splitBySpaces(command));
			}
			return redirect;
		}

		private List<String> splitBySpaces(String command) {
			List<String> result = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(command);
			while (st.hasMoreTokens())
				result.add(st.nextToken());
			return result;
		}

		private Map<String, String> splitEnv(String[] envp) {
	        Map<String, String> result = new HashMap<>();
	        if ( envp != null ) {
		        for (String envstring: envp) {
		            if (envstring.indexOf((int)0) != -1) {
		                envstring = envstring.replaceFirst("\u0000.*", "");
		            }

		            int eqlsign = envstring.indexOf('=');
		            if (eqlsign != -1) {
		                result.put(envstring.substring(0, eqlsign), envstring.substring(eqlsign+1));
		            }
		        }
	        }

	        return result;
		}

		public String getCommand() { return command; }
		public String getHomeDirectory() { return homeDirectory; }
		public String[] getEnv() { return env; }

		public static class Builder {
			private String command;
			private String homeDirectory;
			private String[] env;

			private Builder() {
			}

			public Builder command(String command) {
				this.command = command;
				return this;
			}

			public Builder homeDirectory(String homeDirectory) {
				this.homeDirectory = homeDirectory;
				return this;
			}

			public Builder env(String[] env) {
				this.env = env;
				return this;
			}

			public OsCommandExecutor build() {
				OsCommandExecutor executor = new OsCommandExecutor();
				executor.command = this.command;
				executor.homeDirectory = this.homeDirectory;
				executor.env = this.env;
				return executor;
			}
		}

		public static Builder builder() {
			return new Builder();
		}

	}

	public static class StreamReader extends SingleTaskWorker {
		private BufferedReader inputReader;
		private StringBuffer buffer;
		private final Object mutex = new Object();
		private volatile boolean mutexWasInterrupted = false;

		public StreamReader(String type) {
			super("ExecProcessReader." + type, "Exec process output stream reader.");
			this.buffer = new StringBuffer();
		}

		public void setInputStream(InputStream inputStream) {
			this.inputReader = new BufferedReader(new InputStreamReader(inputStream));
		}

		@Override
		protected void doExecute() throws FabricException, InterruptedException {
			while ( isStarted() || mutexWasInterrupted ) {
				try {
					String line = null;
					while ((line = inputReader.readLine()) != null ) {
						buffer.append(line).append("\n");
					}
					// sleep, to make sure, that we read all input from stream after exec was finished.
					if ( !mutexWasInterrupted ) {
						synchronized (mutex) {
							try {
								mutex.wait(200);
							} catch (InterruptedException e) {
								mutexWasInterrupted = true;
							}
						}
					} else {
						break;
					}
				} catch (IOException e) {
					Trace.logError(this, "Failed to read from stream. Cause: " + e.getMessage());
				}
			}
		}

		public void interruptMutex() {
			synchronized (mutex) {
				mutexWasInterrupted = true;
				mutex.notifyAll();
			}
		}

		public void append(String message) {
			this.buffer.append(message);
		}

		public String getBuffer() {
			return buffer.length() > 0 ? buffer.toString() : null;
		}

	}
}
