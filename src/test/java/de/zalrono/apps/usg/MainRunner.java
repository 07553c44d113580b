package de.zalrono.apps.usg;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a tool's main method in a child JVM, as a user does, because main ends in System.exit.
 */
final class MainRunner {

    private MainRunner() {}

    /**
     * Runs the main class with the given arguments on the test class path.
     *
     * @param mainClass the tool to start
     * @param args      its command line arguments
     * @return the exit code
     */
    static int run(Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
    }
}
