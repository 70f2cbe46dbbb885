package at.valronix.android;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import stubs.api.HotspotApiServer;

/**
 * Runs the API stand-in once per test JVM over a copy of stubs/api/data.json that tests may change.
 */
final class ApiStandIn {
    private static final String DATA_PROPERTY = "valronix.test.api.data";

    private ApiStandIn() {
    }

    /** Starts the stand-in if needed and restores its data; returns the data file. */
    static Path start() throws Exception {
        String running = System.getProperty(DATA_PROPERTY);
        Path data = running != null ? Paths.get(running) : Files.createTempFile("api-data", ".json");
        Files.copy(Paths.get("stubs/api/data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        if (running == null) {
            try {
                HotspotApiServer.start(data, Paths.get("stubs/api/logos"), Paths.get("target/stub-api/keystore.p12"), 443);
            } catch (BindException e) {
                throw new IOException("port 443 is taken: stop the running API stand-in first", e);
            }
            System.setProperty(DATA_PROPERTY, data.toString());
        }
        return data;
    }
}
