/*
 * Wraps another SSLSocketFactory and forwards every call to it. Each of the six createSocket
 * overloads passes the new socket through patch before returning it, so every SSL socket it
 * creates has all of its supported protocols enabled, not only the default set. The cipher-suite
 * lists are returned unchanged from the wrapped factory.
 */
package com.pririmex.offlinesurveys.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * Does the real socket creation and cipher-suite queries; this class only changes the sockets
     * it returns.
     */
    final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return patch(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return patch(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Non-SSL sockets, which the unconnected createSocket() may return, come back untouched. On an
     * SSL socket the enabled list is set to the full supported list, and because this happens
     * before the socket is handed back, it applies to the handshake that follows.
     */
    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            SSLSocket socket = (SSLSocket)s;
            socket.setEnabledProtocols(socket.getSupportedProtocols());
        }
        return s;
    }
}
