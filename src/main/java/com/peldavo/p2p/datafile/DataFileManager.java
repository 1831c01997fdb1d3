/*
 * Declares the operations the rest of the client uses to manage shared and downloaded data files,
 * each one addressed by a hash string. These cover adding local files, creating and filling
 * download entries, writing and reading blocks, changing an entry's download state, and checking
 * workspace space. Callers see only these checked exceptions, because the implementation wraps
 * lower-level repository errors into them.
 */
package com.peldavo.p2p.datafile;

import com.peldavo.p2p.datafile.entity.DataBlock;
import com.peldavo.p2p.datafile.entity.DataFile;
import com.peldavo.p2p.datafile.error.AddFileException;
import com.peldavo.p2p.datafile.error.CreateEmptyFileException;
import com.peldavo.p2p.datafile.error.DataFileNotFoundException;
import com.peldavo.p2p.datafile.error.DataReadException;
import com.peldavo.p2p.datafile.error.DataWriteException;
import com.peldavo.p2p.datafile.error.MetadataWriteException;
import com.peldavo.p2p.datafile.error.RemoveFileException;
import com.peldavo.p2p.datafile.error.ResumeDataFileException;
import com.peldavo.p2p.peer.entity.DataInfo;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.peldavo.p2p.peer.entity.PeerDto;

import java.io.File;
import java.util.List;

public interface DataFileManager {

    public String addDataFile(File file, boolean move, boolean overwrite) throws AddFileException;

    public void removeDataFile(String dataFileHash, boolean deleteFile) throws RemoveFileException;

    public void close();

    public boolean existsDataFile(String dataFileHash);

    public boolean existsCompletedDataFile(String dataFileHash);

    /**
     * Creates an entry for a hash before its name and length are known; applyDataInfoToDataFile
     * supplies them later, so the two must be called in that order.
     */
    public DataFile createDataFile(String hash, List<NetAddress> peerNetAddresses) throws CreateEmptyFileException;

    public DataFile applyDataInfoToDataFile(String hash, DataInfo dataInfo) throws CreateEmptyFileException;

    public DataInfo getDataInfo(String hash, List<PeerDto> peersMightHasDataFile);

    /**
     * The data block must index into dataFile's own block list; its bytes are written and it is
     * then recorded as completed.
     */
    public void completeBlock(DataFile dataFile, DataBlock dataBlock, byte[] data) throws DataWriteException, MetadataWriteException;

    public void completeDataFile(String hash) throws MetadataWriteException;

    public void suspendDataFile(String hash) throws MetadataWriteException;

    public byte[] getBlockData(String dataFileHash, int blockIndex) throws DataReadException;

    public List<DataInfoDto> getDataFileHashes();

    public void resumeDataFile(String hash) throws DataFileNotFoundException, ResumeDataFileException;

    public void pauseDataFile(String hash) throws MetadataWriteException;

    public DataFile getDataFile(String hash) throws DataFileNotFoundException;

    public List<DataFile> getAllDataFiles();

    public List<DataFile> getAllDownloadingDataFiles();

    /**
     * fileLength is in bytes; the implementation returns true only when free space is strictly
     * greater than it.
     */
    public boolean hasWorkspaceCapacityFor(long fileLength);
}
