package com.alvitra.runtime.mf.operation.edl.javadoc;

import com.alvitra.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Creates docs without any leading spaces, comment delimiters and star symbols.
 */
public class JavaDocTextFormatter {
    private BufferedReader reader;
    private boolean insideComment = false;

    private StringBuilder result;

    public JavaDocTextFormatter() {
    }


    public String format(String javaDoc) {
        reader = new BufferedReader(new StringReader(javaDoc));

        result = new StringBuilder();
        insideComment = false;

        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (insideComment) {
                    formatLineInsideComment(line);
                } else {
                    formatLineOutsideComment(line);
                }
            }

        } catch (IOException exception) {
            Trace.logException(this, exception, false);
        }


        return result.toString();
    }

    private void formatLineInsideComment(String line) {
        formatLineInsideComment(line, 0, true);
    }


    private void formatLineInsideComment(String line, int index, boolean printEmptyLine) {
        //skips spaces from the beginning of line, i.e.
        //       *    some text
        //need to increase index to the position after the leading spaces
        int afterSpaces = skipSpaces(line, index);
        if (afterSpaces == line.length() && printEmptyLine) {
            //line contains spaces only
            result.append(line).append("\n");
            return;
        }
        //skip leading star signs
        if(line.charAt(afterSpaces) == '*') {
            index = skipChars(line, afterSpaces, "*");
        }
        if(index == line.length() && printEmptyLine) {
            //just empty line
            result.append("\n");
            return;
        }
        //look for the end of comment
        int endCommentIndex = line.indexOf("*/", index > 0 ? index - 1 : index);
        if (endCommentIndex == -1) {
            //we do not have end of comment. just do the same
            result.append(line.substring(index)).append("\n");
            return;
        }

        //we skip characters before end comment if they are stars
        //and do not append result with such characters
        //for example - **** */  - will be formatted as empty string
        //and ends with */ - will be formatted as "ends with"
        int startEndCommentIndex = endCommentIndex;
        //we also need to leave one char so we skip any star till which will be */ sequence
        //and will not skip any previous char from the comment sequence
        while (startEndCommentIndex - 1 > index && line.charAt(startEndCommentIndex - 1) == '*') {
            startEndCommentIndex--;
        }
        if(index < startEndCommentIndex) {
            //there is a text before comment end
            //print text before comment end as is
            String data = line.substring(index, startEndCommentIndex);
            if(data.trim().length() > 0) {
                result.append(data).append("\n");
            }
        }
        //we are no longer in the comment
        insideComment = false;

        index = endCommentIndex + 2; //index is now after the end of comment sequence

        if (index <= line.length() && printEmptyLine) {
            //we should print something after comment end
            String data = line.substring(index);
            data = data.trim();
            if (data.length() > 0) {
                result.append(data).append("\n");
            }
        }
    }

    private void formatLineOutsideComment(String line) {
        int index = skipSpaces(line, 0);
        if (index == line.length()) {
            result.append(line).append("\n");
            return;
        }

        int openCommentIndex = line.indexOf("/**", index);
        if (openCommentIndex == -1) {
            //we do not have start of comment. just do the same
            result.append(line).append("\n");
            return;
        }

        index = openCommentIndex + 3; //index is now after the start of comment sequence

        //we are inside comment now
        insideComment = true;
        //start of comment - often /** is followed by text
        //which should be placed in the beginning of comment, and not as "/**" sequence.
        //        /** text
        //should be
        //        text
        index = skipChars(line, index - 1, "*");

        if (index == line.length()) {
            return;
        }
        //we are following with symbol inside comment
        formatLineInsideComment(line, index - 1, false);
    }

    /**
     * Skips all spaces in analyzed string starting from position index.
     *
     * @param line    String to analyze.
     * @param index   Start position in string.
     * @return        Position index of first symbol in the string, which is not space and starts from index specified.
     */
    private int skipSpaces(String line, int index) {
        return skipChars(line, index, " \n\t\r");
    }

    /**
     * Skips all characters from passed character sequence from position in string starting from index.
     *
     * @param line    String to analyze.
     * @param index   Start position in string.
     * @param chars   Characters to skip.
     * @return        Position index of first symbol in the string, which is not from passed character sequence and starts from index specified.
     */
    private int skipChars(String line, int index, String chars) {
        for (; index < line.length(); index++) {
            if (chars.indexOf(line.charAt(index)) == -1) {
                return index;
            }
        }
        return index;
    }

}
