/*
 * Composite P2PHandler that fans send, setSocket and close out to its registered handlers, and
 * runs the receive side itself. One daemon reader thread deserializes byte arrays, from a TCP
 * stream or from individual UDP datagrams, and passes each one to handleRead. handleRead
 * dispatches it to every registered handler on a fork-join pool of parallelism 100. Handlers must
 * be added before handle is called, because handle pushes the socket to them first. Any reader
 * failure closes this handler and reports it through the close callback.
 */
package com.peldavo.p2p.net;

import com.peldavo.p2p.net.error.P2PHandlerException;
import com.peldavo.p2p.net.error.SendMessageException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
final class DelegatedP2PMessageHandler implements P2PHandler {

	private static final Logger logger = LoggerFactory.getLogger(DelegatedP2PMessageHandler.class);
	/**
	 * Starts false and is set to true only by close; the reader loops check it before each read.
	 */
	private final AtomicBoolean closed;

	/**
	 * Both executors are created lazily by the first handle call and reused afterwards.
	 */
	private ExecutorService readerService;
	private ExecutorService handlerService;

	/**
	 * Every delegated call visits the handlers in registration order.
	 */
	private List<P2PHandler> handlers;

	DelegatedP2PMessageHandler() {
		this.handlers = Collections.synchronizedList(new ArrayList<P2PHandler>());
		this.closed = new AtomicBoolean(false);
	}

	public void addHandler(P2PHandler handler) {
		handlers.add(handler);
	}

	@Override
	public void send(byte[] msg) throws SendMessageException {
		for (P2PHandler handler : handlers) {
			handler.send(msg);
		}
	}

	@Override
	public void handleRead(byte[] msg, InetAddress ip, P2PHandler receiveHandler) {
		logger.debug("Starting to handle received message...");
		// Dispatch runs on the handler pool so the reader thread returns to reading at once; one
		// handler's exception is logged and doesn't stop the next handler.
		handlerService.submit(() -> {
			for (P2PHandler handler : handlers) {
				try {
					handler.handleRead(msg, ip, receiveHandler);
				} catch (Exception e) {
					logger.error("Error while handling received message: [{}]", e.getMessage(), e);
				}
			}

		});

	}

	@Override
	public void handle(Socket socket, Consumer<P2PHandler> closeCallback) throws P2PHandlerException {
		logger.info("Starting to handle messages...");

		setSocket(socket);

		initExecutorServices(socket.getInetAddress().getHostAddress());
		P2PHandler receiveHandler = this;

		readerService.submit(() -> {
			try (Socket s = socket) {
				// readStreamHeader reads nothing, so the incoming stream must start directly with
				// object data; resolveClass admits only byte[] descriptors and proxy classes are
				// refused.
				ObjectInputStream in = new ObjectInputStream(s.getInputStream()) {
					@Override
					protected void readStreamHeader() {
						// do not read a header
					}

					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						requireByteArray(desc);
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
						throw new InvalidClassException("proxy classes are not accepted in message stream");
					}
				};
				// The loop also ends when readObject throws, for example at end of stream when the
				// peer disconnects, which lands in the catch below.
				while (!isClosed()) {
					// obtain the next object
					Object o = in.readObject();
					// byte arrays are passed on to the handlers
					if (o instanceof byte[]) {
						handleRead((byte[]) o, s.getInetAddress(), receiveHandler);
					} else {
						logger.error("reading wrong object [{}]", o);
					}
				}
			} catch (Throwable e) {
				// By now try-with-resources has already closed the socket; closing this handler
				// and calling back lets the owner drop it.
				close();
				closeCallback.accept(this);
				logger.error("Unhandled exception: [{}]", e.getMessage(), e);
			}
		});
	}

	@Override
	public void handle(DatagramSocket socket, Consumer<P2PHandler> closeCallback) {
		logger.info("Starting to handle messages...");
		// A datagram socket has no fixed peer, so host is null and port 0.
		setSocket(socket, null, 0);

		// With an empty name, the threads are called "_Reader" and "_Handler1", "_Handler2", and
		// so on.
		initExecutorServices("");

		P2PHandler receiveHandler = this;
		readerService.submit(() -> {
			try (DatagramSocket s = socket) {
				// 65536 bytes exceeds the largest UDP payload, so a datagram is never cut short.
				int bufferSize = 65536;
				DatagramPacket packet = new DatagramPacket(new byte[bufferSize], bufferSize);
				while (!isClosed()) {
					// Blocks until a datagram arrives; the same packet buffer is reused for every
					// receive.
					s.receive(packet);
					// Each datagram is parsed on its own as a complete serialization stream,
					// header included, unlike the TCP path; one that can't be read is dropped alone.
					try {
						// Only the received bytes, from offset for length, are parsed, so leftover
						// bytes from an earlier, longer datagram are ignored.
						ObjectInputStream in = new ObjectInputStream(
								new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength())) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								requireByteArray(desc);
								return super.resolveClass(desc);
							}

							@Override
							protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
								throw new InvalidClassException("proxy classes are not accepted in message stream");
							}
						};
						// obtain the next object
						Object o = in.readObject();
						// byte arrays are passed on to the handlers
						if (o instanceof byte[]) {
							handleRead((byte[]) o, packet.getAddress(), receiveHandler);
						} else {
							logger.error("reading wrong object [{}]", o);
						}
					} catch (IOException | ClassNotFoundException e) {
						// Only read and class errors are swallowed here; any other throwable ends
						// the reader through the outer catch.
						logger.error("Unreadable datagram from [{}]: [{}]", packet.getAddress(), e.getMessage());
					}
				}
			} catch (Throwable e) {
				close();
				closeCallback.accept(this);
				logger.error("Unhandled exception: [{}]", e.getMessage(), e);
			}
		});

	}

	/**
	 * Compares against "[B", the JVM name of byte[]; any other class in the stream makes
	 * readObject throw InvalidClassException.
	 */
	private static void requireByteArray(ObjectStreamClass desc) throws InvalidClassException {
		if (!byte[].class.getName().equals(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "unexpected class in message stream");
		}
	}

	private void initExecutorServices(String name) {

		// Only the first call creates the services; later calls keep the existing threads and
		// their original names.
		if (readerService == null) {
			readerService = Executors.newSingleThreadExecutor(new ThreadFactory() {
				private final String namePrefix = name + "_Reader";

				@Override
				public Thread newThread(Runnable runnable) {
					Thread t = Executors.defaultThreadFactory().newThread(runnable);
					// A daemon reader blocked on a socket read doesn't keep the JVM alive.
					t.setDaemon(true);
					t.setName(namePrefix);
					return t;
				}
			});
		}

		if (handlerService == null) {
			// Parallelism is 100, there is no uncaught-exception handler (null), and asyncMode
			// true gives FIFO scheduling for tasks that are never joined.
			handlerService = new ForkJoinPool(100, new ForkJoinPool.ForkJoinWorkerThreadFactory() {
				private final AtomicInteger threadNumber = new AtomicInteger(1);

				private final String namePrefix = name + "_Handler";

				@Override
				public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
					ForkJoinWorkerThread forkJoinWorkerThread = ForkJoinPool.defaultForkJoinWorkerThreadFactory
							.newThread(pool);
					// Numbering starts at 1 and increases per created worker.
					forkJoinWorkerThread.setName(namePrefix + threadNumber.getAndIncrement());
					return forkJoinWorkerThread;
				}
			}, null, true);
		}

	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}

	@Override
	public void close() {
		logger.info("Closing message handler...");
		try {
			// shutdownNow interrupts running tasks and discards queued messages that haven't been
			// dispatched yet.
			if (readerService != null)
				readerService.shutdownNow();
			if (handlerService != null)
				handlerService.shutdownNow();

			for (P2PHandler handler : handlers) {
				handler.close();
			}

			closed.set(true);
		} catch (Exception e) {
			logger.error("[{}] closed with error: [{}]", getClass().getName(), e.getMessage(), e);
		}
		logger.debug("[{}] closed successfully.", getClass().getName());
	}

	@Override
	public void setSocket(DatagramSocket socket, String host, int port) {
		// Forwarded to every registered handler.
		for (P2PHandler handler : handlers) {
			handler.setSocket(socket, host, port);
		}
	}

	@Override
	public Socket getSocket() {
		// Returns the first non-null socket among the handlers in registration order, or null if
		// none has one.
		for (P2PHandler handler : handlers) {
			Socket socket = handler.getSocket();
			if (socket != null) {
				return socket;
			}
		}
		return null;
	}

	@Override
	public void setSocket(Socket socket) throws P2PHandlerException {
		// Forwarded to every handler; the first handler that throws stops the loop and propagates
		// the exception.
		for (P2PHandler handler : handlers) {
			handler.setSocket(socket);
		}

	}

	@Override
	public DatagramSocket getDatagramSocket() {
		// Same first-non-null search as getSocket, for datagram sockets.
		for (P2PHandler handler : handlers) {
			DatagramSocket socket = handler.getDatagramSocket();
			if (socket != null) {
				return socket;
			}
		}
		return null;
	}

}
