package mobile.olimpia.com.aprendeelectronica;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric (not a test: it asserts nothing). It launches
 * LaunchActivity, runs the main looper so the splash hands over, starts the activity the splash
 * asked for and writes a PNG of each screen under target/.
 * Run with: mvn test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Activity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        captura(splash, "target/arranque-1-splash.png");

        // 2500 ms of looper time lets the splash's delayed hand-over run. The splash test shows it
        // has not fired at 2400 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent siguiente = shadowOf(splash).getNextStartedActivity();
        // The next activity is built from the class named in the splash's intent, with that same
        // intent, so its extras reach it.
        Activity pantalla = Robolectric.buildActivity(
                Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente).setup().get();
        shadowOf(getMainLooper()).idle();
        captura(pantalla, "target/arranque-2-registro.png");
    }

    private static void captura(Activity activity, String archivo) throws Exception {
        View vista = activity.getWindow().getDecorView();
        // The decor view has a size only after setup() has laid it out. Native graphics mode makes
        // draw() paint real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(bitmap));
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Wrote " + archivo);
    }
}
