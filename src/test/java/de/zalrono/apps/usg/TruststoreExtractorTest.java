/*
 * Builds a JCEKS store of secret-key entries in a temp directory, runs TruststoreExtractor in a
 * child JVM with store path, password and output SQL path, and checks the written file. Each entry
 * is expected to give one INSERT into USER_DETAILS holding alias, secret text, three TRUE flags
 * and the two roles, with COMMIT at the end. An alias with a dot, a secret with a quote, or a
 * missing output argument give exit code 1 and no file.
 */
package de.zalrono.apps.usg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs {@link TruststoreExtractor} in a child JVM, as a user does, because main ends in
 * System.exit.
 */
class TruststoreExtractorTest {

  /**
   * Protects both the store and each entry; the tool receives it as its second argument.
   */
  private static final String PASSWORD = "storepass";

  @TempDir
  Path dir;

  /**
   * Writes a JCEKS store holding one secret-key entry per alias and key pair.
   */
  private String store(String... aliasesAndKeys) throws Exception {
    // JCEKS is used because it can hold secret-key entries, which JKS cannot.
    KeyStore keyStore = KeyStore.getInstance("jceks");
    // Loading from null creates an empty store.
    keyStore.load(null, null);
    // Arguments come in alias and key pairs; an odd count makes the index i + 1 fall outside the
    // array.
    for (int i = 0; i < aliasesAndKeys.length; i += 2) {
      // The secret text is stored as its UTF-8 bytes, which the tool must turn back into the same
      // text.
      keyStore.setEntry(aliasesAndKeys[i],
          new KeyStore.SecretKeyEntry(new SecretKeySpec(aliasesAndKeys[i + 1].getBytes(StandardCharsets.UTF_8), "PBE")),
          new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
    }
    // Every call writes the same file, replacing the previous store.
    Path path = dir.resolve("truststore.jceks");
    try (OutputStream out = new FileOutputStream(path.toFile())) {
      keyStore.store(out, PASSWORD.toCharArray());
    }
    return path.toString();
  }

  /**
   * Runs the tool with the given arguments and returns its exit code.
   */
  private static int run(String... args) throws Exception {
    return MainRunner.run(TruststoreExtractor.class, args);
  }

  @Test
  void writesOneInsertPerSecretThenCommit() throws Exception {
    Path sql = dir.resolve("users.sql");
    assertEquals(0, run(store("ums-one", "Secret123", "ums-two", "Other/Key.456"), PASSWORD, sql.toString()));
    String text = Files.readString(sql);
    assertTrue(text.contains("VALUES('ums-one', 'Secret123', TRUE, TRUE, TRUE, 'ROLE_UMS;ROLE_CONFIRMED_USER');"), text);
    assertTrue(text.contains("VALUES('ums-two', 'Other/Key.456', TRUE, TRUE, TRUE, 'ROLE_UMS;ROLE_CONFIRMED_USER');"), text);
    // Splitting on the INSERT prefix yields one more part than there are inserts, so 2 means
    // exactly two.
    assertEquals(2, text.split("INSERT INTO USER_DETAILS ").length - 1);
    assertTrue(text.strip().endsWith("COMMIT;"), text);
  }

  @Test
  void rejectsBadEntriesAndArgumentsWithoutWriting() throws Exception {
    String sql = dir.resolve("users.sql").toString();
    // These runs all name the same output path, so the final check covers all three.
    assertEquals(1, run(store("ums.one", "Secret123"), PASSWORD, sql));
    assertEquals(1, run(store("ums-one", "Secret'123"), PASSWORD, sql));
    assertEquals(1, run(store("ums-one", "Secret123"), PASSWORD));
    assertFalse(Files.exists(Path.of(sql)));
  }
}
