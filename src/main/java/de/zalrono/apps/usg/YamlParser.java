package de.zalrono.apps.usg;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Implements a helper class, which helps to parse and write the yaml properties.
 */
public class YamlParser {

    private static final Yaml yaml;
    
    static {

        // create options
        DumperOptions dumperOptions = new DumperOptions();
        // PLAIN scalars and BLOCK flow make the output indented "key: value" lines instead of
        // quoted values or inline braces, wherever SnakeYAML can represent the value that way.
        dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        
        // Create Yaml instance
        yaml = new Yaml(
            new Constructor(Map.class, new LoaderOptions()),
            new Representer(dumperOptions),
            dumperOptions,
            new CustomResolver()
        );
    }

    /**
     * Constructor of the class
     */
    private YamlParser() {}

    /**
     * Read a YAML file and returns its settings
     * @param yamlFile yaml file to read as {@link String}
     * @return A {@link Map} with all settings in the yaml file
     * @throws IOException If the given file can not be read
     */
    public static Map<String, Object> readYamlFile(String yamlFile) throws IOException {
        // The file is fully parsed and closed here. The output path may therefore be the same as
        // the input path.
        try(InputStream inputStream = new FileInputStream(yamlFile)) {
            return readYamlStream(inputStream);
        }
    }
    
    /**
     * Reads an Yaml input Stream and returns its settings
     * @param inputStream which reads the yaml file
     * @return A {@link Map} with all settings in the yaml file
     * @throws IOException If the stream cannot be read
     */
    public static Map<String, Object> readYamlStream(InputStream inputStream) throws IOException {
        // A root that is not a mapping fails this cast. An empty document loads as null.
        return (Map<String, Object>) yaml.load(inputStream);
    }
    
    /**
     * Writes a yaml with the loaded settings to a file.
     * @param configSettings the {@link Map} with the settings which will be written in the yaml
     * @param yamlFile the path of the output file
     * @throws IOException If the file cannot be written
     */
    public static void writeYamlFile(Map<String, Object> configSettings, String yamlFile) throws IOException {
        // FileWriter truncates an existing file, so the output is replaced, not appended to.
        try(FileWriter writer = new FileWriter(yamlFile)) {
            yaml.dump(configSettings, writer);
        }
    }
}
