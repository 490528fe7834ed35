package com.alvitra.sdo.advisory;

/** ***********************************************************************************
 * Indicates that an log file table state change has occurred within a Logfile adapter.
 *************************************************************************************/
public class LogFileTableStateChangeAdvisory extends AdvisoryEvent {

    /** *******************************************************************************
     * Default advisory event ID.
     **********************************************************************************/
    public static final String EVENT_ID = "advisory.log.file.table.StateChange";

    private String lftName;
    private String componentName;
    private LFTState state;
    private Exception exception;

    /**
     * Unlike the other fields, filename has a void setter and cannot be chained.
     */
    private String filename;


    /** *******************************************************************************
     * Possible states of a file table.
     **********************************************************************************/
    public enum LFTState {
        STOPPED,
        STARTED,
        SUSPENDED,
        RESUMED,
        SOURCE_FILE_ROTATED,
        SOURCE_FILE_TRUNCATED,
        SOURCE_FILE_NOT_EXIST,
        SOURCE_FILE_EXIST,
        /**
         * EXCEPTION is a state in its own right; the exception object is set separately through
         * setException.
         */
        EXCEPTION
    }


    /** *******************************************************************************
     * Constructor.
     **********************************************************************************/
    public LogFileTableStateChangeAdvisory()
    {
        this.eventId = EVENT_ID;
    }


    /** *******************************************************************************
     * @return source adapter name
     **********************************************************************************/
    public String getLftName() {
        return lftName;
    }

    /** *******************************************************************************
     * Sets source adapter name
     * @param lftName name of the adapter
     * @return this event object.
     **********************************************************************************/
    public LogFileTableStateChangeAdvisory setLftName(String lftName) {
        // Like the other chainable setters here, it does not call assertState.
        this.lftName = lftName;
        return this;
    }


    /** *******************************************************************************
     * @return source adapter component name
     **********************************************************************************/
    public String getComponentName() {
        return componentName;
    }

    /** *******************************************************************************
     * Sets source adapter component name
     * @param componentName component name
     * @return this event object.
     **********************************************************************************/
    public LogFileTableStateChangeAdvisory setComponentName(String componentName) {
        this.componentName = componentName;
        return this;
    }

    /** *******************************************************************************
     * @return state advisory
     **********************************************************************************/
    public LFTState getState() {
        return state;
    }

    /** *******************************************************************************
     * Set state advisory.
     * @param state the state to set
     * @return this event object.
     **********************************************************************************/
    public LogFileTableStateChangeAdvisory setState(LFTState state) {
        this.state = state;
        return this;
    }

    /** *******************************************************************************
     * @return exception, null if there is no exception.
     **********************************************************************************/
    public Exception getException() {
        return exception;
    }

    /** *******************************************************************************
     * Sets exception that occured during table processing.
     * @param exception exception that occured during table processing
     * @return this event object.
     **********************************************************************************/
    public LogFileTableStateChangeAdvisory setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    /** *******************************************************************************
     * Filename associated with this event.
     * @return filename
     **********************************************************************************/
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        // Returns nothing and skips assertState.
        this.filename = filename;
    }
}
