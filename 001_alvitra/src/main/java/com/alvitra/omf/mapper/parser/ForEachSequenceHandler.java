/*
 * Sequence handler whose current element is assigned directly by ForEachStatement for each
 * iteration.
 */
package com.alvitra.omf.mapper.parser;

class ForEachSequenceHandler extends SequenceHandler {
    
    public ForEachSequenceHandler(Class<?> sequenceClass) {
        super(sequenceClass, null);
    }

    void setCurrent(Object current) {
        this.currentValue = current;
    }
}
