/*
 * The start: runs the app under Robolectric, its host here, with the stand-ins (licence server,
 * device key store, a bonded stand-in instrument serving stubs/instrument.txt), saves a PNG of the
 * window (-Dscreen=path, default target/start.png) and prints the visible texts.
 * mvn -q test -Dtest=StartApp
 */
package hu.dorlalix.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import hu.dorlalix.keziszerszam.proba.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClosableSocket.class, qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        DeviceKeyStore.install();
        try (LicenceServer ignored = new LicenceServer(18443)) {
            Instrument instrument = Instrument.bond(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55",
                    Files.readString(Path.of("stubs/instrument.txt")));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File file = new File(System.getProperty("screen", "target/start.png")).getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Screen saved: " + file);
            print(root);
            instrument.stop();
        }
    }

    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
