package mobile.olimpia.com.aprendeelectronica;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the theory of one topic. The "tema" extra ("1" to "15", no "4") picks the strings
 * titulo_tema<n> and texto_tema<n>.
 */
public class TeoriaActivity extends AppCompatActivity {

    TextView titulo;
    TextView texto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teoria);

        titulo = findViewById(R.id.tituloTeoria);
        texto = findViewById(R.id.textoTeoria);

        // The number is pasted into the resource names, so tema "5" reads titulo_tema5 and
        // texto_tema5. getIdentifier gives 0 when no such string exists.
        String tema = getIntent().getStringExtra("tema");
        titulo.setText(getResources().getIdentifier("titulo_tema" + tema, "string", getPackageName()));
        texto.setText(getResources().getIdentifier("texto_tema" + tema, "string", getPackageName()));
    }
}
