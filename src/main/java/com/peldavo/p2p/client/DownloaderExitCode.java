/*
 * Four outcomes a downloader run can report.
 */
package com.peldavo.p2p.client;

public enum DownloaderExitCode {
    success,
    pause,
    suspend,
    error
}
