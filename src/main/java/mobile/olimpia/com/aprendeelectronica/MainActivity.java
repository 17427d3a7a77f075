/*
 * Hosts three fragments in the contenedor view and swaps them on bottom-navigation taps. Each tap
 * builds a new fragment instance and replaces whatever contenedor holds. nav_qa and nav_profile
 * pick their own fragments, and every other item id, nav_home included, falls to HomeFragment.
 * Home is added only on a fresh start, because on recreation the fragment manager restores the
 * fragment that was showing.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import mobile.olimpia.com.aprendeelectronica.fragments.HomeFragment;
import mobile.olimpia.com.aprendeelectronica.fragments.ProfileFragment;
import mobile.olimpia.com.aprendeelectronica.fragments.QAFragment;

/**
 * Main screen: Home, Q&A and Profile, Home first, with a bottom navigation bar between them.
 */
public class MainActivity extends AppCompatActivity {

    BottomNavigationView navegacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navegacion = findViewById(R.id.navegacion);
        navegacion.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_qa:
                        mostrarFragment(new QAFragment());
                        break;
                    case R.id.nav_profile:
                        mostrarFragment(new ProfileFragment());
                        break;
                    default:
                        mostrarFragment(new HomeFragment());
                }
                // Returning true lets the bar mark the tapped item as selected.
                return true;
            }
        });

        if (savedInstanceState == null) {
            mostrarFragment(new HomeFragment());
        }
    }

    private void mostrarFragment(Fragment fragment) {
        // The transaction is not added to the back stack, so Back leaves the activity rather than
        // stepping through earlier tabs.
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragment).commit();
    }
}
