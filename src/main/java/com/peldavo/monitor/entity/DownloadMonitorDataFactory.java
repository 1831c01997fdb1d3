/*
 * Builds DownloadMonitorData objects for callers outside the entity package, who cannot use its
 * package-private setters. Each call gets a fresh prototype bean from the ApplicationContext and
 * fills in the given values. The completed variant runs that same path and then adds a file URI
 * under the workspace directory.
 */
package com.peldavo.monitor.entity;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public final class DownloadMonitorDataFactory {

    private final ApplicationContext applicationContext;
    /**
     * Injected base folder that completed file names are resolved against.
     */
    private final File workspaceDirectory;

    @Autowired
    public DownloadMonitorDataFactory(ApplicationContext applicationContext, File workspaceDirectory) {
        this.applicationContext = applicationContext;
        this.workspaceDirectory = workspaceDirectory;
    }

    public DownloadMonitorData getDownloadMonitorData(final String hash,
                                                      final String fileName,
                                                      final long fileSize,
                                                      final int[] blocksState,
                                                      final String state,
                                                      final List<String> downloadMonitors) {
        // Because the bean is prototype-scoped, each call yields a new object rather than one
        // shared between callers.
        final DownloadMonitorData downloadMonitorData = applicationContext.getBean(DownloadMonitorData.class);
        downloadMonitorData.setHash(hash);
        downloadMonitorData.setFileName(fileName);
        downloadMonitorData.setFileSize(fileSize);
        // The array and the list are stored as given, not copied, so later changes by the caller
        // show in the returned object.
        downloadMonitorData.setBlocksState(blocksState);
        downloadMonitorData.setState(state);
        downloadMonitorData.setMonitors(downloadMonitors);
        return downloadMonitorData;
    }

    public DownloadMonitorData getCompletedDownloadMonitorData(final String hash,
                                                               final String fileName,
                                                               final long fileSize,
                                                               final int[] blocksState,
                                                               final String state,
                                                               final List<String> downloadMonitors) {
        final DownloadMonitorData downloadMonitorData = getDownloadMonitorData(hash, fileName, fileSize, blocksState, state, downloadMonitors);
        // Example: workspace /data/ws and fileName a.iso give file:/data/ws/a.iso. An absolute
        // fileName replaces the workspace path, because Path.resolve returns an absolute argument
        // unchanged.
        downloadMonitorData.setFilePath(workspaceDirectory.toPath().resolve(fileName).toFile().toURI());
        return downloadMonitorData;
    }
}
