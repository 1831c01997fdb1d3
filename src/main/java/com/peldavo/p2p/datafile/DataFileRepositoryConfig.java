/*
 * Supplies Spring beans for the data file store: the workspace directory under the client root,
 * the workspace budget in bytes, and an empty sorted map with string keys. Settings come from
 * p2p-client.properties in the process working directory, and defaults apply when a key is absent.
 */
package com.peldavo.p2p.datafile;

import com.peldavo.p2p.client.P2PClientConfig;
import com.peldavo.p2p.datafile.entity.DataFile;
import com.peldavo.p2p.utils.FileUtil;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = "file:./p2p-client.properties")
public class DataFileRepositoryConfig {

    private final P2PClientConfig p2PClientConfig;

    @Value("${com.peldavo.p2p.workspace.dir:fileRepo}")
    private String workspaceDirectory;

    @Value("${com.peldavo.p2p.workspace.size:10}")
    private int workspaceSize;

    @Autowired
    public DataFileRepositoryConfig(P2PClientConfig p2PClientConfig) {
        this.p2PClientConfig = p2PClientConfig;
    }

    @Bean
    @Qualifier("workspaceDirectory")
    public File workspaceDirectory() {
        return FileUtil.makeDirectoriesAndGetFile(p2PClientConfig.rootDirectory(), workspaceDirectory, false);
    }

    // Configured in gigabytes, returned in bytes
    @Bean
    public long workspaceSize() {
        // The long literals make the multiplication 64-bit, so the default of 10 gives
        // 10,737,418,240 bytes without int overflow.
        return workspaceSize * 1024L * 1024L * 1024L;
    }

    @Bean
    @Qualifier("fileMap")
    public Map<String, DataFile> fileMap() {
        // A TreeMap keeps its keys ordered, so iterating over the entries follows key order.
        return new TreeMap<>();
    }
}
