/*
 * Wraps a workspace file together with its Metadata and its list of DataBlocks, and keeps the two
 * views of block progress in step. The factory sets the workspace first and then the file, which
 * is checked against that workspace. It then sets the metadata, which is checked against an
 * expected hash, and finally the blocks built from the metadata's block states. Afterwards,
 * completeBlock and complete mark progress both in the Metadata array and in the DataBlock
 * objects. State changes and download monitors live in the shared Metadata.
 */
package com.peldavo.p2p.datafile.entity;

import com.peldavo.p2p.datafile.error.InvalidDataFileException;
import com.peldavo.p2p.datafile.error.InvalidHashException;
import com.peldavo.p2p.peer.entity.NetAddress;

import java.io.File;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.peldavo.p2p.datafile.entity.DataFile.State.pause_download;
import static com.peldavo.p2p.datafile.entity.DataFile.State.seeding;
import static com.peldavo.p2p.datafile.entity.DataFile.State.suspend_download;
import static com.peldavo.p2p.datafile.error.InvalidDataFileException.InvalidDataFileErrorType.notInWorkspace;
import static com.peldavo.p2p.datafile.error.InvalidDataFileException.InvalidDataFileErrorType.specifiedDirectory;

@Component
@Scope(value = "prototype")
public class DataFile {

    private File workspaceDirectory;
    private File file;
    private Metadata metadata;
    private List<DataBlock> dataBlocks;

    private DataFile() {

    }

    /**
     * Must be set before setFile, because validateFile compares the file's parent with this
     * directory.
     */
    void setWorkspaceDirectory(File workspaceDirectory) {
        this.workspaceDirectory = workspaceDirectory;
    }

    /**
     * A file whose parent, as an absolute and normalized path, is not the workspace directory is
     * rejected; a bare relative name resolves against the working directory.
     */
    private void validateFile(File file) throws InvalidDataFileException {
        if (file.isDirectory()) throw new InvalidDataFileException(specifiedDirectory);
        if (!file.toPath().toAbsolutePath().normalize().getParent().equals(this.workspaceDirectory.toPath().toAbsolutePath().normalize())) throw new InvalidDataFileException(notInWorkspace);
    }

    public String getHash() {
        return metadata.getHash();
    }

    /**
     * Rejects a null metadata, a null hash, or a hash that differs from the metadata's own; on
     * failure the previous metadata stays in place.
     */
    void setMetadata(Metadata metadata, String hash) throws InvalidHashException {
        validateHash(metadata, hash);
        this.metadata = metadata;
    }

    private void validateHash(Metadata metadata, String hash) throws InvalidHashException {
        if (metadata == null || hash == null || !hash.equals(metadata.getHash())) {
            throw new InvalidHashException();
        }
    }

    public File getFile() {
        return file;
    }

    void setFile(File file) throws InvalidDataFileException {
        validateFile(file);
        this.file = file;
    }

    public String getFileName() {
        return metadata.getFileName();
    }

    /**
     * Reads the length from disk on each call, and File.length gives 0 for a missing file; with no
     * file set, as for an empty data file from the factory, the result is also 0.
     */
    public long getFileSize() {
        if (this.file == null) {
            return 0;
        } else {
            return file.length();
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * Unchecked variant, used by the factory for empty data files whose hash is supplied rather
     * than derived from a name.
     */
    void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public List<DataBlock> getDataBlocks() {
        return dataBlocks;
    }

    public void setDataBlocks(List<DataBlock> dataBlocks) {
        this.dataBlocks = dataBlocks;
    }

    /**
     * Writes 100 into the metadata array at the block's index and into the block itself, so both
     * views report it done; the index must lie within blocksState.
     */
    public void completeBlock(DataBlock dataBlock) {
        this.metadata.getBlocksState()[dataBlock.getIndex()] = 100;
        dataBlock.setState(100);
    }

    /**
     * Returns null when no block list is set or the index is at or past the end.
     */
    public DataBlock getDataBlock(int blockIndex) {
        if (dataBlocks == null || dataBlocks.size() <= blockIndex) return null;
        return dataBlocks.get(blockIndex);
    }

    /**
     * Marks every block done, moves the metadata to seeding and empties its monitor list, which
     * getDownloadMonitors exposes to callers.
     */
    public void complete() {
        for (DataBlock dataBlock : dataBlocks) {
            completeBlock(dataBlock);
        }
        this.metadata.setState(seeding);
        this.metadata.getDownloadMonitors().clear();
    }

    public List<NetAddress> getDownloadMonitors() {
        return metadata.getDownloadMonitors();
    }

    public int[] getBlocksState() {
        return metadata.getBlocksState();
    }

    public enum State {
        starting,
        seeding,
        downloading,
        suspend_download,
        pause_download
    }

    /**
     * True only when a block list is set, every block in it is at 100 and the state is seeding; an
     * empty list with seeding counts as complete.
     */
    public boolean isCompleted() {
        boolean completed = true;
        if (dataBlocks == null) {
            completed = false;
        } else
            for (DataBlock dataBlock : dataBlocks) {
                completed &= dataBlock.isCompleted();
            }
        return completed && getState().equals(seeding);
    }

    @Override
    public String toString() {
        return "DataFile{" +
                "metadata=" + metadata +
                '}';
    }

    public State getState() {
        return metadata.getState();
    }

    public void suspend() {
        metadata.setState(suspend_download);
    }

    public void pause() {
        metadata.setState(pause_download);
    }

    /**
     * Counts from the DataBlock list, not the metadata array; gives 0 when no list is set.
     */
    public int getCompletedBlocksCount() {
        int result = 0;
        if (dataBlocks != null)
            for (DataBlock dataBlock : dataBlocks) {
                if (dataBlock.isCompleted()) result++;
            }
        return result;
    }
}
