/*
 * Implements SSLSocket over a plain Socket and creates an SslLiteSocket delegate lazily, the first
 * time a handshake, session or delegate is requested. Until the delegate exists, socket options,
 * addresses and shutdown calls go to the plain socket; afterwards they go to the delegate, so the
 * presence of delegate is the switch for every forwarding method. Cipher suites, protocols and
 * client-auth flags are read and written on the SslContextImpl, not kept per socket. The delegate
 * reports a finished handshake through onHandshakeCompleted, which fills session and notifies
 * registered listeners.
 */
package com.ibm.jsse;

import com.ibm.sslite.CertChain;
import com.ibm.sslite.SslLiteException;
import com.ibm.sslite.SslLiteSocket;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

final class SslSocketWrapper extends SSLSocket {
	/**
	 * Indexed by alert code minus one, as createDelegate does; for example alert 10 reads index 9,
	 * the first non-null entry, and a null entry gives an exception with no message.
	 */
	static final String[] alertMessages = { null, null, null, null, null, null,
			null, null, null, decode(""), null, null, null,
			null, null, null, null, null, null,
			decode(""),
			decode(""),
			decode(""),
			null, null, null, null, null, null, null,
			decode(""), null, null, null, null,
			null, null, null, null, null,
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""), null, null, null,
			null, null, null, null, null,
			decode(""), null, null,
			null, null, null, null, null, null, null,
			decode(""), decode(""), null, null,
			null, null, null, null, null, null,
			decode(""), null, null,
			null, null, null, null, null, null, null,
			decode("") };
	/**
	 * Null until createDelegate succeeds; once set, it is never cleared in this class.
	 */
	SslLiteSocket delegate;
	Socket socket;
	private SslContextImpl config;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Vector listeners;
	boolean useClientMode;
	boolean enableSessionCreation;
	/**
	 * Passed negated to SslLiteSocket, and decides whether close shuts the plain socket when no
	 * delegate exists.
	 */
	boolean ownsSocket;
	/**
	 * Filled by onHandshakeCompleted and returned by getSession; stays null if no handshake has
	 * completed.
	 */
	JsseSession session;
	static final byte STATE_NEW = 0;
	static final byte STATE_ACTIVE = 1;
	static final byte STATE_CLOSED = 2;
	private byte state;

	/**
	 * Keeps the current session when its connection is the same chain; otherwise fetches one from
	 * a cache chosen by useClientMode. One event is shared by all listeners, and count is read
	 * once, so a listener added during notification is not called in this pass. Always returns
	 * true.
	 */
	boolean onHandshakeCompleted(CertChain state) {
		if (session == null || session.connection != state) {
			SessionStore cache = useClientMode ? config.serverSessionCache
					: config.clientSessionCache;
			session = cache.lookup(state, config);
		}
		int count;
		if (listeners != null && (count = listeners.size()) > 0) {
			HandshakeCompletedEvent event = new HandshakeCompletedEvent(
					this, session);
			for (int j = 0; j < count; j++)
				((HandshakeCompletedListener) listeners.elementAt(j))
						.handshakeCompleted(event);

		}
		return true;
	}

	/**
	 * The defaults are written first and then replaced by the arguments; no handshake happens
	 * here.
	 */
	SslSocketWrapper(Socket socket, SslContextImpl context,
			boolean clientMode, boolean sessionCreation) throws IOException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		this.socket = socket;
		config = context;
		useClientMode = clientMode;
		enableSessionCreation = sessionCreation;
	}

	/**
	 * autoClose alone sets ownsSocket, so with false the caller keeps responsibility for closing
	 * the given socket.
	 */
	SslSocketWrapper(Socket socket, String host, int port,
			SslContextImpl context, boolean autoClose) throws IOException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		this.socket = socket;
		config = context;
		ownsSocket = autoClose;
	}

	/**
	 * Opens a new connection, which this wrapper owns, so close shuts it.
	 */
	SslSocketWrapper(String host, int port, SslContextImpl context)
			throws IOException, UnknownHostException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = new Socket(host, port);
		config = context;
	}

	SslSocketWrapper(InetAddress address, int port, SslContextImpl context)
			throws IOException, UnknownHostException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = new Socket(address, port);
		config = context;
	}

	SslSocketWrapper(String host, int port, InetAddress localAddress, int localPort,
			SslContextImpl context) throws IOException,
			UnknownHostException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = new Socket(host, port, localAddress, localPort);
		config = context;
	}

	SslSocketWrapper(InetAddress address, int port, InetAddress localAddress,
			int localPort, SslContextImpl context) throws IOException,
			UnknownHostException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = new Socket(address, port, localAddress, localPort);
		config = context;
	}

	/**
	 * Leaves socket unset, so the forwarding methods have nothing to reach until a delegate
	 * exists.
	 */
	SslSocketWrapper(SslContextImpl context) {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		config = context;
	}

	/**
	 * A second call does nothing once delegate is set, and synchronization keeps two threads from
	 * each building one.
	 */
	synchronized void createDelegate() throws IOException {
		if (delegate == null)
			try {
				delegate = new SslLiteSocket(socket, !ownsSocket, config,
						!useClientMode, this);
			} catch (SslLiteException e) {
				// Reasons 1 and 2 become handshake failures with the alert text; an alert below 1
				// or past the table length gets the fixed fallback text instead. Reason 4 and all
				// other reasons become protocol errors with two different fixed texts.
				if (e.reason == 1
						|| e.reason == 2)
					throw new SSLHandshakeException(
							e.alert < 1
									|| e.alert > alertMessages.length ? decode("")
									: alertMessages[e.alert - 1]);
				if (e.reason == 4)
					throw new SSLProtocolException(
							decode(""));
				throw new SSLProtocolException(
						decode(""));
			}
	}

	/**
	 * With a delegate, closing is left to it, since it was told about socket ownership when
	 * created.
	 */
	public synchronized void close() throws IOException {
		if (delegate != null)
			delegate.close();
		else if (ownsSocket)
			socket.close();
	}

	/**
	 * Supported and enabled suites both come from the same config list.
	 */
	public String[] getSupportedCipherSuites() {
		return config.getCipherSuites();
	}

	public String[] getEnabledCipherSuites() {
		return config.getCipherSuites();
	}

	public void setEnabledCipherSuites(String[] suites) {
		config.setCipherSuites(suites);
	}

	/**
	 * As with suites, supported and enabled protocols are the same list.
	 */
	public String[] getSupportedProtocols() {
		return config.getProtocols();
	}

	public String[] getEnabledProtocols() {
		return config.getProtocols();
	}

	public void setEnabledProtocols(String[] protocols) {
		config.setProtocols(protocols);
	}

	public void setWantClientAuth(boolean want) {
		config.setWantClientAuth(want);
	}

	public boolean getWantClientAuth() {
		return config.getWantClientAuth();
	}

	/**
	 * Forces delegate creation so a session can exist; an IOException is dropped, so the result
	 * may be null.
	 */
	public synchronized SSLSession getSession() {
		try {
			createDelegate();
		} catch (IOException e) {
		}
		return session;
	}

	/**
	 * The vector is made on first use with room for one listener.
	 */
	public void addHandshakeCompletedListener(
			HandshakeCompletedListener listener) {
		if (listeners == null)
			listeners = new Vector(1, 2);
		listeners.addElement(listener);
	}

	/**
	 * Throws when no listener was ever added or this one is absent; an empty list is set back to
	 * null so onHandshakeCompleted skips it.
	 */
	public void removeHandshakeCompletedListener(
			HandshakeCompletedListener listener) {
		if (listeners == null)
			throw new IllegalArgumentException(
					decode(""));
		if (!listeners.removeElement(listener))
			throw new IllegalArgumentException(
					decode(""));
		if (listeners.isEmpty())
			listeners = null;
	}

	/**
	 * The first call only creates the delegate; later calls ask the delegate to handshake again
	 * using the current config.
	 */
	public synchronized void startHandshake() throws IOException {
		if (delegate == null)
			createDelegate();
		else
			delegate.startHandshake(config);
	}

	/**
	 * Ignored once the delegate exists, because the mode was already fixed when it was built.
	 */
	public synchronized void setUseClientMode(boolean mode) {
		if (delegate == null)
			useClientMode = mode;
	}

	public synchronized boolean getUseClientMode() {
		return useClientMode;
	}

	public synchronized void setNeedClientAuth(boolean need) {
		config.setNeedClientAuth(need);
	}

	public synchronized boolean getNeedClientAuth() {
		return config.getNeedClientAuth();
	}

	public synchronized void setEnableSessionCreation(boolean create) {
		enableSessionCreation = create;
	}

	public synchronized boolean getEnableSessionCreation() {
		return enableSessionCreation;
	}

	/**
	 * A FileInputStream underneath gets the file-specific wrapper; any Throwable while building it
	 * falls back to the generic wrapper. The stream is built once and reused.
	 */
	public synchronized InputStream getInputStream() throws IOException {
		if (inputStream == null)
			if (socket.getInputStream() instanceof FileInputStream) {
				try {
					inputStream = new FileInputWrapper(this);
				} catch (Throwable e) {
					inputStream = new InputStreamWrapper(this);
				}
				return inputStream;
			} else {
				inputStream = new InputStreamWrapper(this);
				return inputStream;
			}
		else
			return inputStream;
	}

	/**
	 * Same choice as getInputStream: a FileOutputStream gets the file wrapper, with the generic
	 * wrapper on any failure, cached after the first call.
	 */
	public synchronized OutputStream getOutputStream() throws IOException {
		if (outputStream == null)
			if (socket.getOutputStream() instanceof FileOutputStream) {
				try {
					outputStream = new FileOutputWrapper(this);
				} catch (Throwable e) {
					outputStream = new OutputStreamWrapper(this);
				}
				return outputStream;
			} else {
				outputStream = new OutputStreamWrapper(this);
				return outputStream;
			}
		else
			return outputStream;
	}

	/**
	 * Like the other option methods, sets the value only on whichever socket is current, so a
	 * value set before the delegate exists is not copied to it here.
	 */
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		if (delegate != null)
			delegate.setSoTimeout(timeout);
		else
			socket.setSoTimeout(timeout);
	}

	public synchronized int getSoTimeout() throws SocketException {
		return delegate != null ? delegate.getSoTimeout() : socket
				.getSoTimeout();
	}

	public boolean getTcpNoDelay() throws SocketException {
		return delegate != null ? delegate.getTcpNoDelay() : socket
				.getTcpNoDelay();
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		if (delegate != null)
			delegate.setTcpNoDelay(on);
		else
			socket.setTcpNoDelay(on);
	}

	public void setSoLinger(boolean on, int linger) throws SocketException {
		if (delegate != null)
			delegate.setSoLinger(on, linger);
		else
			socket.setSoLinger(on, linger);
	}

	public int getSoLinger() throws SocketException {
		return delegate != null ? delegate.getSoLinger() : socket.getSoLinger();
	}

	public InetAddress getInetAddress() {
		return delegate != null ? delegate.getInetAddress() : socket
				.getInetAddress();
	}

	public InetAddress getLocalAddress() {
		return delegate != null ? delegate.getLocalAddress() : socket
				.getLocalAddress();
	}

	public int getPort() {
		return delegate != null ? delegate.getPort() : socket.getPort();
	}

	public int getLocalPort() {
		return delegate != null ? delegate.getLocalPort() : socket
				.getLocalPort();
	}

	public boolean getKeepAlive() throws SocketException {
		return delegate != null ? delegate.getKeepAlive() : socket
				.getKeepAlive();
	}

	public int getReceiveBufferSize() throws SocketException {
		return delegate != null ? delegate.getReceiveBufferSize() : socket
				.getReceiveBufferSize();
	}

	public int getSendBufferSize() throws SocketException {
		return delegate != null ? delegate.getSendBufferSize() : socket
				.getSendBufferSize();
	}

	public void setKeepAlive(boolean on) throws SocketException {
		if (delegate != null)
			delegate.setKeepAlive(on);
		else
			socket.setKeepAlive(on);
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		if (delegate != null)
			delegate.setReceiveBufferSize(size);
		else
			socket.setReceiveBufferSize(size);
	}

	public void setSendBufferSize(int size) throws SocketException {
		if (delegate != null)
			delegate.setSendBufferSize(size);
		else
			socket.setSendBufferSize(size);
	}

	public void shutdownInput() throws IOException {
		if (delegate != null)
			delegate.shutdownInput();
		else
			socket.shutdownInput();
	}

	public void shutdownOutput() throws IOException {
		if (delegate != null)
			delegate.shutdownOutput();
		else
			socket.shutdownOutput();
	}

	/**
	 * Describes the delegate once it exists, else the plain socket.
	 */
	public String toString() {
		return delegate != null ? delegate.toString() : socket.toString();
	}

	// Undoes the XOR masking of a string constant; the first character is always processed.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		// The key repeats every five characters, so index 7 uses the case-2 value.
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 102;
				break;
			case 1:
				mask = 102;
				break;
			case 2:
				mask = 108;
				break;
			case 3:
				mask = 120;
				break;
			default:
				mask = 73;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		} while (++i < chars.length);
		return new String(chars);
	}
}
