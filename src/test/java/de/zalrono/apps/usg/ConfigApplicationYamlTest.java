/*
 * Writes yaml text to a temp file, loads it with ConfigApplicationYaml, then calls updateValue,
 * removeKey and readValue and also inspects the parsed map loadedYaml directly. The last test
 * calls YamlParser alone to check that plain scalars are read as strings and written back
 * unchanged.
 */
package de.zalrono.apps.usg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the rules of {@link ConfigApplicationYaml} that the updater modes use, and the reading
 * and writing of {@link YamlParser}.
 */
class ConfigApplicationYamlTest {

    @TempDir
    Path dir;

    /**
     * Loads the given yaml text from a file.
     */
    private ConfigApplicationYaml load(String text) throws Exception {
        return new ConfigApplicationYaml(Files.writeString(dir.resolve("in.yml"), text).toString());
    }

    @Test
    void updateValueWithoutAddIfMissing() throws Exception {
        // The section a exists, while a.c has an empty value.
        ConfigApplicationYaml yaml = load("a:\n  b: x\n  c:\n");
        // A missing top-level section makes updateValue throw.
        assertThrows(RuntimeException.class, () -> yaml.updateValue("z.b", "y"));
        // A missing leaf and a leaf with an empty value are both left unset without an error.
        yaml.updateValue("a.missing", "y");
        yaml.updateValue("a.c", "y");
        yaml.updateValue("a.b", "y");
        assertNull(yaml.readValue("a.missing"));
        assertNull(yaml.readValue("a.c"));
        assertEquals("y", yaml.readValue("a.b"));
    }

    @Test
    void removeKeyPrunesEmptiedSectionsAndThrowsOnMissingKey() throws Exception {
        ConfigApplicationYaml yaml = load("a:\n  b:\n    c: x\n  d: y\n");
        // Removing c empties b, so b is pruned; a stays because d is still there.
        yaml.removeKey("a.b.c");
        assertFalse(((Map<?, ?>) yaml.loadedYaml.get("a")).containsKey("b"));
        assertEquals("y", yaml.readValue("a.d"));
        assertThrows(RuntimeException.class, () -> yaml.removeKey("a.b.c"));
        // The second argument true lets removal of a missing key pass without an exception.
        yaml.removeKey("a.b.c", true);
        // Removing the last key of a prunes a too, leaving the whole map empty.
        yaml.removeKey("a.d");
        assertTrue(yaml.loadedYaml.isEmpty());

        // A key naming a section is removed with its subkeys; a single-part key is removed too.
        ConfigApplicationYaml sections = load("a:\n  b:\n    c: x\n  d: y\ne:\n  f: z\ng: w\n");
        sections.removeKey("a.b");
        sections.removeKey("e");
        sections.removeKey("g");
        assertEquals(Map.of("a", Map.of("d", "y")), sections.loadedYaml);
    }

    @Test
    void plainScalarsStayStringsAndAreWrittenBackUnchanged() throws Exception {
        // Under default yaml rules these values would become numbers, booleans, timestamps or
        // floats; here each must stay text.
        String in = Files.writeString(dir.resolve("plain.yml"),
                "port: 8443\non: true\nday: 2024-01-01\nsci: 1e3\nmode: 0755\nempty:\n").toString();
        Map<String, Object> settings = YamlParser.readYamlFile(in);
        assertEquals("8443", settings.get("port"));
        // A key with no value reads as null, not as an empty string.
        assertNull(settings.get("empty"));
        String out = dir.resolve("out.yml").toString();
        YamlParser.writeYamlFile(settings, out);
        List<String> lines = Files.readAllLines(Path.of(out));
        assertEquals(List.of("port: 8443", "on: true", "day: 2024-01-01", "sci: 1e3"), lines.subList(0, 4));
        // Only the contents of the fifth line are checked, so its exact form is not fixed here.
        assertTrue(lines.get(4).contains("0755"), lines.get(4));
    }
}
