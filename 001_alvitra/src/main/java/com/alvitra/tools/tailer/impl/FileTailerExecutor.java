/*
 * Pulls data from a FileTailerInputStream in blocks and hands each block to byte and string
 * listeners; state listeners are also registered on the stream itself. Each execute call reads
 * blocks until it has delivered maxReadOnOneExecute bytes, the stream reports end of data, or
 * reads fail twice in a row. It returns the byte count delivered. The read buffer is kept between
 * calls: it starts at 1024 bytes, grows as blocks fill it up to maxBlockSize, and is dropped after
 * repeated failures when it has grown.
 */
package com.alvitra.tools.tailer.impl;

import com.alvitra.tools.tailer.FileTailerByteListener;
import com.alvitra.tools.tailer.FileTailerListener;
import com.alvitra.tools.tailer.FileTailerStateListener;
import com.alvitra.tools.tailer.FileTailerStringListener;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileTailerExecutor {
    
    /**
     * Upper bound for one delivered block and for buffer growth, 10 MiB by default.
     */
    private int maxBlockSize = 10 * 1024 * 1024;
    /**
     * execute stops starting new blocks once this many bytes were delivered, so the total can
     * exceed it by less than one block.
     */
    private int maxReadOnOneExecute = 10 * 1024 * 1024;
    private Set<FileTailerStateListener> stateListeners = new HashSet<>();
    private Set<FileTailerByteListener> byteListeners = new HashSet<>();
    private Set<FileTailerStringListener> stringListeners = new HashSet<>();
    private FileTailerInputStream inputStream;
    private byte[] buffer;
    private final static int BUFFER_MIN_SIZE = 1024;
    
    public FileTailerExecutor(FileTailerInputStream inputStream) {
        this.inputStream = inputStream;
    }
    
    public int getMaxBlockSize() {
        return maxBlockSize;
    }
    
    public void setMaxBlockSize(int maxBlockSize) {
        this.maxBlockSize = maxBlockSize;
    }
    
    public int getMaxReadOnOneExecute() {
        return maxReadOnOneExecute;
    }
    
    public void setMaxReadOnOneExecute(int maxReadOnOneExecute) {
        this.maxReadOnOneExecute = maxReadOnOneExecute;
    }
    
    public Path getFilename() {
        return inputStream.getFilename();
    }
    
    /**
     * A listener implementing several subtypes lands in each matching set, and a second add of the
     * same listener changes nothing. State listeners also go to the stream so it can report opens,
     * rotations and truncations directly.
     */
    public void addListener(FileTailerListener listener) {
        if (listener instanceof FileTailerStateListener) {
            stateListeners.add((FileTailerStateListener) listener);
            inputStream.addStateListener((FileTailerStateListener) listener);
        }
        if (listener instanceof FileTailerByteListener) {
            byteListeners.add((FileTailerByteListener) listener);
        }
        if (listener instanceof FileTailerStringListener) {
            stringListeners.add((FileTailerStringListener) listener);
        }
    }
    
    public void removeListener(FileTailerListener listener) {
        if (listener instanceof FileTailerStateListener) {
            stateListeners.remove(listener);
            inputStream.removeStateListener((FileTailerStateListener) listener);
        }
        if (listener instanceof FileTailerByteListener) {
            byteListeners.remove(listener);
        }
        if (listener instanceof FileTailerStringListener) {
            stringListeners.remove(listener);
        }
    }
    
    public int execute() {
        int offset = 0;
        int exceptionsCount = 0;
        int result = 0;
        
        try {
            while (result < maxReadOnOneExecute) {
                
                int length = 0;
                
                if (buffer == null) {
                    buffer = new byte[BUFFER_MIN_SIZE];
                }
                
                IOException e = null;
                
                try {
                    
                    // Each block fills the buffer from index 0, so listeners see block data
                    // starting at the buffer's start.
                    offset = 0;
                    
                    do {
                        
                        // Reads at most the room left in the buffer, and never more than
                        // maxBlockSize in one call.
                        int sampleSize = maxBlockSize > buffer.length - offset ? buffer.length - offset : maxBlockSize;
                        int count = inputStream.read(buffer, offset, sampleSize);
                        
                        // -1 ends the block early; the stream returns it at the end of the live
                        // file and at the end of a rotated copy.
                        if (count == -1) {
                            break;
                        }
                        
                        offset += count;
                        length += count;
                        
                        // grow a full buffer, but never beyond maxBlockSize
                        if (length < maxBlockSize && length == buffer.length) {
                            // Growth is twice plus one, for example 1024 to 2049 to 4099, clamped
                            // to maxBlockSize.
                            int newLength = buffer.length * 2 + 1;
                            
                            if (newLength > maxBlockSize) {
                                newLength = maxBlockSize;
                            }
                            
                            // copyOf keeps the bytes read so far; offset stays valid because it
                            // equals the old length whenever the buffer is full.
                            buffer = Arrays.copyOf(buffer, newLength);
                        }
                        
                    } while (length < maxBlockSize);
                    
                } catch (IOException ee) {
                    
                    // The failure is kept rather than rethrown, so bytes read before it are still
                    // delivered.
                    e = ee;
                }
                
                if (length > 0) {
                    // Any delivered data resets the consecutive failure count.
                    exceptionsCount = 0;
                    result += length;
                    
                    if (byteListeners.size() > 0) {
                        // Byte listeners get an array of exactly length bytes. A copy is made
                        // unless the block filled the buffer, in which case the buffer itself is
                        // passed and the next read overwrites it, so a listener that keeps it must
                        // copy it.
                        byte[] subBuffer = buffer;
                        
                        if (length != subBuffer.length) {
                            subBuffer = Arrays.copyOf(subBuffer, length);
                        }
                        
                        for (FileTailerByteListener listener : byteListeners) {
                            // Position is the stream's last position minus the block length, for
                            // example 5000 after a 1000-byte block gives 4000.
                            listener.onNewBlock(subBuffer, inputStream.getLastPosition() - length);
                        }
                    }
                    
                    if (stringListeners.size() > 0) {
                        // Decoded with the platform default charset.
                        String str = new String(buffer, 0, length);
                        
                        for (FileTailerStringListener listener : stringListeners) {
                            listener.onNewBlock(str, inputStream.getLastPosition() - length);
                        }
                    }
                } else {
                    // No data plus an exception: the first failure sleeps 100 ms and retries, and
                    // a second consecutive one ends the call.
                    if (e != null) {
                        exceptionsCount++;
                        
                        if (exceptionsCount < 2) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException interruptedException) {
                                // Restores the interrupt flag and stops reading, returning what
                                // was delivered so far.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        } else {
                            // Releases a grown buffer so a failing file does not hold up to
                            // maxBlockSize bytes; the next call starts again at 1024.
                            if (buffer.length > BUFFER_MIN_SIZE) {
                                buffer = null;
                            }
                            
                            return result;
                        }
                    } else {
                        // No data and no exception means nothing new for now, so the call returns.
                        return result;
                    }
                }
            }
            
        } catch (Exception e) {
            // Any other exception, including one thrown by a data listener, ends the loop and is
            // reported to every state listener. A state listener that throws is ignored so the
            // rest still run.
            stateListeners.forEach(l -> {
                try {
                    l.onException(e);
                } catch (Throwable ee) { 
                    //do nothing
                }
            });
        }
        
        return result;
    }
    
    /**
     * Closes the stream, after which its reads throw; close errors are ignored.
     */
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                //do nothing
            }
        }
    }
}
