/*
 * Screen with one card that opens RevisionPreguntas, passing the saved interface language (default
 * "ingles") that onCreate reads from the IdiomaUsuario preferences.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

public class Opinions extends AppCompatActivity implements View.OnClickListener{

    CardView opcion1;
    String idiomaPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opinions);

        opcion1 = findViewById(R.id.cardPremium3);
        opcion1.setOnClickListener(this);

        SharedPreferences prefe = getSharedPreferences("IdiomaUsuario", MODE_PRIVATE);
        idiomaPref = prefe.getString("idioma", "ingles");

    }

    @Override
    public void onClick(View v) {
        // Only opcion1 is registered with this listener; any other id falls through the switch.
        switch (v.getId()) {

            case R.id.cardPremium3:
                Intent intent = new Intent(this, RevisionPreguntas.class);
                intent.putExtra("idioma", idiomaPref);
                startActivity(intent);
                break;
        }
    }

}
