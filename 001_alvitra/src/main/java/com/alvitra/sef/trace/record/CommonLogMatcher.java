package com.alvitra.sef.trace.record;

import java.util.HashMap;
import java.util.Map;

/**
 * log matcher creating maps of values for a given log file
 */
public class CommonLogMatcher extends AbstractLogMatcher<Map<String, Object>> {

    public final static String LINE_NAME = "line"; // not a pattern, just regular name
    public final static String OFFSET_NAME = "offset"; // not a pattern, just regular name

    public CommonLogMatcher(LogRecordMatcher logRecordMatcher) {
        super(logRecordMatcher);
    }

    /**
     * Always fills "line" and "offset". Parsed fragments are only added when the first line
     * matched, and a fragment named like these keys would overwrite them.
     */
    @Override
    protected Map<String, Object> doCreateLogRecord(LogRecordMatcher logRecordMatcher, AbstractLogMatcher.LogLinePair logLinePair) {
        Map<String, Object> mapLogRecord = new HashMap<>();

        mapLogRecord.put(LINE_NAME, logLinePair.logLineBuilder.toString());
        mapLogRecord.put(OFFSET_NAME, logLinePair.offset);
        if (logLinePair.matcher != null) {
            // have a match, adding all to map
            for (FragmentParser parser : logRecordMatcher.listFragmentParsers()) {
                String valueString = logRecordMatcher.getStringValueFor(logLinePair.matcher, parser);
                mapLogRecord.put(parser.getName(), parser.parse(valueString));
            }
        }
        return mapLogRecord;
    }
}
