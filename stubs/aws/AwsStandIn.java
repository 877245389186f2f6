/*
 * Generates a fresh TLS key at each start, then sends each request, by the host in its Host
 * header, to the Cognito or the S3 handler, both of which answer through send. The folder is the
 * only state the requests share, and it is read and written in place.
 */
package aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Amazon S3 and Cognito identity, the two AWS hosts that the app's AWS SDK calls, for a
 * machine that can't reach AWS. It serves HTTPS on 127.0.0.1:443 with a key made at its start by
 * the JDK's keytool, under AWS's real host names, which the client points at this machine with the
 * hosts file stubs/aws/hosts (-Djdk.net.hosts.file) and trusts through the key's store
 * (-Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=standin).
 *   S3 (any bucket): GET of an object, whole or with Range, and PUT (plain or aws-chunked body), on
 *   the files of FOLDER, the key being the file's path under FOLDER; ETag is the content's MD5.
 *   Cognito identity: GetId hands out a new identity id, GetCredentialsForIdentity made-up
 *   temporary credentials for it (nothing checks signatures here).
 *
 * java stubs/aws/AwsStandIn.java FOLDER [KEYSTORE]   (KEYSTORE defaults to target/aws-standin.p12)
 */
public class AwsStandIn {

    public static final String PASSWORD = "standin";
    private static final Pattern IDENTITY = Pattern.compile("\"(IdentityId|IdentityPoolId)\"\\s*:\\s*\"([^\"]+)\"");

    private final File folder;
    private final HttpsServer server;

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args.length > 1 ? args[1] : "target/aws-standin.p12"), 443);
    }

    public static AwsStandIn start(File folder, File keystore, int port) throws Exception {
        return new AwsStandIn(folder, keystore, port);
    }

    private AwsStandIn(File folder, File keystore, int port) throws Exception {
        this.folder = folder;
        keystore.getAbsoluteFile().getParentFile().mkdirs();
        Files.deleteIfExists(keystore.toPath());
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "aws", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=amazonaws.com",
                "-ext", "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:*.amazonaws.com,dns:*.us-east-1.amazonaws.com")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        System.out.println("AwsStandIn: https://127.0.0.1:" + port + " on " + folder.getAbsolutePath()
                + ", key in " + keystore.getAbsolutePath());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            System.out.println("AwsStandIn: " + exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
            if (host.startsWith("cognito-identity.")) {
                cognito(exchange);
            } else {
                s3(exchange, host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void cognito(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        Matcher m = IDENTITY.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = m.find() ? m.group(2) : "";
        String body;
        int status = 200;
        if (target.endsWith(".GetId")) {
            // an identity id lives in the pool's region: "region:uuid"
            body = "{\"IdentityId\":\"" + id.split(":")[0] + ":" + UUID.randomUUID() + "\"}";
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            // Credentials are handed out for any identity id, even an empty one or one never
            // issued by GetId, whereas Cognito answers an unknown id with
            // ResourceNotFoundException.
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            body = "{\"IdentityId\":\"" + id + "\",\"Credentials\":{\"AccessKeyId\":\"ASIA" + random(16)
                    + "\",\"SecretKey\":\"" + random(40) + "\",\"SessionToken\":\"" + random(64)
                    + "\",\"Expiration\":" + expiration + "}}";
        } else {
            status = 400;
            body = "{\"__type\":\"UnknownOperationException\",\"message\":\"" + target + "\"}";
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private void s3(HttpExchange exchange, String host) throws IOException {
        // virtual-hosted (bucket.s3.amazonaws.com/key) or path style (s3.amazonaws.com/bucket/key)
        String path = exchange.getRequestURI().getPath().substring(1);
        String key = host.startsWith("s3.") || host.startsWith("s3-") ? path.substring(path.indexOf('/') + 1) : path;
        File file = new File(folder, key);
        exchange.getResponseHeaders().set("x-amz-request-id", random(16));
        switch (exchange.getRequestMethod()) {
            case "GET":
                // A GET of the bucket itself (empty key) or of a key naming a folder gets 404
                // NoSuchKey here, whereas S3 answers a bucket GET with a listing of its objects.
                if (!file.isFile()) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.", key);
                    return;
                }
                long length = file.length();
                long first = 0;
                long last = length - 1;
                String range = exchange.getRequestHeaders().getFirst("Range");
                Matcher r = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
                if (r != null && r.matches()) {
                    if (r.group(1).isEmpty()) {
                        first = Math.max(0, length - Long.parseLong(r.group(2)));
                    } else {
                        first = Long.parseLong(r.group(1));
                        last = r.group(2).isEmpty() ? last : Math.min(last, Long.parseLong(r.group(2)));
                    }
                    if (first > last) {
                        error(exchange, 416, "InvalidRange", "The requested range is not satisfiable", key);
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
                }
                exchange.getResponseHeaders().set("ETag", "\"" + md5(Files.readAllBytes(file.toPath())) + "\"");
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneOffset.UTC)));
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                byte[] part = new byte[(int) (last - first + 1)];
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(first);
                    in.readFully(part);
                }
                send(exchange, range != null ? 206 : 200, part);
                return;
            case "PUT":
                byte[] body = exchange.getRequestBody().readAllBytes();
                String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                if (sha != null && sha.startsWith("STREAMING-")) {
                    body = unchunk(body);
                }
                file.getParentFile().mkdirs();
                // The body is stored without checking Content-MD5 or any x-amz-checksum header,
                // whereas S3 rejects a body whose Content-MD5 does not match with BadDigest.
                Files.write(file.toPath(), body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                send(exchange, 200, new byte[0]);
                return;
            default:
                // HEAD, DELETE and every method other than GET and PUT get 405 here, while S3
                // serves HEAD and DELETE on an object.
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed here.", key);
        }
    }

    /** The payload of an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", up to size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int eol = new String(body, at, body.length - at, StandardCharsets.ISO_8859_1).indexOf("\r\n") + at;
            int size = Integer.parseInt(new String(body, at, eol - at, StandardCharsets.ISO_8859_1).split(";")[0], 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(body, eol + 2, size);
            at = eol + 2 + size + 2;
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String key) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Key>" + key + "</Key><RequestId>" + random(16) + "</RequestId></Error>";
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return s.substring(0, length);
    }
}
