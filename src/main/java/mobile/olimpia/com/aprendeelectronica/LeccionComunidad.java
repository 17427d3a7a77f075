/*
 * Shows one community lesson read from Firebase Realtime Database under
 * lecciones/<language>/<key>. The key comes from the "datos" intent extra and the language from
 * saved preferences. onCreate starts a one-time read whose callback joins the contenido entries
 * into allText, then asignarTexto turns each entry into a justified paragraph or a Glide image
 * appended to the layout. The same read fills the title, author and like count, and the key, title
 * and author list that the report menu later writes under reportes. An interstitial ad and a
 * counter kept in preferences decide on which openings an ad is shown, and no ad is shown when the
 * premium flag is set.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.util.ArrayList;

public class LeccionComunidad extends AppCompatActivity{

    LinearLayout linearLayout;
    LinearLayout.LayoutParams viewParamsCenter;
    LinearLayout.LayoutParams viewParamsCenter2;
    /**
     * Child key of the lesson under the chosen language, taken from the "datos" intent extra;
     * onCreate assumes the extras exist.
     */
    String datos;
    TextView titulo;
    TextView autor;
    ImageView imageView;
    TextView textView;
    private FirebaseAuth firebaseAuth;
    FirebaseUser user;
    private ArrayList<String> arrayList = new ArrayList<>();
    FirebaseDatabase database;
    DatabaseReference myRef;
    private DatabaseReference mDatabase;
    String problem;
    String idiomaPref;
    ImageView likeLeccion;
    TextView Txtlikes;
    /**
     * Like count as read at load time; the like button writes this plus one and never updates the
     * field.
     */
    int likes;
    /**
     * Set by the first like tap so later taps during this opening do nothing.
     */
    boolean vez = false;
    ImageButton finLeccion;

    private InterstitialAd mInterstitialAd;

    /**
     * Openings left before an ad is due; decremented once per onCreate and saved only from
     * onAdLoaded.
     */
    int contAnuncios;

    /**
     * Set when an ad load fails; from then on the due branch only stores the counter and shows
     * nothing.
     */
    Boolean errorAnuncio = false;

    /**
     * Key read from the "myPref" preferences; true means premium, which suppresses the ad.
     */
    private String sku = "app_premium";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leccion_comunidad);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        datos = getIntent().getExtras().getString("datos");

        viewParamsCenter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins in pixels for text paragraphs; images use viewParamsCenter2, which has no
        // margins.
        viewParamsCenter.setMargins(35, 30, 35, 30);
        viewParamsCenter2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout = findViewById(R.id.linearLeccion);

        titulo = findViewById(R.id.tituloLeccion);
        autor = findViewById(R.id.autorLeccion);
        likeLeccion = findViewById(R.id.likeLeccion);
        Txtlikes = findViewById(R.id.likesAutor);

        firebaseAuth = FirebaseAuth.getInstance();
        user = firebaseAuth.getCurrentUser();

        SharedPreferences preferencesIdioma;

        preferencesIdioma = getSharedPreferences("IdiomaUsuario", MODE_PRIVATE);

        // Language key used as a path segment under lecciones; "ingles" when none was saved.
        idiomaPref = preferencesIdioma.getString("idioma", "ingles");

        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        SharedPreferences preferences = getSharedPreferences("contAnuncioLeccion", MODE_PRIVATE);
        // Default 3, so a first-ever opening leaves 2. Example: saved 3 gives 2, the next opening
        // 1, the next 0, which shows the ad and resets to 3, so an ad appears about every third
        // opening when loads succeed.
        contAnuncios = preferences.getInt("contador", 3);
        contAnuncios = contAnuncios - 1;

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (contAnuncios <= 0) {
                    if(errorAnuncio == false){
                        // For premium users the value, already at or below zero, is stored as it
                        // is, so it keeps falling: 0, -1, -2 on later openings.
                        if (getBoolFromPref(getApplicationContext(), "myPref", sku) == false) {
                            SharedPreferences.Editor editor = getSharedPreferences("contAnuncioLeccion", MODE_PRIVATE).edit();
                            editor.putInt("contador", 3);
                            editor.apply();
                            // The field is reset as well as the preference because the reload
                            // below fires onAdLoaded again, and with 3 in the field that call only
                            // stores 3.
                            contAnuncios = 3;

                            mInterstitialAd.show();
                        }else{
                            SharedPreferences.Editor editor = getSharedPreferences("contAnuncioLeccion", MODE_PRIVATE).edit();
                            editor.putInt("contador", contAnuncios);
                            editor.apply();
                        }
                    }else{
                        SharedPreferences.Editor editor = getSharedPreferences("contAnuncioLeccion", MODE_PRIVATE).edit();
                        editor.putInt("contador", contAnuncios);
                        editor.apply();
                    }
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("contAnuncioLeccion", MODE_PRIVATE).edit();
                    editor.putInt("contador", contAnuncios);
                    editor.apply();
                }

                // Loads the next ad, which runs onAdLoaded again with the updated field.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only sets the flag; the counter is not saved on a failed load, so that opening's
                // decrement is lost.
                errorAnuncio = true;
            }
        });

        finLeccion = findViewById(R.id.finishLeccion);

        // Path lecciones/<idioma>/<datos>; the like button rebuilds the same reference.
        mDatabase = FirebaseDatabase.getInstance().getReference().child("lecciones").child(idiomaPref).child(datos);
        // Reads once rather than listening, so likes made by others after loading do not update
        // the shown count.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot contenido : dataSnapshot.child("contenido").getChildren()) {

                    // Entries are joined with "°" so asignarTexto can split them back; an entry
                    // that itself contains "°" would be split in two. The trailing "°" leaves no
                    // empty item because String.split drops trailing empty strings.
                    allText = allText + contenido.getValue().toString() + "°";

                }
                // Views are appended only after the read completes, so the layout stays empty
                // until then.
                asignarTexto();

                titulo.setText("" + dataSnapshot.child("titulo").getValue());
                autor.setText("" + dataSnapshot.child("autor").getValue());
                // Key, title and author of the lesson, read by reportarFirebase.
                arrayList.add(dataSnapshot.getKey());
                arrayList.add(titulo.getText().toString());
                arrayList.add(autor.getText().toString());
                // The author view is hidden after its text has already been copied into arrayList
                // for reports.
                autor.setVisibility(View.INVISIBLE);

                // Concatenating with "" turns a missing zikes child into the text "null", which
                // parseInt rejects with NumberFormatException.
                likes = Integer.parseInt("" + dataSnapshot.child("zikes").getValue());

                Txtlikes.setText("" + likes);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        likeLeccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // vez becomes true after the write, so one like is stored per opening.
                if (vez == false) {

                    mDatabase = FirebaseDatabase.getInstance().getReference().child("lecciones").child(idiomaPref).child(datos);
                    // Example: with 7 loaded, 8 is written to zikes and shown.
                    int nuevosLikes = likes + 1;
                    mDatabase.child("zikes").setValue(nuevosLikes);
                    Txtlikes.setText("" + nuevosLikes);
                    vez = true;

                    likeLeccion.setImageResource(R.drawable.ic_thumb_up_blue_500_24dp);

                }
            }
        });

        finLeccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    String allText = "";

    // Each entry is "type~value": type 0 is a paragraph of text, type 1 an image URL
    private void asignarTexto() {

        // Splits on the same "°" used in onDataChange. An empty allText gives one empty item whose
        // type matches neither branch, so nothing is added.
        String[] listItems = allText.split("°");
        for (int i = 0; i < listItems.length; i++) {
            // An item with no "~" gives a one-element array, and partes[1] throws for type 0
            // or 1.
            String[] partes = listItems[i].split("~");
            if (partes[0].equals("0")) {
                textView = new JustifiedTextView(getApplicationContext());
                textView.setText(partes[1]);
                // Ids are the item index, so ids are unique within the lesson; items of other
                // types leave gaps.
                textView.setId(i);
                textView.setLayoutParams(viewParamsCenter);
                textView.setGravity(Gravity.START);
                textView.setTextColor(Color.parseColor("#212121"));
                textView.setTextIsSelectable(true);
                linearLayout.addView(textView);
            } else if (partes[0].equals("1")) {
                imageView = new ImageView(getApplicationContext());
                imageView.setId(i);
                imageView.setLayoutParams(viewParamsCenter2);

                // Glide is bound to this activity, so the load follows its lifecycle.
                Glide.with(this)
                        .load(Uri.parse(partes[1]))
                        .into(imageView);

                linearLayout.addView(imageView);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_leccion_comunidad, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the report item opens a dialog, yet every item returns true.
        if (id == R.id.report) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText edittext = new EditText(getApplicationContext());
            builder.setMessage("What is the problem with this lesson?");
            builder.setView(edittext);
            builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    problem = edittext.getText().toString();
                    // Empty text cancels the report; only non-empty text reaches reportarFirebase.
                    if (problem.equals("")) {
                        Toast.makeText(getApplicationContext(), "Report canceled", Toast.LENGTH_SHORT).show();
                    } else {
                        reportarFirebase();
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Toast.makeText(getApplicationContext(), "Report canceled", Toast.LENGTH_SHORT).show();
                }
            });

            builder.show();
        }

        return true;
    }

    /**
     * Writes the report text under reportes/lecciones, keyed by readable labels rather than ids,
     * so a second report by the same user on the same lesson replaces the first.
     */
    private void reportarFirebase() {
        // Before the lesson has loaded, arrayList.get(1) throws, and with no signed-in user
        // getDisplayName throws. Both cases land in the catch, which shows "Report canceled".
        try {
            database = FirebaseDatabase.getInstance();
            myRef = database.getReference("reportes");
            myRef = myRef.child("lecciones");
            // arrayList holds the lesson's key, title and author once it has loaded. The path
            // nests report text under lesson, author and reporter display name.
            myRef.child("Leccion: " + arrayList.get(1)).child("Autor:" + arrayList.get(2)).child("Usuario que reporta: " + user.getDisplayName()).setValue("Problem: " + problem);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sorry");
            builder.setMessage("we will resolve this issue as soon as possible");
            View customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_sorry, null);
            builder.setView(customLayout);
            builder.setPositiveButton("Continue!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            builder.show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Report canceled", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean getBoolFromPref(Context context, String pref_name, String pref_key) {
        // Mode 0 is MODE_PRIVATE; an unset key reads as false, so ads are shown by default.
        SharedPreferences sharedPreferences = context.getSharedPreferences(pref_name, 0);
        return sharedPreferences.getBoolean(pref_key, false);
    }

}
