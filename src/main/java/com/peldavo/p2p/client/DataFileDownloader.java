/*
 * Contract for a stoppable download task that an executor runs and that returns a
 * DownloaderExitCode.
 */
package com.peldavo.p2p.client;

import com.peldavo.p2p.peer.entity.NetAddress;

import java.util.List;
import java.util.concurrent.Callable;

interface DataFileDownloader extends Callable<DownloaderExitCode> {
	void setMonitors(List<NetAddress> monitors);

	void stop();

	String getHash();

	void setHash(String hash);
}
