/*
 * Starts the sample store server as a separate JVM, running stubs/StoreServer.java on a free local
 * port over a temporary copy of stubs/store. It also holds the polling and view-search helpers the
 * tests share. The constructor copies the sample, starts the process with its output appended to
 * target/store-stub.log, and returns once the port accepts a connection. close destroys the
 * process. reset may be called between tests to restore the folder.
 */
package com.dorvibex.appstore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

// Runs stubs/StoreServer.java on a free port over a copy of stubs/store/ that a test may change,
// with the helpers the tests share.
class StoreStub implements AutoCloseable {
    final Path dir;
    final String url;
    private final Process process;

    StoreStub() throws Exception {
        // A fresh temporary folder for each server, so tests that edit files do not touch
        // stubs/store.
        dir = Files.createTempDirectory("store");
        reset();
        // Port 0 asks the OS for an unused port; freePort releases it again so the child process
        // can bind it.
        int port = freePort();
        url = "http://127.0.0.1:" + port;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/StoreServer.java", "" + port, dir.toString())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/store-stub.log")))
                .start();
        // Up to 300 tries, 100 ms apart, so about 30 seconds, then it gives up with an exception.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (IOException e) { Thread.sleep(100); }
        }
        throw new IOException("The stand-in server did not start");
    }

    // Lays the sample folder anew, undoing what a test changed.
    void reset() throws IOException {
        try (Stream<Path> old = Files.list(dir)) {
            // Deletes only direct entries, so the folder must hold files only.
            for (Path f : (Iterable<Path>) old::iterator) Files.delete(f);
        }
        try (Stream<Path> sample = Files.list(Paths.get("stubs/store"))) {
            // Files.copy refuses an existing target, which is why the old files are deleted first.
            for (Path f : (Iterable<Path>) sample::iterator) Files.copy(f, dir.resolve(f.getFileName()));
        }
    }

    @Override
    public void close() { process.destroy(); }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    // Runs the main looper, where the app's threads post their results, until done holds.
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds. If done still fails after that, the
        // assertion ends the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static <T extends View> List<T> views(Window w, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(w.getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // Visits a parent before its children, in child order, so the list follows the screen from
        // top to bottom.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    // The texts on the screen in order, buttons included.
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(a.getWindow(), TextView.class)) out.add(t.getText().toString());
        return out;
    }
}
