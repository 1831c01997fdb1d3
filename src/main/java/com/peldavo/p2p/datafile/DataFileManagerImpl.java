/*
 * Manages data files by checking requests against a per-file size limit and a fixed workspace
 * budget, then handing storage and metadata persistence to DataFileRepository and converting its
 * exceptions into the interface's coarser ones. A download runs createDataFile for a hash, then
 * applyDataInfoToDataFile once a name and length are known, then completeBlock for each received
 * block, and finally completeDataFile. Complete, suspend and pause change the DataFile returned by
 * repository.get and then call repository.flush, while resume goes through repository.updateState
 * instead. A null from repository.get is treated as an unknown hash throughout.
 */
package com.peldavo.p2p.datafile;

import com.peldavo.p2p.datafile.entity.DataBlock;
import com.peldavo.p2p.datafile.entity.DataFile;
import com.peldavo.p2p.datafile.error.AddFileException;
import com.peldavo.p2p.datafile.error.CreateEmptyFileException;
import com.peldavo.p2p.datafile.error.DataFileCreationException;
import com.peldavo.p2p.datafile.error.DataFileNotFoundException;
import com.peldavo.p2p.datafile.error.DataFileSizeLimitExceededException;
import com.peldavo.p2p.datafile.error.DataFileUpdateException;
import com.peldavo.p2p.datafile.error.DataReadException;
import com.peldavo.p2p.datafile.error.DataWriteException;
import com.peldavo.p2p.datafile.error.FileAlreadyExistsException;
import com.peldavo.p2p.datafile.error.FileCopyException;
import com.peldavo.p2p.datafile.error.FileDeleteException;
import com.peldavo.p2p.datafile.error.FullWorkspaceException;
import com.peldavo.p2p.datafile.error.MetadataFileDeleteException;
import com.peldavo.p2p.datafile.error.MetadataWriteException;
import com.peldavo.p2p.datafile.error.RemoveFileException;
import com.peldavo.p2p.datafile.error.ResumeDataFileException;
import com.peldavo.p2p.error.UnexpectedException;
import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.DataInfoFactory;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.entity.PeerDto;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
final class DataFileManagerImpl implements DataFileManager {

    private final static Logger logger = LoggerFactory.getLogger(DataFileManagerImpl.class);
    private final DataFileRepository repository;
    private final DataInfoFactory dataInfoFactory;
    private final DataFileUtils dataFileUtils;
    /**
     * Total workspace budget in bytes. Free space is this value minus the summed sizes of every
     * known data file, so it can go negative.
     */
    private final long workspaceSize;
    /**
     * Upper bound in bytes for a single file. A file of exactly this length is accepted, because
     * the check uses strictly greater than.
     */
    private final long downloadDataFileSizeLimit;

    @Autowired
    DataFileManagerImpl(
        final DataFileRepository repository,
        final DataInfoFactory dataInfoFactory,
        final DataFileUtils dataFileUtils,
        final long workspaceSize,
        final long downloadDataFileSizeLimit) {

        this.repository = repository;
        this.dataInfoFactory = dataInfoFactory;
        this.dataFileUtils = dataFileUtils;
        this.workspaceSize = workspaceSize;
        this.downloadDataFileSizeLimit = downloadDataFileSizeLimit;
    }

    @Override
    public String addDataFile(final File target, final boolean move, final boolean overwrite) throws AddFileException {
        try {
            // Validation runs before the repository touches disk, so an oversize file or a full
            // workspace fails before any copy or metadata write.
            validateAddDataFile(target);
            return repository.add(target, move, overwrite);
        } catch (FileCopyException |
            FileAlreadyExistsException |
            DataFileCreationException |
            MetadataWriteException |
            DataFileSizeLimitExceededException |
            FullWorkspaceException e) {
            throw new AddFileException(e);
        } catch (UnexpectedException e) {
            logger.error(e.getMessage(), e);
            throw new AddFileException(e);
        }
    }

    private void validateAddDataFile(File target) throws DataFileSizeLimitExceededException, FullWorkspaceException {
        if (isSizeLimitExceeded(target)) throw new DataFileSizeLimitExceededException();
        if (!hasWorkspaceCapacityFor(target)) throw new FullWorkspaceException();
    }

    @Override
    public void removeDataFile(final String dataFileHash, final boolean deleteFile) throws RemoveFileException {
        try {
            repository.remove(dataFileHash, deleteFile);
        } catch (MetadataFileDeleteException | FileDeleteException e) {
            throw new RemoveFileException(e);
        }
    }

    @Override
    public void close() {
        repository.close();
        logger.debug("[{}] closed successfully.", getClass().getName());
    }

    @Override
    public boolean existsDataFile(final String dataFileHash) {
        return repository.exists(dataFileHash);
    }

    @Override
    public boolean existsCompletedDataFile(final String dataFileHash) {
        return repository.existsCompleted(dataFileHash);
    }

    @Override
    public DataFile createDataFile(String hash, List<NetAddress> chosenAddresses) throws CreateEmptyFileException {
        logger.info("Asking for data file...");
        DataFile dataFile = repository.get(hash);
        // Reuse the existing data file unless its download was suspended
        if (dataFile != null && !dataFile.getState().equals(DataFile.State.suspend_download))
            return dataFile;

        try {
            // For a missing or suspended entry, a new one is requested from the repository with
            // the chosen peer addresses; a metadata write failure surfaces as
            // CreateEmptyFileException.
            return repository.createDataFile(hash, chosenAddresses);
        } catch (MetadataWriteException e) {
            throw new CreateEmptyFileException(e);
        }
    }

    @Override
    public DataFile applyDataInfoToDataFile(String hash, DataInfo dataInfo) throws CreateEmptyFileException {
        logger.info("Updating data file info...");
        DataFile dataFile = repository.get(hash);
        if (dataFile != null) {
            // An entry that already has a file has had its info applied before, so it is returned
            // as is and the size and space checks are skipped.
            if (dataFile.getFile() != null) return dataFile;
            try {
                // Checks the length reported in dataInfo. For example, with 10 GiB total, 9 GiB
                // already held and a 1 GiB report, free space equals the length, so
                // FullWorkspaceException is thrown and wrapped as CreateEmptyFileException.
                validateApplyDataInfo(dataInfo);
                return repository.updateDataFile(hash, dataInfo.getFileName(), dataInfo.getFileLength());
            } catch (DataFileCreationException | MetadataWriteException | DataFileUpdateException | FileAlreadyExistsException | FullWorkspaceException | DataFileSizeLimitExceededException e) {
                throw new CreateEmptyFileException(e);
            }
        }
        // Reached only when no entry exists for the hash, so createDataFile must have run first.
        throw new CreateEmptyFileException("Data file not found!");
    }

    private void validateApplyDataInfo(DataInfo dataInfo) throws DataFileSizeLimitExceededException, FullWorkspaceException {
        if (isSizeLimitExceeded(dataInfo.getFileLength())) throw new DataFileSizeLimitExceededException();
        if (!hasWorkspaceCapacityFor(dataInfo.getFileLength())) throw new FullWorkspaceException();
    }

    @Override
    public DataInfo getDataInfo(String hash, List<PeerDto> peersMightHasDataFile) {
        DataFile dataFile = repository.get(hash);
        if (dataFile != null)
            return dataInfoFactory.getDataInfo(dataFile.getFileName(), dataFile.getFileSize(), hash, peersMightHasDataFile);
        // For an unknown hash the info still carries the hash and the peers, with a null name and
        // a length of 0.
        return dataInfoFactory.getDataInfo(null, 0L, hash, peersMightHasDataFile);
    }

    @Override
    public void completeBlock(DataFile dataFile, DataBlock dataBlock, byte[] data) throws DataWriteException, MetadataWriteException {
        logger.info("Completing data block [{}] of [{}]...", dataBlock.getIndex(), dataFile.getHash());
        try {
            // Bytes are written before the block is marked. If writing throws IOException, the
            // block stays incomplete and the metadata is not flushed.
            repository.writeData(dataFile, dataFileUtils.calculateBlockPosition(dataBlock.getIndex()), data);
            // Marks the block instance held by dataFile, looked up by index, rather than the
            // passed dataBlock object.
            dataFile.completeBlock(dataFile.getDataBlock(dataBlock.getIndex()));
            // The percentage is an integer and is truncated: 3 of 8 blocks logs 37.
            logger.debug("Data block completed [{}]  ([{}%])", dataBlock.getIndex(), dataFile.getCompletedBlocksCount() * 100 / dataFile.getDataBlocks().size());
            // Persists the new block state. A failure here propagates as MetadataWriteException
            // even though the data bytes were already written.
            repository.flush(dataFile);
        } catch (IOException e) {
            throw new DataWriteException(dataBlock.getIndex(), dataFile.getFileName(), e);
        }
    }

    @Override
    public void completeDataFile(String hash) throws MetadataWriteException {
        DataFile dataFile = repository.get(hash);
        if (dataFile != null) {
            // Starts true and is ANDed with each block, so a file with an empty block list also
            // counts as completed.
            boolean allCompleted = true;
            for (DataBlock block : dataFile.getDataBlocks()) {
                allCompleted &= block.isCompleted();
            }
            if (allCompleted) {
                dataFile.complete();
                logger.debug("Data file completed [{}]", dataFile.getHash());
            }
            // Flushed whether or not the file became completed; an unknown hash is silently
            // ignored.
            repository.flush(dataFile);
        }
    }

    @Override
    public void suspendDataFile(String hash) throws MetadataWriteException {
        DataFile dataFile = repository.get(hash);
        if (dataFile != null) {
            // An unknown hash is ignored without error, as in pauseDataFile.
            dataFile.suspend();
            logger.debug("Data file suspended [{}]", dataFile.getHash());
            repository.flush(dataFile);
        }
    }

    @Override
    public byte[] getBlockData(String dataFileHash, int blockIndex) throws DataReadException {
        logger.info("Retrieving block data for [{}]...", blockIndex);
        DataFile dataFile = repository.get(dataFileHash);
        if (dataFile != null) {
            DataBlock dataBlock = dataFile.getDataBlock(blockIndex);
            // Only completed blocks are served. An incomplete block or an unknown hash falls
            // through to the argument-less DataReadException below.
            if (dataBlock.isCompleted()) {
                try {
                    // Reads getBlockSize bytes starting at the offset computed from the index,
                    // which is the same offset completeBlock writes to.
                    return repository.readData(dataFile, dataFileUtils.calculateBlockPosition(blockIndex), dataBlock.getBlockSize());
                } catch (DataWriteException | IOException e) {
                    throw new DataReadException(blockIndex, dataFile.getFileName(), e);
                }
            }
        }
        throw new DataReadException();
    }

    @Override
    public List<DataInfoDto> getDataFileHashes() {
        return repository.getDataFileHashes();
    }

    @Override
    public void resumeDataFile(String hash) throws DataFileNotFoundException, ResumeDataFileException {
        DataFile dataFile = repository.get(hash);
        if (dataFile != null) {
            try {
                // Resume changes the state through the repository by hash and does not modify the
                // fetched object, which serves here only as an existence check.
                repository.updateState(hash, DataFile.State.downloading);
            } catch (MetadataWriteException e) {
                throw new ResumeDataFileException(e);
            }
        } else {
            throw new DataFileNotFoundException(hash);
        }
    }

    @Override
    public void pauseDataFile(String hash) throws MetadataWriteException {
        DataFile dataFile = repository.get(hash);
        if (dataFile != null) {
            dataFile.pause();
            logger.debug("Data file paused [{}]", dataFile.getHash());
            repository.flush(dataFile);
        }
    }

    @Override
    public DataFile getDataFile(String hash) throws DataFileNotFoundException {
        DataFile dataFile = repository.get(hash);
        if (dataFile != null)
            return dataFile;
        throw new DataFileNotFoundException(hash);
    }

    @Override
    public List<DataFile> getAllDataFiles() {
        return repository.findAll();
    }

    @Override
    public List<DataFile> getAllDownloadingDataFiles() {
        // Returns only entries whose metadata state is downloading; entries in any other state are
        // left out.
        return repository.findAllByMetadataState(DataFile.State.downloading);
    }

    private boolean isSizeLimitExceeded(final File file) {
        // A null file is never over the limit. Together with the null case in
        // hasWorkspaceCapacityFor(File), this lets a null target pass validation and reach
        // repository.add.
        return file != null && isSizeLimitExceeded(file.length());
    }

    private boolean isSizeLimitExceeded(long fileLength) {
        return fileLength > downloadDataFileSizeLimit;
    }

    private boolean hasWorkspaceCapacityFor(final File file) {
        return file == null || hasWorkspaceCapacityFor(file.length());
    }

    @Override
    public boolean hasWorkspaceCapacityFor(long fileLength) {
        // The comparison is strictly greater: with 2 GiB free, a 2 GiB file is refused and a file
        // one byte smaller is accepted.
        return calculateWorkspaceFreeSpace() > fileLength;
    }

    private long calculateWorkspaceFreeSpace() {
        long occupied = 0;
        // Sums getFileSize over every entry in any state, completed ones included. The whole list
        // is reloaded on every capacity check.
        for (DataFile dataFile : getAllDataFiles()) {
            occupied += dataFile.getFileSize();
        }
        long free = workspaceSize - occupied;
        logger.debug("Workspace state [{}]/[{}]/[{}] (occupied/free/total)", occupied, free, workspaceSize);
        return free;
    }
}
