/*
 * Infers a pattern for the records of a log from a sample of its lines. The nested Builder
 * collects the source and options, and build() copies them into a new resolver. resolve() then
 * works in three steps. First, readLines() pulls up to linesCount non-blank lines that no skip
 * filter matches, with sampling. Second, each trimmed line is tokenized by LineTokenizer and
 * turned into a sequence of symbol patterns: placeholders, fixed characters and bracketed
 * subpatterns. Third, the sequences are merged in a SymbolPatternTree, and the path to its best
 * sequence becomes the LogRecordMatcherPattern, whose timestamp is then resolved.
 */
package com.alvitra.sef.trace.record;

import com.alvitra.Trace;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LogRecordMatcherResolver {
	private Builder.SourceProvider sourceProvider;
	private int linesCount;
	/**
	 * Only a starting value: build() always overwrites it with the builder's sampleRate, which
	 * starts at 0, and 0 keeps every line.
	 */
	private int sampleRate = 1;

	private SkipFilter skipFilter = null;
	private boolean wordsInSquareBrackets;
	private boolean compactClassNames;
	private String timestampJavaFormat;
	/**
	 * Counts only the lines kept by the last readLines() call, after blank, filtered and
	 * sampled-out lines are dropped. It is reset to 0 at the start of each call.
	 */
	private int linesRead = 0;

	public static class Builder {
		private SourceProvider sourceProvider;
		private int linesCount = 1000;
		private int sampleRate;
		private CompoundSkipFilter skipFilter = new CompoundSkipFilter();
		private boolean compactClassNames;
		private boolean wordsInSquareBrackets;
		private String timestampJavaFormat;

		public Builder sourceFile(String filename) {
			// Opens a new FileReader on each reader() call and remembers only the latest one, so
			// close() releases that one.
			sourceProvider = new SourceProvider() {
				private Reader reader;

				public Reader reader() throws FileNotFoundException {
					reader = new FileReader(filename);
					return reader;
				}

				@Override
				public void close() throws IOException {
					if (reader != null) {
						reader.close();
						reader = null;
					}
				}
			};
			return this;
		}

		public Builder sourceContent(String content) {
			// Hands out a fresh StringReader on every call, so resolve() can be repeated on the
			// same content.
			sourceProvider = new SourceProvider() {
				public Reader reader() {
					return new StringReader(content);
				}

				@Override
				public void close() {
				}
			};
			return this;
		}

		public Builder sourceReader(Reader reader) {
			// Returns the same caller-supplied reader on every call. readLines() closes whatever
			// reader it gets, so that reader is closed after the first resolve().
			sourceProvider = new SourceProvider() {
				public Reader reader() {
					return reader;
				}

				@Override
				public void close() {
				}
			};
			return this;
		}

		/**
		 * A value of 0 or less makes readLines() read until the end of the source.
		 */
		public Builder linesCount(int linesCount) {
			this.linesCount = linesCount;
			return this;
		}

		/**
		 * After each kept line, this many of the following candidate lines are dropped: 0 keeps
		 * all of them, and 2 keeps every third one.
		 */
		public Builder sampleRate(int sampleRate) {
			this.sampleRate = sampleRate;
			return this;
		}

		public Builder skipJavaTraces(boolean skipJavaTraces) {
			if (skipJavaTraces) {
				// Passing false adds nothing, and filters added earlier are never removed.
				skipFilter.add(new JavaTraceSkipFilter());
			}
			return this;
		}

		public Builder compactClassNames(boolean compactClassNames) {
			this.compactClassNames = compactClassNames;
			return this;
		}

		public Builder wordsInSquareBrackets(boolean wordsInSquareBrackets) {
			this.wordsInSquareBrackets = wordsInSquareBrackets;
			return this;
		}

		public Builder javaTimestampFormat(String timestampJavaFormat) {
			this.timestampJavaFormat = timestampJavaFormat;
			return this;
		}

		public LogRecordMatcherResolver build() {
			// Whichever source method was called last wins; if none was called, build fails here.
			if (sourceProvider == null) {
				throw new IllegalArgumentException("Source is not set.");
			}

			LogRecordMatcherResolver recordPatternResolver = new LogRecordMatcherResolver();
			recordPatternResolver.sourceProvider = sourceProvider;
			recordPatternResolver.linesCount = linesCount;
			recordPatternResolver.sampleRate = sampleRate;
			// The builder's CompoundSkipFilter instance itself is handed over, so filters added to
			// the builder after build() also apply to this resolver.
			recordPatternResolver.skipFilter = skipFilter;
			recordPatternResolver.wordsInSquareBrackets = wordsInSquareBrackets;
			recordPatternResolver.compactClassNames = compactClassNames;
			recordPatternResolver.timestampJavaFormat = timestampJavaFormat;

			return recordPatternResolver;
		}

		/**
		 * Both methods are called on each provider; each source method above supplies one as an
		 * anonymous class.
		 */
		interface SourceProvider extends AutoCloseable {
			public Reader reader() throws FileNotFoundException;

			@Override
			public void close() throws IOException;
		}
	}

	interface SkipFilter {
		public boolean matches(String line);
	}

	public static Builder builder() {
		return new Builder();
	}

	static class CompoundSkipFilter implements SkipFilter {
		private List<SkipFilter> skipFilters = new ArrayList<>();

		public CompoundSkipFilter() {
		}

		public boolean matches(String line) {
			// With no filters added, this is false for every line, so nothing is skipped.
			return skipFilters.stream().anyMatch(skipFilter -> skipFilter.matches(line));
		}

		public void add(SkipFilter skipFilter) {
			skipFilters.add(skipFilter);
		}
	}

	static class JavaTraceSkipFilter implements SkipFilter {
		/**
		 * Matched against the whole line. It catches lines that start, after optional whitespace,
		 * with "at", and lines that start with "Caused by: ".
		 */
		static Pattern JAVA_TRACE_PATTERN = Pattern
				.compile("(\\s*at\\s*([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*([a-zA-Z_$][a-zA-Z\\d_$])*.*)|(Caused by: .*)");

		@Override
		public boolean matches(String line) {
			return JAVA_TRACE_PATTERN.matcher(line).matches();
		}
	}

	/**
	 * Keeps the trimmed source text next to its pattern; the tree stores it on the end node, and
	 * the timestamp resolver also receives these pairs.
	 */
	static class LinePattern {
		SymbolPatterns.SymbolPattern pattern;
		String line;

		public LinePattern(SymbolPatterns.SymbolPattern pattern, String line) {
			this.pattern = pattern;
			this.line = line;
		}
	}

	private LogRecordMatcherResolver() {
	}

	/**
	 * Returns null when no sequence is found, for example when the source has no usable lines.
	 */
	public LogRecordMatcherPattern resolve() throws IOException {
		List<LinePattern> linePatterns = convertLinesToSymbolPatterns(readLines());
		LogRecordMatcherPattern pattern = findBestMatch(linePatterns);

		return pattern;
	}

	public int getLinesRead() {
		return linesRead;
	}

	private LogRecordMatcherPattern findBestMatch(List<LinePattern> linePatterns) {
		SymbolPatternTree tree = new SymbolPatternTree();

		for (LinePattern linePattern : linePatterns) {
			tree.add(linePattern.pattern, linePattern.line);
		}

		// Sequences lists candidate paths with their line counts; getBestSequence keeps the most
		// frequent ones and picks the longest among them.
		List<SymbolPatternTree.Sequence> sequences = tree.findBestSequences();
		// getBestSequence sorts the list it is given in place, so the debug output below shows it
		// in that sorted order.
		SymbolPatternTree.Sequence bestSequence = tree.getBestSequence(sequences);

		Trace.logDebug(this, "Sequences: " + sequences);
		Trace.logDebug(this, "Best Sequence: " + bestSequence);

		if (bestSequence != null) {
			LogRecordMatcherPattern logRecordPattern = new LogRecordMatcherPattern(
					bestSequence.node.getFullPattern());

			// Without an explicit format, the timestamp is inferred from the sampled lines;
			// otherwise the given format is applied.
			if (timestampJavaFormat == null) {
				TimestampResolverUtils.resolveTimestamp(logRecordPattern, linePatterns);
			} else {
				TimestampResolverUtils.resolveTimestamp(logRecordPattern, timestampJavaFormat);
			}

			return logRecordPattern;
		} else {
			return null;
		}
	}

	private List<String> readLines() throws IOException {
		linesRead = 0;

		// Try-with-resources closes the reader from the provider, not the provider itself.
		try (Reader reader = sourceProvider.reader()) {
			BufferedReader bufferedReader = new BufferedReader(reader);
			// This local counter shadows the field. It starts at 0, so the first candidate line is
			// always kept.
			int sampleRate = 0;

			List<String> lines = new ArrayList<>();

			// The limit counts kept lines only, so skipped and sampled-out lines do not use up
			// linesCount.
			while (linesRead < linesCount || linesCount <= 0) {
				String line = bufferedReader.readLine();
				if (line == null) {
					break;
				}

				if (line.trim().length() == 0) {
					continue;
				}

				if (skipFilter != null && skipFilter.matches(line)) {
					continue;
				}

				// keep one line, then skip the next sampleRate lines
				if (sampleRate > 0) {
					sampleRate--;
					continue;
				} else {
					// With this.sampleRate = 2 and candidates a, b, c, d, e, line a is kept and
					// the counter is set to 2. Lines b and c bring it down to 0, so d is kept and
					// e is dropped.
					sampleRate = this.sampleRate;
				}

				linesRead++;
				lines.add(line);
			}

			return lines;

		}
	}

	private List<LinePattern> convertLinesToSymbolPatterns(List<String> lines) {
		// Lines are already non-blank here, so the filter only guards the trimmed form.
		return lines.stream().map(line -> line.trim()).filter(line -> line.length() > 0)
				.map(line -> new LinePattern(convertLineToSymbolPattern(line), line)).collect(Collectors.toList());
	}

	SymbolPatterns.SymbolPattern convertLineToSymbolPattern(String line) {
		SymbolPatterns.CompoundSymbolPattern compoundSymbolPattern = new SymbolPatterns.CompoundSymbolPattern();
		convertLineToSymbolPattern(line, compoundSymbolPattern);
		// A single-element result is unwrapped, so a one-token line gives a plain pattern, while
		// an empty line still gives an empty compound.
		if (compoundSymbolPattern.size() == 1) {
			return compoundSymbolPattern.get(0);
		} else {
			return compoundSymbolPattern;
		}
	}

	private void convertLineToSymbolPattern(String line, SymbolPatterns.CompoundSymbolPattern compoundSymbolPattern) {
		LineTokenizer tokenizer = new LineTokenizer(line);

		while (tokenizer.hasNext()) {
			// Recursive calls pass in the same compound, so once anything has been added a
			// whitespace placeholder goes before every further token, including after an unclosed
			// quote or bracket character that was just added.
			if (compoundSymbolPattern.size() > 0) {
				compoundSymbolPattern.addSymbolPattern(SymbolPatterns.WHITESPACE_PLACEHOLDER);
			} else if (line.length() > 0 && Character.isWhitespace(line.charAt(0))) {
				compoundSymbolPattern.addSymbolPattern(SymbolPatterns.WHITESPACE_PLACEHOLDER);
			}

			String token = tokenizer.next();

			// each call consumes a prefix of the token and returns the unprocessed rest, or null
			while (token != null && token.length() > 0) {
				token = convertTokenToSymbolPattern(token, compoundSymbolPattern);
			}
		}
	}

	private String convertTokenToSymbolPattern(String token,
			SymbolPatterns.CompoundSymbolPattern compoundSymbolPattern) {
		// A quote token reaches here whole, because the tokenizer runs it to the matching quote or
		// to the end of the line.
		if (token.startsWith("'") || token.startsWith("\"")) {
			if (token.length() == 1) {
				compoundSymbolPattern.addSymbolPattern(new SymbolPatterns.FixedSymbolPattern(token));
			} else if (token.endsWith(token.substring(0, 1))) {
				compoundSymbolPattern.addSymbolPattern(SymbolPatterns.QUOTED_STRING_PLACEHOLDER);
			} else {
				compoundSymbolPattern
						.addSymbolPattern(new SymbolPatterns.FixedSymbolPattern(token.substring(0, 1)));
				convertLineToSymbolPattern(token.substring(1), compoundSymbolPattern);
			}
		} else if (token.startsWith("(") || token.startsWith("[") || token.startsWith("{")) {
			// Only called for the three opening brackets, so the close character is never the 0
			// fallback.
			Character openChar = token.charAt(0);
			Character closeChar = LineTokenizer.getCloseChar(openChar);

			if (token.length() == 1) {
				compoundSymbolPattern.addSymbolPattern(new SymbolPatterns.FixedSymbolPattern(token));
			} else if (token.endsWith(closeChar.toString())) {
				String substring = token.substring(1, token.length() - 1);

				// An empty pair such as "[]" is kept as the literal text.
				if (substring.length() == 0) {
					compoundSymbolPattern.addSymbolPattern(new SymbolPatterns.FixedSymbolPattern(token));
				} else {
					SymbolPatterns.SymbolPattern subpattern = convertLineToSymbolPattern(substring.trim());

					// Applies only to square brackets whose contents produced more than one
					// element. The subpattern is wrapped with the word and identifier placeholder
					// patterns before being quoted.
					if (wordsInSquareBrackets && openChar == '['
							&& subpattern instanceof SymbolPatterns.CompoundSymbolPattern) {
						subpattern = new SymbolPatterns.PlaceholderSymbolPattern(
								SymbolPatterns.WORD_PLACEHOLDER.getPattern(), subpattern,
								SymbolPatterns.IDENTIFICATOR_PLACEHOLDER.getRegexp());
					}

					compoundSymbolPattern.addSymbolPattern(
							new SymbolPatterns.QuotedPattern(subpattern, openChar, closeChar));
				}
			} else {
				compoundSymbolPattern
						.addSymbolPattern(new SymbolPatterns.FixedSymbolPattern(openChar.toString()));
				convertLineToSymbolPattern(token.substring(1), compoundSymbolPattern);
			}
		} else {
			boolean processed = true;
			// The checks run in this order and the first match wins, so a token matching both the
			// number and word patterns becomes a number.
			if (SymbolPatterns.NUMBER_PLACEHOLDER.getRegexpPatten().matcher(token).matches()) {
				compoundSymbolPattern.addSymbolPattern(SymbolPatterns.NUMBER_PLACEHOLDER);
			} else if (SymbolPatterns.WORD_PLACEHOLDER.getRegexpPatten().matcher(token).matches()) {
				compoundSymbolPattern.addSymbolPattern(SymbolPatterns.WORD_PLACEHOLDER);
			} else if (SymbolPatterns.IP_PLACEHOLDER.getRegexpPatten().matcher(token).matches()) {
				compoundSymbolPattern.addSymbolPattern(SymbolPatterns.IP_PLACEHOLDER);
			} else if (compactClassNames ? SymbolPatterns.CLASSNAME_COMPACT_PLACEHOLDER.getRegexpPatten().matcher(token).matches() : SymbolPatterns.CLASSNAME_PLACEHOLDER.getRegexpPatten().matcher(token).matches()) {
				compoundSymbolPattern.addSymbolPattern(SymbolPatterns.CLASSNAME_PLACEHOLDER);
			} else if (SymbolPatterns.IDENTIFICATOR_PLACEHOLDER.getRegexpPatten().matcher(token)
					.matches()) {
				compoundSymbolPattern.addSymbolPattern(SymbolPatterns.IDENTIFICATOR_PLACEHOLDER);
			} else {
				String stopChars = "-_\\|;:,./?!@#$%^&~";
				// A leading stop character becomes a fixed symbol, and the rest is converted
				// separately and added as a single element. An empty rest adds an empty compound.
				if (stopChars.contains(token.substring(0, 1))) {
					compoundSymbolPattern
							.addSymbolPattern(new SymbolPatterns.FixedSymbolPattern(token.substring(0, 1)));
					compoundSymbolPattern
							.addSymbolPattern(convertLineToSymbolPattern(token.substring(1)));
				} else {

					processed = false;

					// The scan starts at 0 but cannot hit index 0, because that case was handled
					// above. For a token a=b;c that no placeholder matches, a=b is converted on
					// its own, ";" is fixed, and "c" is returned for the caller's loop to
					// continue.
					for (int i = 0; i < token.length(); i++) {
						if (stopChars.contains(token.substring(i, i + 1))) {
							compoundSymbolPattern
									.addSymbolPattern(convertLineToSymbolPattern(token.substring(0, i)));
							compoundSymbolPattern.addSymbolPattern(new SymbolPatterns.FixedSymbolPattern(
									token.substring(i, i + 1)));
							token = token.substring(i + 1);
							return token;
						}
					}

				}
			}

			// Reached only when the token has no stop character. It is then matched literally
			// through a "U" placeholder whose regex is the quoted token.
			if (!processed) {
				compoundSymbolPattern.addSymbolPattern(
						new SymbolPatterns.PlaceholderSymbolPattern("U", Pattern.quote(token)));
			}
		}

		return null;
	}

	/**
	 * Splits a trimmed line into tokens. A token is either a bracketed or quoted group running to
	 * its matching close, or a run up to whitespace or an opening character; hasNext() must be
	 * called before each next().
	 */
	static class LineTokenizer {
		private String line;

		private String next = null;
		private int position = 0;
		private boolean skipWhitespaces = true;

		public LineTokenizer(String line) {
			this.line = line.trim();
		}

		public LineTokenizer(String line, boolean skipWhitespaces) {
			this(line);
			this.skipWhitespaces = skipWhitespaces;
		}

		public boolean hasNext() {
			if (next != null) {
				return true;
			}

			if (skipWhitespaces) {
				skipWhitespaces();
			}

			if (position >= line.length()) {
				return false;
			}

			char c = line.charAt(position);

			// For a line like abc(de) [x y] the tokens are abc, (de) and [x y], because a run also
			// stops at an opening bracket or a double quote.
			switch (c) {
			case '[':
				next = nextWithClose(']');
				break;
			case '(':
				next = nextWithClose(')');
				break;
			case '{':
				next = nextWithClose('}');
				break;
			case '\'':
				next = nextWithClose('\'');
				break;
			case '\"':
				next = nextWithClose('"');
				break;
			// Falls through to the default case on purpose when whitespace is being skipped.
			case ' ':
				if (!skipWhitespaces) {
					next = " ";
					position++;
					return true;
				}
			default:
				next = nextWithWhitespaceClose();
			}

			if (next != null) {
				next = next.trim();
			}

			if (next.length() == 0) {
				next = null;
			}
			return next != null;
		}

		private String nextWithWhitespaceClose() {
			skipWhitespaces();

			int startPosition = position;
			// A single quote does not end a run, so in it's the quote stays inside the token.
			while (position < line.length() && !Character.isWhitespace(line.charAt(position))
					&& !("\"([{".contains(Character.valueOf(line.charAt(position)).toString()))) {
				position++;
			}

			return line.substring(startPosition, position);
		}

		private void skipWhitespaces() {
			while (position < line.length() && Character.isWhitespace(line.charAt(position))) {
				position++;
			}
		}

		private String nextWithClose(char closeChar) {
			int startPosition = position;
			int openCount = 1;

			// Quotes map to 0 here, so they are not counted as nested; a quote token ends at the
			// next identical quote.
			char openChar = getOpenChar(closeChar);

			// If the close is never found, the loop runs to the end of the line and the rest of
			// the line becomes one token.
			while (++position < line.length()) {
				char c = line.charAt(position);

				if (c == openChar) {
					openCount++;
					continue;
				}

				if (c == closeChar) {
					openCount--;
					if (openCount == 0) {
						position++;
						break;
					} else {
						continue;
					}
				}
			}

			return line.substring(startPosition, position);
		}

		static char getOpenChar(char closeChar) {
			switch (closeChar) {
			case '}':
				return '{';
			case ']':
				return '[';
			case ')':
				return '(';
			default:
				return 0;
			}
		}

		static Character getCloseChar(char openChar) {
			switch (openChar) {
			case '{':
				return '}';
			case '[':
				return ']';
			case '(':
				return ')';
			default:
				return 0;
			}
		}

		/**
		 * The cached token is cleared after it is returned, so calling next() twice without
		 * hasNext() gives null the second time.
		 */
		public String next() {
			try {
				return next;
			} finally {
				next = null;
			}
		}
	}

	public static void main(String[] args) throws Exception {
	}
}
