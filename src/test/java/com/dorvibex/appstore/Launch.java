package com.dorvibex.appstore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

// The start under Robolectric, the app's host here; its name keeps it out of `mvn test`.
// mvn -q test -Dtest=Launch -Dserver=http://127.0.0.1:8080
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // As the settings dialog saves it.
        Api.prefs(RuntimeEnvironment.getApplication()).edit()
                .putString("server1", System.getProperty("server", "http://127.0.0.1:8080")).apply();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        // Until the list shows, then a moment more for its icons.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!StoreStub.views(a.getWindow(), Button.class).isEmpty() && end - System.currentTimeMillis() > 1000)
                end = System.currentTimeMillis() + 1000;
            Thread.sleep(50);
        }
        for (String t : StoreStub.texts(a)) System.out.println(t);
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
