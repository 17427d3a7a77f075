package mobile.olimpia.com.aprendeelectronica;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's credits: its name and the libraries it uses.
 */
public class CreditosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout alone carries the credits; this activity adds no state or behavior of its
        // own.
        setContentView(R.layout.activity_creditos);
    }
}
