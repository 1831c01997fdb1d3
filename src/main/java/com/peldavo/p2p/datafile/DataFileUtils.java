/*
 * Provides the workspace helpers the repository relies on: fixed-size block arithmetic, copying a
 * file into the workspace, building metadata file names from a hash, and pre-sizing a file that is
 * about to be downloaded.
 */
package com.peldavo.p2p.datafile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataFileUtils {
    /**
     * 40 × 1024 = 40960 bytes per block.
     */
    public static final long BLOCK_SIZE = 40 * 1024;
    private static final String METADATA_FILE_EXTENSION = ".metadata";

    private final File workspaceDirectory;

    @Autowired
    public DataFileUtils(File workspaceDirectory) {
        this.workspaceDirectory = workspaceDirectory;
    }

    /**
     * Ceiling division. For 100000 bytes: 2 full blocks with 18080 bytes left over, so 3. Zero
     * length gives 0.
     */
    public int computeBlockCount(long dataLength) {
        long count = dataLength / BLOCK_SIZE;
        long rem = dataLength % BLOCK_SIZE;
        return (int) (rem > 0 ? count + 1 : count);
    }

    public long calculateBlockPosition(int index) {
        // BLOCK_SIZE is a long, so the multiply is done in long and a large index can't overflow
        // int: index 3 gives 122880.
        return index * BLOCK_SIZE;
    }

    public File copyFile(File file, Path target, boolean replace) throws IOException {
        // Without replace, Files.copy throws FileAlreadyExistsException when the target already
        // exists.
        if (replace)
            return Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING).toFile();
        else
            return Files.copy(file.toPath(), target).toFile();
    }

    private String createMetadataFileName(String hash) {
        return hash + METADATA_FILE_EXTENSION;
    }

    public boolean isMetadata(String name) {
        return name.endsWith(METADATA_FILE_EXTENSION);
    }

    public File getMetadataFile(String hash) {
        String fileName = createMetadataFileName(hash);
        return new File(workspaceDirectory, fileName);
    }

    public FileWriter getWriter(File metadataFile) throws IOException {
        return new FileWriter(metadataFile);
    }

    public void createEmptyFileForDataFile(File file, long fileLength) throws IOException {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
            // setLength either extends the file or cuts it down to exactly fileLength bytes.
            randomAccessFile.setLength(fileLength);
        }
    }
}
