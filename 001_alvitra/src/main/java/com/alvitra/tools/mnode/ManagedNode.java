/*
 * Describes one node run by the management node. Configuration fields hold directories, Java
 * launch settings, logging, flags and start timing. The transient fields track the current
 * operation, state, OS process, pid and attach/detach times, and Java serialization skips them.
 * ManagedNodes keeps these objects in an ordered table keyed by name. setDefaults fills
 * configuration fields left null, and toString renders most fields as aligned "key = value" lines.
 * Accessors are package-private, so only this package can read or change a node.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.container.Container;

public class ManagedNode extends CloneableDataObject {

    /**
     * This is the key used by ManagedNodes for lookup and duplicate rejection. getNodeIndex calls
     * equals on it, so a stored node must have a non-null name.
     */
    private String            name;

    private String            dir;
    private String            ddx;

    private String            execDir;
    private String            javaCfg;
    private String            javaArgs;
    private String            javaHome;

    private String            log;
    /**
     * Wrapper types can hold null when a setter is given null. setDefaults turns such a null back
     * into false, as it does for debug and autoStart.
     */
    private Boolean           logBroadcast  = false;

    private Boolean           debug         = false;

    private String            admin;
    private String            checkedOutBy;

    private Boolean           autoStart     = false;
    /**
     * Initial values match DEFAULT_DELAY_BEFORE_START (1) and DEFAULT_START_TIMEOUT (180L).
     * setDefaults reapplies those constants when a field is null.
     */
    private Integer           delayBeforeStart = 1;
    private Long              startTimeout  = 180L;

    /**
     * A fresh node is idle (NONE) and STOPPED.
     */
    transient Operation       currentOperation = Operation.NONE;
    transient State           state = State.STOPPED;
    transient Process         process;
    /**
     * A value of -1 means no process id is known. The attach and detach times use -1 to mean the
     * event has not happened.
     */
    transient int             pid    = -1;
    transient long            lastAttachTime = -1;
    transient long            lastDetachTime = -1;

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getDir() {
        return dir;
    }

    void setDir(String dir) {
        this.dir = dir;
    }

    String getDdx() {
        return ddx;
    }

    void setDdx(String ddx) {
        this.ddx = ddx;
    }

    String getExecDir() {
        return execDir;
    }

    void setExecDir(String execDir) {
        this.execDir = execDir;
    }

    String getJavaCfg() {
        return javaCfg;
    }

    void setJavaCfg(String javaCfg) {
        this.javaCfg = javaCfg;
    }

    String getJavaArgs() {
        return javaArgs;
    }

    void setJavaArgs(String javaArgs) {
        this.javaArgs = javaArgs;
    }

    String getJavaHome() {
        return javaHome;
    }

    void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    String getLog() {
        return log;
    }

    void setLog(String log) {
        this.log = log;
    }

    Boolean isLogBroadcast() {
        return logBroadcast;
    }

    void setLogBroadcast(Boolean logBroadcast) {
        this.logBroadcast = logBroadcast;
    }

    Boolean isDebug() {
        return debug;
    }

    void setDebug(Boolean debug) {
        this.debug = debug;
    }

    String getCheckedOutBy() {
        return checkedOutBy;
    }

    void setCheckedOutBy(String checkedOutBy) {
        this.checkedOutBy = checkedOutBy;
    }

    Boolean isAutoStart() {
        return autoStart;
    }

    void setAutoStart(Boolean autoStart) {
        this.autoStart = autoStart;
    }

    String getAdmin() {
        return admin;
    }

    void setAdmin(String admin) {
        this.admin = admin;
    }

    Integer getDelayBeforeStart() {
        return delayBeforeStart;
    }

    void setDelayBeforeStart(Integer delayBeforeStart) {
        this.delayBeforeStart = delayBeforeStart;
    }

    Long getStartTimeout() {
        return startTimeout;
    }

    void setStartTimeout(Long startTimeout) {
        this.startTimeout = startTimeout;
    }

    State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    /**
     * Only RUNNING counts. DETACHED, SUSPECT and STOPPED all return false.
     */
    boolean isRunning() {
        return state == State.RUNNING;
    }

    /**
     * A null operation is treated as NONE. CHECKOUT counts as in progress here.
     */
    boolean isOperationInProgress() {
        return (currentOperation != null && currentOperation != Operation.NONE);
    }

    /**
     * Narrower than isOperationInProgress: a CHECKOUT in progress returns false here.
     */
    boolean isStartOrStopOperationInProgress() {
        return (currentOperation != null && (currentOperation == Operation.START || currentOperation == Operation.STOP));
    }

    Process getProcess() {
        return process;
    }

    void setPid(int pid) {
        this.pid = pid;
    }

    int getPid() {
        return pid;
    }

    void setProcess(Process process) {
        this.process = process;
    }

    long getLastAttachTime() {
        return lastAttachTime;
    }

    void setLastAttachTime(long lastAttachTime) {
        this.lastAttachTime = lastAttachTime;
    }

    long getLastDetachTime() {
        return lastDetachTime;
    }

    void setLastDetachTime(long lastDetachTime) {
        this.lastDetachTime = lastDetachTime;
    }

    /**
     * Only null fields are replaced, and fields such as dir, ddx and javaHome are never defaulted.
     * The log default is derived from name, so name must already be set, or the filename is built
     * from null.
     */
    void setDefaults() {
        if (log == null)
            log             = Container.getDefaultLogFilename(name);
        if (logBroadcast == null)
            logBroadcast    = false;
        if (debug == null)
            debug           = false;
        if (autoStart == null)
            autoStart       = false;
        if (delayBeforeStart == null)
            delayBeforeStart = DEFAULT_DELAY_BEFORE_START;
        if (startTimeout == null)
            startTimeout     = DEFAULT_START_TIMEOUT;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("name           = ").append(name).      append("\n");
        sb.append("workDir        = ").append(dir).       append("\n");

        sb.append("javaCfgFile    = ").append(javaCfg).  append("\n");
        sb.append("javaArgs       = ").append(javaArgs).  append("\n");
        sb.append("javaHomeDir    = ").append(javaHome).  append("\n");

        sb.append("ddxDir         = ").append(ddx).       append("\n");
        sb.append("log            = ").append(log).       append("\n");
        sb.append("logBroadcast   = ").append(logBroadcast).append("\n");
        sb.append("debug          = ").append(debug).     append("\n");
        sb.append("admin          = ").append(admin).     append("\n");
        sb.append("checkedOutBy   = ").append(checkedOutBy).append("\n");

        sb.append("autostart      = ").append(autoStart).append("\n");
        sb.append("delay          = ").append(delayBeforeStart).append("\n");
        sb.append("timeout        = ").append(startTimeout).append("\n");
        sb.append("state          = ").append(state).     append("\n");

        sb.append("lastAttachTime = ").append(lastAttachTime).append("\n");
        sb.append("lastDetachTime = ").append(lastDetachTime);

        return sb.toString();
    }

    /**
     * Public because ManagedNodeStateAdvisory exposes it outside the package.
     */
    public enum State {
        RUNNING(),
        DETACHED(),
        STOPPED(),
        SUSPECT();
    }

    /**
     * NONE marks an idle node. START and STOP are the ones isStartOrStopOperationInProgress
     * checks.
     */
    enum Operation {
        START(),
        STOP(),
        CHECKOUT(),
        NONE();
    }

    private static final int DEFAULT_DELAY_BEFORE_START = 1;
    private static final long DEFAULT_START_TIMEOUT = 180L;
}
