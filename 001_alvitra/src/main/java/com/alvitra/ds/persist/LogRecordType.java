package com.alvitra.ds.persist;

/**
 * The kinds of the records of a log, as its index file (LogFileIndex) keeps them.
 */
public enum LogRecordType {

    /** any statement not listed below, such as a SET DATASPACE of the script */
    OTHER(0),

    /** a change of the session or of its dataspace */
    SESSION(1),

    /** a DROP of an object */
    DROP_OBJECT(2),

    /** a CREATE of an object */
    CREATE(3),

    /** a LINK of a file table or a snapshot */
    LINK(4),

    /** an UNLINK of a file table or a snapshot */
    UNLINK(5),

    /** an inserted row */
    INSERT(6),

    /** a deleted row */
    DELETE(7),

    COMMIT(8),

    PREPARE_COMMIT(9),

    ROLLBACK(10);

    /** the code written in the index file */
    public final byte code;

    LogRecordType(int code) {
        this.code = (byte) code;
    }

    public static LogRecordType fromCode(int code) {

        for (LogRecordType type : values()) {
            if (type.code == code) {
                return type;
            }
        }

        return OTHER;
    }
}
