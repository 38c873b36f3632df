package com.valnonix.pkrewards.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs stubs/backend/server.py on a free port of this machine and points the JVM's HTTP and HTTPS
 * proxy settings at it, so the hosts the app names reach it. The HTTPS hosts are served with a
 * certificate made for the run, which this JVM is set to trust, as a device trusts its CAs.
 */
public class Backend implements AutoCloseable {

    /**
     * Holds tls.p12, cert.pem and key.pem. This path, like the script and data paths, is relative
     * to the working directory.
     */
    private static final File TLS = new File("target/backend");
    private static final char[] PASSWORD = "backend".toCharArray();

    private final Process process;

    public Backend(File data) throws IOException {
        // backend.tls is set only after the certificate is made and installed, so it marks that
        // work as done for this JVM and later instances skip it.
        if (System.getProperty("backend.tls") == null)
            makeCertificate();
        // The server's stderr is discarded, and its stdout is read only for the ready line below.
        process = new ProcessBuilder("python3", "stubs/backend/server.py", "--data", data.getPath(),
                "--cert", new File(TLS, "cert.pem").getPath(), "--key", new File(TLS, "key.pem").getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server prints its first line. A server that exits before printing gives
        // null here, which the check below turns into an IOException.
        String ready = out.readLine();
        if (ready == null || !ready.startsWith("listening on "))
            throw new IOException("backend did not start: " + ready);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is whatever follows the prefix; for example, a ready line of "listening on
        // 40123" gives the port "40123".
        System.setProperty("http.proxyPort", ready.substring("listening on ".length()));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HTTPS uses the same port, read back from the property just set, so one server answers
        // both schemes.
        System.setProperty("https.proxyPort", System.getProperty("http.proxyPort"));
    }

    /** Makes the certificate of backend.example and rewards.example once a JVM, and trusts it. */
    private static void makeCertificate() throws IOException {
        File store = new File(TLS, "tls.p12");
        TLS.mkdirs();
        // Any keystore left by an earlier JVM is deleted first, because keytool -genkeypair fails
        // when the alias already exists.
        store.delete();
        try {
            // The certificate is valid for two days and lists both host names as subject
            // alternative names, so HTTPS hostname checks pass for either host.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                    "-dname", "CN=backend.example", "-ext", "SAN=dns:backend.example,dns:rewards.example")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A non-zero exit means no keystore was written, so the run stops here, before the
            // load below.
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            Certificate certificate = keys.getCertificate("backend");
            writePem(new File(TLS, "cert.pem"), "CERTIFICATE", certificate.getEncoded());
            // The key's encoded form is PKCS#8 DER, hence the PRIVATE KEY label.
            writePem(new File(TLS, "key.pem"), "PRIVATE KEY", keys.getKey("backend", PASSWORD).getEncoded());

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // Loading with a null stream makes an empty in-memory store that will hold only the
            // new certificate.
            trusted.load(null, null);
            trusted.setCertificateEntry("backend", certificate);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            // Only HttpsURLConnection's default factory is replaced. Its trust managers hold only
            // this one certificate, so those connections reject any other server certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            System.setProperty("backend.tls", TLS.getPath());
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void writePem(File file, String type, byte[] der) throws IOException {
        // MIME encoding with 64-character lines and a bare newline gives the PEM line layout. For
        // example, 100 DER bytes become 136 Base64 characters, split into lines of 64, 64 and 8.
        String base64 = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der);
        Files.write(file.toPath(), ("-----BEGIN " + type + "-----\n" + base64 + "\n-----END " + type + "-----\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    public Backend() throws IOException {
        this(new File("stubs/backend/data.json"));
    }

    @Override
    public void close() {
        // destroy() asks the server to end and does not wait for it. The proxy properties stay set
        // after close.
        process.destroy();
    }
}
