/*
 * Completes file paths by passing the text to an SLFileUtils that its factory creates for the
 * session. Any exception is logged at debug level and turned into null, the same result as no
 * completion.
 */
package com.alvitra.ds.parser.completion;

import com.alvitra.Trace;
import com.alvitra.ds.session.Session;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps SLFileUtils file completion
 *
 */
public class SLFilePathCompleter implements PrefixCompleter {

    private Session session;

    public SLFilePathCompleter(Session session) {
        this.session = session;
    }

    @Override
    public DSLCompletion complete(String script) {
        try {
            // Leading single quotes are dropped first, so 'dir/fi and dir/fi complete the same
            // path.
            script = StringUtils.stripStart(script, "'");
            SLFileUtilsFactory factory = new SLFileUtilsFactory();
            return ((SLFileUtils) factory.create(session, script)).complete();
        }
        catch (Exception e){
            Trace.logDebug(this, "Execution complete request failed. Cause: {}", e.getMessage());
        }
        return null;
    }

}
