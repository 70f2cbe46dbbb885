package at.valronix.android;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.util.ReflectionHelpers;

import stubs.api.HotspotApiServer;

/**
 * Runs the API stand-in once per test JVM over a copy of stubs/api/data.json that tests may change.
 */
final class ApiStandIn {
    private static final String DATA_PROPERTY = "valronix.test.api.data";

    private ApiStandIn() {
    }

    /**
     * Starts the stand-in if needed and restores its data; returns the data file. Each test is a new
     * process of the app, so no update of an earlier test runs in it.
     */
    static Path start() throws Exception {
        ReflectionHelpers.setStaticField(HotspotService.class, "updateRunning", false);
        String running = System.getProperty(DATA_PROPERTY);
        Path data = running != null ? Paths.get(running) : Files.createTempFile("api-data", ".json");
        Files.copy(Paths.get("stubs/api/data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        if (running == null) {
            try {
                HotspotApiServer.start(data, 443);
            } catch (BindException e) {
                throw new IOException("port 443 is taken: stop the running API stand-in first", e);
            }
            System.setProperty(DATA_PROPERTY, data.toString());
        }
        return data;
    }

    /** The data file that the running stand-in serves. */
    static Path data() {
        return Paths.get(System.getProperty(DATA_PROPERTY));
    }
}
