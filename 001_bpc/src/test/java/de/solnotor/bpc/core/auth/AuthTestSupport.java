package de.solnotor.bpc.core.auth;

import java.io.File;

/**
 * Test support for the auth tests: starts the stand-in servers and databases they use through the
 * project's idempotent start scripts.
 */
public final class AuthTestSupport {

    private AuthTestSupport() {
    }

    /**
     * Runs a start script, given by its path relative to the project root.
     */
    public static void runScript(String path) throws Exception {
        Process process = new ProcessBuilder("bash", new File("..", path).getPath()).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(path + " failed");
        }
    }
}
