package de.zalrono.apps.usg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.composer.ComposerException;

/**
 * Implements keyvalue settings configuration in yaml format with the
 * possibility to change and add a value to a specific key.
 */
public class ConfigApplicationYaml {

    Map<String, Object> loadedYaml;

    /**
     * Loads the yaml file as map.
     *
     * @param filename
     *      The file name of the Yaml property.
     */
    public ConfigApplicationYaml(String filename){
        try{
            // On any load failure the process exits with status 1, so loadedYaml is set once the
            // constructor returns.
            loadedYaml = YamlParser.readYamlFile(filename);
        }catch(ComposerException e) {
            System.err.println(String.format("Failed composing the yaml file (%s) with problem: %s",filename,e.getProblem()));
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Failed to load application.yml: " + e.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
     * Find the value of a given yaml key
     *
     * @param key
     *      The yaml key to look for
     */
    public Object readValue(String key) {
        Object returnValue = null;
        // The key is split on literal dots, so a YAML key that itself contains a dot cannot be
        // addressed.
        String[] keyparts = key.split("\\.");
        Map<String, Object> currentValue = loadedYaml;
        for (int i = 0; i < keyparts.length; i++) {
            Object currentValueObject = currentValue.get(keyparts[i]);
            if (currentValueObject == null) {
                return null;
            }
            // If it is not a Map, we found the value, unless key parts remain below it
            if (!(currentValueObject instanceof Map)) {
                returnValue = i == keyparts.length - 1 ? currentValueObject : null;
                break;
            }
            // If every part resolves to a map, the loop ends with returnValue still null.
            currentValue = (Map<String, Object>) currentValueObject;
        }
        return returnValue;
    }

    /**
     * Changes the value of a given yaml key with a given value.
     *
     * @param key
     *      The yaml key to look for
     * @param value
     *      The value to set for the yaml key
     */
    public void updateValue(String key, String value){
        updateValue(key,value, false);
    }

    /**
     * Changes the value of a given yaml key with a given value or add them.
     *
     * @param key
     *      The yaml key to look for
     * @param value
     *      The value to set for the yaml key
     * @param addIfMissing
     *      Add the key if it's missing.
     */
    public void updateValue(String key, String value, boolean addIfMissing) {

        String[] keyparts = key.split("\\.");

        Map<String, Object> currentValue = loadedYaml;
        for(int i=0; i<keyparts.length-1; i++) {
            Object currentValueObject = currentValue.get(keyparts[i]);
            // With addIfMissing set, a scalar found on the way is replaced by an empty map, which
            // discards its value.
            if(currentValueObject == null || !(currentValueObject instanceof Map)) {
                if(addIfMissing) {
                    currentValue.put(keyparts[i], new LinkedHashMap<String,Object>());
                    currentValue = (Map<String,Object>) currentValue.get(keyparts[i]);
                }else {
                    throw new RuntimeException("YAML Parser: KEY NOT FOUND! key:"+key);
                }
            }else {
                currentValue = (Map<String,Object>) currentValueObject;
            }
        }

        // Without addIfMissing, only an existing non-null leaf is overwritten.
        if(addIfMissing || currentValue.get(keyparts[keyparts.length-1]) != null) {
            currentValue.put(keyparts[keyparts.length-1], value);
        }
    }

    /**
     * Removes the keys in the yaml which will be afterwards deleted.
     *
     * @param key               The key which will be deleted inside the yaml
     */
    public void removeKey(String key) {
        removeKey(key,false);
    }

    /**
     * Removes the keys in the yaml which will be afterwards deleted.
     *
     * @param key               The key which will be deleted inside the yaml
     * @param ifNotFound        If the key is not found this param gives the information if it eather will be ignored or not
     */
    public void removeKey(String key, boolean ifNotFound) {
        String[] keyparts = key.split("\\.");

        Map<String, Object> currentValue = loadedYaml;

        removeKey(keyparts, currentValue, ifNotFound);
    }

    // Recursive method to remove one key and its subkeys
    private void removeKey(String[] keyparts, Map<String, Object> parentValue, boolean ifNotFound) {
        if (keyparts == null) {
            throw new RuntimeException("Wrong Key Path!!");
        }
        // The recursion descends one key part per call. At the last part, the leaf is deleted
        // with its subkeys.
        Object childObject = parentValue.get(keyparts[0]);
        if (keyparts.length == 1 && childObject != null) {
            parentValue.remove(keyparts[0]);
        } else if( childObject != null && childObject instanceof Map<?, ?>) {
            // Get next childObject
            removeKey(removeFirstEntry(keyparts),(Map) childObject, ifNotFound);
            Object child = ((Map<?, ?>) childObject).get(keyparts[1]);

            // At the end, delete the last key
            if(keyparts.length == 2 && !(child instanceof Map<?, ?>) && ((Map<?, ?>) childObject).containsKey(keyparts[1])) {
                ((Map<?, ?>) childObject).remove(keyparts[1]);
            }
            // If there are no child objects, then remove key
            if(((Map<?, ?>) childObject).keySet().size() == 0) {
                // Maps left empty are pruned on the way back up. Removing the only key of a
                // section therefore removes the section itself.
                parentValue.remove(keyparts[0]);
            }
        } else if(!ifNotFound && (childObject == null || childObject instanceof Map<?, ?>)){
            throw new RuntimeException("YAML Parser: KEY NOT FOUND! key:");
        }
    }

    // Method to remove the first entry of the keyparts list
    private String[] removeFirstEntry(String[] keyparts) {
        if (keyparts.length > 1) {
            // For example, ["a", "b", "c"] becomes ["b", "c"].
            return Arrays.stream(keyparts, 1, keyparts.length).toArray(String[]::new);
        } else if (keyparts.length == 1) {
            return keyparts;
        }
        return null;
    }

    /**
     * Write all data to an Yaml.
     *
     * @param filename
     *      The filename of the application.yml.
     */
    public void write(String filename) {        
        try {
            YamlParser.writeYamlFile(loadedYaml, filename);
        } catch (Exception e) {
            System.err.println("Failed to write application.yml: " + e.getLocalizedMessage());
            System.exit(1);
        }
    }
}
