package de.zalrono.apps.usg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

/*
This class extracts all defined secrets from a JCEKS truststore and
produces a SQL file that inserts one USER_DETAILS row per secret.
Execute via
java TruststoreExtractor TRUSTSTORE PASSWORD INSERT_SQL
*/
public class TruststoreExtractor {
  
  /**
   * Key store type. 
   */
  private static final String KEY_STORE_TYPE_JCEKS = "jceks"; 
  
  /**
   * Pattern for name part in insert statement of exported entity.
   * "." not allowed.
   */
  private static final Pattern PATTERN_NAME = Pattern.compile("[-0-9a-zA-Z]{2,250}");
  
  /**
   * Pattern for key part in insert statement of exported entity.
   * "." is allowed.
   */
  private static final Pattern PATTERN_KEY = Pattern.compile("[0-9a-zA-Z/.$]{2,250}");
  
  /**
   * Tool entry point.
   * @param args truststore path, truststore password and target path
   */
  public static void main(final String[] args) {
    try {
      if (args.length != 3) {throw new RuntimeException("Command line arguments truststore path, truststore password and target path expected!");}
      final String trustStorePath = args[0];
      final String trustStorePassword = args[1];
      final String targetPath = args[2];
      final File trustStoreFile = new File(trustStorePath);
      if (!trustStoreFile.exists()) {throw new RuntimeException("!trustStoreFile.exists()");}
      final InputStream inputStream = new FileInputStream(trustStoreFile);
      final KeyStore trustStore = KeyStore.getInstance(KEY_STORE_TYPE_JCEKS);
      trustStore.load(inputStream, trustStorePassword.toCharArray());
      final List<String> aliases = Collections.list(trustStore.aliases());
      // An empty store aborts here rather than writing a file that holds only COMMIT.
      if (aliases.isEmpty()) {throw new RuntimeException("aliases.isEmpty()");}
      final HashMap<String, String> mapAliasSecretKey = new HashMap<String, String>();
      for (final String alias : aliases) {
        verifyName(alias);
        final SecretKey secretKey = getSecretKeyByAlias(trustStore, trustStorePassword, alias);
        // The key bytes are read as UTF-8 text for the pass_hash column. Bytes that are not valid
        // UTF-8 decode to replacement characters, which fail PATTERN_KEY.
        final String textKey = new String(secretKey.getEncoded(), StandardCharsets.UTF_8);
        // Neither pattern allows a single quote, so the name and key can go straight into the
        // quoted '%s' SQL literals below without escaping.
        verifyKey(textKey);
        mapAliasSecretKey.put(alias, textKey);
      }
      // The target file is opened only after every alias has been checked, so a failed check never
      // creates or overwrites it.
      final OutputStream outputStream = new FileOutputStream(targetPath);
      final PrintStream printStream = new PrintStream(outputStream);
      // HashMap gives no fixed order, so INSERT lines may come out in a different order from run
      // to run. The trailing "\n" plus println leaves a blank line after each statement.
      mapAliasSecretKey.forEach((alias, secretKey) ->
          printStream.println(String.format("INSERT INTO USER_DETAILS (name, pass_hash, account_not_expired, account_not_locked, credentials_not_expired, authorities) VALUES('%s', '%s', TRUE, TRUE, TRUE, 'ROLE_UMS;ROLE_CONFIRMED_USER');\n", alias, secretKey)));
      printStream.println("COMMIT;\n");
      System.exit(0);
    } catch(Exception e) {
      System.err.println("Truststore extraction failed: " + e.getLocalizedMessage());
      // Every failure, including wrong arguments, ends with exit code 1.
      System.exit(1);
    }
  }
  
  /**
   * Verify "A..Z", "a..z", "0..9", "-" and length.
   * @param string input
   * @return input, if valid
   */
  private static String verifyName(final String string) {
    return verifyPattern(string, PATTERN_NAME);
  }
  
  /**
   * Verify "A..Z", "a..z", "0..9", "/", ".", "$" and length.
   * @param string input
   * @return input, if valid
   */
  private static String verifyKey(final String string) {
    return verifyPattern(string, PATTERN_KEY);
  }
  
  /**
   * Verify content of string by pattern.
   * @param string input
   * @param pattern match
   * @return input, if valid
   * @throws RuntimeException if not valid
   */
  private static String verifyPattern(final String string, final Pattern pattern) {
    // the checked value may be a secret, so it is kept out of the message
    if (!pattern.matcher(string).matches()) {throw new RuntimeException(String.format("String does not match pattern(%s)", pattern.toString()));}
    return string;
  }
  
  /**
   * Extract value of secret key for alias.
   * @param trustStore loaded key store
   * @param trustStorePassword password at load (needed)
   * @param entryAlias alias in keystore of one secret from truststore
   * @return secret key for alias
   * @throws UnrecoverableEntryException if the entry cannot be recovered
   * @throws NoSuchAlgorithmException if the entry algorithm is not available
   * @throws KeyStoreException no keystore
   */
  private static SecretKey getSecretKeyByAlias(final KeyStore trustStore, final String trustStorePassword, String entryAlias) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException {   
    // Each entry must use the same password as the store itself, or getEntry throws.
    final KeyStore.ProtectionParameter protectionParameter = new KeyStore.PasswordProtection(trustStorePassword.toCharArray());
    final KeyStore.Entry entry = trustStore.getEntry(entryAlias, protectionParameter);
    // Any entry that is not a secret key throws here, and main then exits with code 1.
    final KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)entry;
    return secretKeyEntry.getSecretKey();
  }
}
