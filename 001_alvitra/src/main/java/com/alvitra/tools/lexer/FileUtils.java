/*
 * Text utilities that decode characters with a given charset (UTF-8 when null) and treat '\n' as
 * the only line terminator. Each operation is a chain of overloads: a File overload opens a
 * stream, a stream overload wraps it in a buffered InputStreamReader, and the reader overload does
 * the work through a 4096*1024-character buffer allocated per call. The operations count or
 * estimate characters and lines, copy a 1-based inclusive line range or find its character
 * offsets, and split content into slices of whole lines. Slices go to writers obtained from a
 * NextSliceOutputStreamProvider. All state is local to each call.
 */
package com.alvitra.tools.lexer;

import com.drew.lang.Charsets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class FileUtils
{
    /**
     * Result holder filled by getFileCharactersInfo; every setter returns this so calls can be
     * chained.
     */
    public static class FileCharactersInfo
    {
        private long charactersCount;
        private long linesCount;
        /**
         * Average characters per line, counting the terminating '\n'; stays 0 when no newline was
         * seen.
         */
        private long oneLineLengthCharacters;
        /**
         * Set only by the File overload, from File.length(), so it is a byte count and can differ
         * from charactersCount under multi-byte charsets.
         */
        private long bytesCount;
        /**
         * True when the line and character counts were extrapolated from a sample of leading lines
         * rather than counted.
         */
        private boolean approximate;

        public long getCharactersCount()
        {
            return charactersCount;
        }

        public FileCharactersInfo setCharactersCount(long charactersCount)
        {
            this.charactersCount = charactersCount;
            return this;
        }

        public long getLinesCount()
        {
            return linesCount;
        }

        public FileCharactersInfo setLinesCount(long linesCount)
        {
            this.linesCount = linesCount;
            return this;
        }

        public long getBytesCount()
        {
            return bytesCount;
        }

        public FileCharactersInfo setBytesCount(long bytesCount)
        {
            this.bytesCount = bytesCount;
            return this;
        }

        public long getOneLineLengthCharacters()
        {
            return oneLineLengthCharacters;
        }

        public FileCharactersInfo setOneLineLengthCharacters(long oneLineLengthCharacters)
        {
            this.oneLineLengthCharacters = oneLineLengthCharacters;
            return this;
        }

        public boolean isApproximate()
        {
            return approximate;
        }

        public FileCharactersInfo setApproximate(boolean approximate)
        {
            this.approximate = approximate;
            return this;
        }
    }

    /**
     * A lineCountToAnalyze of 0 selects the exact full scan.
     */
    public static FileCharactersInfo getFileCharactersInfo(File file, Charset charset) throws IOException
    {
        return getFileCharactersInfo(file, charset, 0);
    }

    /**
     * The file's byte length is passed as the size to extrapolate from, so an approximate result
     * reports that byte length as its character count.
     */
    public static FileCharactersInfo getFileCharactersInfo(File file, Charset charset, int lineCountToAnalyze)
            throws IOException
    {
        try
                (
                        FileInputStream inputStream = new FileInputStream(file);
                )
        {
            FileCharactersInfo info = getFileCharactersInfo(inputStream, charset, lineCountToAnalyze, file.length());
            info.setBytesCount(file.length());
            return info;
        }
    }

    public static FileCharactersInfo getFileCharactersInfo(InputStream inputStream, Charset charset) throws IOException
    {
        return getFileCharactersInfo(inputStream, charset, 0, 0);
    }

    public static FileCharactersInfo getFileCharactersInfo(InputStream inputStream, Charset charset,
                                                           long lineCountToAnalyze, long fileSizeBytes)
            throws IOException
    {
        if(charset == null)
            charset = Charsets.UTF_8;
        // Closing this reader at the end of the block also closes inputStream, so the caller's
        // stream is consumed and closed.
        try
                (
                        InputStreamReader inputStreamReader = new InputStreamReader(new BufferedInputStream(inputStream),
                                charset);
                )
        {
            return getFileCharactersInfo(inputStreamReader, lineCountToAnalyze, fileSizeBytes);
        }
    }

    public static FileCharactersInfo getFileCharactersInfo(InputStreamReader inputStreamReader) throws IOException
    {
        return getFileCharactersInfo(inputStreamReader, 0, 0);
    }

    /**
     * With lineCountToAnalyze 0 the whole input is counted; otherwise only that many lines are
     * read and fileSizeCharacters, used only in that case, is divided by the sampled average line
     * length.
     */
    public static FileCharactersInfo getFileCharactersInfo(InputStreamReader inputStreamReader,
                                                           long lineCountToAnalyze, long fileSizeCharacters)
            throws IOException
    {
        FileCharactersInfo info = new FileCharactersInfo();
        // 4096*1024 chars is 4,194,304 characters, about 8 MB, allocated on every call.
        final char characters[] = new char[4096*1024];
        if(lineCountToAnalyze == 0)
        {
            //Analyze whole file/stream
            int read = 0;
            // read returns -1 at end of input, ending the loop; characters after the last '\n'
            // count as characters but not as a line, so "ab\ncd" gives 5 characters and 1 line.
            while((read = inputStreamReader.read(characters, 0, characters.length)) > 0)
            {
                for(int i = 0; i < read; ++i)
                {
                    info.charactersCount+= 1;
                    if(characters[i] == '\n')
                        info.linesCount+= 1;
                }
            }

            // The guard avoids dividing by zero for input with no newline; "ab\ncd\n" gives 6 / 2
            // = 3.
            if(info.linesCount > 0)
                info.setOneLineLengthCharacters((int)(info.charactersCount / info.linesCount));

            info.setApproximate(false);
        }
        else
        {
            //Analyze only first lineCountToAnalyze lines
            int read = 0;
            long charsRead = 0;
            long linesRead = 0;
            // The break at the target line count leaves the rest of the chunk unscanned, and the
            // while condition then stops further reads.
            while(linesRead < lineCountToAnalyze && (read = inputStreamReader.read(characters, 0, characters.length)) > 0)
            {
                for(int i = 0; i < read; ++i)
                {
                    // The count includes the '\n' that completes the last sampled line, so
                    // charsRead is always at least linesRead.
                    charsRead+= 1;
                    if(characters[i] == '\n')
                    {
                        linesRead+= 1;
                        if(linesRead == lineCountToAnalyze)
                            break;
                    }
                }
            }

            // The sample is reported as exact only when no newline was found or the last read
            // value is 0; any other outcome is extrapolated.
            if(read == 0 || linesRead == 0)
            {
                info.setLinesCount(linesRead);
                info.setCharactersCount(charsRead);
                if(linesRead > 0)
                    info.setOneLineLengthCharacters(charsRead / linesRead);

                info.setApproximate(false);
            }
            else
            {
                // Example: 3 sampled lines in 30 characters give an average of 10, and a
                // fileSizeCharacters of 1000 then gives 100 lines and 1000 characters. The divisor
                // is at least 1 because every counted line includes its '\n'.
                info.setOneLineLengthCharacters(charsRead / linesRead);
                info.setLinesCount(fileSizeCharacters / info.getOneLineLengthCharacters());
                info.setCharactersCount(fileSizeCharacters);
                info.setApproximate(true);
            }
        }

        return info;
    }

    /**
     * Negative line numbers count back from the end and are resolved by a full counting pass, so
     * the file is then read twice.
     */
    public static void extractFilePart(File sourceFile, File targetFile, long startLine, long endLine, Charset charset)
            throws IOException
    {
        if(startLine >= 0 && endLine >= 0 && startLine < endLine)
            throw new IOException("Start line is less that end line.");

        if(startLine < 0 && endLine < 0 && startLine > endLine)
            throw new IOException("Start line is less that end line.");

        // Example: in a 10-line file startLine -3 becomes 7; the Math.abs checks keep the resolved
        // numbers from going below 0.
        if(startLine < 0 || endLine < 0)
        {
            //One of lines is negative.
            FileCharactersInfo fileInfo = getFileCharactersInfo(sourceFile, charset);
            if(Math.abs(startLine) > fileInfo.linesCount)
                throw new IOException("Start line is out of range. Start line: " + startLine + ", total lines count: " +
                        fileInfo.linesCount);

            if(Math.abs(endLine) > fileInfo.linesCount)
                throw new IOException("End line is out of range. End line: " + endLine + ", total lines count: " +
                        fileInfo.linesCount);

            if(startLine < 0)
                startLine = fileInfo.linesCount + startLine;
            if(endLine < 0)
                endLine = fileInfo.linesCount + endLine;
        }

        // FileOutputStream creates or truncates targetFile; both streams close after the copy.
        try
                (
                        FileInputStream inputStream = new FileInputStream(sourceFile);
                        FileOutputStream outputStream = new FileOutputStream(targetFile);
                )
        {
            extractFilePart(inputStream, outputStream, startLine, endLine, charset);
        }
    }

    /**
     * Negative line numbers are rejected here; only the File overload resolves them, by counting
     * lines first.
     */
    public static void extractFilePart(InputStream inputStream, OutputStream outputStream, long startLine, long endLine,
                                       Charset charset)
            throws IOException
    {
        if(startLine < 0)
            throw new IOException("Negative start line is not supported when input stream is provided.");
        if(endLine < 0)
            throw new IOException("Negative end line is not supported when input stream is provided.");

        if(charset == null)
            charset = Charsets.UTF_8;

        // Closing the writer flushes its buffered, encoded characters into outputStream before
        // closing it.
        try
                (
                        InputStreamReader inputStreamReader = new InputStreamReader(new BufferedInputStream(inputStream),
                                charset);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new BufferedOutputStream
                                (outputStream), charset);
                )
        {
            extractFilePart(inputStreamReader, outputStreamWriter, startLine, endLine);
        }
    }

    /**
     * This level neither flushes nor closes the writer, so the caller must, or buffered output can
     * be lost.
     */
    public static void extractFilePart(InputStreamReader inputStreamReader, OutputStreamWriter outputStreamWriter, long startLine, long endLine)
            throws IOException
    {
        if(startLine < 0)
            throw new IOException("Negative start line is not supported when input stream reader is provided.");
        if(endLine < 0)
            throw new IOException("Negative end line is not supported when input stream reader is provided.");

        // Lines are 1-based and inclusive; 0 as startLine means the first line, and 0 as endLine
        // means through the end of input.
        if(startLine == 0)
            startLine = 1;

        final char characters[] = new char[4096*1024];
        int read = 0;
        int currentLine = 1;
        // The outer condition is checked only between chunks, so reading stops at the first chunk
        // boundary after endLine; the check below filters characters inside a chunk.
        while((endLine == 0 || currentLine <= endLine) && (read = inputStreamReader.read(characters, 0, characters.length)) > 0)
        {
            for (int i = 0; i < read; ++i)
            {
                if(currentLine >= startLine && (endLine == 0 || currentLine <= endLine))
                    outputStreamWriter.write(characters[i]);

                if (characters[i] == '\n')
                    currentLine++;
            }
        }
    }

    /**
     * Returns character offsets, not byte offsets: the first character of startLine and the '\n'
     * ending endLine, with 1-based lines.
     */
    public static long[] getLinesOffset(File file, int startLine, int endLine, Charset charset) throws IOException
    {
        try
                (
                        FileInputStream inputStream = new FileInputStream(file);
                )
        {
            return getLinesOffset(inputStream, startLine, endLine, charset);
        }
    }

    public static long[] getLinesOffset(InputStream inputStream, int startLine, int endLine, Charset charset)
            throws IOException
    {
        if(charset == null)
            charset = Charsets.UTF_8;
        try
                (
                        InputStreamReader inputStreamReader = new InputStreamReader(new BufferedInputStream(inputStream),
                                charset);
                )
        {
            return getLinesOffset(inputStreamReader, startLine, endLine);
        }
    }

    public static long[] getLinesOffset(InputStreamReader inputStreamReader, int startLine, int endLine) throws IOException
    {
        final char characters[] = new char[4096*1024];
        int read = 0;
        int currentLine = 1;
        long currentOffset = 0;
        // Offset of the first character of the current line, advanced past each newline.
        long currentLineOffset = 0;
        long startLineOffset = -1;
        long endLineOffset = -1;
        while(endLineOffset == -1 && (read = inputStreamReader.read(characters, 0, characters.length)) > 0)
        {
            for(int i = 0; i < read; ++i)
            {
                // Assigned on every character of the start line with the same value; a start line
                // with no characters after the final newline is never reached and raises the
                // exception below.
                if(currentLine == startLine)
                    startLineOffset = currentLineOffset;

                if(characters[i] == '\n')
                {
                    currentLine++;
                    currentLineOffset = currentOffset + 1;
                    // currentLine - 1 is the line just ended; the break skips ++currentOffset, so
                    // currentOffset stays on the newline.
                    if(currentLine - 1 == endLine)
                    {
                        endLineOffset = currentOffset;
                        break;
                    }
                }

                ++currentOffset;
            }
        }

        if(startLineOffset == -1)
            throw new IOException("There is no line with specified startLine(" + startLine + ") index in the file.");

        // If input ends before endLine's newline, the range runs to the total number of characters
        // read.
        if(endLineOffset == -1)
            endLineOffset = currentOffset;

        return new long[]{startLineOffset, endLineOffset};
    }

    /**
     * Returned by sliceFile: slices counted, the line count learned from the first slice, and
     * every line seen including a preserved first line.
     */
    public static class SlicesInfo
    {
        private int sliceCount;
        private int linesPerSlice;
        private int totalLineCount;

        public int getSliceCount()
        {
            return sliceCount;
        }

        public SlicesInfo setSliceCount(int sliceCount)
        {
            this.sliceCount = sliceCount;
            return this;
        }

        public int getLinesPerSlice()
        {
            return linesPerSlice;
        }

        public SlicesInfo setLinesPerSlice(int linesPerSlice)
        {
            this.linesPerSlice = linesPerSlice;
            return this;
        }

        public int getTotalLineCount()
        {
            return totalLineCount;
        }

        public SlicesInfo setTotalLineCount(int totalLineCount)
        {
            this.totalLineCount = totalLineCount;
            return this;
        }
    }

    /**
     * sliceFile reaches the provider only through openNewFile, which calls
     * createNextSliceOutputStreamWriter with a 1-based slice number and the requested slice count.
     */
    public interface NextSliceOutputStreamProvider
    {
        String createSliceName(int sliceNumber, int maxSliceNumber) throws IOException;
        OutputStream createNextSliceOutputStream(int sliceNumber, int maxSliceNumber);
        OutputStreamWriter createNextSliceOutputStreamWriter(int sliceNumber, int maxSliceNumber) throws IOException;
    }

    /**
     * The file length in bytes becomes the size the slices are sized against.
     */
    public static SlicesInfo sliceFile(File sourceFile, Charset charset,
                                       NextSliceOutputStreamProvider nextSliceOutputStreamProvider,
                                       boolean preserveFirstLine, int numberOfSlices, int slicesToWrite)
            throws IOException
    {
        long sourceFileLength = sourceFile.length();
        try
                (
                        FileInputStream inputStream = new FileInputStream(sourceFile);
                )
        {
            return sliceFile(inputStream, sourceFileLength, charset, nextSliceOutputStreamProvider, preserveFirstLine, numberOfSlices, slicesToWrite);
        }
    }

    /**
     * Closing the wrapping reader also closes inputStream.
     */
    public static SlicesInfo sliceFile(InputStream inputStream, long sourceFileLength, Charset charset,
                                       NextSliceOutputStreamProvider nextSliceOutputStreamProvider,
                                       boolean preserveFirstLine, int numberOfSlices, int slicesToWrite)
            throws IOException
    {
        if(charset == null)
            charset = Charsets.UTF_8;
        try
                (
                        InputStreamReader inputStreamReader = new InputStreamReader(new BufferedInputStream(inputStream),
                                charset);
                )
        {
            return sliceFile(inputStreamReader, sourceFileLength, nextSliceOutputStreamProvider, preserveFirstLine, numberOfSlices, slicesToWrite);
        }
    }

    /**
     * Splits the content into about numberOfSlices slices made of whole lines.
     *
     * @return information about the written slices
     */
    public static SlicesInfo sliceFile(InputStreamReader inputStreamReader, long sourceFileLength,
                                       NextSliceOutputStreamProvider nextSliceOutputStreamProvider,
                                       boolean preserveFirstLine, int numberOfSlices, int slicesToWrite)
            throws IOException
    {
        // A slicesToWrite of 0 or -1 writes every slice; a positive value stops opening slices
        // once that many have been started.
        if(slicesToWrite < -1)
            throw new IllegalArgumentException("slicesToWrite should be greater than 0");

        if(numberOfSlices <= 0)
            throw new IllegalArgumentException("numberOfSlices should be greater than 0");

        String firstLine = "";
        final char characters[] = new char[4096*1024];
        int read = 0;
        int totalLinesCount = 0;
        // The header is the first line including its '\n'; it is written at the start of every
        // slice and counted once in totalLinesCount, and its newline must fall within the first
        // buffer.
        if(preserveFirstLine)
        {
            //Read first (size) characters to find new line index
            read = inputStreamReader.read(characters, 0, characters.length);
            if (read <= 0)
                throw new IOException("Source file is empty.");
            int newLineIndex = 0;
            for (; newLineIndex < read && characters[newLineIndex] != '\n'; ++newLineIndex)
            {
            }

            if(newLineIndex >= read)
                throw new IOException("There is no new line in the first " + characters.length +
                                            " characters of the file.");

            firstLine = new String(characters, 0, newLineIndex + 1);
            totalLinesCount++;
        }

        // Target size per slice, excluding the header; sourceFileLength 100, a 10-character header
        // and 3 slices give 30.
        int approximateSliceSizeCharacters = (int) ((sourceFileLength - firstLine.length()) / numberOfSlices);
        int offset = firstLine.length();
        int sliceCount = 0;
        int currentFileLinesCounter = 0;
        int currentFileCharactersCounter = 0;
        int startCharacterInChunk = offset;
        int linesPerSlice = 0;
        OutputStreamWriter currentFileOutputStreamWriter = null;
        // From here the unscanned characters sit at offset..offset+read, and startCharacterInChunk
        // marks where the pending line begins.
        read = read - offset;
        while((slicesToWrite <= 0 || sliceCount <= slicesToWrite) &&
                (offset < read || (read = inputStreamReader.read(characters, offset, characters.length - offset)) > 0))
        {
            for(int i = offset; i < read + offset; ++i)
            {
                // Only a '\n' triggers output, so characters after the last newline are never
                // written to a slice.
                if(characters[i] == '\n')
                {
                    //Line delimiter detected. Evaluate offset and length of the line accept it to current output file or
                    // rotate it.
                    totalLinesCount++;
                    int lineLength = i - startCharacterInChunk + 1;

                    if(linesPerSlice == 0)
                    {
                        //Lines per slice is not known yet: fill the first file up to the approximate slice size.
                        if(currentFileCharactersCounter + lineLength < approximateSliceSizeCharacters || currentFileLinesCounter == 0)
                        {
                            // The first writer opens lazily on the first complete line, so input
                            // with no newline after the header produces no slice.
                            if(currentFileOutputStreamWriter == null)
                            {
                                //Means it is a first file
                                sliceCount++;

                                currentFileOutputStreamWriter = openNewFile(nextSliceOutputStreamProvider, currentFileOutputStreamWriter, sliceCount, numberOfSlices);
                                currentFileOutputStreamWriter.write(firstLine);
                            }

                            //Put current line to the current file
                            currentFileOutputStreamWriter.write(characters, startCharacterInChunk, lineLength);

                            currentFileCharactersCounter+= lineLength;
                            currentFileLinesCounter++;

                            startCharacterInChunk+= lineLength;

                            if(currentFileCharactersCounter >= approximateSliceSizeCharacters && sliceCount == slicesToWrite)
                            {
                                //All desired slices are written.
                                break;
                            }
                        }
                        else
                        {
                            //Put current line to the next file
                            sliceCount++;
                            if (slicesToWrite > 0 && sliceCount > slicesToWrite)
                                break;

                            // openNewFile closes the previous slice's writer before this one is
                            // used.
                            currentFileOutputStreamWriter = openNewFile(nextSliceOutputStreamProvider, currentFileOutputStreamWriter, sliceCount, numberOfSlices);
                            currentFileOutputStreamWriter.write(firstLine);
                            currentFileOutputStreamWriter.write(characters, startCharacterInChunk, lineLength);

                            //Now we know how many lines needed to be per slice
                            linesPerSlice = currentFileLinesCounter;

                            //Reset current file's counters
                            currentFileCharactersCounter = lineLength;
                            currentFileLinesCounter = 1;

                            startCharacterInChunk+= lineLength;
                        }
                    }
                    else
                    {
                        int allowedFileSize = (sliceCount == numberOfSlices) ? Integer.MAX_VALUE : linesPerSlice;
                        if (currentFileLinesCounter < allowedFileSize)
                        {
                            //Put the current line into the current file
                            currentFileOutputStreamWriter.write(characters, startCharacterInChunk, lineLength);

                            currentFileCharactersCounter += lineLength;
                            currentFileLinesCounter++;

                            startCharacterInChunk += lineLength;

                            if (currentFileLinesCounter == linesPerSlice && sliceCount == slicesToWrite)
                                //All desired slices are written.
                                break;
                        }
                        else
                        {
                            //Put the current line to the next file
                            sliceCount++;
                            // Checked before openNewFile, so no writer is opened for a slice
                            // beyond slicesToWrite.
                            if(slicesToWrite > 0 && sliceCount > slicesToWrite)
                                //All desired slices are written.
                                break;

                            currentFileOutputStreamWriter = openNewFile(nextSliceOutputStreamProvider, currentFileOutputStreamWriter, sliceCount, numberOfSlices);
                            currentFileOutputStreamWriter.write(firstLine);
                            currentFileOutputStreamWriter.write(characters, startCharacterInChunk, lineLength);

                            //Reset current file's counters
                            currentFileCharactersCounter = lineLength;
                            currentFileLinesCounter = 1;

                            startCharacterInChunk += lineLength;
                        }
                    }
                }
            }

            // The partial last line moves to the front so the next read, placed at offset,
            // completes it. Example: 10 characters scanned with the last newline at index 6 leave
            // startCharacterInChunk at 7; three characters move to 0..2 and offset becomes 3.
            if(startCharacterInChunk < read + offset)
            {
                //There are some characters left in the input buffer moves them to the beginning of the input buffer.
                System.arraycopy(characters, startCharacterInChunk, characters, 0,
                        read + offset - startCharacterInChunk);
                offset = read + offset - startCharacterInChunk;
                read = offset;
                startCharacterInChunk = 0;
            }
            else
            {
                // The whole chunk was consumed, so the next read fills the buffer from index 0.
                startCharacterInChunk = offset = read = 0;
            }
        }

        // Only the last writer is closed here; earlier ones were closed by openNewFile when the
        // next slice opened.
        if(currentFileOutputStreamWriter != null)
            currentFileOutputStreamWriter.close();

        SlicesInfo slicesInfo = new SlicesInfo();
        slicesInfo.sliceCount = sliceCount;
        slicesInfo.linesPerSlice = linesPerSlice;
        slicesInfo.totalLineCount = totalLinesCount;
        return slicesInfo;
    }

    /**
     * Closing, and thereby flushing, the previous writer before requesting the next keeps at most
     * one slice writer from this method open at a time.
     */
    private static OutputStreamWriter openNewFile(NextSliceOutputStreamProvider nextSliceOutputStreamProvider,
                                                  OutputStreamWriter currentFileOutputStreamWriter, int currentSlice, int maxSlices)
            throws IOException
    {
        if(currentFileOutputStreamWriter != null)
            currentFileOutputStreamWriter.close();
        return nextSliceOutputStreamProvider.createNextSliceOutputStreamWriter(currentSlice, maxSlices);
    }

    /**
     * Splits a text file into 3 slices, repeating its first line in each, with slicesToWrite 0 so
     * that every slice is written.
     */
    public static void main(String args[]) throws IOException
    {
        final File sourceFile = new File("/Users/user/projects/build/testfile.txt");

        NextSliceOutputStreamProvider provider = new NextSliceOutputStreamProvider() {
            @Override
            public String createSliceName(int sliceNumber, int maxSliceNumber) throws IOException
            {
                // Example: for "data.csv" and maxSliceNumber 12, slice 3 becomes "data_03.csv" in
                // the source directory; a name whose only dot is at index 0 keeps its whole name
                // and gets no extension split off.
                String directory = sourceFile.getParent();
                String filename = sourceFile.getName();
                String extension = "";
                int dotPos = filename.lastIndexOf(".");
                if(dotPos > 0)
                {
                    extension = filename.substring(dotPos);
                    filename = filename.substring(0, dotPos);
                }
                // Digit count of maxSliceNumber: log10(3) is about 0.48, truncated to 0, plus 1
                // gives 1 digit, while 12 gives 2.
                int zeroCount = (int) Math.log10(maxSliceNumber) + 1;
                return directory + "/" + filename + "_" + String.format("%0" + zeroCount + "d", sliceNumber) + extension;
            }

            @Override
            public OutputStream createNextSliceOutputStream(int sliceNumber, int maxSliceNumber)
            {
                return null;
            }

            @Override
            public OutputStreamWriter createNextSliceOutputStreamWriter(int sliceNumber, int maxSliceNumber)
                    throws IOException
            {
                // OutputStreamWriter without a charset encodes with the platform default,
                // independent of the charset used to decode the source.
                return new OutputStreamWriter(new FileOutputStream(new File(createSliceName(sliceNumber, maxSliceNumber))));
            }
        };

        // A null charset makes sliceFile decode the source as UTF-8.
        FileUtils.sliceFile(sourceFile, null, provider, true, 3, 0);
    }
}
