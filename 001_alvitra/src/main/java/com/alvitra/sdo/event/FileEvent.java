package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.FileEventType;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.file.FileMetaInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

/**
 * The <code>FileEvent</code> class represents events that pertain to files and to file content.
 */
public final class FileEvent extends AbstractMutableEvent implements EventDatagram {
    protected static final String NAME_PROPERTY = "FileName";
    protected static final String PATH_PROPERTY = "FilePath";
    protected static final String DATE_PROPERTY = "FileModifiedTime";
    protected static final String STATE_PROPERTY = "FileState";
    protected static final String EVENT_TYPE_PROPERTY = "FileEventType";
    protected static final String SIZE_PROPERTY = "FileSize";
    protected static final String ABSOLUTE_FILE_NAME_PROPERTY = "AbsoluteFileName";
    protected static final String RELATIVE_FILE_NAME_PROPERTY = "RelativeFileName";
    protected static final String SIZE_DELTA_PROPERTY = "FileSizeDelta";
    protected static final String IS_DIRECTORY_PROPERTY = "IsDirectory";
    protected static final String FILE_TYPE_PROPERTY = "FileType";  

    /**
     * Held outside the property map, so equals compares it separately with Arrays.equals and
     * doCloneReturnData copies it before it is handed out.
     */
    protected byte[] fileData;

    /**
     * Creates an empty event. The init method should be called to populate the new instance.
     */
    protected FileEvent(){
        super();       
    }

    /**
     * Creates an event with the given id.
     *
     * @param id The GUID to be assigned to this event.
     * @throws SDOFormatException If the GUID does not have a valid GUID format.
     */
    protected FileEvent(String id) throws SDOFormatException{
        super(id);
    }

    /**
     * Provides access to the path of the file.
     *
     * @return The path.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading
     * properties.
     * @see #getName()
     */
    public String getPath() throws SecurityViolationException{
        return (String) getSecureProperty(PATH_PROPERTY);
    }

    /**
     * Retrieve the name of the file.
     *
     * @return The file name.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading 
     * properties.
     * @see #getPath()
     */
    public String getName() throws SecurityViolationException{
        return (String) getSecureProperty(NAME_PROPERTY);
    }

    /**
     * Retrieve the relative file name of the file.
     *
     * @return The relative file name.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading
     * properties.
     */
    public String getRelativeFileName() throws SecurityViolationException{
        return (String) getSecureProperty(RELATIVE_FILE_NAME_PROPERTY);
    }

    /**
     * Sets the relative file name of the file.
     *
     * @param fileName The relative file name.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow writing 
     * properties.
     */
    public void setRelativeFileName(String fileName) throws SecurityViolationException{
        setSecureProperty(RELATIVE_FILE_NAME_PROPERTY, fileName);
    }

    /**
     * Retrieve the date-time of the last modification in milliseconds.
     *
     * @return The date-time.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading properties.
     */
    public long getLastModifiedTime() throws SecurityViolationException{
        // Unboxing throws NullPointerException if the property was never set; a prototype instance
        // holds 0.
        return (Long) getSecureProperty(DATE_PROPERTY);
    }

    /**
     * Sets the date of the modification.
     *
     * @param lastModified The date of modification.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow writing
     * properties.
     */
    public void setLastModifiedTime(Date lastModified) throws SecurityViolationException{
        // Stored as epoch milliseconds so the getter can read it back as a Long; a null Date
        // throws NullPointerException here.
        setSecureProperty(DATE_PROPERTY, lastModified.getTime());
    }

    /**
     * Retrieve the size of the file.
     *
     * @return The size of the file.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading 
     * properties.
     */
    public long getSize() throws SecurityViolationException{
        return (Long) getSecureProperty(SIZE_PROPERTY);
    }

    /**
     * The new size be set on the file.
     *
     * @param size The size of the file.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow writing 
     * properties.
     */
    public void setSize(long size) throws SecurityViolationException{
        setSecureProperty(SIZE_PROPERTY, size);
    }

    /**
     * The last <code>FileState</code> of the file.
     *
     * @return The file state.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading properties.
     */
    public FileState getLastState() throws SecurityViolationException{
        // The state is stored by enum name, so this round-trips with setLastState; on a prototype
        // the value is the empty string and valueOf throws IllegalArgumentException.
        return FileState.valueOf((String) getSecureProperty(STATE_PROPERTY));
    }

    /**
     * Set the file state of the event.
     *
     * @param state The state of the file data.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow writing properties.
     */  
    public void setLastState(FileState state) throws SecurityViolationException{
        // A null state throws NullPointerException before any access check runs.
        setSecureProperty(STATE_PROPERTY, state.name());
    }

    /**
     * Get the absolute file name of the file.
     *
     * @return The absolute file name.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading properties.
     */
    public String getAbsoluteFileName() throws SecurityViolationException{
        return (String) getSecureProperty(ABSOLUTE_FILE_NAME_PROPERTY);
    }

    /**
     * Retrieve the event type that occurred with the file.
     * 
     * @return FileEventType The event type of the file
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading properties.
     */
    public FileEventType getEventType() throws SecurityViolationException{
        // Stored as the enum name by init; the prototype's empty string makes valueOf throw
        // IllegalArgumentException until init has run.
        String eventType = (String) getSecureProperty(EVENT_TYPE_PROPERTY);
        return FileEventType.valueOf(eventType);
    }

    /**
     * Provides access to the change in size of the file.
     *
     * @return The change in size.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading properties.
     */
    public long getSizeDelta() throws SecurityViolationException{
        return (Long) getSecureProperty(SIZE_DELTA_PROPERTY);
    }

    /**
     * Sets the change in size for the file.
     *
     * @param sizeDelta The change in the size of the file.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow writing properties.
     */
    public void setSizeDelta(long sizeDelta) throws SecurityViolationException{
        setSecureProperty(SIZE_DELTA_PROPERTY, sizeDelta);
    }

    /**
     * Get the file type of the file. It is initially set to the extension of the file name.
     *
     * @return The file type, or extension.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading properties.
     */
    public String getFileType() throws SecurityViolationException{
        return (String) getSecureProperty(FILE_TYPE_PROPERTY);
    }

    /**
     * Gets the file extension for the event, that is the file type in lower case.
     *
     * @return getFileType().toLowerCase();
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading properties.
     */ 
    public String getFileExtension() throws SecurityViolationException{
        String extension = (String) getSecureProperty(FILE_TYPE_PROPERTY);
        // Reads the same property as getFileType, so setFileType also changes this result, for
        // example "PDF" becomes "pdf"; a null value throws NullPointerException.
        return extension.toLowerCase();
    }

    /**
     * Update the file type of the event.
     *
     * @param fileType The extension type to which it will be set.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow writing properties.
     */
    public void setFileType(String fileType) throws SecurityViolationException{
        setSecureProperty(FILE_TYPE_PROPERTY, fileType);
    }

    /**
     * The file data as a byte array.
     *
     * <p>The following code compares file data within two events:
     *
     * <p>
     * <code>Arrays.equals(firstEvent.getFileData(), secondEvent.getFileData());</code>
     * <p>
     * 
     * @return The byte array of the file data.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading data.
     */
    public byte[] getFileData() throws SecurityViolationException{
        assertReadAccess();
        // Lets the base class decide whether the array must be copied before it is returned, so
        // callers may get a copy rather than the stored array.
        cloneReturnDataSafe();
        return this.fileData;
    }

    /**
     * The byte array to contain the file to be added to the <code>FileEvent</code>.
     *
     * @param data The file data.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow writing data.
     */
    public void setFileData(byte[] data) throws SecurityViolationException{
        assertState();
        assertWriteAccess();
        // The array is stored as given, not copied; resetDataCounter is called after every
        // replacement of the data.
        this.fileData = data;
        resetDataCounter();
    }

    /**
     * Initializes expected properties from a <code>FileMetaInfo</code> instance.
     *
     * @param fileState The object that retrieves the state of the file.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow writing properties.
     */
    public void init(FileMetaInfo fileState) throws SecurityViolationException{
        // Every write goes through setSecureProperty, so a frozen or write-protected event fails
        // on the first property and leaves the earlier ones already set.
        setSecureProperty(NAME_PROPERTY, fileState.getName());
        setSecureProperty(PATH_PROPERTY, fileState.getPath());
        setSecureProperty(EVENT_TYPE_PROPERTY, fileState.getEventType().name());
        setSecureProperty(ABSOLUTE_FILE_NAME_PROPERTY, fileState.getAbsoluteFileName());
        setSecureProperty(IS_DIRECTORY_PROPERTY, fileState.isDirectory());
        setLastModifiedTime(fileState.getLastModifiedAsDate());
        setLastState(fileState.getLastState());
        setSize(fileState.getSize());
        setSizeDelta(fileState.getSizeDelta());
        // A null relative name leaves the previous value, or the prototype's empty string,
        // unchanged.
        if (fileState.getRelativeFileName() != null){
            setRelativeFileName(fileState.getRelativeFileName());
        }
        // The type is derived from the name, for example "report.tar.gz" gives "gz" and a name
        // without a dot gives "".
        setFileType(FilenameUtils.getExtension(fileState.getName()));
    }

    /**
     * Initializes expected properties from a <code>File</code> instance.
     *
     * @param file The file on which to query the properties.
     * @param lastState The last known state of the file.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow
     * writing properties.
     * @throws SDOException If the file meta information cannot be created.
     */
    public void init(File file, FileState lastState) throws SecurityViolationException, SDOException{
        FileMetaInfo fileState = new FileMetaInfo(file, lastState);
        // Builds the metadata from the file with the given state, then delegates so both init
        // paths set the same properties.
        init(fileState);
    }

    /**
     * Retrieves the secure property and throws any exceptions as runtime exceptions.
     *
     * @param propertyName The name of the property to retrieve.
     * @return The value of the property.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow reading properties.
     */
    protected Object getSecureProperty(String propertyName) throws SecurityViolationException{
        // The access check runs before the lookup, so a denied read raises
        // SecurityViolationException even for an unknown property.
        assertReadAccess();
        try{
            return getEventObjectProperty(propertyName);
        } catch (SDOException e){
            // SDOException is checked; wrapping it keeps the getters' signatures limited to
            // SecurityViolationException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets a property value. An <code>SDOException</code> is re-thrown as a runtime exception.
     *
     * @param propertyName The name of the property to set.
     * @param value The value of the property.
     * @throws SecurityViolationException If the <code>EventRule</code> does not allow writing properties.
     */
    protected void setSecureProperty(String propertyName, Object value) throws SecurityViolationException{
        // State is checked before write access, and both checks happen before any value is
        // written.
        assertState();
        assertWriteAccess();
        try{
            setEventObjectProperty(propertyName, value);
        } catch (SDOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * This class does not provide the acknowledgement data.
     *
     * @return A <code>null</code> value.
     */
    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException{
        return null;
    }

    /**
     * Creates a new empty <code>FileEvent</code> instance as a prototype.
     *
     * @return A new instance of the file event to be used as a prototype.
     */
    static FileEvent createPrototype(){
        // Registers every property with a typed default so later setSecureProperty calls find
        // them; 0 and false are placeholders until init runs.
        try{           
            FileEvent fe = new FileEvent();           

            fe.setEventStringProperty(NAME_PROPERTY, "");
            fe.setEventStringProperty(PATH_PROPERTY, "");
            fe.setEventLongProperty(DATE_PROPERTY, 0l);
            fe.setEventStringProperty(STATE_PROPERTY,"");
            fe.setEventStringProperty(EVENT_TYPE_PROPERTY, "");
            fe.setEventLongProperty(SIZE_PROPERTY, 0l);
            fe.setEventStringProperty(ABSOLUTE_FILE_NAME_PROPERTY, "");
            fe.setEventStringProperty(RELATIVE_FILE_NAME_PROPERTY, "");
            fe.setEventLongProperty(SIZE_DELTA_PROPERTY, 0l);
            fe.setEventBooleanProperty(IS_DIRECTORY_PROPERTY, false);
            fe.setEventStringProperty(FILE_TYPE_PROPERTY, "");          

            return fe;
        } catch (Exception e){
            // The cause is not attached, so the original exception's message and stack are lost.
            throw new RuntimeException("Creation of FileEvent prototype failed.");
        }
    }     

    /**
     * Clones the file data before it is returned.
     */
    @Override
    protected void doCloneReturnData(){
        // Replaces the field with its own copy, so arrays already handed out are no longer shared
        // with the event; a null array stays null.
        if (this.fileData != null){
            this.fileData = (byte[])this.fileData.clone();
        }
    }

    /**
     * The <code>FileEvent</code> does not allow creating annotations. An attempt to add
     * an annotation results in an <code>SDOException</code>.
     */
    @Override
    public void addAnnotation(String propertyName, String sdrPath) throws SecurityViolationException,
            SDOException{
        // Always throws, whatever the arguments, so FileEvent instances never hold annotations.
        throw new SDOException("FileEvent does not support annotation.");
    }

    /**
     * Compares two <code>FileEvents</code>, including their file data.
     *
     * @param obj The event to compare.
     * @return True if the events are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj){
        // The byte arrays are compared by content, and two null arrays count as equal.
        return (this == obj) || (obj instanceof FileEvent && super.equals(obj)
                && Arrays.equals(this.fileData, ((FileEvent)obj).fileData));
    }
}
