package com.alvitra.sdo.advisory;

/**
 * Indicates that a journal file table state change has occurred within a Journal adapter.
 */
public class JournalFileTableStateChangeAdvisory extends AdvisoryEvent {

    /**
     * Default advisory event ID.
     */
    public static final String EVENT_ID = "advisory.journal.file.table.StateChange";

    private String jftName;
    private String componentName;
    private JFTState state;
    private Exception exception;


    /**
     * Possible states of a file table.
     */
    public enum JFTState {
        /**
         * Compared with LFTState, this set has no SOURCE_FILE_ROTATED and no EXCEPTION.
         */
        STOPPED, STARTED, SUSPENDED, RESUMED, SOURCE_FILE_TRUNCATED, SOURCE_FILE_NOT_EXIST, SOURCE_FILE_EXIST
    }

    /**
     * Constructor.
     */
    public JournalFileTableStateChangeAdvisory() {
        this.eventId = EVENT_ID;
    }

    /**
     * @return journal file table name
     */
    public String getJftName() {
        return jftName;
    }

    /**
     * Sets journal file table name
     * @param jftName name of the journal file table
     * @return this event object.
     */
    public JournalFileTableStateChangeAdvisory setJftName(String jftName) {
        // Unlike the other advisories, these setters skip assertState and return this so calls can
        // be chained.
        this.jftName = jftName;
        return this;
    }

    /**
     * @return source adapter component name
     */
    public String getComponentName() {
        return componentName;
    }

    /**
     * Sets source adapter component name
     * @param componentName component name
     * @return this event object.
     */
    public JournalFileTableStateChangeAdvisory setComponentName(String componentName) {
        this.componentName = componentName;
        return this;
    }

    /**
     * @return state advisory
     */
    public JFTState getState() {
        return state;
    }

    /**
     * Set state advisory.
     * @param state the state to set
     * @return this event object.
     */
    public JournalFileTableStateChangeAdvisory setState(JFTState state) {
        this.state = state;
        return this;
    }

    /**
     * @return exception, null if there is no exception.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Sets exception that occurred during table processing.
     * @param exception exception that occurred during table processing
     * @return this event object.
     */
    public JournalFileTableStateChangeAdvisory setException(Exception exception) {
        // The exception is kept as given; it is null unless this setter is called.
        this.exception = exception;
        return this;
    }
}
