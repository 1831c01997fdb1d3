/*
 * Builds and updates DataFile instances from Spring prototype beans in three ways: from a file
 * already in the workspace, from stored Metadata, or as an empty placeholder known only by hash
 * and monitors. Each path creates the DataFile through makeDataFileBean, so the workspace is set
 * before the file is validated. It then fills in the Metadata, derives the hash from the file name
 * with the Hasher, and only then builds the DataBlock list from the metadata's block states.
 * getUpdatedDataFile later points a DataFile at a real file with every block reset to 0.
 */
package com.peldavo.p2p.datafile.entity;

import com.peldavo.hashing.HashError;
import com.peldavo.hashing.Hasher;
import com.peldavo.p2p.datafile.DataFileUtils;
import com.peldavo.p2p.datafile.error.DataFileCreationException;
import com.peldavo.p2p.datafile.error.DataFileLoadException;
import com.peldavo.p2p.datafile.error.InvalidDataFileException;
import com.peldavo.p2p.datafile.error.InvalidHashException;
import com.peldavo.p2p.error.UnexpectedException;
import com.peldavo.p2p.peer.entity.NetAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import static com.peldavo.p2p.datafile.entity.DataFile.State.seeding;
import static com.peldavo.p2p.datafile.entity.DataFile.State.starting;

@Service
public class DataFileFactory {

    private final ApplicationContext context;
    private final File workspaceDirectory;
    private final Hasher hasher;
    private final DataFileUtils dataFileUtils;

    @Autowired
    public DataFileFactory(
            ApplicationContext context,
            File workspaceDirectory,
            Hasher hasher,
            DataFileUtils dataFileUtils
    ) {
        this.context = context;
        this.workspaceDirectory = workspaceDirectory;
        this.hasher = hasher;
        this.dataFileUtils = dataFileUtils;
    }

    /**
     * Treats the file as fully present, with state seeding and every block at 100. A directory or
     * a file outside the workspace becomes a DataFileCreationException, and a hashing or
     * hash-check failure becomes an UnexpectedException.
     */
    public DataFile getDataFile(File file) throws DataFileCreationException, UnexpectedException {
        try {
            DataFile dataFile = makeDataFileBean();
            dataFile.setFile(file);

            Metadata metadata = makeMetadataBean();
            metadata.setFileName(file.getName());
            metadata.setState(seeding);
            metadata.setBlockCount(computeBlockCount(file.length()));
            metadata.setBlocksState(getCompletedBlockStates(metadata.getBlockCount()));
            // The hash comes from the file name, so the name must be set first; the second hash
            // passed to setMetadata is recomputed from the same name and checked against this one.
            metadata.setHash(getFileHash(metadata));
            dataFile.setMetadata(metadata, getFileHash(metadata));

            // Blocks come last because createDataBlocks reads the block states, the hash and the
            // file size set above.
            dataFile.setDataBlocks(createDataBlocks(dataFile));
            return dataFile;
        } catch (HashError | InvalidHashException e) {
            throw new UnexpectedException(e);
        } catch (InvalidDataFileException e) {
            throw new DataFileCreationException(e);
        }
    }

    /**
     * Restores a DataFile from saved metadata; with no file name, it yields a placeholder that
     * keeps the hash and monitors.
     */
    public DataFile getDataFile(Metadata metadata) throws DataFileLoadException {
        try {

            if (metadata.getFileName() == null)
                return getEmptyDataFile(metadata.getHash(), metadata.getDownloadMonitors());

            DataFile dataFile = makeDataFileBean();
            File file = new File(workspaceDirectory, metadata.getFileName());
            dataFile.setFile(file);
            // Throws, wrapped in a DataFileLoadException, when the hash recomputed from the stored
            // name differs from the stored hash.
            dataFile.setMetadata(metadata, getFileHash(metadata));
            dataFile.setDataBlocks(createDataBlocks(dataFile));

            return dataFile;
        } catch (InvalidDataFileException | InvalidHashException | HashError e) {
            throw new DataFileLoadException(e);
        }
    }

    private int computeBlockCount(long dataLength) {
        return this.dataFileUtils.computeBlockCount(dataLength);
    }

    /**
     * For example, a block count of 3 gives [100, 100, 100].
     */
    private int[] getCompletedBlockStates(int blockCount) {
        int[] result = new int[blockCount];
        for (int i = 0; i < blockCount; i++) {
            result[i] = 100;
        }
        return result;
    }

    private int[] getEmptyBlockStates(int blockCount) {
        int[] result = new int[blockCount];
        for (int i = 0; i < blockCount; i++) {
            result[i] = 0;
        }
        return result;
    }

    /**
     * Prototype scope makes each call return a new DataFile; the workspace set here is what
     * setFile later checks against.
     */
    private DataFile makeDataFileBean() {
        DataFile dataFile = context.getBean(DataFile.class);
        dataFile.setWorkspaceDirectory(this.workspaceDirectory);
        return dataFile;
    }

    private Metadata makeMetadataBean() {
        return context.getBean(Metadata.class);
    }

    /**
     * Hashes the metadata's file name, not the file's contents.
     */
    private String getFileHash(Metadata metadata) throws HashError {
        return hasher.hash(metadata.getFileName());
    }

    /**
     * Leaves file and blocks unset, so the result has size 0, getDataBlock returns null and
     * isCompleted is false. The monitors are copied into the metadata's own list, and a null list
     * would make addAll throw.
     */
    public DataFile getEmptyDataFile(String hash, List<NetAddress> monitors) {
        DataFile dataFile = makeDataFileBean();

        Metadata metadata = makeMetadataBean();
        metadata.setState(starting);
        metadata.setHash(hash);
        metadata.getDownloadMonitors().addAll(monitors);
        dataFile.setMetadata(metadata);
        return dataFile;
    }

    private List<DataBlock> createDataBlocks(DataFile dataFile) {
        List<DataBlock> result = new ArrayList<>();
        // The number of blocks follows the length of the block-state array, not blockCount.
        for (int i = 0; i < dataFile.getMetadata().getBlocksState().length; i++) {
            DataBlock dataBlock = context.getBean(DataBlock.class);
            dataBlock.setIndex(i);
            dataBlock.setFileHash(dataFile.getHash());
            dataBlock.setState(dataFile.getMetadata().getBlocksState()[i]);
            boolean lastBlock = i == dataFile.getMetadata().getBlocksState().length - 1;
            // Blocks are 40 KiB. For a 100000-byte file, 40960 bytes each for the first two and
            // 100000 % 40960 = 18080 for the last; an exact multiple gives a full last block.
            // Uses the size of the file on disk, which may differ from the fileLength passed to
            // getUpdatedDataFile.
            long remainder = dataFile.getFileSize() % DataFileUtils.BLOCK_SIZE;
            dataBlock.setBlockSize((int) (!lastBlock ? DataFileUtils.BLOCK_SIZE : (remainder > 0 ? remainder : DataFileUtils.BLOCK_SIZE)));
            result.add(dataBlock);
        }
        return result;
    }

    /**
     * Points an existing DataFile at a new file and name, recomputes the block count from
     * fileLength, resets every block to 0 and rehashes the new name. The file is validated first,
     * so a rejected file leaves the metadata unchanged.
     */
    public DataFile getUpdatedDataFile(DataFile dataFile, File file, String fileName, long fileLength, DataFile.State state) throws DataFileCreationException {
        try {
            dataFile.setFile(file);
            dataFile.getMetadata().setState(state);
            dataFile.getMetadata().setFileName(fileName);
            dataFile.getMetadata().setBlockCount(computeBlockCount(fileLength));
            dataFile.getMetadata().setBlocksState(getEmptyBlockStates(dataFile.getMetadata().getBlockCount()));
            dataFile.getMetadata().setHash(getFileHash(dataFile.getMetadata()));
            dataFile.setMetadata(dataFile.getMetadata(), getFileHash(dataFile.getMetadata()));
            dataFile.setDataBlocks(createDataBlocks(dataFile));
            return dataFile;
        } catch (HashError | InvalidDataFileException | InvalidHashException e) {
            throw new DataFileCreationException(e);
        }
    }

    /**
     * Public route to the package-private Metadata.setState for callers outside this package.
     */
    public void setState(DataFile dataFile, DataFile.State state) {
        dataFile.getMetadata().setState(state);
    }
}
