package de.zalrono.apps.usg;

import java.io.File;
import java.util.Objects;

/**
 * Updates the application yaml file for the unified shipping gateway.
 */
public class ApplicationYamlFileUpdater {

    // Property keys, needed for accessing the application.yml properties
    private static final String USG_IDENTIFIER = "usg.identifier";
    private static final String CLIENT_AUTH_ACTIVATED = "client.auth.activated";
    private static final String UMS_ONE_TIME_PASSWORD = "usg.ums-one-time-password";
    private static final String SERVER_PORT = "server.port";
    private static final String SERVER_SSL_KEYSTORE = "spring.ssl.bundle.jks.icg-https-bundle.keystore.location";
    private static final String SERVER_SSL_KEYSTORE_PASSWORD = "server.ssl.key-store-password";
    private static final String SERVER_KEY_ALIAS ="spring.ssl.bundle.jks.icg-https-bundle.key.alias";
    private static final String SERVER_KEY_PASSWORD = "server.ssl.key-password";
    private static final String SERVER_SSL_TRUSTSTORE = "spring.ssl.bundle.jks.icg-https-bundle.truststore.location";
    private static final String SERVER_SSL_TRUSTSTORE_PASSWORD = "server.ssl.trust-store-password";
    private static final String UPLOAD_LOCATION = "upload.location";
    private static final String FILE_TRANSFER_LOCATION = "filetransfer.location";
    private static final String JAVA_IO_TMP_DIR = "java.io.tmpdir";
    private static final String LOGGING_FILE_PATH = "logging.file.path";
    private static final String SERVER_TOMCAT_ACCESS_LOG_DIR = "server.tomcat.accesslog.directory";
    private static final String ICG_DB_JDBC_URL = "icg.db.jdbc.url";
    private static final String ICG_DB_USER = "icg.db.user";
    private static final String ICG_DB_PASSWORD = "icg.db.password";
    private static final String LOGGING_CONFIG = "logging.config";

    /**
     * Main method, which will be called with all passed command line arguments
     * @param args The arguments passed in the command line
     */
    public static void main(String[] args) {
        // The first argument selects the mode: "-u" updates the file with the given values, and
        // "-r" only migrates it and removes keys.
        String type = args.length > 0 ? args[0] : "";
        // At least 12 arguments are needed. The removal list is read only when there are exactly
        // 13, so any further arguments are ignored.
        if (type.equals("-u") && args.length>=12) {
            String inFilePath = args[1];
            String outFilePath = args[2];
            String usgId = args[3];
            String oneTimePassword = args[4];
            String clientAuthActivated = args[5];
            String installPath = args[6];
            String port = args[7];
            String password = args[8];
            String hsqlDBUrl = args[9];
            String hsqlUser = args[10];
            String hsqlPassword = args[11];

            String[] ymlPropertiesToRemoveArray = new String[0];
            if(args.length == 13) {
                String ymlPropertiesToRemove = args[12];
                // Keys are separated by semicolons, for example "a.b;c.d" gives ["a.b", "c.d"].
                // Each key uses the dotted path form understood by ConfigApplicationYaml.
                ymlPropertiesToRemoveArray = ymlPropertiesToRemove.split(";");
            }

            // These checks run before any file is read or written, and on failure they exit with
            // status 1.
            checkFilePaths(inFilePath, installPath);
            checkOutFilePath(outFilePath);

            // check if port is an integer
            try {
                // This only checks that the port parses as an int. The original string, not the
                // parsed number, is what gets written.
                Integer.parseInt(port);
            } catch(NumberFormatException numberFormatException) {
                System.err.println("Port is no Integer value");
                System.exit(1);
            }

            // check if HSQL Database URL starts with correct start
            if(!hsqlDBUrl.startsWith("jdbc:hsqldb:")){
                System.err.println("Wrong HSQL Database URL");
                System.exit(1);
            }

            ApplicationYamlFileUpdater applicationYamlFileUpdater = new ApplicationYamlFileUpdater();
            applicationYamlFileUpdater.parseApplicationProperties(inFilePath, outFilePath, usgId, oneTimePassword, clientAuthActivated,
                    installPath, port, password, hsqlDBUrl, hsqlUser, hsqlPassword, ymlPropertiesToRemoveArray);
            // Passwords are masked in the output
            System.out.println("called with "+ inFilePath+" "+outFilePath+" "+usgId+" "+"****"+" "+clientAuthActivated+" "
                    +installPath+" "+port+" "+"****"+" "+hsqlDBUrl+" "+hsqlUser+" "+"****");
        } else if ( type.equals("-r") && args.length==5) {
            // The "-r" mode needs exactly 5 arguments, and the removal list is mandatory here.
            String inFilePath = args[1];
            String outFilePath = args[2];
            String installPath = args[3];
            String ymlPropertiesToRemove = args[4];
            String[] ymlPropertiesToRemoveArray = ymlPropertiesToRemove.split(";");
            checkFilePaths(inFilePath, installPath);

            try {
                ConfigApplicationYaml applicationYaml = new ConfigApplicationYaml(inFilePath);
                // The bundle rewrite must run first, so that the path update below reads the
                // bundle keystore and truststore keys it creates.
                rewriteSslConfigurationToBundle(applicationYaml);
                executePathUpdateforSpringBoot34(applicationYaml);
                addKeyPasswordPropertyIfMissing(applicationYaml); // executed before the properties are removed
                removeApplicationProperties(applicationYaml, ymlPropertiesToRemoveArray);
                applicationYaml.write(outFilePath);
            } catch (Exception e) {
                System.err.println("Failed to update application.yml: " + e.getLocalizedMessage());
                System.exit(1);
            }            
        } else {
            System.out.println("Usage for update: ApplicationYamlFileUpdater -u inFilePath outFilePath usgId oneTimePassword clientAuthActivated installPath port keystorePassword DbUrl DbUser DbPassword YMLKey1;YMLKey2");
            System.out.println("Usage for remove: ApplicationYamlFileUpdater -r inFilePath outFilePath installPath YMLKey1;YMLKey2");
            System.exit(1);
        }
    }

    private static void checkFilePaths(String inFilePath, String installPath) {
        File inFile = new File(inFilePath);
        if (!inFile.exists()) {
            System.err.println("ApplicationYamlFileUpdater: inFilePath doesn't exist");
            System.exit(1);
        }
        // check Installpath
        File installPathFile = new File(installPath);
        if (!installPathFile.exists()) {
            System.err.println("ApplicationYamlFileUpdater: InstallPath doesn't exist");
            System.exit(1);
        }
    }

    /**
     * Only a bare file name without a directory part is rejected. Whether the parent directory
     * exists is not checked here.
     */
    private static void checkOutFilePath(String outFilePath) {
        // check outFile
        File outFile = new File(outFilePath);
        if (outFile.getParentFile() == null) {
            System.err.println("ApplicationYamlFileUpdater: Path to output file doesn't exist");
            System.exit(1);
        }
    }

    /**
     * Each path is relative to the install path and is joined by getPath with File.separator.
     */
    private enum ApplicationPaths {
        UPLOAD_PATH("Upload"),
        LOGBACK_PATH("conf" + File.separator + "logback-spring.xml"),
        TEMP_PATH("temp"),
        KEYSTORE_PATH("keys" + File.separator + "keystore.jks"),
        LOGGING_PATH("logs"),
        FILETRANSFER_LOCATION_PATH("filetransfer"),
        ACCESS_LOGS_PATH("/logs");

        private String path;

        ApplicationPaths(String path) {
            this.path = path;
        }

        public String getPath() {
            return this.path;
        }
    }

    /**
     * Parsed the properties given by the commandline parameters and updates the existing application.yml.
     *
     * @param inFilePath                current application.yml file
     * @param outFilePath               new application.yml file
     * @param usgId                     the usg id
     * @param oneTimePassword           password for key generation
     * @param clientAuthActivated       flag for client-auth activation
     * @param installPath               path to installation
     * @param port                      which port should the service use
     * @param password                  password for the keystore
     * @param hsqlDBUrl                 JDBC database url
     * @param hsqlUser                  user
     * @param hsqlPassword              password to access database
     * @param ymlPropertiesToRemove     keys which will removed from yaml file
     */
    public void parseApplicationProperties(String inFilePath, String outFilePath, String usgId, String oneTimePassword, String clientAuthActivated,
                                           String installPath, String port, String password, String hsqlDBUrl, String hsqlUser, String hsqlPassword,
                                           String[] ymlPropertiesToRemove) {
        try {
            ConfigApplicationYaml applicationYamlLoader = new ConfigApplicationYaml(inFilePath);
            // This must precede the updates below. The two-argument updateValue throws when the
            // parent maps of a key are missing, and the bundle keys only exist after this rewrite.
            rewriteSslConfigurationToBundle(applicationYamlLoader);
            // The two-argument updateValue replaces a value only if the key is already present. An
            // absent leaf is silently left unset.
            applicationYamlLoader.updateValue(USG_IDENTIFIER, usgId);
            applicationYamlLoader.updateValue(UMS_ONE_TIME_PASSWORD, oneTimePassword);
            applicationYamlLoader.updateValue(CLIENT_AUTH_ACTIVATED, clientAuthActivated);
            // Set path for access logs
            applicationYamlLoader.updateValue(SERVER_TOMCAT_ACCESS_LOG_DIR, getPath(installPath, ApplicationPaths.ACCESS_LOGS_PATH));
            // Set path to upload folder
            applicationYamlLoader.updateValue(UPLOAD_LOCATION, getPath(installPath, ApplicationPaths.UPLOAD_PATH));
            // Set path to filetransfer folder
            applicationYamlLoader.updateValue(FILE_TRANSFER_LOCATION, getPath(installPath, ApplicationPaths.TEMP_PATH) + File.separator + ApplicationPaths.FILETRANSFER_LOCATION_PATH.getPath());
            // Set path to temp folder
            applicationYamlLoader.updateValue(JAVA_IO_TMP_DIR, getPath(installPath, ApplicationPaths.TEMP_PATH));
            // Set Port
            applicationYamlLoader.updateValue(SERVER_PORT, port);
            // Update SSL Properties
            applicationYamlLoader.updateValue(SERVER_SSL_KEYSTORE_PASSWORD, password);
            // Keystore and truststore both point to keys/keystore.jks. For example, "/opt/usg"
            // gives "file:/opt/usg/keys/keystore.jks" on Unix.
            applicationYamlLoader.updateValue(SERVER_SSL_KEYSTORE, pathUpdateforSpringBoot34(getPath(installPath, ApplicationPaths.KEYSTORE_PATH)));
            // Only the key password is added when missing. It uses the same password as the
            // keystore and truststore.
            applicationYamlLoader.updateValue(SERVER_KEY_PASSWORD, password, true);
            applicationYamlLoader.updateValue(SERVER_SSL_TRUSTSTORE_PASSWORD, password);
            applicationYamlLoader.updateValue(SERVER_SSL_TRUSTSTORE, pathUpdateforSpringBoot34(getPath(installPath,ApplicationPaths.KEYSTORE_PATH)));
            // Set location for logback-spring.xml configuration file
            applicationYamlLoader.updateValue(LOGGING_CONFIG, getPath(installPath, ApplicationPaths.LOGBACK_PATH));
            applicationYamlLoader.updateValue(LOGGING_FILE_PATH, getPath(installPath, ApplicationPaths.LOGGING_PATH));
            // Set HSQL Database configuration
            applicationYamlLoader.updateValue(ICG_DB_JDBC_URL, hsqlDBUrl);
            applicationYamlLoader.updateValue(ICG_DB_USER, hsqlUser);
            applicationYamlLoader.updateValue(ICG_DB_PASSWORD, hsqlPassword);

            // Remove Keys from yaml file which are not needed anymore, if they exists in yaml file
            for (String ymlPropertyKey : ymlPropertiesToRemove) {
                // removeKey(String) throws for an absent key, so presence is checked first.
                // readValue returns null for a key whose value is a map, so whole sections are
                // never removed by this loop.
                if (applicationYamlLoader.readValue(ymlPropertyKey) != null) {
                    applicationYamlLoader.removeKey(ymlPropertyKey);
                }
            }

            // The output is written only after every update succeeded. Any exception exits with
            // status 1 before anything is written.
            applicationYamlLoader.write(outFilePath);
        } catch (Exception e) {
            System.err.println("Failed to update application.yml: " + e.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
     * Removes the properties from a yaml file.
     * @param yaml Yaml to remove the keys from.
     * @param ymlPropertiesToRemoveArray The keys that should be removed.
     */
    public static void removeApplicationProperties(ConfigApplicationYaml yaml, String[] ymlPropertiesToRemoveArray) {
        for (String ymlPropertyKey : ymlPropertiesToRemoveArray) {
            // readValue returns null for absent keys and for keys holding a map, so only keys with
            // scalar values are removed.
            if (yaml.readValue(ymlPropertyKey) != null) {
                yaml.removeKey(ymlPropertyKey);
            }
        }
    }

    /**
     * Sets the key password to the value of the keystore password, adding the key if missing
     * @param yaml Yaml to check the keys inside
     */
    public static void addKeyPasswordPropertyIfMissing(ConfigApplicationYaml yaml) {
        Object existingKeyStorePassword = yaml.readValue(SERVER_SSL_KEYSTORE_PASSWORD);
        yaml.updateValue(SERVER_KEY_PASSWORD, Objects.toString(existingKeyStorePassword, null), true);
    }

    /**
     * Rewrites the ssl configuration from JKS to Bundles.
     *
     * @param yaml
     *      The yaml file to rewrite the configuration in.
     */
    private static void rewriteSslConfigurationToBundle(ConfigApplicationYaml yaml) {
        // This only runs while the old "server.ssl.key-store" key exists, so a file that is
        // already converted is left unchanged.
        if (yaml.readValue("server.ssl.key-store") != null) {
            System.out.println("Rewriting ssl configuration to ssl bundles.");
            String keystoreLocation = String.valueOf(yaml.readValue("server.ssl.key-store"));
            String trustStoreLocation = Objects.toString(yaml.readValue("server.ssl.trust-store"), null);
            Object keyAliasObject = yaml.readValue("server.ssl.key-alias");
            // When no key alias is configured, "cert" is used as the bundle alias.
            String keyAlias = keyAliasObject != null ? String.valueOf(keyAliasObject) : "cert";

            yaml.updateValue(SERVER_SSL_KEYSTORE, keystoreLocation, true);
            // The bundle passwords are Spring placeholders that refer to the server.ssl password
            // keys, so those keys must stay in the file.
            yaml.updateValue("spring.ssl.bundle.jks.icg-https-bundle.keystore.password", "${server.ssl.key-store-password}", true);

            yaml.updateValue(SERVER_SSL_TRUSTSTORE, trustStoreLocation, true);
            yaml.updateValue("spring.ssl.bundle.jks.icg-https-bundle.truststore.password", "${server.ssl.trust-store-password}", true);

            yaml.updateValue(SERVER_KEY_ALIAS, keyAlias, true);
            yaml.updateValue("spring.ssl.bundle.jks.icg-https-bundle.key.password", "${server.ssl.key-password}", true);

            // The old keys are removed only after their values have been copied. Passing true
            // means that a missing trust-store or key-alias key does not throw.
            yaml.removeKey("server.ssl.key-store", true);
            yaml.removeKey("server.ssl.trust-store", true);
            yaml.removeKey("server.ssl.key-alias", true);
        }
    }

    /**
     * Creates a path string for an application path.
     *
     * @param installPath
     *            The installation path.
     * @param applicationPath
     *            The path to append.
     * @return A path separated by {@link File#separator}.
     */
    private String getPath(String installPath, ApplicationPaths applicationPath) {
        // For example, "/opt/usg" with LOGGING_PATH gives "/opt/usg/logs" on Unix.
        return installPath + File.separator + applicationPath.getPath();
    }

    /**
     * Prefixes a path with "file:" unless it already has that prefix.
     *
     * @param path
     *            The path which needs to be adjusted
     * @return A path with location sheme, or an empty string for null
     */
    private static String pathUpdateforSpringBoot34(String path) {
        if(path == null) {
            return "";
        }
        // The prefix is added only once, so calling this again on its own result returns the same
        // string.
        if (path.startsWith("file:")) {
            return path;
        }
        return String.format("file:%s", path);
    }

    /**
     * exucute pathUpdateforSpringBoot34 for all paths to keystores and truststores that must be updated
     * @param yaml
     *      The yaml file to rewrite the configuration in.
     */
    private static void executePathUpdateforSpringBoot34(ConfigApplicationYaml yaml) {
        // keystore path for spring boot
        System.out.println("Update keystore path to SpringBoot34.");
        // The updated paths are stored with addIfMissing set to true, so the keys are created if
        // absent.
        String keystoreLocation = Objects.toString(yaml.readValue(SERVER_SSL_KEYSTORE), null);
        yaml.updateValue(SERVER_SSL_KEYSTORE, pathUpdateforSpringBoot34(keystoreLocation), true);
        // truststore path for spring boot
        String trustStoreLocation = Objects.toString(yaml.readValue(SERVER_SSL_TRUSTSTORE), null);
        yaml.updateValue(SERVER_SSL_TRUSTSTORE, pathUpdateforSpringBoot34(trustStoreLocation), true);
    }    
}
