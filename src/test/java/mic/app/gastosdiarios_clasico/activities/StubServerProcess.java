/*
 * Starts a second JVM that runs the server script with port 0, a fresh temporary store directory
 * and any given user arguments, and builds a base URL from the port it prints. Tests then poll
 * their own conditions through waitFor while the Robolectric main looper is advanced, and end the
 * process with stop.
 */
package mic.app.gastosdiarios_clasico.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs stubs/server/StubServer.java on a free loopback port for one test class. */
class StubServerProcess {

    final Process process;
    final Path store;
    final String url;
    final BufferedReader out;

    StubServerProcess(String... users) throws IOException {
        store = Files.createTempDirectory("stub-server");
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/server/StubServer.java", "0", store.toString()));
        command.addAll(Arrays.asList(users));
        // Stderr goes straight to the test output so server errors stay visible, while stdout is
        // kept open as out for the port line and anything printed later.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The constructor blocks until the child prints its first line, and that line is used as
        // the port. If the child exits before printing, readLine returns null and the URL holds
        // the text null.
        url = "http://127.0.0.1:" + out.readLine() + "/";
    }

    // Runs the main looper (its clock too) until done, while requests are answered on other threads.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up quietly after 200 rounds, which is about 4 s of real sleep and 20 s of looper
        // time, so callers must still assert on their condition afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    void stop() {
        process.destroy();
    }
}
