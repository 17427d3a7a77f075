/*
 * Shows a fullscreen splash screen without an action bar. After tiempoEspera milliseconds it opens
 * RegistroActivity and finishes, so Back cannot return to it.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class LaunchActivity extends AppCompatActivity {
ImageView imageView;
    int tiempoEspera=2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Portrait is locked only when esTablet reports a large or extra-large screen.
        if(esTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The delayed task runs once on the main thread after 2500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LaunchActivity.this, RegistroActivity.class);
                startActivity(intent);
                finish();
            }
        }, tiempoEspera);

    }

    /**
     * Masks the screen-size bits of screenLayout and treats LARGE or anything above it as a
     * tablet.
     */
    public static boolean esTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
