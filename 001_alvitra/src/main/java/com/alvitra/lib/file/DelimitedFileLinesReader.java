/*
 * Splits a byte stream into lines and tracks each line's byte offset, so lines can be decoded in a
 * chosen charset and re-read later. hasNext gathers one line's raw bytes, terminator included,
 * into currentBytes, and current, currentWithDelimiter and currentDelimiter decode slices of those
 * bytes. Without a custom lines delimiter, CR, LF and CR LF end a line; with one, a ring buffer
 * matches the delimiter sequence. Line breaks inside quoted fields are kept as data, and a quote
 * opens only at line start or after a fields delimiter. Bytes read too far are pushed back into
 * UnhandledCharacters and replayed by read, while resetMark stores an offset that the next read
 * seeks to.
 */
package com.alvitra.lib.file;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * FileLinesReader, that handles delimited by some delimiter lines.
 */
public class DelimitedFileLinesReader implements FileLinesReader {

    private InputStream inputStream;
    private char quoteSymbol=0;
    private char quoteEscapeSymbol=0;
    private String fieldsDelimiter = null;
    /**
     * Charset-encoded form of fieldsDelimiter, built lazily by currentBytesEndsWithDelimiter;
     * setFieldsDelimiter clears it so it is rebuilt after a change.
     */
    private byte[] fieldsDelimiterBytes = null;
    private boolean fieldsDelimiterContainsWhitespaces = false;
    /**
     * When non-null it replaces the CR/LF handling in both hasNext and skipWhitespaceLines.
     */
    private DelimitedOneRecordReader.DelimitedRecordLineFieldsReader.DelimiterRingBuffer linesDelimiter = null;
    private String charset;
    /**
     * When false, an unterminated last line at end of stream is not reported; hasNext keeps its
     * bytes and appends to them on the next call.
     */
    private boolean eofIsEndOFLine;
    /**
     * Offset of the next byte read will return; read increments it and each push back decrements
     * it, so replayed bytes are counted only once.
     */
    private long currentPosition = 0;
    private long currentStartPosition = 0;
    private int lastSkippedLines;
    private ByteArrayOutputStream currentBytes;
    /**
     * Number of terminator bytes at the end of currentBytes; it stays 0 when the line ended at end
     * of stream.
     */
    private int linesDelimiterSizeInBytes;
    private UnhandledCharacters lastUnhandledCharacters = new UnhandledCharacters();
    /**
     * Holds -1 when no seek is pending, otherwise the byte offset to move to on the next read. The
     * field starts at 0, so the first read resets the stream to its mark and skips 0 bytes.
     */
    private long resetMarker;
    /**
     * Set after an unquoted CR, so the next byte decides between a CR LF terminator and a lone CR.
     */
    private boolean wasCR = false;
    private boolean inQuotes = false;
    private boolean afterQuoteEscapeSymbol = false;
    /**
     * False while a line is left open at end of stream; hasNext then continues that line instead
     * of clearing currentBytes.
     */
    private boolean lastLineFinished = true;

    public DelimitedFileLinesReader(InputStream inputStream, String charset) {
        this(inputStream, charset, true);
    }

    public DelimitedFileLinesReader(InputStream inputStream, String charset, boolean eofIsEndOFLine) {
        this.inputStream = inputStream;
        // Marks the position where the stream was handed in, which resetIfNeeded returns to before
        // skipping forward to a stored offset.
        if (inputStream.markSupported()) {
            if (this.inputStream instanceof BufferedInputStream) {
                inputStream.mark(0);
            } else {
                inputStream.mark(-1);
            }
        }
        currentBytes = new ByteArrayOutputStream();
        linesDelimiterSizeInBytes = 0;
        this.charset = charset;
        this.eofIsEndOFLine = eofIsEndOFLine;
    }

    public void resetCurrentReads() {
        // Drops the buffered line, pushed-back bytes and quote state, and zeroes offsets without
        // touching the stream; setting resetMarker to -1 also cancels a pending seek.
        this.currentBytes = new ByteArrayOutputStream();
        this.linesDelimiterSizeInBytes = 0;
        this.currentPosition = 0;
        this.currentStartPosition = 0;
        this.lastUnhandledCharacters.reset();
        this.resetMarker = -1;
        this.lastLineFinished = true;
        this.wasCR = false;
        this.inQuotes = false;
        this.afterQuoteEscapeSymbol = false;
    }

    public char getQuoteSymbol() {
        return quoteSymbol;
    }

    public void setQuoteSymbol(char quoteSymbol) {
        this.quoteSymbol = quoteSymbol;
    }

    public char getQuoteEscapeSymbol() {
        return quoteEscapeSymbol;
    }

    public void setQuoteEscapeSymbol(char quoteEscapeSymbol) {
        this.quoteEscapeSymbol = quoteEscapeSymbol;
    }

    public String getFieldsDelimiter() {
        return fieldsDelimiter;
    }

    public void setFieldsDelimiter(String fieldsDelimiter) {
        this.fieldsDelimiter = fieldsDelimiter;
        this.fieldsDelimiterBytes = null;
        this.fieldsDelimiterContainsWhitespaces = false;
    }

    public void setLinesDelimiter(String linesDelimiter) {
        if (linesDelimiter!=null && linesDelimiter.length()>0) {
            this.linesDelimiter = new DelimitedOneRecordReader.DelimitedRecordLineFieldsReader.DelimiterRingBuffer(linesDelimiter);
        } else {
            this.linesDelimiter = null;
        }
    }

    public String getLinesDelimiter() {
        if (this.linesDelimiter==null) {
            return null;
        } else {
            return this.linesDelimiter.getDelimiter();
        }
    }

    public int getLastSkippedLines() {
        return lastSkippedLines;
    }

    public long getCurrentStartPositionInBytes() {
        return currentStartPosition;
    }

    public int getCurrentWithDelimiterLengthBytes() {
        return (int)(currentPosition-currentStartPosition);
    }

    public int getCurrentLengthBytes() {
        // For a line "ab\r\n" starting at offset 10, the position is 14, the length with delimiter
        // is 4 and without it is 2.
        return (int)(currentPosition-currentStartPosition - this.linesDelimiterSizeInBytes);
    }

    public boolean isLastLineFinished() {
        return lastLineFinished;
    }

    /**
     * Returns true when any bytes were gathered for the next line; with skipWhitespaces,
     * whitespace-only lines are consumed first and counted in lastSkippedLines.
     */
    public boolean hasNext(boolean skipWhitespaces) throws IOException {
        this.resetIfNeeded();
        if (this.lastLineFinished) {
            this.currentBytes.reset();
            this.linesDelimiterSizeInBytes = 0;
            if(skipWhitespaces) {
                skipWhitespaceLines();
            }
            wasCR = false;
            this.inQuotes = false;
            this.afterQuoteEscapeSymbol = false;
            // After whitespace lines are skipped, currentBytes already holds the next line's
            // indentation, so subtracting its size points the start offset at the indentation's
            // first byte.
            this.currentStartPosition = this.currentPosition - this.currentBytes.size();
        }
        int ich;
        for (;(ich=read()) != -1;) {
            // process afterQuoteEscapeSymbol
            if (this.afterQuoteEscapeSymbol) {
                this.afterQuoteEscapeSymbol = false;
                // An escaped quote is stored as data and does not toggle inQuotes.
                if (ich == this.quoteSymbol) {
                    currentBytes.write(ich);
                    continue;
                }
                // When escape and quote are the same symbol, a quote that is not followed by
                // another quote closed the field: for "a""b", the doubled quote stays data and the
                // final quote ends quoting when the next byte arrives.
                if (this.quoteSymbol == this.quoteEscapeSymbol) {
                    // if quoteEscapeSymbol wasn't quoteSymbol before, than     inQuotes = inQuotes;
                    this.inQuotes = false;
                }
            }
            // check delimiter and quotes
            boolean handledDelimiter = false;
            boolean writeChToCurrentBytes = false;

            // Outside quotes every byte goes into the ring buffer, and the line ends once the
            // buffer matches the delimiter; inside quotes bytes are only stored.
            if (this.linesDelimiter!=null) {
                writeChToCurrentBytes = true;
                if (!this.inQuotes) {
                    this.currentBytes.write(ich);
                    this.linesDelimiter.add(ich);
                    if (this.linesDelimiter.isDelimiter()) {
                        this.linesDelimiterSizeInBytes = this.linesDelimiter.length();
                        this.linesDelimiter.reset();
                        break;
                    }
                } else {
                    this.currentBytes.write(ich);
                }
            } else {
                // A CR does not end the line yet: reading goes on so that a following LF joins it
                // into one two-byte terminator.
                if (ich == '\r') {
                    handledDelimiter = true;
                    writeChToCurrentBytes = true;
                    if (!this.inQuotes) {
                        this.currentBytes.write(ich);
                        this.linesDelimiterSizeInBytes += 1;
                        wasCR = true;
                    } else {
                        this.currentBytes.write(ich);
                    }
                } else if (ich == '\n') {
                    handledDelimiter = true;
                    writeChToCurrentBytes = true;
                    if (!this.inQuotes) {
                        this.currentBytes.write(ich);
                        this.linesDelimiterSizeInBytes += 1;
                        break;
                    } else {
                        this.currentBytes.write(ich);
                    }
                } else {
                    writeChToCurrentBytes = false;
                    // A byte after an unquoted CR means the line ended with a lone CR; the byte is
                    // pushed back so it starts the next line.
                    if (wasCR) {
                        // store new date to next line lasUnhandledCharacter and stop current line
                        this.storeLastUnhandledCharacter(ich);
                        break;
                    }
                }
            }
            if (!handledDelimiter) {
                this.linesDelimiterSizeInBytes = 0;
                // An escape symbol inside quotes is checked before the quote test, so when both
                // symbols are equal the meaning of a quote is settled only by the byte after it.
                if (ich == this.quoteEscapeSymbol && this.inQuotes && FileDescriptor.isQuoteSymbolSet(this.quoteEscapeSymbol)) {
                    this.afterQuoteEscapeSymbol = true;
                } else {
                    if (ich == this.quoteSymbol && FileDescriptor.isQuoteSymbolSet(this.quoteSymbol)) {
                        // Inside quotes any quote closes the field, and with no fields delimiter
                        // every quote toggles.
                        if ( this.inQuotes || this.fieldsDelimiter==null || this.fieldsDelimiter.length() == 0) {
                            this.inQuotes = !this.inQuotes;
                        } else {
                            //check that this quotes are opening or closing - that they closing/opening field
                            if (currentBytesEndsWithDelimiter()) {
                                this.inQuotes = !this.inQuotes;
                            }
                        }
                    }
                }
                // Bytes from the custom-delimiter branch and CR/LF bytes were already stored
                // above.
                if (!writeChToCurrentBytes) {
                    this.currentBytes.write(ich);
                }
            }
        } // for
        // an unterminated line at end of stream is left unfinished unless EOF ends the line
        if ( ich == -1 && !eofIsEndOFLine && this.currentBytes.size() != 0 ) {
            this.lastLineFinished = false;
            return false;
        }
        this.lastLineFinished = true;
        // True even for an empty line, since its terminator bytes were gathered.
        return this.currentBytes.size()>0;
    }

    public String current() {
        // Null means nothing was read, "" means the line held only its terminator; otherwise the
        // text is decoded without the terminator.
        if (this.currentBytes.size()==0) {
            return null;
        } else if (this.currentBytes.size() == this.linesDelimiterSizeInBytes) {
            return "";
        }
        return toStringInternal(this.currentBytes, 0, this.currentBytes.size() - this.linesDelimiterSizeInBytes);
    }

    public String currentWithDelimiter() {
        if (this.currentBytes.size()==0) {
            return null;
        }
        return toStringInternal(this.currentBytes, 0, this.currentBytes.size());
    }

    public String currentDelimiter() {
        if (this.currentBytes.size()==0) {
            return null;
        }
        if (this.linesDelimiterSizeInBytes==0) {
            return "";
        }
        return toStringInternal(this.currentBytes, 
                this.currentBytes.size()-this.linesDelimiterSizeInBytes, this.linesDelimiterSizeInBytes);
    }

    private String toStringInternal(ByteArrayOutputStream bytes, final int off, final int len) {
        final String result[] = new String[1];
        try {
            // Relies on writeTo passing the whole buffer in one write(byte[],int,int) call, so the
            // bytes are decoded in place without toByteArray.
            bytes.writeTo(new OutputStream() {
                public void write(int b) throws IOException {
                }
                public void write(byte[] b, int off1, int len1) throws IOException {
                    result[0] = toStringInternal(b, off, len);
                }
            });
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return result[0];
    }

    private String toStringInternal(byte[] b, int off, int len) {
        try {
            // An unknown or failing charset falls back to the platform default instead of
            // throwing.
            if (this.charset!=null && this.charset.length()>0) {
                return new String(b, off, len, this.charset);
            }
            return new String(b, off, len);
        } catch(Exception ex) {
            return new String(b, off, len);
        }
    }

    public long resetMark(long position) throws IOException {
        // The seek is lazy: currentPosition changes now, but the stream only moves on the next
        // read. A position equal to the current one changes nothing.
        if (position != this.currentPosition) {
            this.resetMarker = position;
            this.currentPosition = position;
        }
        return position;
    }

    public long resetIfNeeded() throws IOException {
        if (this.resetMarker != -1) {
            this.inputStream.reset();
            this.currentPosition = 0;
            this.currentPosition = this.inputStream.skip(this.resetMarker);
            // currentPosition is set to the requested offset whatever count skip returns.
            this.currentPosition = resetMarker;
            this.currentStartPosition = 0;
            this.lastUnhandledCharacters.reset();
            this.resetMarker = -1;
            this.lastLineFinished = true;
            this.currentBytes.reset();
            this.linesDelimiterSizeInBytes = 0;
            wasCR = false;
            this.inQuotes = false;
            this.afterQuoteEscapeSymbol = false;
        }
        return currentPosition;
    }

    /**
     * Returns up to skipCount raw lines with their terminators, concatenated; blank lines count,
     * and it stops early at end of stream.
     */
    public String readHeaderLines(int skipCount) throws IOException {
        StringBuilder sb = new StringBuilder();
        while(skipCount-->0) {
            if (hasNext(false)) {
                sb.append(currentWithDelimiter());
            } else {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the number of whitespace-only lines consumed. The next line's leading whitespace is
     * left in currentBytes, and its first other byte is pushed back for hasNext.
     */
    private int skipWhitespaceLines() throws IOException {
        this.resetIfNeeded();
        this.lastSkippedLines = 0;
        // A local flag, separate from the wasCR field, used only for this scan.
        boolean wasCR = false;
        for (;;) {
            int ich = read();
            if (ich == -1) {
                break;
            }
            if (this.linesDelimiter != null) {
                this.linesDelimiter.add( (char) ich);
                if (this.linesDelimiter.isDelimiter()) {
                    this.lastSkippedLines += 1;
                    this.linesDelimiter.reset();
                    this.currentBytes.reset();
                    continue;
                } else if (this.linesDelimiter.length() != this.linesDelimiter.delimiterLength()) {
                    continue;
                }
                // With a full buffer and no match, the oldest character leaves it. Whitespace
                // joins the indentation; anything else stops the scan, and that character plus the
                // rest of the buffer are pushed back in order.
                ich = this.linesDelimiter.removeFirst();
                if (Character.isWhitespace(ich)) {
                        this.currentBytes.write(ich);
                } else {
                    this.lastUnhandledCharacters.add(ich);
                    while ((ich = this.linesDelimiter.removeFirst()) != -1) {
                        this.lastUnhandledCharacters.add(ich);
                    }
                    break;
                }
            } else {
                // CR LF counts as one skipped line; a lone CR is counted when the following byte
                // arrives.
                if ( ich == '\r') {
                    wasCR = true;
                } else if (ich=='\n') {
                    wasCR = false;
                    this.lastSkippedLines += 1;
                    this.currentBytes.reset();
                } else {
                    if (wasCR) {
                        wasCR = false;
                        this.lastSkippedLines += 1;
                        this.currentBytes.reset();
                    }
                    if (Character.isWhitespace(ich)) {
                        this.currentBytes.write(ich);
                    } else {
                        this.storeLastUnhandledCharacter(ich);
                        break;
                    }
                }
            }

        }
        return this.lastSkippedLines;
    }

    private int read() throws IOException {
        int result;
        this.resetIfNeeded();
        if (this.lastUnhandledCharacters.length()>0) {
            // Pushed-back bytes are replayed before new bytes are taken from the stream.
            result = this.lastUnhandledCharacters.removeFirst();
        } else {
            result = this.inputStream.read();
        }
        if (result != -1) {
            this.currentPosition++;
        }
        return result;
    }

    private void storeLastUnhandledCharacter(int ich) {
        this.lastUnhandledCharacters.add(ich);
    }

    /**
     * !!! Doesn't take in account quotes and quotes escaping.
     */
    private boolean currentBytesEndsWithDelimiter() {
        // Compares against the encoded delimiter bytes, ignoring whitespace at the end of
        // currentBytes unless that whitespace is part of the delimiter.
        if (this.fieldsDelimiter==null || this.fieldsDelimiter.length()==0) {
            return false;
        }
        try {
            if (this.fieldsDelimiterBytes==null) {
                if (this.charset!=null && this.charset.length()>0) {
                    this.fieldsDelimiterBytes = this.fieldsDelimiter.getBytes(this.charset);
                } else {
                    this.fieldsDelimiterBytes = this.fieldsDelimiter.getBytes();
                }
                this.fieldsDelimiterContainsWhitespaces = false;
                for (char ch : this.fieldsDelimiter.toCharArray()) {
                    if (Character.isWhitespace(ch)){
                        this.fieldsDelimiterContainsWhitespaces = true;
                    }
                }
            }
            final boolean result[] = new boolean[]{true};
            this.currentBytes.writeTo(new OutputStream() {
                public void write(int b) throws IOException {
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    // skip whitespaces from end of current bytes
                    int pos = len;
                    // Walks back over trailing whitespace but stops at a whitespace byte found in
                    // the delimiter, so with a tab delimiter "a\t" still matches.
                    for (;pos>0;pos--) {
                        byte bch = b[off+pos-1];
                        if (Character.isWhitespace(bch)) {
                            if (fieldsDelimiterContainsWhitespaces) {
                                // if whitespace is fields delimiter - process it
                                boolean stopMarker = false;
                                for (int j=0;j<fieldsDelimiterBytes.length;j++) {
                                    if (fieldsDelimiterBytes[j]==bch) {
                                        stopMarker = true;
                                        break;
                                    }
                                }
                                if (stopMarker) {
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    // Empty or all-whitespace content leaves the result true, which lets a quote
                    // at line start open a field.
                    if (pos==0){
                        return;
                    }
                    // The last fieldsDelimiterBytes.length bytes before the trailing whitespace
                    // must equal the delimiter; shorter content cannot end with it.
                    if (pos>=fieldsDelimiterBytes.length) {
                        for (int i = 0; i < fieldsDelimiterBytes.length; i++) {
                            if (b[off + pos - i - 1] != fieldsDelimiterBytes[fieldsDelimiterBytes.length - i - 1]) {
                                result[0] = false;
                                return;
                            }
                        }
                    } else {
                        result[0] = false;
                    }
                }
            });
            return result[0];
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * FIFO queue of pushed-back bytes: pos is the head index and length the count still queued.
     */
    private class UnhandledCharacters {
        private int[] unhandledCharacters;
        private int length = 0;
        private int pos = 0;
        UnhandledCharacters() {
        }
        void add(int ch) {
            if (this.unhandledCharacters==null) {
                this.unhandledCharacters = new int[1];
                this.unhandledCharacters[0] = ch;
                // Each push back un-counts a byte that read already counted; read counts it again
                // when it is replayed.
                currentPosition -= 1;
                this.length = 1;
            } else {
                // Reallocates to exactly pos+length+1 so the slot after the tail exists.
                if (this.pos+this.length<=this.unhandledCharacters.length) {
                    this.unhandledCharacters = Arrays.copyOf(this.unhandledCharacters, this.pos+this.length+1);
                }
                this.unhandledCharacters[this.pos+this.length] = ch;
                this.length++;
                currentPosition -= 1;
            }
        }
        int length() {
            return length;
        }
        public void reset() {
            this.length = 0;
            this.pos = 0;
        }
        public int removeFirst() {
            if (this.length==0) {
                return -1;
            }
            int result = unhandledCharacters[this.pos];
            this.pos += 1;
            this.length -= 1;
            if (this.length==0) {
                // Draining the queue resets the indices, so later adds reuse the array from index
                // 0.
                this.reset();
            }
            return result;
        }
    }
}
