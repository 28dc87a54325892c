/*
 * Stand-in for the app's web servers (beltavo.ro and travel-guide.example), which can't be had
 * here: serves the files of a folder over HTTPS on port 443, 200 with the file and 404 without.
 * Its certificate is made at start with keytool for those names. The JVM reaches it through
 * stubs/hosts (-Djdk.net.hosts.file) and its trust store (-Djavax.net.ssl.trustStore).
 *
 *   java stubs/StubServer.java stubs/site target/stub
 *
 * With --certificate in place of the folder it only makes the certificate (the build does this
 * before the tests, so that the trust store is there whenever the JVM first reads it).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String PASSWORD = "changeit";

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    public static void main(String[] args) throws Exception {
        Path site = Path.of(args[0]).toAbsolutePath().normalize();
        Path dir = Path.of(args.length > 1 ? args[1] : "target/stub");
        Files.createDirectories(dir);
        Path keys = dir.resolve("keys.p12"), trust = dir.resolve("trust.p12"), cert = dir.resolve("stub.cer");
        if (!Files.exists(trust)) {
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=beltavo.ro", "-ext", "SAN=dns:beltavo.ro,dns:www.beltavo.ro,dns:travel-guide.example",
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "stub", "-keystore", keys.toString(), "-storepass", PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASSWORD);
        }
        if (args[0].equals("--certificate")) return;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = site.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(site) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        System.out.println("ready");
    }
}
