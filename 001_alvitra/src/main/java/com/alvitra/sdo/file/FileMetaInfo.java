package com.alvitra.sdo.file;

import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.enums.FileEventType;
import com.alvitra.sdo.enums.FileState;

import java.io.File;
import java.util.Date;

/**
 * Data object describing one file or directory as seen at a moment: its name, path, size,
 * modification time and the last state it was reported in.
 */
public class FileMetaInfo
    extends CloneableDataObject
{
	protected String    name;
	protected String    path;
    protected long      date;
    protected FileState state;
    
    protected FileEventType eventType; 
    
    protected long      size;

    protected String absoluteFileName;
    protected String relativeFileName;

    protected long sizeDelta;
    protected boolean isDirectory;

	/**
	 * Cache of the path with backslashes turned into forward slashes, filled on the first getPath
	 * call. It is transient, so it is rebuilt after the object is deserialized.
	 */
	private transient String normalizedPath;
	
	/**
	 * default constructor
	 * @param file File
	 */
	public FileMetaInfo(File file)
	{
		// A file built without an explicit state counts as unchanged (STATIC).
		this(file, FileState.STATIC);
	}

	/**
	 * main constructor
	 * @param file File
	 * @param state FileState
	 */
	public FileMetaInfo(File file, FileState state)
	{
		// Values are read from the file once, here. Later changes on disk are not seen until a new
		// instance is built. For a missing file, length and lastModified are 0 and isDirectory is
		// false.
		path = file.getPath();
		size = file.length();
		name = file.getName();
		date = file.lastModified();
		absoluteFileName = file.getAbsolutePath();
		// A fresh snapshot has no growth recorded yet. The three-argument constructor overrides
		// this afterwards.
		sizeDelta = 0;
		isDirectory = file.isDirectory();
		// The state is set through the setter, so the event type also becomes FILE_STATE_CHANGED.
		setLastState(state);
	}

	/**
	 * main constructor
	 * @param file File
	 * @param state FileState
	 * @param sizeDelta long
	 */
	public FileMetaInfo(File file, FileState state, long sizeDelta)
	{
		// This runs the main constructor first, which resets sizeDelta to 0, so the assignment
		// below must come after it.
		this(file, state);
		this.sizeDelta = sizeDelta;
	}

	/**
	 * Creates FileMetaInfo from a FileInfo object.
	 * @param fileInfo FileInfo
	 */
	public FileMetaInfo(FileInfo fileInfo) {
		this.path = fileInfo.getPath();
		this.size = fileInfo.getSize();
		this.name = fileInfo.getName();
		this.date = fileInfo.getModificationTime();
		this.absoluteFileName = fileInfo.getAbsolutePath();
		this.sizeDelta = 0L;
		this.isDirectory = fileInfo.isDirectory();
		setLastState(FileState.STATIC);
	}

	/**
	 * gets path
	 * @return String
	 */
	public String getPath()
	{
		// The separator is swapped lazily, once. For example, "dir\sub\a.txt" comes back as
		// "dir/sub/a.txt". The raw path field keeps its original separators.
		if (normalizedPath == null)
			normalizedPath = path.replace('\\','/');
		return normalizedPath;
	}
	
	
	/**
	 * gets file or directory name
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	public String getRelativeFileName() {
		return relativeFileName;
	}

	public void setRelativeFileName(String fileName) {
		relativeFileName = fileName;
	}

	/**
	 * gets last modified time
	 * @return long
	 */
	public long getLastModifiedTime()
	{
		return date;
	}
	
	/**
	 * get last modified time as Date object
	 * @return Date
	 */
	public Date getLastModifiedAsDate() {
		return new Date(date);
	}

	/**
	 * Sets last modified time
	 * @param ts Date
	 */
	public void setLastModifiedTime(Date ts) {
		// The time is stored as epoch milliseconds. A null ts throws NullPointerException.
		this.date = ts.getTime();
	}

	/**
	 * gets file size
	 * @return long
	 */
	public long getSize()
	{
		return size;
	}

	/**
	 * Sets file size.
	 * @param size long
	 */
	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * returns dir attribute
	 * @return boolean
	 */
	public boolean isDirectory()
	{
		return isDirectory;
	}

	/**
	 * Returns last state
	 * @return FileState
	 */
	public FileState getLastState()
	{
		return state;
	}
	
	/**
	 * set fileState
	 * @param state FileState
	 */
	public synchronized void setLastState(FileState state)
	{
		this.state = state;
		setEventType(FileEventType.FILE_STATE_CHANGED);
	}
	
	/**
	 * set event type
	 * @param eventType FileEventType
	 */
	public void setEventType(FileEventType eventType)
	{
		this.eventType = eventType;
	}
	
    /**
     * returns absolute file name
     * @return String
     */
    public String getAbsoluteFileName()
    {
    	return absoluteFileName;
    }
	
    /**
     * returns event type
     * @return FileEventType
     */
    public FileEventType getEventType()
    {
    	return eventType;
    }
    
    /**
     * gets new data size since last update
     * @return long
     */
    public long getSizeDelta() {
		return sizeDelta;
	}

    /**
     * sets new data size since last update
     * @param sizeDelta long
     */
    public void setSizeDelta(long sizeDelta) {
		this.sizeDelta = sizeDelta;
	}

	/**
	 * No-argument form used for cloning and deserialization. All fields stay at their defaults, so
	 * path is null here.
	 */
	protected FileMetaInfo()
	{
		
	}

	/**
	 * Equality uses only the raw path field, not the normalized one. Two snapshots of the same
	 * file with different sizes or states are equal.
	 */
	@Override
	public boolean equals(Object other) {
		return (this == other) ||
				((other instanceof FileMetaInfo) && path.equals(((FileMetaInfo)other).path))
				;
	}

	@Override
	public String toString() {
		return "FileMetaInfo{" +
				"name='" + name + '\'' +
				", path='" + path + '\'' +
				", date=" + date +
				", state=" + state +
				", size=" + size +
				", isDirectory=" + isDirectory +
				'}';
	}
}
