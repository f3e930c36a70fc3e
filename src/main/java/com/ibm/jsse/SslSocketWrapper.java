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
	SslLiteSocket delegate;
	Socket socket;
	private SslContextImpl config;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Vector listeners;
	boolean useClientMode;
	boolean enableSessionCreation;
	boolean ownsSocket;
	JsseSession session;
	static final byte STATE_NEW = 0;
	static final byte STATE_ACTIVE = 1;
	static final byte STATE_CLOSED = 2;
	private byte state;

	boolean onHandshakeCompleted(CertChain certchain) {
		if (session == null || session.connection != certchain) {
			SessionStore sslsessioncache = useClientMode ? config.serverSessionCache
					: config.clientSessionCache;
			session = sslsessioncache.lookup(certchain, config);
		}
		int i;
		if (listeners != null && (i = listeners.size()) > 0) {
			HandshakeCompletedEvent handshakecompletedevent = new HandshakeCompletedEvent(
					this, session);
			for (int j = 0; j < i; j++)
				((HandshakeCompletedListener) listeners.elementAt(j))
						.handshakeCompleted(handshakecompletedevent);

		}
		return true;
	}

	SslSocketWrapper(Socket socket1, SslContextImpl sslcontextimpl,
			boolean flag, boolean flag1) throws IOException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = socket1;
		config = sslcontextimpl;
		useClientMode = flag;
		enableSessionCreation = flag1;
	}

	SslSocketWrapper(Socket socket1, String s, int i,
			SslContextImpl sslcontextimpl, boolean flag) throws IOException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = socket1;
		config = sslcontextimpl;
		ownsSocket = flag;
	}

	SslSocketWrapper(String s, int i, SslContextImpl sslcontextimpl)
			throws IOException, UnknownHostException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = new Socket(s, i);
		config = sslcontextimpl;
	}

	SslSocketWrapper(InetAddress inetaddress, int i, SslContextImpl sslcontextimpl)
			throws IOException, UnknownHostException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = new Socket(inetaddress, i);
		config = sslcontextimpl;
	}

	SslSocketWrapper(String s, int i, InetAddress inetaddress, int j,
			SslContextImpl sslcontextimpl) throws IOException,
			UnknownHostException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = new Socket(s, i, inetaddress, j);
		config = sslcontextimpl;
	}

	SslSocketWrapper(InetAddress inetaddress, int i, InetAddress inetaddress1,
			int j, SslContextImpl sslcontextimpl) throws IOException,
			UnknownHostException {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		socket = new Socket(inetaddress, i, inetaddress1, j);
		config = sslcontextimpl;
	}

	SslSocketWrapper(SslContextImpl sslcontextimpl) {
		useClientMode = true;
		enableSessionCreation = true;
		ownsSocket = true;
		config = sslcontextimpl;
	}

	synchronized void createDelegate() throws IOException {
		if (delegate == null)
			try {
				delegate = new SslLiteSocket(socket, !ownsSocket, config,
						!useClientMode, this);
			} catch (SslLiteException sslliteexception) {
				if (sslliteexception.reason == 1
						|| sslliteexception.reason == 2)
					throw new SSLHandshakeException(
							sslliteexception.alert < 1
									|| sslliteexception.alert > alertMessages.length ? decode("")
									: alertMessages[sslliteexception.alert - 1]);
				if (sslliteexception.reason == 4)
					throw new SSLProtocolException(
							decode(""));
				throw new SSLProtocolException(
						decode(""));
			}
	}

	public synchronized void close() throws IOException {
		if (delegate != null)
			delegate.close();
		else if (ownsSocket)
			socket.close();
	}

	public String[] getSupportedCipherSuites() {
		return config.getCipherSuites();
	}

	public String[] getEnabledCipherSuites() {
		return config.getCipherSuites();
	}

	public void setEnabledCipherSuites(String[] as) {
		config.setCipherSuites(as);
	}

	public String[] getSupportedProtocols() {
		return config.getProtocols();
	}

	public String[] getEnabledProtocols() {
		return config.getProtocols();
	}

	public void setEnabledProtocols(String[] as) {
		config.setProtocols(as);
	}

	public void setWantClientAuth(boolean flag) {
		config.setWantClientAuth(flag);
	}

	public boolean getWantClientAuth() {
		return config.getWantClientAuth();
	}

	public synchronized SSLSession getSession() {
		try {
			createDelegate();
		} catch (IOException ioexception) {
		}
		return session;
	}

	public void addHandshakeCompletedListener(
			HandshakeCompletedListener handshakecompletedlistener) {
		if (listeners == null)
			listeners = new Vector(1, 2);
		listeners.addElement(handshakecompletedlistener);
	}

	public void removeHandshakeCompletedListener(
			HandshakeCompletedListener handshakecompletedlistener) {
		if (listeners == null)
			throw new IllegalArgumentException(
					decode(""));
		if (!listeners.removeElement(handshakecompletedlistener))
			throw new IllegalArgumentException(
					decode(""));
		if (listeners.isEmpty())
			listeners = null;
	}

	public synchronized void startHandshake() throws IOException {
		if (delegate == null)
			createDelegate();
		else
			delegate.startHandshake(config);
	}

	public synchronized void setUseClientMode(boolean flag) {
		if (delegate == null)
			useClientMode = flag;
	}

	public synchronized boolean getUseClientMode() {
		return useClientMode;
	}

	public synchronized void setNeedClientAuth(boolean flag) {
		config.setNeedClientAuth(flag);
	}

	public synchronized boolean getNeedClientAuth() {
		return config.getNeedClientAuth();
	}

	public synchronized void setEnableSessionCreation(boolean flag) {
		enableSessionCreation = flag;
	}

	public synchronized boolean getEnableSessionCreation() {
		return enableSessionCreation;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (inputStream == null)
			if (socket.getInputStream() instanceof FileInputStream) {
				try {
					inputStream = new FileInputWrapper(this);
				} catch (Throwable throwable) {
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

	public synchronized OutputStream getOutputStream() throws IOException {
		if (outputStream == null)
			if (socket.getOutputStream() instanceof FileOutputStream) {
				try {
					outputStream = new FileOutputWrapper(this);
				} catch (Throwable throwable) {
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

	public synchronized void setSoTimeout(int i) throws SocketException {
		if (delegate != null)
			delegate.setSoTimeout(i);
		else
			socket.setSoTimeout(i);
	}

	public synchronized int getSoTimeout() throws SocketException {
		return delegate != null ? delegate.getSoTimeout() : socket
				.getSoTimeout();
	}

	public boolean getTcpNoDelay() throws SocketException {
		return delegate != null ? delegate.getTcpNoDelay() : socket
				.getTcpNoDelay();
	}

	public void setTcpNoDelay(boolean flag) throws SocketException {
		if (delegate != null)
			delegate.setTcpNoDelay(flag);
		else
			socket.setTcpNoDelay(flag);
	}

	public void setSoLinger(boolean flag, int i) throws SocketException {
		if (delegate != null)
			delegate.setSoLinger(flag, i);
		else
			socket.setSoLinger(flag, i);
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

	public void setKeepAlive(boolean flag) throws SocketException {
		if (delegate != null)
			delegate.setKeepAlive(flag);
		else
			socket.setKeepAlive(flag);
	}

	public void setReceiveBufferSize(int i) throws SocketException {
		if (delegate != null)
			delegate.setReceiveBufferSize(i);
		else
			socket.setReceiveBufferSize(i);
	}

	public void setSendBufferSize(int i) throws SocketException {
		if (delegate != null)
			delegate.setSendBufferSize(i);
		else
			socket.setSendBufferSize(i);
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

	public String toString() {
		return delegate != null ? delegate.toString() : socket.toString();
	}

	// Undoes the XOR masking of a string constant; the first character is always processed.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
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
