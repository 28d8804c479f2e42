/*
 * Holds one client connection to an HSM at a given IP and port, optionally over TLS built from the
 * configured key stores, protocol and cipher-suite regex filters. login() creates and connects the
 * socket, retrying the connect once, then sends a login request through sendAndReceive(). It sets
 * status 0 only if the device answers with error code 0. sendAndReceive() writes a command and
 * reads one framed reply. Before writing, it reconnects through repair() (close() then login())
 * when the socket is closed, not connected or already holds unread bytes. The volatile status is
 * read and set by other threads to route requests and to start repairs.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.config.ConfigFile;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.HSMInfo;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.ReqLogin;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.RespHeader;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.socket.bean.Response;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * 服务器连接通道
 */
public class HSMSocket implements HandshakeCompletedListener {

    private Logger logger = CryptoLogger.logger;

    /** 密码机IP地址 */
    private String ip;
    /** 密码机监听端口号 */
    private int port;
    /** 密码机密码 */
    private String passwd;
    /** 密码机连接超时时间 单位秒 */
    private int connectTimeout;
    /** 密码机通信超时时间 单位秒  */
    private int serviceTimeout;
    /** 服务器连接状态  0:正常  1:不可用 */
    private volatile int status = 1;

    /**
     * Replaced on every login() and set to null by close(); in and out are this socket's streams
     * and follow the same lifecycle.
     */
    private Socket socket;
    private OutputStream out;
    private InputStream in;

    /**
     * TLS settings are filled only by the config-based constructor, and the password constructor
     * leaves ssl false. The two cipher filters are Java regular expressions matched against whole
     * suite names.
     */
    private boolean ssl = false;
    private String protocol = null;
    private String keyStore = null;
    private String keyStorePassword = null;
    private String keyStoreType = null;
    private String trustKeyStore = null;
    private String trustKeyStorePassword = null;
    private String trustKeyStoreType = null;
    private String includeCipherSuiteFilter = null;
    private String excludeCipherSuiteFilter = null;

	public void setIndexOfSession(int indexOfSession) {
		this.indexOfSession = indexOfSession;
	}

	/**
     * 
     * 当同时有多个密码机时次数从1开始
     */
    private int indexOfSession = 0;

    public String getIp() {
        return ip;
    }
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Logger getLogger() {
        return logger;
    }

    public int getPort() {
        return port;
    }

    public String getPasswd() {
        return passwd;
    }

    public int getServiceTimeout() {
        return serviceTimeout;
    }

    public Socket getSocket() {
        return socket;
    }

    public OutputStream getOut() {
        return out;
    }

    public InputStream getIn() {
        return in;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getTrustKeyStore() {
        return trustKeyStore;
    }

    public String getTrustKeyStorePassword() {
        return trustKeyStorePassword;
    }

    public String getTrustKeyStoreType() {
        return trustKeyStoreType;
    }

    /**
     * @param ip ip
     * @param passwd 口令
     * @param port 端口
     * @param connectTimeout 连接超时时间
     * @param serviceTimeout 通讯超时时间
     */
    public HSMSocket(String ip, String passwd, int port, int connectTimeout, int serviceTimeout) {
        // Plain-TCP variant: the TLS settings stay null, so createSocket() returns an ordinary
        // Socket. Timeouts are in seconds; login() multiplies them by 1000.
        this.ip = ip;
        this.passwd = passwd;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.serviceTimeout = serviceTimeout;
        this.ssl = false;
        this.indexOfSession = 1;
    }

    /**
     * Takes the settings from the shared profile and the per-device entry, lets the three password
     * arguments override the configured ones, and rejects missing secrets here with
     * RuntimeException.
     */
    public HSMSocket(ConfigFile profile, HSMInfo hsmInfo, int indexOfSession, String loginPass, String keyStorePass, String trustStorePass) {
        this.ip = hsmInfo.getIp();
        this.passwd = hsmInfo.getConnectPwd();
        // A non-blank loginPass replaces the configured password; null or whitespace such as "  "
        // keeps the configured one.
        if ((loginPass != null) && (loginPass.trim().length() != 0))
        {
            this.passwd = loginPass;
        }

        if ((this.passwd == null) || (this.passwd.trim().length() == 0)) {
            throw new RuntimeException("HSM password cannot be null");
        }
        this.port = hsmInfo.getPort();
        this.connectTimeout = profile.getConnectTimeout();
        this.serviceTimeout = profile.getServiceTimeout();
        this.ssl = profile.isSsl();
        this.protocol = profile.getProtocol();
        this.keyStore = profile.getKeyStore();
        this.keyStorePassword = profile.getKeyStorePassword();
        // Unlike loginPass, any non-null keyStorePass replaces the profile value, even a blank
        // one, which then fails the check below when ssl is on.
        if (keyStorePass != null) {
            this.keyStorePassword = keyStorePass;
        }
        if ((this.ssl) && ((this.keyStorePassword == null) || (this.keyStorePassword.trim().length() == 0))) {
            throw new RuntimeException("KeyStore password cannot be null");
        }

        this.keyStoreType = profile.getKeyStoreType();
        this.trustKeyStore = profile.getTrustKeyStore();
        this.trustKeyStorePassword = profile.getTrustKeyStorePassword();
        if (trustStorePass != null) {
            this.trustKeyStorePassword = trustStorePass;
        }
        if ((this.ssl) && ((this.trustKeyStorePassword == null) || (this.trustKeyStorePassword.trim().length() == 0))) {
            throw new RuntimeException("TrustKeyStore password cannot be null");
        }
        this.trustKeyStoreType = profile.getTrustKeyStoreType();
        this.includeCipherSuiteFilter = profile.getIncludeCipherSuiteFilter();
        this.excludeCipherSuiteFilter = profile.getExcludeCipherSuiteFilter();

        this.indexOfSession = indexOfSession;
    }

    public int getIndexOfSession()
    {
        return this.indexOfSession;
    }

    /**
     * close() drops the socket and streams, and login() opens and authenticates a new one, setting
     * status 0 on success. If login() fails it has already closed the socket and leaves status as
     * it was.
     */
    public void repair(long threadid) throws HSMSocketException {
        this.logger.info("-> repair()...");
        close();
        login();
        this.logger.info("<- repair() end");
    }

    /**
     * Returns the whole reply frame, header included, and requires login() to have created the
     * socket. Write failures, a short header and an early end of stream are all raised as
     * HSMSocketException. The socket is left open, and the caller decides whether to repair it.
     */
    public Response sendAndReceive(byte[] command) throws HSMSocketException {
    	this.logger.info("-> sendAndReceive()...");
        this.logger.fine("=> command length=" + command.length);
        // Bytes that are waiting before anything is sent cannot be this command's reply, so they
        // force a reconnect rather than being parsed as the response. An error while checking
        // counts as nothing pending.
        boolean doReapir = false;
        try {
            int available = this.in.available();
            if (available > 0) {
                doReapir = true;
            }
        }
        catch (Exception localException)
        {
        }
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.fine("=> doReapir=" + doReapir);
            this.logger.fine("=> socket.isClosed()=" + this.socket.isClosed());
            this.logger.fine("=> socket.isConnected()=" + this.socket.isConnected());
        }
        if ((doReapir) || (this.socket.isClosed()) || (!this.socket.isConnected())) {
            repair(Thread.currentThread().getId());
        }
        try {
            this.out.write(command);
            this.out.flush();
        } catch (Exception e) {
            if (this.logger.isLoggable(Level.SEVERE)) {
                this.logger.log(Level.SEVERE, "Write command to out error", e);
            }
            throw new HSMSocketException("Send command failed[ " + e.getMessage() + " ]", e);
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        RespHeader header = null;
        int retLen = 0;
        try {
            // A single read may return fewer bytes than asked, so the loop repeats until the
            // 12-byte header is full. It stops early only when read returns -1, which the length
            // check turns into an error.
            byte[] buf = new byte[12];
            for (int n; retLen < buf.length && (n = this.in.read(buf, retLen, buf.length - retLen)) > 0; retLen += n) {
            }
            if (buf.length != retLen) {
                throw new HSMSocketException("Read return header error,retLen=" + retLen + ",buf=" + BytesUtil.bytes2hex(buf));
            }

            outStream.write(buf);
            // The header bytes stay in outStream so that Response receives the full frame. The
            // header's total length tells how many body bytes follow.
            header = new RespHeader(buf);

            // The body is read in chunks of at most 8000 bytes. For example, 20000 remaining bytes
            // uses an 8000-byte buffer, and each pass subtracts the bytes actually received until
            // 0 is left. A total equal to the header size gives 0 and skips the loop.
            int iLeftLen = header.getTotalLength() - header.size();
            buf = new byte[iLeftLen > 8000 ? 8000 : iLeftLen];
            for (; iLeftLen > 0; iLeftLen -= retLen) {
                retLen = this.in.read(buf, 0, buf.length);
                // End of stream before the announced length is an error. A read that waits longer
                // than the service timeout throws SocketTimeoutException, which is wrapped below.
                if (retLen == -1) {
                    throw new HSMSocketException("Read response error");
                }
                outStream.write(buf, 0, retLen);
            }
        } catch (Exception e) {
            throw new HSMSocketException("Read return response failed[ " + e.getMessage() + " ]", e);
        }

        byte[] outBuffer = outStream.toByteArray();
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.fine("=> response=" + BytesUtil.bytes2hex(outBuffer));
        }
        this.logger.info("<- sendAndReceive() end");
        return new Response(outBuffer);
    }

    /**
     * Any failure closes the socket and throws HSMSocketException, and status is not touched.
     * Status becomes 0 only after the device accepts the login.
     */
    public void login() throws HSMSocketException {
    	this.logger.info("-> login()...");
        this.logger.fine("=> ip=" + this.ip);
        this.logger.fine("=> port=" + this.port);
        this.logger.fine("=> status=" + this.status);
        this.logger.fine("=> connectTimeout=" + this.connectTimeout);
        this.logger.fine("=> serviceTimeout=" + this.serviceTimeout);

        ReqLogin lrh = new ReqLogin();
        try {
            lrh.setConnectPwd(this.passwd.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new HSMSocketException("passwd get UTF-8 bytes error,", e);
        } catch (CryptoException e) {
            throw new HSMSocketException("passwd get UTF-8 bytes error,", e);
        }
        Response response = null;

        byte[] sendBuffer = lrh.encode();
        try
        {
            // The buffer sizes and TCP_NODELAY are set on the unconnected socket. The connect
            // timeout is converted from seconds to milliseconds, so 5 becomes 5000, and 0 means no
            // limit. The read timeout set after connecting bounds every later read in
            // sendAndReceive().
            this.socket = createSocket();
            this.socket.setReceiveBufferSize(16384);
            this.socket.setSendBufferSize(16384);
            this.socket.setTcpNoDelay(true);
            this.socket.connect(new InetSocketAddress(this.ip, this.port), this.connectTimeout * 1000);
            this.socket.setSoTimeout(this.serviceTimeout * 1000);
            this.socket.setKeepAlive(true);
            this.in = this.socket.getInputStream();
            this.out = this.socket.getOutputStream();
        } catch (IOException e) {
            close();
            if (this.logger.isLoggable(Level.FINER)) {
                this.logger.log(Level.FINER, "The first connection to hsm failed, try again...", e);
            }
            try
            {
                this.socket = createSocket();
                this.socket.setReceiveBufferSize(16384);
                this.socket.setSendBufferSize(16384);
                this.socket.setTcpNoDelay(true);
                this.socket.connect(new InetSocketAddress(this.ip, this.port), 1000);
                this.socket.setSoTimeout(this.serviceTimeout * 1000);
                this.socket.setKeepAlive(true);
                this.in = this.socket.getInputStream();
                this.out = this.socket.getOutputStream();
            } catch (IOException ex) {
                close();
                throw new HSMSocketException("Try to connect to hsm failed again", ex);
            }
        }

        try {
            // Both a transport failure and a non-zero error code close the connection, so no
            // unauthenticated socket stays open.
            response = sendAndReceive(sendBuffer); } catch (HSMSocketException ex) {
            close();
            throw new HSMSocketException("Send login request failed", ex);
        }
        if (response.getErrorCode() != 0) {
            close();
            throw new HSMSocketException("Socket[" + this + "] return [" + response.getErrorInfo() + "]");
        }

        this.status = 0;
        this.logger.info("<- login() end");
    }

    /**
     * Closes the input, output and socket in that order and nulls each one, swallowing exceptions.
     * status is not changed here.
     */
    public void close() {
    	this.logger.info("-> close()...");
        try {
            if (this.in != null) {
                this.in.close();
                this.in = null;
            }

            if (this.out != null) {
                this.out.close();
                this.out = null;
            }

            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

        }
        catch (Exception localException)
        {
        }
        this.logger.info("<- close() end");
    }

    /**
     * Returns an unconnected socket, which login() connects. With ssl on, it comes from an
     * SSLContext built from the configured stores and is limited to the one configured protocol.
     * Its suites are narrowed by the include and exclude filters, and any failure is raised as
     * HSMSocketException.
     */
    private Socket createSocket() throws HSMSocketException {
        Socket socket = null;
        if (this.ssl) {
            try {
                SSLContext context = TLSManagers.getSSLContext(this.protocol, this.keyStoreType, this.keyStore, this.keyStorePassword, this.trustKeyStoreType, this.trustKeyStore, this.trustKeyStorePassword);

                SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket();

                sslSocket.setEnabledProtocols(new String[] { this.protocol });

                // Pattern.matches needs a whole-string match. The include filter ".*_GCM_.*" keeps
                // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 from the supported suites, while "GCM"
                // alone keeps nothing.
                ArrayList<String> enableCipherSuiteList = new ArrayList<>();
                String[] cipherSuites = sslSocket.getSupportedCipherSuites();
                if ((this.includeCipherSuiteFilter != null) && (!this.includeCipherSuiteFilter.equals(""))) {
                    for (String cipherSuite : cipherSuites) {
                        if (isMatch(this.includeCipherSuiteFilter, cipherSuite))
                            enableCipherSuiteList.add(cipherSuite);
                    }
                    cipherSuites = enableCipherSuiteList.toArray(new String[0]);
                }
                // The exclude filter drops matching names from the included list. With no include
                // filter, it works on the socket's default enabled suites instead.
                if ((this.excludeCipherSuiteFilter != null) && (!this.excludeCipherSuiteFilter.equals(""))) {
                    enableCipherSuiteList.clear();
                    if ((this.includeCipherSuiteFilter == null) || (this.includeCipherSuiteFilter.equals(""))) {
                        cipherSuites = sslSocket.getEnabledCipherSuites();
                    }
                    for (String cipherSuite : cipherSuites) {
                        if (!isMatch(this.excludeCipherSuiteFilter, cipherSuite)) {
                            enableCipherSuiteList.add(cipherSuite);
                        }
                    }
                }
                // An empty result, such as an include filter that matches nothing, leaves the
                // socket's default enabled suites in place.
                if (!enableCipherSuiteList.isEmpty()) {
                    sslSocket.setEnabledCipherSuites(enableCipherSuiteList.toArray(new String[0]));
                }
                socket = sslSocket;
            } catch (Exception e) {
                throw new HSMSocketException("Create SSLSocket error :" + e.getMessage(), e);
            }

        }
        else {
            socket = new Socket();
        }

        return socket;
    }

    private boolean isMatch(String pattern, String cipherSuite) {
        return Pattern.matches(pattern, cipherSuite);
    }

    /**
     * When INFO is enabled, logs the negotiated protocol and cipher suite and the issuer and
     * subject of the first peer and local certificates. A peer without a verified certificate is
     * logged at SEVERE instead.
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        if (this.logger.isLoggable(Level.INFO))
            try {
                this.logger.info("Use SSL protocol is " + event.getSession().getProtocol());
                this.logger.info("Use SSL cipher suite is " + event.getSession().getCipherSuite());
                X509Certificate serverCert = (X509Certificate)event.getPeerCertificates()[0];
                this.logger.info("Server certificate issuer is " + serverCert.getIssuerDN());
                this.logger.info("Server certificate subject is " + serverCert.getSubjectDN());
                X509Certificate clientCert = (X509Certificate)event.getLocalCertificates()[0];
                this.logger.info("Client certificate issuer is " + clientCert.getIssuerDN());
                this.logger.info("Client certificate subject is " + clientCert.getSubjectDN());
            }
            catch (SSLPeerUnverifiedException ex) {
                if (this.logger.isLoggable(Level.SEVERE))
                    this.logger.severe("Get Server certifiacte error: " + ex.getMessage());
            }
    }

    public void checkState()
    {
    }

    /**
     * While the socket is null, before login or after close(), this shows the configured IP and
     * port. Error messages in login() and NetCommunication embed this text.
     */
    @Override
    public String toString()
    {
        if (this.socket == null) {
            return "[IP=" + this.ip + ",Port=" + this.port + "]";
        }

        return this.socket.toString();
    }
}
