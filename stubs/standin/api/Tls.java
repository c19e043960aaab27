// Stand-in TLS for standin.api.ApiStandIn: a certificate authority made at start-up, a certificate
// for each host the app opens an https tunnel to (signed by that authority, made when first asked),
// and the JVM's default trust set to that authority, so the app's https requests reach the stand-in
// server and no real outside address.
package standin.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class Tls {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String AUTHORITY = "Stand-in API authority";
    private static KeyPair authorityKeys, hostKeys;
    private static X509Certificate authority;
    private static final Map<String, SSLContext> contexts = new ConcurrentHashMap<>();

    private static synchronized void init() throws Exception {
        if (authority != null) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        authorityKeys = generator.generateKeyPair();
        hostKeys = generator.generateKeyPair();
        authority = certificate(AUTHORITY, null, authorityKeys.getPublic());
    }

    /** Makes the JVM's https clients (OkHttp, HttpURLConnection) trust the stand-in authority. */
    static void trustAuthority() throws Exception {
        init();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", authority);
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
        // Every client that takes its trust from the JVM default reads these when it is built
        // (OkHttp clients, the default SSLContext behind HttpsURLConnection, Conscrypt under
        // Robolectric), whichever security provider is first by then.
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
    }

    /** Server side of the tunnel the client opened to host: TLS with a certificate for that host. */
    static SSLSocket accept(Socket tunnel, String host) throws Exception {
        init();
        SSLContext context = contexts.computeIfAbsent(host, h -> {
            try {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(null, null);
                keys.setKeyEntry("host", hostKeys.getPrivate(), PASSWORD,
                        new Certificate[]{certificate(h, h, hostKeys.getPublic()), authority});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD);
                // The default provider: under Robolectric that is Conscrypt, which the JDK's own TLS
                // can't run beside.
                SSLContext c = SSLContext.getInstance("TLS");
                c.init(kmf.getKeyManagers(), null, null);
                return c;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The client sends nothing before the tunnel is confirmed, so no bytes were read ahead.
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(tunnel, host, tunnel.getPort(), true);
        socket.setUseClientMode(false);
        socket.startHandshake();
        return socket;
    }

    /**
     * An X.509 v3 certificate signed by the authority: the authority itself (dnsName null, marked as
     * a CA) or a host certificate naming the host as its subject alternative name.
     */
    private static X509Certificate certificate(String commonName, String dnsName, PublicKey key) throws Exception {
        byte[] algorithm = seq(oid("1.2.840.113549.1.1.11"), new byte[]{5, 0}); // sha256WithRSAEncryption
        long now = System.currentTimeMillis();
        byte[] extension = dnsName == null
                ? seq(oid("2.5.29.19"), der(0x01, new byte[]{(byte) 0xff}), der(0x04, seq(der(0x01, new byte[]{(byte) 0xff}))))
                : seq(oid("2.5.29.17"), der(0x04, seq(der(0x82, dnsName.getBytes(StandardCharsets.US_ASCII)))));
        byte[] tbs = seq(der(0xa0, der(0x02, new byte[]{2})),
                der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                algorithm, name(AUTHORITY),
                seq(time(now - 86_400_000L), time(now + 365L * 86_400_000L)),
                name(commonName), key.getEncoded(), der(0xa3, seq(extension)));
        PrivateKey signer = authorityKeys.getPrivate();
        Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signature.initSign(signer);
        signature.update(tbs);
        byte[] signed = signature.sign(), bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        byte[] encoded = seq(tbs, algorithm, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    private static byte[] name(String commonName) {
        return seq(der(0x31, seq(oid("2.5.4.3"), der(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
    }

    private static byte[] time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] oid(String dotted) {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        for (int i = 2; i < parts.length; i++) {
            long v = Long.parseLong(parts[i]);
            int shift = 63 - Long.numberOfLeadingZeros(v | 1);
            for (int s = shift / 7 * 7; s > 0; s -= 7) out.write((int) ((v >> s) & 0x7f) | 0x80);
            out.write((int) (v & 0x7f));
        }
        return der(0x06, out.toByteArray());
    }

    private static byte[] seq(byte[]... parts) {
        return der(0x30, parts);
    }

    /** One DER element: tag, length, then the parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 0x80) {
            out.write(n);
        } else {
            int bytes = n > 0xffff ? 3 : n > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) out.write(n >> (8 * i));
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
