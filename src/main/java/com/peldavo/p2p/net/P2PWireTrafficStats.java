/*
 * Counts bytes and packets for TCP and UDP through two counting handlers and logs a summary for
 * each every 10 seconds on a daemon thread. The initializers register these handlers with their
 * delegated handlers. Each log run drains the per-period counters, adds them to running totals and
 * turns them into a per-second rate. Scheduling starts in the constructor and stops when the bean
 * is destroyed.
 */
package com.peldavo.p2p.net;

import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
final class P2PWireTrafficStats implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(P2PWireTrafficStats.class);

	final TrafficStatHandler tcp = new TrafficStatHandler();

	final TrafficStatHandler udp = new TrafficStatHandler();

	private ScheduledExecutorService executor;

	public P2PWireTrafficStats() {
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			
			private final AtomicInteger threadNumber = new AtomicInteger(1);
			private final String namePrefix = "p2PWireTrafficStats";
			
			@Override
			public Thread newThread(Runnable runnable) {
				Thread t = Executors.defaultThreadFactory().newThread(runnable);
				t.setDaemon(true);
				t.setName(namePrefix + threadNumber.getAndIncrement());
				return t;
			}
		});
		// The first report comes 10 seconds after construction, then one every 10 seconds.
		executor.scheduleAtFixedRate(this, 10, 10, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		logger.debug("TCP: " + tcp.stats());
		logger.debug("UDP: " + udp.stats());
	}
	
	@PreDestroy
	public void close() {

		logger.info("Closing [{}]...", this.getClass().getName());
		
		try {

			// shutdownNow interrupts a report in progress and discards later runs.
			executor.shutdownNow();
		} catch (Exception e) {
			logger.error("[{}] closed with error: [{}]", this.getClass().getName(), e.getMessage(), e);
			throw e;
		}

		logger.debug("[{}] closed successfully.", this.getClass().getName());
	}

	/**
	 * Each unit is used only from twice its size, so 2047 prints as "2047b" and 3000 as "2Kb"
	 * (3000 / 1024 truncated). The L keeps 2048 * 1024 * 1024 in long range, since that exceeds
	 * int.
	 */
	private String sizeToStr(long size) {
		if (size < 2048) {
			return size + "b";
		} else if (size < 2048 * 1024) {
			return String.format("%dKb", size / 1024);
		} else if (size < 2048L * 1024 * 1024) {
			return String.format("%dMb", size / (1024 * 1024));
		} else
			return String.format("%dGb", size / (1024 * 1024 * 1024));
	}


	private class TrafficStatHandler implements P2PHandler {

		
		/**
		 * Running totals, touched only by stats on the single scheduler thread.
		 */
		long outSizeTot, inSizeTot;
		/**
		 * Atomic because send and handleRead add to them while stats drains them on the scheduler
		 * thread.
		 */
		AtomicLong outSize = new AtomicLong(), inSize = new AtomicLong(), outPackets = new AtomicLong(), inPackets = new AtomicLong();
		long lastTime = System.currentTimeMillis();

		String stats() {
			// getAndSet(0) reads and clears each counter in one step, so bytes counted between the
			// read and the clear carry into the next period.
			long out = outSize.getAndSet(0);
			long outPac = outPackets.getAndSet(0);
			long in = inSize.getAndSet(0);
			long inPac = inPackets.getAndSet(0);
			outSizeTot += out;
			inSizeTot += in;

			long curTime = System.currentTimeMillis();

			// Rates use the measured elapsed time rather than the nominal 10 s. For example, 20480
			// bytes out over 10000 ms gives 20480 * 1000 / 10000 = 2048 bytes per second, shown as
			// "2Kb".
			long d = curTime - lastTime;
			long outSpeed = out * 1000 / d;
			long inSpeed = in * 1000 / d;

			lastTime = curTime;
			return "Speed in/out " + sizeToStr(inSpeed) + " / " + sizeToStr(outSpeed) + "(sec), packets in/out "
					+ inPac + "/" + outPac + ", total in/out: " + sizeToStr(inSizeTot) + " / " + sizeToStr(outSizeTot);
		}

		@Override
		public void send(byte[] message) {
			outSize.addAndGet(message.length);
			outPackets.incrementAndGet();
		}

		@Override
		public void handleRead(byte[] message, InetAddress ip, P2PHandler receiveHandler) {
			inSize.addAndGet(message.length);
			inPackets.incrementAndGet();
		}
		
		boolean closed = false;

		@Override
		public boolean isClosed() {
			return closed;
		}

		@Override
		public void close() {
			
			logger.info("Closing [{}]...", this.getClass().getName());
			
			closed = true;
			
			logger.debug("[{}] closed successfully.", this.getClass().getName());
		}
	}

}
