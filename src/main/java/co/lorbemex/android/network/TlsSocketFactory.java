/*
 * Builds a socket factory from a fresh TLS SSLContext once, in the constructor, and shares it
 * across every call. Each createSocket overload forwards its arguments to that factory and passes
 * the result through enableTls before returning it. Cipher suite queries are forwarded unchanged.
 */
package co.lorbemex.android.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Delegating SSLSocketFactory that enables only TLSv1.1 and TLSv1.2 on every socket it creates.
 */
public final class TlsSocketFactory extends SSLSocketFactory {
  private SSLSocketFactory delegate;

  public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
    // A missing TLS provider surfaces as NoSuchAlgorithmException from the constructor.
    SSLContext context = SSLContext.getInstance("TLS");
    // With null key managers, trust managers and random source, init falls back to the installed
    // providers' defaults, so server certificates are checked against the default trust store.
    context.init(null, null, null);
    delegate = context.getSocketFactory();
  }

  /**
   * Returns the socket it was given. A null or non-SSL socket passes through unchanged. The
   * protocol list is replaced before the caller gets the socket, so its first handshake offers
   * only the listed versions.
   */
  private static Socket enableTls(Socket socket) {
    if (socket != null && (socket instanceof SSLSocket)) {
      ((SSLSocket)socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
    }
    return socket;
  }

  @Override public final String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override public final String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override public final Socket createSocket(String host, int port) throws IOException {
    return enableTls(delegate.createSocket(host, port));
  }

  @Override public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return enableTls(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override public final Socket createSocket(InetAddress host, int port) throws IOException {
    return enableTls(delegate.createSocket(host, port));
  }

  @Override public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return enableTls(delegate.createSocket(address, port, localAddress, localPort));
  }

  /**
   * Layers TLS over the already connected socket s. With autoClose true, closing the returned
   * socket also closes s.
   */
  @Override public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return enableTls(delegate.createSocket(s, host, port, autoClose));
  }
}
