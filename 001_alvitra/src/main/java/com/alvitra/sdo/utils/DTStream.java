package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stream definition holding database-side and file-side settings; string fields start empty rather
 * than null.
 */
public class DTStream extends CloneableDataObject {

    /**
     * Not final, so any code can reassign this namespace at runtime.
     */
    public static String DTSTREAM_NAMESPACE = "/streams";

    /**
     * The constant name and its value differ; lookups in the trigger map must use the value.
     */
    public static final String INSERT_TRIGGER = "CREATE_TRIGGER";
    public static final String UPDATE_TRIGGER = "UPDATE_TRIGGER";
    public static final String DELETE_TRIGGER = "DELETE_TRIGGER";

    //database fields
    private String streamName = "";
    private String serverType = "";
    private String serverVersion = "";
    private String tspace = "";
    private String virtServer = "";
    private String extTable = "";
    private String virtCollection = "";
    /**
     * Keyed by trigger type, such as the constants above, with the procedure name as value.
     */
    private HashMap<String,String> eventSourceTriggers = new HashMap<>();//trigger to procedure name mapping

    //file fields
    private String fspace = "";       //file space
    private String jftName = "";    //name of the JFT object
    private String fileDescriptor = "";
    private String sourceFilePath = "";
    private String proxyFilePath = "";
    private boolean notCreate = false;
    private boolean initFile = false;
    /**
     * Default of 500; no unit or range is enforced by the setter.
     */
    private long readInterval = 500;
    /**
     * Unlike the trigger map, these two maps have no null guard in their accessors.
     */
    private HashMap<String,String> jftFormatting = new HashMap<>();
    private HashMap<String,String> jftMapping = new HashMap<>();
    private ArrayList<Field> extTableFields = new ArrayList<>();

    private String dbScript = "";

    private boolean preserveNewLine = false;

    /**
     * @return the streamName
     */
    public String getStreamName() {
        return streamName;
    }

    /**
     * @param streamName the streamName to set
     */
    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    /**
     * @return the serverType
     */
    public String getServerType() {
        return serverType;
    }

    /**
     * @param serverType the serverType to set
     */
    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    /**
     * @return the serverVersion
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * @param serverVersion the serverVersion to set
     */
    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * @return the tspace
     */
    public String getTspace() {
        return tspace;
    }

    /**
     * @param tspace the tspace to set
     */
    public void setTspace(String tspace) {
        this.tspace = tspace;
    }

    /**
     * @return the virtServer
     */
    public String getVirtServer() {
        return virtServer;
    }

    /**
     * @param virtServer the virtServer to set
     */
    public void setVirtServer(String virtServer) {
        this.virtServer = virtServer;
    }

    /**
     * @return the extTable
     */
    public String getExtTable() {
        return extTable;
    }

    /**
     * @param extTable the extTable to set
     */
    public void setExtTable(String extTable) {
        this.extTable = extTable;
    }

    /**
     * @return the virtCollection
     */
    public String getVirtCollection() {
        return virtCollection;
    }

    /**
     * @param virtCollection the virtCollection to set
     */
    public void setVirtCollection(String virtCollection) {
        this.virtCollection = virtCollection;
    }

    /**
     * Recreates the map if it was left null, for instance by a deserializer that skipped the
     * initializer.
     */
    public String getEventSourceTrigger(String type){
        if(eventSourceTriggers==null)
            eventSourceTriggers = new HashMap<>();
        return eventSourceTriggers.get(type);
    }

    public void putEventSourceTrigger(String type, String name){
        if(eventSourceTriggers==null)
            eventSourceTriggers = new HashMap<>();
        eventSourceTriggers.put(type,name);
    }

    /**
     * Does not allocate a map when null, so it is a pure check.
     */
    public boolean hasTriggers(){
        return eventSourceTriggers != null && !eventSourceTriggers.isEmpty();
    }

    /**
     * @return the fspace
     */
    public String getFspace() {
        return fspace;
    }

    /**
     * @param fspace the fspace to set
     */
    public void setFspace(String fspace) {
        this.fspace = fspace;
    }

    /**
     * @return the jftName
     */
    public String getJftName() {
        return jftName;
    }

    /**
     * @param jftName the jftName to set
     */
    public void setJftName(String jftName) {
        this.jftName = jftName;
    }

    /**
     * @return the fileDescriptor
     */
    public String getFileDescriptor() {
        return fileDescriptor;
    }

    /**
     * @param fileDescriptor the fileDescriptor to set
     */
    public void setFileDescriptor(String fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    /**
     * @return the sourceFilePath
     */
    public String getSourceFilePath() {
        return sourceFilePath;
    }

    /**
     * @param sourceFilePath the sourceFilePath to set
     */
    public void setSourceFilePath(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

    public String getProxyFilePath() {
        return proxyFilePath;
    }

    public void setProxyFilePath(String proxyFilePath) {
        this.proxyFilePath = proxyFilePath;
    }

    /**
     * @return the notCreate
     */
    public boolean isNotCreate() {
        return notCreate;
    }

    /**
     * @param notCreate the notCreate to set
     */
    public void setNotCreate(boolean notCreate) {
        this.notCreate = notCreate;
    }

    public boolean isInitFile() {
        return initFile;
    }

    public void setInitFile(boolean initFile) {
        this.initFile = initFile;
    }

    /**
     * @return the readInterval
     */
    public long getReadInterval() {
        return readInterval;
    }

    /**
     * @param readInterval the readInterval to set
     */
    public void setReadInterval(long readInterval) {
        this.readInterval = readInterval;
    }

    public String getFormatting(String key){
        return jftFormatting.get(key);
    }

    public void putFormatting(String key, String value){
        jftFormatting.put(key,value);
    }

    public String getMapping(String key){
        return jftMapping.get(key);
    }

    public void putMapping(String key, String value){
        jftMapping.put(key,value);
    }

    /**
     * Returns the live list; edits change this stream's fields.
     */
    public ArrayList<Field> getExtTableFields() {
        return extTableFields;
    }

    public void setExtTableFields(ArrayList<Field> extTableFields) {
        this.extTableFields = extTableFields;
    }

    /**
     * @param dbScript the dbScript to set
     */
    public void setDbScript(String dbScript) {
        this.dbScript = dbScript;
    }

    /**
     * @return the dbScript
     */
    public String getDbScript() {
        return dbScript;
    }

    public boolean isPreserveNewLine() {
        return preserveNewLine;
    }

    public void setPreserveNewLine(boolean preserveNewLine) {
        this.preserveNewLine = preserveNewLine;
    }

    @Override
    public DTStream clone(){
        return (DTStream) super.clone();
    }

    /**
     * External table column; precision and scale are stored as given with no checks.
     */
    public static class Field{
        public String name;
        public String type;
        public int precision;
        public int scale;

        public Field(String name, String type, int precision, int scale){
            this.name = name;
            this.type = type;
            this.precision = precision;
            this.scale = scale;
        }
    }

}
