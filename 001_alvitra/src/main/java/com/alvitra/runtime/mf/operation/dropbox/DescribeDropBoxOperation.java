/*
 * Concrete describe-dropbox operation bound to RuntimeContext that passes false to its superclass
 * constructor.
 */
package com.alvitra.runtime.mf.operation.dropbox;

import com.alvitra.runtime.RuntimeContext;

/**
 * Describe DropBox component
 */
public class DescribeDropBoxOperation extends AbstractDescribeDropBoxOperation <RuntimeContext> {

    public DescribeDropBoxOperation() {
       super(false);
    }

}
