/*
 * Writes an old-style application.yml into a fresh temp directory before each test, runs the
 * updater in a child JVM in update (-u) or remove (-r) mode, and reads the output back with
 * ConfigApplicationYaml by dotted key path. The update test checks that install values are set, an
 * SSL bundle is built under the install directory, and the keys named in the semicolon-separated
 * last argument are removed. The remove test checks that old SSL settings are migrated into the
 * bundle. The reject test checks that bad arguments give exit code 1 and leave no output file.
 */
package de.zalrono.apps.usg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@link ApplicationYamlFileUpdater} in a child JVM, as a user does, because main ends in
 * System.exit.
 */
class ApplicationYamlFileUpdaterTest {

    /**
     * Holds every key the assertions read; the key-store and trust-store paths under /old/keys
     * become the bundle locations in remove mode, and key-alias usg is copied into the bundle.
     */
    private static final String OLD_STYLE_YAML = """
            server:
              port: 8443
              ssl:
                key-store: /old/keys/keystore.jks
                key-store-password: changeit
                key-password: old
                trust-store: /old/keys/truststore.jks
                trust-store-password: changeit
                key-alias: usg
              tomcat:
                accesslog:
                  directory: /old/logs
            usg:
              identifier: OLD-ID
              ums-one-time-password: old
              legacy-flag: on
            client:
              auth:
                activated: false
            upload:
              location: /old/Upload
            filetransfer:
              location: /old/filetransfer
            java:
              io:
                tmpdir: /old/temp
            logging:
              config: /old/conf/logback-spring.xml
              file:
                path: /old/logs
            icg:
              db:
                jdbc:
                  url: jdbc:hsqldb:file:/old/db
                user: sa
                password: old
            """;

    /**
     * JUnit gives each test a new directory, so out.yml never exists at the start of a test, which
     * the reject test relies on.
     */
    @TempDir
    Path dir;

    private String in;
    private String out;

    /**
     * Writes the old-style input file.
     */
    @BeforeEach
    void writeInput() throws Exception {
        in = Files.writeString(dir.resolve("application.yml"), OLD_STYLE_YAML).toString();
        // Only a path is built here; no file is created, so the output exists afterwards only if
        // the tool wrote it.
        out = dir.resolve("out.yml").toString();
    }

    /**
     * Runs the tool with the given arguments and returns its exit code.
     */
    private static int run(String... args) throws Exception {
        // The exit code comes from the child process: the assertions expect 0 on success and 1 on
        // rejected input.
        return MainRunner.run(ApplicationYamlFileUpdater.class, args);
    }

    /**
     * Runs the update mode with the given port and database url.
     */
    private int update(String inFile, String port, String dbUrl) throws Exception {
        // Arguments after mode, input and output go in this order: identifier, one-time password,
        // client auth flag, install directory, port, password, db url, db user, db password, keys
        // to remove separated by semicolons.
        return run("-u", inFile, out, "NEW-ID", "otp", "true", dir.toString(), port, "secret", dbUrl, "dbuser", "dbpass",
                "usg.legacy-flag;server.ssl.key-store");
    }

    @Test
    void updateSetsInstallValuesAndBundle() throws Exception {
        // With dir at /tmp/x, both bundle locations are expected as file:/tmp/x/keys/keystore.jks,
        // and filetransfer as /tmp/x/temp/filetransfer.
        assertEquals(0, update(in, "9443", "jdbc:hsqldb:file:/new/db"));
        ConfigApplicationYaml yaml = new ConfigApplicationYaml(out);
        String keystore = "file:" + dir + File.separator + "keys" + File.separator + "keystore.jks";
        String bundle = "spring.ssl.bundle.jks.icg-https-bundle.";
        assertEquals(keystore, yaml.readValue(bundle + "keystore.location"));
        assertEquals(keystore, yaml.readValue(bundle + "truststore.location"));
        // The bundle passwords are placeholders pointing at the server.ssl keys, which themselves
        // hold the given password "secret".
        assertEquals("${server.ssl.key-store-password}", yaml.readValue(bundle + "keystore.password"));
        assertEquals("${server.ssl.trust-store-password}", yaml.readValue(bundle + "truststore.password"));
        assertEquals("${server.ssl.key-password}", yaml.readValue(bundle + "key.password"));
        assertEquals("usg", yaml.readValue(bundle + "key.alias"));
        assertEquals("NEW-ID", yaml.readValue("usg.identifier"));
        assertEquals("otp", yaml.readValue("usg.ums-one-time-password"));
        assertEquals(dir + File.separator + "temp" + File.separator + "filetransfer", yaml.readValue("filetransfer.location"));
        assertEquals("secret", yaml.readValue("server.ssl.key-store-password"));
        assertEquals("secret", yaml.readValue("server.ssl.key-password"));
        assertEquals("secret", yaml.readValue("server.ssl.trust-store-password"));
        assertEquals("jdbc:hsqldb:file:/new/db", yaml.readValue("icg.db.jdbc.url"));
        assertEquals("dbuser", yaml.readValue("icg.db.user"));
        assertEquals("dbpass", yaml.readValue("icg.db.password"));
        // Both keys from the last argument are gone, including server.ssl.key-store, while the
        // bundle still holds its location.
        assertNull(yaml.readValue("usg.legacy-flag"));
        assertNull(yaml.readValue("server.ssl.key-store"));
        String text = Files.readString(Path.of(out));
        // Checked on the raw text, so it also shows that port and flag are written without quotes.
        assertTrue(text.contains("port: 9443\n") && text.contains("activated: true\n"), text);
    }

    @Test
    void removeMigratesSslSettingsAndRemovesKeys() throws Exception {
        // Remove mode takes input, output, directory and the keys to remove; the old store paths
        // gain a "file:" prefix in the bundle.
        assertEquals(0, run("-r", in, out, dir.toString(), "usg.legacy-flag"));
        ConfigApplicationYaml yaml = new ConfigApplicationYaml(out);
        String bundle = "spring.ssl.bundle.jks.icg-https-bundle.";
        assertEquals("file:/old/keys/keystore.jks", yaml.readValue(bundle + "keystore.location"));
        assertEquals("file:/old/keys/truststore.jks", yaml.readValue(bundle + "truststore.location"));
        assertEquals("usg", yaml.readValue(bundle + "key.alias"));
        // The fixture has key-password old and key-store-password changeit, so key-password is
        // expected to take the key store password.
        assertEquals("changeit", yaml.readValue("server.ssl.key-password"));
        assertNull(yaml.readValue("usg.legacy-flag"));
        assertNull(yaml.readValue("server.ssl.trust-store"));
        assertEquals("8443", yaml.readValue("server.port"));
        assertEquals("OLD-ID", yaml.readValue("usg.identifier"));

        // Without a trust store or key store password, no "null" text is written; a top-level key is removed.
        Files.writeString(Path.of(in), "top: x\n" + OLD_STYLE_YAML.replace("    trust-store: /old/keys/truststore.jks\n", "")
                .replace("    key-store-password: changeit\n", ""));
        // The second run drops trust-store and key-store-password and removes the single-part key
        // top.
        assertEquals(0, run("-r", in, out, dir.toString(), "top"));
        yaml = new ConfigApplicationYaml(out);
        // A missing trust store gives an empty location, not the text "null".
        assertEquals("", yaml.readValue(bundle + "truststore.location"));
        assertNull(yaml.readValue("top"));
        // With no key store password to copy, key-password is expected to be gone.
        assertNull(yaml.readValue("server.ssl.key-password"));
    }

    @Test
    void updateRejectsBadInputWithoutWriting() throws Exception {
        // The three cases are a non-numeric port, a jdbc:h2 url where hsqldb is expected, and a
        // missing input file.
        assertEquals(1, update(in, "94x3", "jdbc:hsqldb:file:/new/db"));
        assertEquals(1, update(in, "9443", "jdbc:h2:file:/new/db"));
        assertEquals(1, update(dir.resolve("missing.yml").toString(), "9443", "jdbc:hsqldb:file:/new/db"));
        // Checked once after all three runs, so none of them wrote output.
        assertFalse(Files.exists(Path.of(out)));
    }
}
