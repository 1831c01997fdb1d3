/*
 * When run, asks an update server whether a newer package exists for this package name and version
 * code. It takes the package location from the server's JSON reply and downloads it to bc.jar in
 * the working directory, but only if that location has the same scheme, host and port as the
 * update server. After a complete download it starts a platform-specific restart. Any failure
 * along the way is logged and ends the run without throwing, so an update check is safe to run
 * repeatedly from a scheduler.
 */
package com.peldavo.p2p.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
final class NodeUpdaterWorkerImpl implements NodeUpdaterWorker {
    private Logger logger = LoggerFactory.getLogger(NodeUpdaterWorkerImpl.class);
    private P2PClient client;
    private ObjectMapper objectMapper;
    private String updateServerUrl;
    private String versionCode;
    private String packageName;
    private String osType;

    @Autowired
    public NodeUpdaterWorkerImpl(P2PClientImpl client, ObjectMapper objectMapper,
            @Qualifier("updateServerUrl") String updateServerUrl, @Qualifier("appVersion") String appVersion,
            @Qualifier("packageName") String packageName) {
        this.client = client;
        this.objectMapper = objectMapper;
        // Keeps only the first word of os.name, e.g. "Windows 10" becomes "Windows". isWindowsOs
        // relies on this.
        this.osType = System.getProperty("os.name").split(" ")[0];
        this.updateServerUrl = updateServerUrl;
        this.versionCode = appVersion;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        // An empty result means either that no update is available or that the check failed; both
        // stop the run here.
        String newVersion = getNewVersion();
        logger.info("**check for update**");
        if (newVersion == null || newVersion.isEmpty()) {
            return;
        }
        logger.info("new version found!");
        // The restart is attempted only after the whole package has been written successfully.
        if (getUpdate(newVersion)) {
            restartApp();
            logger.info(
                    "******** Acme Blockchian application has been updated . please restart the Blockchain service or re run the jar file  *********");
        }
    }

    /**
     * Requests updateServerUrl?packageName=...&versionCode=... with both values URL-encoded as
     * UTF-8. It returns the packageFileKey from the reply, or "" when the reply does not report
     * state 0 or has an empty result.
     */
    private String getNewVersion() {
        String result = "";
        try {
            StringBuilder url = new StringBuilder(updateServerUrl);
            url.append("?");
            url.append("packageName=");
            url.append(URLEncoder.encode(packageName, "UTF-8"));
            url.append("&");
            url.append("versionCode=");
            url.append(URLEncoder.encode(versionCode, "UTF-8"));

            URL updateUrl = new URL(url.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) updateUrl.openConnection();
            urlConnection.setRequestProperty("OSTYPE", "JarParser");
            String inputLine;
            StringBuffer apiResult = new StringBuffer();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                while ((inputLine = in.readLine()) != null) {
                    apiResult.append(inputLine);
                }
            }
            byte[] mapData = apiResult.toString().getBytes();
            HashMap responseMap = objectMapper.readValue(mapData, HashMap.class);
            // equals(0) compares against an Integer, which matches the type Jackson produces for a
            // JSON number 0. A string "0" would not match.
            if (((HashMap) responseMap.get("resultStatus")).get("state").equals(0)
                    && responseMap.get("result") != null && !responseMap.get("result").toString().equals("")) {
                // The "result" field holds JSON text of its own, so it is parsed a second time to
                // reach packageFileKey.
                byte[] b = responseMap.get("result").toString().getBytes();
                HashMap resultMap = objectMapper.readValue(b, HashMap.class);
                result = resultMap.get("packageFileKey").toString();
            }
        } catch (IOException e) {
            logger.debug("error while checking for update : [{}]", e.getMessage());
        }
        return result;
    }

    /**
     * Returns true only when the full package stream was copied to disk.
     */
    private boolean getUpdate(String newVersion) {
        BufferedInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // The package is taken only from the update server itself, not from any location its answer names.
            URL packageUrl = new URL(newVersion);
            // Resolving "/" against each URL reduces it to scheme, host and port. A package served
            // from a different host, port or scheme is refused before any connection is opened.
            if (!new URL(packageUrl, "/").toExternalForm().equals(new URL(new URL(updateServerUrl), "/").toExternalForm())) {
                logger.error("new version is not on the update server : [{}]", newVersion);
                return false;
            }
            inputStream = new BufferedInputStream(packageUrl.openStream());
            fileOutputStream = new FileOutputStream("bc.jar");
            if (isWindowsOs()) {
                // The first stream is closed before the same file is reopened with a Windows-style
                // path, so no open handle is left behind.
                close(fileOutputStream);
                fileOutputStream = new FileOutputStream(".\\bc.jar");
            }
            logger.info("new version download started...");
            final byte[] dataBuffer = new byte[1024];
            int bytesRead;
            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
            while ((bytesRead = inputStream.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                fileOutputStream.write(dataBuffer, 0, bytesRead);
            }
            logger.info("new version downloaded...");
            return true;
        } catch (IOException e) {
            logger.debug("error while downloading new version : [{}]", e.getMessage());
            return false;
        } finally {
            // Also runs after the early return above, where both streams are still null; close
            // ignores nulls.
            close(inputStream);
            close(fileOutputStream);
        }
    }

    /**
     * Closing errors are logged at debug level and swallowed, so cleanup never masks the method's
     * own result.
     */
    private void close(final Closeable c) {
        if (c == null)
            return;

        try {
            c.close();
        } catch (IOException e) {
            logger.debug("error while closing streams after download : [{}]", e.getMessage());
        }
    }

    /**
     * On Windows it launches restart.bat through "cmd /c start" only if that file exists in the
     * working directory. Elsewhere it runs "service blockchain restart" through bash. Neither
     * process is waited on.
     */
    private void restartApp() {
        logger.info("restarting app ...");
        try {
            if (isWindowsOs()) {
                File restartBatchFile = new File("restart.bat");
                if (restartBatchFile.exists())
                    Runtime.getRuntime().exec("cmd /c start \"\" restart.bat");
                else
                    logger.error("there is no batch file for restart...please restart your service. ");
            } else {
                String[] args = new String[] { "/bin/bash", "-c", "service blockchain restart" };
                new ProcessBuilder(args).start();
            }
        } catch (IOException e) {
            logger.debug("error while restarting application : [{}]", e.getMessage());
        }
    }

    private boolean isWindowsOs() {
        // Only these two exact spellings of the first word of os.name count as Windows.
        return this.osType.equals("Windows") || this.osType.equals("windows");
    }

    /**
     * Copies the classpath p2p-network.properties to a path under user.dir, replacing the client
     * version key with the second element of the list. The list therefore needs at least two
     * entries.
     */
    @SuppressWarnings("Duplicates")
    private void updateProperties(final List<String> newVersion) {

        try (InputStream proInputStream = getClass().getResourceAsStream("/p2p-network.properties");
                FileOutputStream propertiesOutputStream = new FileOutputStream(System.getProperty("user.dir")
                        + "/P2PNetwork/src/main/resources/p2p-network.properties")) {
            Properties prop = new Properties();
            prop.load(proInputStream);
            proInputStream.close();

            prop.setProperty("com.peldavo.p2p.client.version", newVersion.get(1));

            prop.store(propertiesOutputStream, null);

        } catch (IOException exc) {
            exc.printStackTrace();
        }

    }
}
