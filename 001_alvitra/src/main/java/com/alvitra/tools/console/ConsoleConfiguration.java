/*
 * Holds the console's persisted user settings (colors, delimiter, reply timeout, reconnection,
 * discovery and the command history) as one process-wide instance that is read from and written to
 * a profile file in the user's home directory through an XSerializer. Either initializeDefault or
 * initializeFromFile must run first: instance() throws until then, and a second initialization
 * throws as well. Every setter stamps lastUpdateTime but does not write anything. saveToFile
 * writes only when that stamp, or the command history's own update time, is newer than the last
 * successful save. After a load, initializeParameters refills any fields that came back null with
 * the defaults and saves if it changed one.
 */
package com.alvitra.tools.console;

import com.alvitra.Trace;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.xml.XConstants;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.omf.xml.xstream.converters.reflection.FabricDefaultsProvider;
import com.alvitra.tools.console.terminal.Color;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.function.Consumer;

public class ConsoleConfiguration 
{    
    /**
     * Joined to the user's home directory by getProfileFileName.
     */
    public static final String CONFIGURATION_FILE_NAME = ".slprofile";
    
    /**
     * These defaults serve both as field initializers and as the values initializeParameters
     * restores when a loaded field is null.
     */
    private static final Color DEFAULT_RESPONSE_COLOR = new Color(10,    -1);
    private static final Color DEFAULT_ERROR_COLOR = new Color(12,       -1);
    private static final Color DEFAULT_WARNING_COLOR = new Color(14,     -1);
    private static final Color DEFAULT_COMPLETION_COLOR = new Color(6,   -1);

    private static final Color DEFAULT_HTML_TAG_B_COLOR = new Color(14,  -1);
    private static final Color DEFAULT_HTML_TAG_I_COLOR = new Color(15,  -1);
    private static final Color DEFAULT_HTML_TAG_U_COLOR = new Color(15,  -1);
    
    private static final long DEFAULT_REPLY_TIMEOUT = 30000;
    private static final int DEFAULT_RECONNECT_ATTEMPTS = 0;
    private static final long DEFAULT_RECONNECT_INTERVAL = 30;
    
    private static final String DEFAULT_DISCOVERY_FABRIC_DIRECTORY = "DirectoryTable.xdo";
    private static final boolean DEFAULT_DISCOVERY_MULTICAST_ENABLED = true;
    private static final String DEFAULT_DISCOVERY_MULTICAST_ADDRESS = "230.0.0.0:8888";
    private static final long DEFAULT_DISCOVERY_MULTICAST_WAITING_TIME = 3;
    
    /**
     * Serialized with the rest of the profile; its own update time is also checked by saveToFile,
     * so history changes trigger a save without setLastUpdateTime.
     */
    private CommandsHistory<String> commandsHistory = new CommandsHistory<>();
    
    private Color responseColor = DEFAULT_RESPONSE_COLOR;
    private Color errorColor = DEFAULT_ERROR_COLOR;
    private Color warningColor = DEFAULT_WARNING_COLOR;
    private Color completionColor = DEFAULT_COMPLETION_COLOR;
    
    private Color htmlTagBColor = DEFAULT_HTML_TAG_B_COLOR;
    private Color htmlTagIColor = DEFAULT_HTML_TAG_I_COLOR;
    private Color htmlTagUColor = DEFAULT_HTML_TAG_U_COLOR;
    
    private boolean isMonochrome = false; 

    private String delimiter = null;   // null means \n (the default)
    
    /**
     * The boxed numeric and Boolean fields can hold null after loading, which is what
     * initializeParameters detects and repairs.
     */
    private Long replyTimeout = DEFAULT_REPLY_TIMEOUT;
    
    private Integer reconnectAttempts = DEFAULT_RECONNECT_ATTEMPTS;
    private Long reconnectInterval = DEFAULT_RECONNECT_INTERVAL;
    
    private boolean statsTimeOn = false;
    
    private boolean basicPrompt = false;    
    
    private String discoveryFabricDirectory = DEFAULT_DISCOVERY_FABRIC_DIRECTORY;
    private Boolean discoveryMulticastEnabled = DEFAULT_DISCOVERY_MULTICAST_ENABLED;
    private String discoveryMulticastAddress = DEFAULT_DISCOVERY_MULTICAST_ADDRESS;
    private Long discoveryMulticastWaitingTime = DEFAULT_DISCOVERY_MULTICAST_WAITING_TIME;    
    
    private transient boolean saveToFile = true;
    
    /**
     * lastUpdateTime is stamped by every setter and lastSaveTime by each write; saveToFile
     * compares the two to decide whether anything is unsaved.
     */
    private transient long lastUpdateTime = 0;
    private transient long lastSaveTime = 0;
    
    /**
     * Created lazily by getSerializer and shared by loading and saving.
     */
    private static XSerializer xSerializer = null;
    
    /**
     * Assigned only inside a block synchronized on the class, by initializeDefault or
     * initializeFromFile.
     */
    private static ConsoleConfiguration instance = null;    
    
    // ========= CONSTRUCTION
    
    public static ConsoleConfiguration instance() {
        
        // The locked re-check never creates an instance; it only confirms that the instance is
        // still missing before throwing.
        if (instance == null) {
            synchronized (ConsoleConfiguration.class) {
                if (instance == null)
                    throw new RuntimeException("ConsoleConfiguration not initialized, initialize first.");
            }
        }        
        
        return instance;
    }
    
    /**
     * Instances come only from initializeDefault or from deserializing the profile.
     */
    private ConsoleConfiguration() {
    }        
    
    /**
     * Replaces each null parameter with its default and saves only if at least one was replaced;
     * for example, a profile without replyTimeout loads it as null, it becomes 30000, needSave
     * turns true, and the profile is rewritten.
     */
    public void initializeParameters() {
    
        // The non-short-circuit |= makes every doInit run even after an earlier one has returned
        // true.
        boolean needSave = false;
        
        needSave |= doInit(responseColor,       v -> this.responseColor = v,        DEFAULT_RESPONSE_COLOR);
        needSave |= doInit(errorColor,          v -> this.errorColor = v,           DEFAULT_ERROR_COLOR);
        needSave |= doInit(warningColor,        v -> this.warningColor = v,         DEFAULT_WARNING_COLOR);
        needSave |= doInit(completionColor,     v -> this.completionColor = v,      DEFAULT_COMPLETION_COLOR);
        
        needSave |= doInit(htmlTagBColor,       v -> this.htmlTagBColor = v,        DEFAULT_HTML_TAG_B_COLOR);
        needSave |= doInit(htmlTagIColor,       v -> this.htmlTagIColor = v,        DEFAULT_HTML_TAG_I_COLOR);
        needSave |= doInit(htmlTagUColor,       v -> this.htmlTagUColor = v,        DEFAULT_HTML_TAG_U_COLOR);
        
        needSave |= doInit(replyTimeout,        v -> this.replyTimeout = v,         DEFAULT_REPLY_TIMEOUT);
        
        needSave |= doInit(reconnectAttempts,   v -> this.reconnectAttempts = v,    DEFAULT_RECONNECT_ATTEMPTS);
        needSave |= doInit(reconnectInterval,   v -> this.reconnectInterval = v,    DEFAULT_RECONNECT_INTERVAL);        

        needSave |= doInit(discoveryFabricDirectory,       v -> this.discoveryFabricDirectory = v,        DEFAULT_DISCOVERY_FABRIC_DIRECTORY); 
        needSave |= doInit(discoveryMulticastEnabled,      v -> this.discoveryMulticastEnabled = v,       DEFAULT_DISCOVERY_MULTICAST_ENABLED);  
        needSave |= doInit(discoveryMulticastAddress,      v -> this.discoveryMulticastAddress = v,       DEFAULT_DISCOVERY_MULTICAST_ADDRESS);  
        needSave |= doInit(discoveryMulticastWaitingTime,  v -> this.discoveryMulticastWaitingTime = v,   DEFAULT_DISCOVERY_MULTICAST_WAITING_TIME);                  
        
        if (needSave) {
            // The stamp comes first so that saveToFile sees a change newer than lastSaveTime and
            // does not skip the write.
            setLastUpdateTime();
            saveToFile();
        }
    }
    
    /**
     * The current value is passed in because the updater can only write; the method returns true
     * only when it replaced a null.
     */
    private <T> boolean doInit(T parameter, Consumer<T> updater, T defaultValue) {
        if (parameter == null) {
            updater.accept(defaultValue);
            return true;
        }
        
        return false;
    }    
    
    
    /**
     * Reentered from initializeFromFile while the class lock is already held, which Java's
     * reentrant monitors allow, and at that point instance is still null, so the check passes.
     */
    public static ConsoleConfiguration initializeDefault() {
        
        synchronized(ConsoleConfiguration.class) {
            if (instance != null)
                throw new RuntimeException("ConsoleConfiguration already initialized.");
            
            instance = new ConsoleConfiguration();
            instance.setLastUpdateTime();
            // Writes the defaults at once, so a profile file exists afterwards unless the write
            // fails and is logged.
            instance.saveToFile();       
            
            return instance;
        }
    }
    
    public static ConsoleConfiguration initializeFromFile() {
        
        synchronized (ConsoleConfiguration.class) {
            if (instance != null)
                throw new RuntimeException("ConsoleConfiguration already initialized.");
            
            File file = new File(getProfileFileName());
            
            // A missing profile is not an error; it simply yields the defaults.
            if (!file.exists()) {
                return initializeDefault();
            }
            
            try {
                Object object = getSerializer().deserialize(new DataInputStream(new FileInputStream(file)));
                
                // instanceof is also false for null, so a null result is rejected here too.
                if (!(object instanceof ConsoleConfiguration))
                    throw new Exception("Null or invalid object in configuration file.");
                
                instance = (ConsoleConfiguration) object;            
            }
            catch(Exception ex) {
                Trace.logError(ConsoleConfiguration.class, "Deserialization of profile '" + file.getAbsolutePath() + "' failed.");
                Trace.logException(ConsoleConfiguration.class, ex, false);
                return initializeDefault();
            }
            
            return instance;
        }
    }
    
    /**
     * For example, user.home "/home/u" gives "/home/u/.slprofile", and a missing property gives
     * "./.slprofile".
     */
    public static String getProfileFileName() {
        String fileName = System.getProperty("user.home");
        
        if (fileName == null)
            fileName = "."; // the current working directory                            
        
        fileName += "/" + CONFIGURATION_FILE_NAME;
        
        return fileName;    
    }
    
    // When false, saveToFile() does nothing.
    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }
    
    /**
     * Synchronized on this instance, so two saves cannot write the file at the same time.
     */
    public synchronized void saveToFile() {
        
        if (!saveToFile)
            return;
        
        // Example: with lastSaveTime 1000, lastUpdateTime 900 and a history time of 1200, the
        // history is newer, so the write goes ahead.
        if ((lastSaveTime >= lastUpdateTime) && (lastSaveTime >= commandsHistory.getLastUpdateTime()))  // nothing to save
            return;
                
        // Kept so that a failed write restores the old save time and a later call tries again.
        long lastSaveTimeBkp = lastSaveTime;
        
        // Opening the FileWriter creates or truncates the profile before serialization begins.
        try (FileWriter writer = new FileWriter(getProfileFileName())) {
            
            lastSaveTime = System.currentTimeMillis();
            
            getSerializer().serialize(this, writer);
        }
        catch (Exception ex) {
            lastSaveTime = lastSaveTimeBkp;
            Trace.logError(ConsoleConfiguration.class, "Serialization of profile '" + getProfileFileName() + "' failed.");
            Trace.logException(ConsoleConfiguration.class, ex, false);
        }
    }   
    
    /**
     * Built once; the alias sets the name under which the class appears in the serialized form.
     * For the four boxed number fields initializeParameters refills, the defaults provider is
     * given XConstants.NULL as their default.
     */
    private static XSerializer getSerializer() throws FactoryManagerException {
        
        if (xSerializer == null) {
            
            ObjectMediationAliasManager aliasManager = new ObjectMediationAliasManager();
            aliasManager.alias("ConsoleConfiguration", ConsoleConfiguration.class);
            
            xSerializer = XSerializerFactory.getInstance().createSerializer("ConsoleConfigurationSerializer", aliasManager);

            FabricDefaultsProvider defaultsProvider = xSerializer.getDefaultsProvider();
            defaultsProvider.setFieldDefault("replyTimeout",                    Long.class,    ConsoleConfiguration.class, XConstants.NULL);
            defaultsProvider.setFieldDefault("reconnectAttempts",               Integer.class, ConsoleConfiguration.class, XConstants.NULL);
            defaultsProvider.setFieldDefault("reconnectInterval",               Long.class,    ConsoleConfiguration.class, XConstants.NULL);
            defaultsProvider.setFieldDefault("discoveryMulticastWaitingTime",   Long.class,    ConsoleConfiguration.class, XConstants.NULL);            
        }
        
        return xSerializer;
    }
    
    
    /**
     * Every setter calls this; saveToFile reads the stamp.
     */
    private void setLastUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();    
    }
    
    // ========= COMMANDS HISTORY
    
    public CommandsHistory<String> getCommandsHistory() {
        return commandsHistory;
    }
    
    // ========= COLORS
    
    public Color getResponseColor() {
        return responseColor;
    }

    /**
     * Like every setter below, this only records the change time; nothing is written until
     * saveToFile is called.
     */
    public void setResponseColor(Color responseColor) {
        this.responseColor = responseColor;
        setLastUpdateTime();
    }

    public Color getErrorColor() {
        return errorColor;
    }

    public void setErrorColor(Color errorColor) {
        this.errorColor = errorColor;
        setLastUpdateTime();
    }

    public Color getWarningColor() {
        return warningColor;
    }
    
    public void setWarningColor(Color warningColor) {
        this.warningColor = warningColor;
        setLastUpdateTime();
    }

    public Color getCompletionColor() {
        return completionColor;
    }
    
    public void setCompletionColor(Color completionColor) {
        this.completionColor = completionColor;
        setLastUpdateTime();
    }    
    
    public Color getHtmlTagBColor() {
        return htmlTagBColor;
    }
    
    public void setHtmlTagBColor(Color color) {
        this.htmlTagBColor = color;
        setLastUpdateTime();
    }
    
    public Color getHtmlTagIColor() {
        return htmlTagIColor;
    }
    
    public void setHtmlTagIColor(Color color) {
        this.htmlTagIColor = color;
        setLastUpdateTime();
    }
    
    public Color getHtmlTagUColor() {
        return htmlTagUColor;
    }
    
    public void setHtmlTagUColor(Color color) {
        this.htmlTagUColor = color;
        setLastUpdateTime();
    }

    public boolean isMonochrome() {
        return isMonochrome;
    }

    public void setMonochrome(boolean isMonochrome) {
        this.isMonochrome = isMonochrome;
        setLastUpdateTime();
    }
    
    // ========= DELIMITER
    
    public String getDelimiter() {
        // The newline default is stored as null, and setDelimiter maps "\n" back to null, so the
        // stored value stays null for the default.
        if (delimiter==null)
            return "\n";
        
        return delimiter;
    }
    
    /**
     * The argument must not be null, because equals is called on it.
     */
    public void setDelimiter(String delimiter) {
        if (delimiter.equals("\n"))
            this.delimiter = null;
        else
            this.delimiter = delimiter;
        
        setLastUpdateTime();
    }
    
    // ========= REPLY TIMEOUT

    public long getReplyTimeout() {
        // Unboxes the Long field, so it relies on the field being non-null, which
        // initializeParameters ensures after a load.
        return replyTimeout;
    }

    public void setReplyTimeout(long replyTimeout) {
        this.replyTimeout = replyTimeout;
        setLastUpdateTime();
    }
   
    // ========= RECONNECTION

    public int getReconnectAttempts() {
        return reconnectAttempts;
    }

    public void setReconnectAttempts(int reconnectAttempts) {
        this.reconnectAttempts = reconnectAttempts;
        setLastUpdateTime();
    }

    public long getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(long reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
        setLastUpdateTime();
    }   
    
    // ========= STATS TIME ON/OFF
    
    public void setStatsTimeOn(boolean statsTimeOn) {
        this.statsTimeOn = statsTimeOn;
        setLastUpdateTime();
    }
    
    public boolean isStatsTimeOn() {
        return statsTimeOn;
    }
    
    // ========= BASIC PROMPT
    
    public void setBasicPrompt(boolean basicPrompt) {
        this.basicPrompt = basicPrompt;
        setLastUpdateTime();        
    }
    
    public boolean isBasicPrompt() {
        return basicPrompt;
    }
    
    // ========= DISCOVERY
    
    public String getDiscoveryFabricDirectory() {
        return discoveryFabricDirectory;
    }
    
    public void setDiscoveryFabricDirectory(String discoveryFabricDirectory) {
        this.discoveryFabricDirectory = discoveryFabricDirectory;
        setLastUpdateTime();
    }
    
    public boolean isDiscoveryMulticastEnabled() {
        // Unboxes the Boolean field, with the same reliance on initializeParameters as the numeric
        // getters.
        return discoveryMulticastEnabled;
    }
    
    public void setDiscoveryMulticastEnabled(boolean discoveryMulticastEnabled) {
        this.discoveryMulticastEnabled = discoveryMulticastEnabled;
        setLastUpdateTime();
    }
    
    public String getDiscoveryMulticastAddress() {
        return discoveryMulticastAddress;
    }
    
    public void setDiscoveryMulticastAddress(String discoveryMulticastAddress) {
        this.discoveryMulticastAddress = discoveryMulticastAddress;
        setLastUpdateTime();
    }
    
    public long getDiscoveryMulticastWaitingTime() {
        return discoveryMulticastWaitingTime;
    }
    
    public void setDiscoveryMulticastWaitingTime(long discoveryMulticastWaitingTime) {
        this.discoveryMulticastWaitingTime = discoveryMulticastWaitingTime;
        setLastUpdateTime();
    }
    
}
