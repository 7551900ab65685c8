/*
 * Opens TLS connections for an Apache HttpClient scheme, setting the Server Name Indication
 * hostname before the handshake and checking the certificate against the host with a strict
 * verifier. Only the layered createSocket does real work. It closes the plain socket if asked,
 * dials the host itself over TLS, and then triggers the handshake by requesting the session. The
 * other two socket methods return null.
 */
package com.galnovio.wonderfie.http;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.galnovio.wonderfie.log.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

public final class SniSocketFactory implements LayeredSocketFactory {

    // variable
    final static HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

    // public method
    @Override
    public final Socket createSocket() {
        return null;
    }

    @Override
    public final Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) {
        return null;
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The incoming plain socket is only closed here, never used, because the TLS socket opens
        // its own connection to the host and port instead of wrapping it.
        if (autoClose) {
            // we don't need the plainSocket
            s.close();
        }

        // create and connect SSL socket, the hostname is verified later
        SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
        // getDefault(0) gives a factory with no handshake timeout, and InetAddress.getByName
        // resolves the host here, blocking on DNS if needed.
        SSLSocket ssl = null;
        ssl = (SSLSocket) sslSocketFactory.createSocket(InetAddress.getByName(host), port);

        // enable all supported protocols
        ssl.setEnabledProtocols(ssl.getSupportedProtocols());

        // set up SNI before the handshake
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.info(getClass(), "Setting SNI hostname");
            // The version check exists because setHostname on SSLCertificateSocketFactory is only
            // available from API 17 on.
            sslSocketFactory.setHostname(ssl, host);
        } else {
            Log.info(getClass(), "No documented SNI support on Android <4.2, trying with reflection");
            try {
                // On older releases the socket's own setHostname is looked up reflectively; if it
                // is missing or throws, the error is logged and the connection goes ahead without
                // SNI.
                java.lang.reflect.Method setHostnameMethod = ssl.getClass().getMethod("setHostname", String.class);
                setHostnameMethod.invoke(ssl, host);
            } catch (Exception e) {
                Log.error(getClass(), "SNI not useable : " + e.getMessage());
            }
        }

        // verify hostname
        SSLSession session = ssl.getSession();
        // getSession performs the handshake if it has not happened yet, so the peer certificate is
        // available to the verifier; a mismatch throws instead of returning the socket.
        if (!hostnameVerifier.verify(host, session))
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);

        Log.info(getClass(), "Established " + session.getProtocol() + " connection with " + session.getPeerHost() + " using " + session.getCipherSuite());
        return ssl;
    }

    @Override
    public final boolean isSecure(Socket socket) {
        boolean isSecure = false;
        // Only a connected SSLSocket counts as secure; a plain socket or an unconnected SSL socket
        // yields false.
        if (socket instanceof SSLSocket)
            isSecure = ((SSLSocket) socket).isConnected();
        return isSecure;
    }
}
