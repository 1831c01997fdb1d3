/*
 * Keeps every known data file in a map keyed by its hash, filled at construction by parsing each
 * metadata file found in the workspace and turning it into a DataFile through the factory. Adding
 * a local file, creating an empty download entry, filling in its name and length, and changing its
 * state all write the metadata to disk through flush, and new entries go into the map only after
 * that write succeeds. Block bytes are read and written at absolute offsets with a fresh
 * RandomAccessFile, locked on the DataFile's File object. For peers, it reports each file's
 * completed blocks as a packed bitmap plus a whole-number percentage.
 */
package com.peldavo.p2p.datafile;

import com.peldavo.p2p.datafile.entity.DataBlock;
import com.peldavo.p2p.datafile.entity.DataFile;
import com.peldavo.p2p.datafile.entity.DataFileFactory;
import com.peldavo.p2p.datafile.entity.Metadata;
import com.peldavo.p2p.datafile.error.DataFileCreationException;
import com.peldavo.p2p.datafile.error.DataFileLoadException;
import com.peldavo.p2p.datafile.error.DataFileUpdateException;
import com.peldavo.p2p.datafile.error.FileAlreadyExistsException;
import com.peldavo.p2p.datafile.error.FileCopyException;
import com.peldavo.p2p.datafile.error.FileDeleteException;
import com.peldavo.p2p.datafile.error.InvalidDataFileException;
import com.peldavo.p2p.datafile.error.MetadataFileDeleteException;
import com.peldavo.p2p.datafile.error.MetadataWriteException;
import com.peldavo.p2p.error.UnexpectedException;
import com.peldavo.p2p.peer.entity.DataInfoDto;
import com.peldavo.p2p.peer.entity.NetAddress;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
//Keeps all data files
final class DataFileRepositoryImpl implements DataFileRepository {

    private final static Logger logger = LoggerFactory.getLogger(DataFileRepositoryImpl.class);

    /**
     * Injected by qualifier, so any other bean given the same map sees the same hash-to-DataFile
     * entries.
     */
    private final Map<String, DataFile> fileMap;
    private final ApplicationContext context;
    private final ObjectMapper objectMapper;
    private final DataFileFactory factory;
    private final File workspaceDirectory;
    private final DataFileUtils dataFileUtils;

    /**
     * init runs inside the constructor, so metadata is already loaded when the bean is handed out.
     * A metadata file that fails to parse is logged and skipped, not thrown.
     */
    @Autowired
    DataFileRepositoryImpl(@Qualifier("fileMap") Map<String, DataFile> fileMap, ApplicationContext context, DataFileFactory factory, ObjectMapper objectMapper, File workspaceDirectory, DataFileUtils dataFileUtils) {
        this.fileMap = fileMap;
        this.context = context;
        this.factory = factory;
        this.objectMapper = objectMapper;
        this.workspaceDirectory = workspaceDirectory;
        this.dataFileUtils = dataFileUtils;
        init();
    }

    private void init() {
        logger.info("Initializing data file repository...");
        loadAllDataFiles();
        logger.debug("Data file repository initialized successfully.");
    }

    //Loads metadata of data files on program start and keeps them in memory
    private void loadAllDataFiles() {
        logger.info("Loading all data files...");
        // listFiles returns null when the directory is missing or can't be read, which is why the
        // result is null-checked before the loop.
        File[] metadataFiles = workspaceDirectory.listFiles((dir, name) -> dataFileUtils.isMetadata(name));
        if (metadataFiles != null) {
            for (File metadataFile : metadataFiles) {
                try {
                    Metadata metadata = objectMapper.readValue(new FileReader(metadataFile), Metadata.class);
                    DataFile dataFile = factory.getDataFile(metadata);
                    this.put(dataFile);
                    logger.debug("Data file loaded [{}]", metadataFile.getName());
                } catch (IOException | DataFileLoadException e) {
                    logger.error("Can't load metadata for \"" + metadataFile.getName() + "\"", e);
                }
            }
        }
    }

    private void put(DataFile dataFile) {
        // putIfAbsent keeps whatever entry is already stored for a hash, so putting a second
        // DataFile with the same hash leaves the map unchanged.
        fileMap.putIfAbsent(dataFile.getHash(), dataFile);
        logger.debug("DataFile added to map [{}]", dataFile);
    }

    //Used for adding new data file to repository
    @Override
    public String add(File file, boolean force, boolean replace) throws FileCopyException, FileAlreadyExistsException, DataFileCreationException, MetadataWriteException, UnexpectedException {
        if (file == null)
            throw new DataFileCreationException(new InvalidDataFileException(InvalidDataFileException.InvalidDataFileErrorType.nullFile));
        String fileName = file.getName();
        logger.debug("Adding new file to repository [{}]...", fileName);

        try {//if force == 'true', we don't copy the file to workspace
            // With force the file is registered where it lies. Otherwise it is copied into the
            // workspace under its own name, and with replace false an existing target makes the
            // copy throw, which the second catch reports.
            File f = force ? file : dataFileUtils.copyFile(file, workspaceDirectory.toPath().resolve(file.toPath().getFileName()), replace);
            logger.debug("File [{}] copied to workspace.", fileName);
            DataFile dataFile = factory.getDataFile(f);
            // Metadata is flushed before the map is touched, so a failed write leaves no map
            // entry, though a copy already made stays in the workspace.
            flush(dataFile);
            this.put(dataFile);
            return dataFile.getHash();
        } catch (NoSuchFileException e) {
            throw new DataFileCreationException(new InvalidDataFileException(InvalidDataFileException.InvalidDataFileErrorType.notExists));
        } catch (java.nio.file.FileAlreadyExistsException e) {
            throw new FileAlreadyExistsException(e);
        } catch (IOException e) {
            throw new FileCopyException(e);
        }
    }

    //used for removing the data file from repository
    @Override
    public void remove(String hash, boolean removeFileFromWorkspace) throws MetadataFileDeleteException, FileDeleteException {
        logger.info("Removing [{}] from repository...", hash);
        // An unknown hash does nothing and throws nothing.
        DataFile dataFile = fileMap.get(hash);
        if (dataFile != null) {
            File metadataFile = dataFileUtils.getMetadataFile(dataFile.getHash());
            // The metadata file is deleted before the data file, so if the data file can't be
            // deleted the exception leaves the map entry in place while its metadata file is
            // already gone.
            if (!metadataFile.delete()) {
                throw new MetadataFileDeleteException(metadataFile.getName());
            }
            if (removeFileFromWorkspace && !dataFile.getFile().delete()) {
                throw new FileDeleteException(dataFile.getFile().getName());
            }
            fileMap.remove(hash);
        }
    }

    //used for persisting data file metadata to disk
    @Override
    public void flush(DataFile dataFile) throws MetadataWriteException {
        File metadataFile = dataFileUtils.getMetadataFile(dataFile.getHash());
        // Written beside the metadata file and moved over it, so a stop in between leaves the old metadata.
        File tempFile = new File(metadataFile.getPath() + ".tmp");
        try {
            // The writer is closed by try-with-resources before the move, so the file being moved
            // is fully written.
            try (Writer writer = dataFileUtils.getWriter(tempFile)) {
                objectMapper.writeValue(writer, dataFile.getMetadata());
            }
            // If the file system can't move atomically, Files.move throws an IOException, which is
            // reported as a MetadataWriteException, and the previous metadata file stays as it
            // was.
            Files.move(tempFile.toPath(), metadataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            logger.debug("Data file metadata flushed [{}]", dataFile.getMetadata());
        } catch (IOException e) {
            throw new MetadataWriteException(metadataFile.getName(), e);
        }
    }

    //Gets a list of all data files in repository
    @Override
    public List<DataFile> findAll() {
        // Returns a new list, so callers can change it without touching the map.
        List<DataFile> result = new ArrayList<>(this.fileMap.values());
        logger.debug("All data files [{}]", result);
        return result;
    }

    @Override
    public List<DataFile> findAllByMetadataState(DataFile.State state) {
        // Compares with equals on the stored state, so a DataFile whose metadata state is null
        // throws a NullPointerException here.
        List<DataFile> result = fileMap.values().stream().filter((dataFile) -> dataFile.getMetadata().getState().equals(state)).collect(Collectors.toList());
        logger.debug("All downloading data files [{}]", result);
        return result;
    }

    @Override
    public void close() {
        // Only logs: nothing is held open, because every read and write opens and closes its own
        // RandomAccessFile.
        logger.debug("[{}] closed successfully.", getClass().getName());
    }

    @Override
    public boolean exists(String hash) {
        return this.fileMap.containsKey(hash);
    }

    @Override
    public boolean existsCompleted(String hash) {
        DataFile dataFile = fileMap.get(hash);
        return dataFile != null && dataFile.isCompleted();
    }

    //Creates a new data file for downloading purpose
    @Override
    public DataFile createDataFile(String hash, List<NetAddress> monitors) throws MetadataWriteException {
        logger.info("Creating data file...");
        // Follows the same flush-then-put order as add, so the empty entry is on disk before it
        // can be found by hash.
        DataFile emptyDataFile = factory.getEmptyDataFile(hash, monitors);
        this.flush(emptyDataFile);
        this.put(emptyDataFile);
        logger.debug("Data file created for [{}]", hash);
        return emptyDataFile;
    }

    //Updates a data file after a downloading had started. in this stage we have a valid file name, length and hash.
    @Override
    public DataFile updateDataFile(String hash, String fileName, long fileLength) throws DataFileCreationException, MetadataWriteException, FileAlreadyExistsException, DataFileUpdateException {
        DataFile dataFile = this.get(hash);
        if (dataFile != null) {
            logger.info("Updating data file...");
            try {
                // The name is resolved against the normalized absolute workspace and checked to
                // stay inside it. For example, with workspace /w, the name "a/../../etc"
                // normalizes to /etc and is rejected, and "" or "." resolve to /w itself and are
                // rejected too.
                Path basePath = workspaceDirectory.toPath().toAbsolutePath().normalize();
                Path targetPath = basePath.resolve(fileName).normalize();
                if (!targetPath.startsWith(basePath) || targetPath.equals(basePath))
                    throw new DataFileUpdateException();
                File file = workspaceDirectory.toPath().resolve(fileName).toFile();
                // Sets the file to its full length up front, so writeData can seek to any block
                // offset before earlier blocks have arrived.
                dataFileUtils.createEmptyFileForDataFile(file, fileLength);
                DataFile updatedDataFile = factory.getUpdatedDataFile(dataFile, file, fileName, fileLength, DataFile.State.downloading);
                this.flush(updatedDataFile);
                this.put(updatedDataFile);
                logger.debug("Data file updated for [{}]", fileName);
                return updatedDataFile;
            } catch (FileNotFoundException e) {
                throw new FileAlreadyExistsException(e);
            } catch (IOException e) {
                throw new DataFileUpdateException(e);
            }
        }
        // Reached only when the hash has no entry.
        throw new DataFileUpdateException();
    }

    @Override
    public DataFile get(String hash) {
        return fileMap.get(hash);
    }

    @Override
    public void writeData(DataFile dataFile, long index, byte[] data) throws IOException {
        // The lock is the File object of this DataFile, so reads and writes through the same
        // instance run one at a time; a different File object for the same path does not share the
        // lock.
        synchronized (dataFile.getFile()) {
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(dataFile.getFile(), "rw")) {
                randomAccessFile.seek(index);
                randomAccessFile.write(data);
            }
        }
        logger.debug("Data flushed to file at [{}] index of [{}]", index, dataFile.getFileName());
    }

    @Override
    public byte[] readData(DataFile dataFile, long index, int len) throws IOException {
        logger.debug("Reading data file [{}] from index [{}] and length [{}]...", dataFile.getFileName(), index, len);
        synchronized (dataFile.getFile()) {
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(dataFile.getFile(), "r")) {
                randomAccessFile.seek(index);
                byte[] data = new byte[len];
                // readFully throws EOFException when fewer than len bytes remain after index.
                randomAccessFile.readFully(data);
                return data;
            }
        }
    }

    //Gets the available blocks of all data files in repository and creates a list of info dto to send for peers
    @Override
    public List<DataInfoDto> getDataFileHashes() {
        List<DataInfoDto> hashDtos = new ArrayList<>();

        for (String hash : this.fileMap.keySet()) {
            // The bitmap is built from the block list as it is at this moment; blocks completed
            // later are not reflected.
            long[] hashBlocks = getHashBlocks(hash);
            List<Long> hashBlocksList = Arrays.stream(hashBlocks).boxed().collect(Collectors.toList());

            DataFile hashFile = fileMap.get(hash);

            int availableBlocksPercentage = 0;
            if (hashFile.getDataBlocks() != null && !hashFile.getDataBlocks().isEmpty()) {
                // Integer division truncates: 3 completed out of 7 blocks gives 300 / 7 = 42. A
                // file with no block list reports 0.
                availableBlocksPercentage = hashFile.getCompletedBlocksCount() * 100 / hashFile.getDataBlocks().size();
            }

            DataInfoDto dataInfoDto = context.getBean(DataInfoDto.class);
            dataInfoDto.setAvailableFileBlocksPercentage(availableBlocksPercentage);
            dataInfoDto.setFileHash(hash);
            dataInfoDto.setAvailableFileBlocks(hashBlocksList);
            hashDtos.add(dataInfoDto);
        }

        return hashDtos;
    }

    private long[] getHashBlocks(String hash) {
        // An unknown hash or a null block list yields an empty array, the same result as a file
        // with zero blocks.
        if (this.fileMap.get(hash) == null || this.fileMap.get(hash).getDataBlocks() == null)
            return new long[0];

        List<DataBlock> dataBlocks = new ArrayList<>(this.fileMap.get(hash).getDataBlocks());

        //the max data size that can be represent in a long value, is 63.
        //in below lines we find the total number of longs that needs to represent values of data blocks (0 and 1)
        int blockStateSize = dataBlocks.size() / 63;
        if (dataBlocks.size() % 63 > 0)
            blockStateSize++;

        long[] blockStates = new long[blockStateSize];

        // in below lines we create a bitmask of 64 bits. each long value contains 63 data blocks and 1 extra bit.
        //every bit of the long represents a data block (0 or 1. 1 is completed).

        for (int i = 0; i < blockStateSize; i++) {
            long result = 0;
            long mask = 1;
            for (int j = 0; j < 63; j++) {
                // Block i*63+j maps to bit j of long i, and bit 63 is always 0. With 70 blocks,
                // the second long holds blocks 63 to 69 in bits 0 to 6. If only blocks 0 and 2 of
                // a group are completed, that long is 0b101 = 5.
                if (dataBlocks.size() > j + i * 63) {

                    if (dataBlocks.get(j + i * 63).isCompleted()) {
                        result = result | mask;
                    }
                    mask = mask << 1;
                }
            }
            blockStates[i] = result;
        }
        return blockStates;
    }


    @Override
    public void updateState(String hash, DataFile.State state) throws MetadataWriteException {
        DataFile dataFile = get(hash);
        if (dataFile != null) {
            // The factory changes the state on the stored instance and flush writes it to disk; an
            // unknown hash is ignored without an error.
            factory.setState(dataFile, state);
            flush(dataFile);
        }
    }
}
