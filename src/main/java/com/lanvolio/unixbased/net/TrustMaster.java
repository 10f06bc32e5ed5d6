/*
 * Supplies one lazily built SSLSocketFactory that wraps a TLS SSLContext and, on every socket it
 * creates, turns on a fixed list of protocols and the context's full list of cipher suites.
 * getSocketFactory builds the instance on its first call. The constructor sets up the context,
 * reads both lists from it, and then registers the instance as the HttpsURLConnection default, so
 * later HTTPS connections in the process also go through these createSocket overloads. Each
 * overload lets the context's own factory create the socket and changes only the enabled protocols
 * and cipher suites.
 */
package com.lanvolio.unixbased.net;

import android.util.Log;

import com.lanvolio.unixbased.libs.DebugUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TrustMaster extends SSLSocketFactory {
    private static final String TAG = "DS_NetConnect";
    /**
     * Created on the first getSocketFactory call and returned unchanged after that.
     */
    private static TrustMaster singleton;

    private final SSLContext context;
    /**
     * Candidate protocol names that the context reports as supported, or just TLSv1 if probing the
     * context failed.
     */
    private final String[] protocols;
    private final String[] ciphers;

    public static SSLSocketFactory getSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        if (singleton == null) {
            singleton = new TrustMaster();
        }
        return singleton;
    }
    
    private TrustMaster() throws NoSuchAlgorithmException, KeyManagementException {
        context = SSLContext.getInstance("TLS");
        // Null key and trust managers make the context use the platform defaults.
        context.init(null, null, new SecureRandom());
        // Both lists are read from the context, so init must have run before these two calls.
        protocols = getProtocolList();
        ciphers = getCipherList();
        // Registering here changes the default factory for every later HttpsURLConnection in the
        // process, not just for callers of getSocketFactory.
        HttpsURLConnection.setDefaultSSLSocketFactory(this);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Default and supported suites are the same array: every suite the context supports.
        return this.ciphers;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.ciphers;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The context factory layers a standard SSLSocket over the given connected socket;
        // autoClose decides whether closing it also closes that socket.
        SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, autoClose);
        s.setEnabledProtocols(protocols);
        s.setEnabledCipherSuites(ciphers);
        return s;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(host,port);
        s.setEnabledProtocols(protocols);
        s.setEnabledCipherSuites(ciphers);
        return s;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(host, port, localHost, localPort);
        s.setEnabledProtocols(protocols);
        s.setEnabledCipherSuites(ciphers);
        return s;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        s.setEnabledProtocols(protocols);
        s.setEnabledCipherSuites(ciphers);
        return s;
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(host, port, localHost, localPort);
        s.setEnabledProtocols(protocols);
        s.setEnabledCipherSuites(ciphers);
        return s;
    }

    private String[] getProtocolList() {
        SSLSocket socket = null;
        String[] names = {
                "TLSv1",
                "TLSv1.1",
                "TLSv1.2",
                "TLSv1.3",
        };
        String[] supported;
        try {
            // An unconnected socket is created only to ask which protocols the context can use;
            // the finally block closes it.
            socket = (SSLSocket) context.getSocketFactory().createSocket();
            supported = socket.getSupportedProtocols();
        } catch (Exception e) {
            e.printStackTrace();
            // If probing fails, TLSv1 alone is enabled on every socket this factory creates.
            return new String[]{"TLSv1"};
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        List<String> enabled = new ArrayList<>();
        // Candidates are added in their listed order, oldest first, whatever order the supported
        // array has.
        for (String name : names) {
            int idx = Arrays.binarySearch(supported, name);
            if (idx >= 0) {
                if (DebugUtils.isDebugMode) {
                    Log.v(TAG, "Protocol: " + name);
                }
                enabled.add(name);
            }
        }
        return enabled.toArray(new String[0]);
    }

    private String[] getCipherList() {
        List<String> enabled = new ArrayList<>();
        for (String cipher : context.getSocketFactory().getSupportedCipherSuites()) {
            if (DebugUtils.isDebugMode) {
                Log.v("CipherSuite type: ", cipher);
            }
            // There is no filtering, so every suite the context supports is enabled.
            enabled.add(cipher);
        }
        return enabled.toArray(new String[0]);
    }
}
