/*
 * Tracks by file name which rotated copies of the tailed file were already handled, and returns
 * the next unhandled one. The constructor marks every existing rotation as processed, so only
 * copies that appear later are offered; the setFirst and setLast methods reset that snapshot to
 * start elsewhere. nextRotatedFile finds the newest processed name in the oldest-first list and
 * returns the file after it, rewriting the processed list to everything up to and including that
 * file. The byte callbacks do nothing.
 */
package com.alvitra.tools.tailer.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class SimpleRotationResolver implements RotationResolver {

    /**
     * File names, not paths, of rotations treated as done, kept in the provider's order.
     */
    private List<String> processedRotatedFiles;
    private RotationFilesListProvider rotationFilesList;
    private Path filename;
    
    public SimpleRotationResolver(RotationFilesListProvider rotationFilesList, Path filename) throws IOException {
        this.rotationFilesList = rotationFilesList;
        this.filename = filename;
        initProcessedRotatedFiles();
    }

    private static List<String> pathToNames(List<Path> list) {
        return list.stream().map(path -> path.getFileName().toString()).collect(Collectors.toList());
    }
    
    public void initProcessedRotatedFiles() throws IOException {
        processedRotatedFiles = pathToNames(rotationFilesList.list(filename));
    }
    
    public void clearProcessedRotatedFilesLies() {
        processedRotatedFiles.clear();
    }
    
    /**
     * Marks every rotation older than the given one as processed, so it is the next returned; for
     * example [a,b,c] with b leaves [a]. Throws when the name is not listed.
     */
    public void setFirstNotProcessedRotatedFile(Path rotatedFileName) throws IOException {
        initProcessedRotatedFiles();

        // With null, every current rotation stays marked as processed.
        if (rotatedFileName == null) {
            return;
        }
        
        int index = processedRotatedFiles.indexOf(rotatedFileName.getFileName().toString());
        
        if (index >= 0) {
            while (processedRotatedFiles.size() > index) {
                processedRotatedFiles.remove(processedRotatedFiles.size() - 1);
            }
        } else {
            throw new IOException("Rotated file '" + rotatedFileName + "' doesn't exist.");
            
        }
    }
    
    /**
     * Marks the given rotation and all older ones as processed; for example [a,b,c] with b leaves
     * [a,b].
     */
    public void setLastProcessedRotatedFile(Path rotatedFileName) throws IOException {
        initProcessedRotatedFiles();

        if (rotatedFileName == null) {
            return;
        }
        
        int index = processedRotatedFiles.indexOf(rotatedFileName.getFileName().toString());
        
        if (index >= 0) {
            while (processedRotatedFiles.size() > index + 1) {
                processedRotatedFiles.remove(processedRotatedFiles.size() - 1);
            }
        } else {
            throw new IOException("Rotated file '" + rotatedFileName + "' doesn't exist.");
        }
    }
    
    public void byteRead(int b) {
    }

    public void bytesRead(byte[] bytes, int offset, int length) {
    }

    public Path nextRotatedFile() throws IOException {
        List<Path> files = rotationFilesList.list(filename);

        // No rotations: returns null and leaves the processed list untouched.
        if (files.size() == 0) {
            return null;
        }
        
        int i;
        
        // Scans from the newest end for the newest processed name; if none is processed, i ends at
        // -1.
        for (i = files.size() - 1; i >= 0; i--) {
            Path f = files.get(i);
            String filename = f.getFileName().toString();
            
            if (processedRotatedFiles.contains(filename)) {
                break;
            }
        }

        // i now points just past the newest processed file; for example list [a,b,c] with
        // processed [a] gives i = 1 and returns b.
        i++;
        
        processedRotatedFiles.clear();
        
        // The processed list becomes files 0..i, so the returned file counts as done; when i
        // equals the size, the bound j < files.size() stops the loop.
        for (int j = 0; j <= i && j < files.size(); j++) {
            processedRotatedFiles.add(files.get(j).getFileName().toString());
        }
        
        if (i < files.size()) {
            return files.get(i);
        } else {
            return null;
        }
    }
    
    /**
     * Returns the rotation after the named one in the current list and marks everything up to it
     * as processed. If the name is absent or the last one, i passes the end, the result is null
     * and every listed file is marked processed.
     */
    public Path nextRotatedFile(Path rotatedFilename) throws IOException {
        List<Path> files = rotationFilesList.list(this.filename);
        
        int i;
        
        for (i = 0; i < files.size(); i++) {
            Path f = files.get(i);
            String fileName = f.getFileName().toString();
            
            if (fileName.equals(rotatedFilename.getFileName().toString())) {
                break;
            }
        }

        i++;
        
        if (i < files.size()) {
            processedRotatedFiles.clear();
            
            for (int j = 0; j <= i; j++) {
                processedRotatedFiles.add(files.get(j).getFileName().toString());
            }
            
            return files.get(i);
        } else {
            processedRotatedFiles = pathToNames(files);
            
            return null;
        }
    }
}
