/*
 * Declares the storage layer behind DataFileManagerImpl, which keeps data file entries by hash,
 * writes and reads their bytes at given offsets, and persists their metadata. The manager changes
 * entries obtained from get and then calls flush to save them, so get and flush must work on the
 * same entries. The manager treats a null from get as an unknown hash.
 */
package com.peldavo.p2p.datafile;

import com.peldavo.p2p.datafile.entity.DataFile;
import com.peldavo.p2p.datafile.error.DataFileCreationException;
import com.peldavo.p2p.datafile.error.DataFileUpdateException;
import com.peldavo.p2p.datafile.error.DataWriteException;
import com.peldavo.p2p.datafile.error.FileAlreadyExistsException;
import com.peldavo.p2p.datafile.error.FileCopyException;
import com.peldavo.p2p.datafile.error.FileDeleteException;
import com.peldavo.p2p.datafile.error.MetadataFileDeleteException;
import com.peldavo.p2p.datafile.error.MetadataWriteException;
import com.peldavo.p2p.error.UnexpectedException;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.NetAddress;

import java.io.File;
import java.io.IOException;
import java.util.List;

interface DataFileRepository {

    /**
     * The returned string is passed back unchanged by DataFileManagerImpl.addDataFile, and move
     * and overwrite come straight from its caller.
     */
    public String add(File file, boolean move, boolean overwrite) throws
        FileCopyException,
        FileAlreadyExistsException,
        DataFileCreationException,
        MetadataWriteException,
        UnexpectedException;

    public void remove(String dataFileHash, boolean deleteFile) throws MetadataFileDeleteException, FileDeleteException;

    public void close();

    public boolean exists(String dataFileHash);

    public boolean existsCompleted(String dataFileHash);

    public DataFile createDataFile(String hash, List<NetAddress> chosenAddresses) throws MetadataWriteException;

    public DataFile updateDataFile(String hash, String fileName, long fileLength) throws
        DataFileCreationException,
        MetadataWriteException,
        FileAlreadyExistsException,
        DataFileUpdateException;

    public DataFile get(String hash);

    /**
     * position is a byte offset that the manager computes from a block index via
     * DataFileUtils.calculateBlockPosition.
     */
    public void writeData(DataFile dataFile, long position, byte[] data) throws DataWriteException, IOException;

    public byte[] readData(DataFile dataFile, long position, int blockSize) throws DataWriteException, IOException;

    /**
     * Called by the manager after each in-memory change to an entry's blocks or state, so the
     * stored metadata matches the object.
     */
    public void flush(DataFile dataFile) throws MetadataWriteException;

    public List<DataFile> findAll();

    public List<DataFile> findAllByMetadataState(DataFile.State state);

    public List<DataInfoDto> getDataFileHashes();

    /**
     * Changes a stored entry's state by hash without the caller holding the entry; resumeDataFile
     * uses this rather than flush.
     */
    public void updateState(String hash, DataFile.State state) throws MetadataWriteException;
}
