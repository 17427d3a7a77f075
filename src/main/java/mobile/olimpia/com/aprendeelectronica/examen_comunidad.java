/*
 * Runs a multiple-choice quiz whose questions come from Firebase Realtime Database, either picked
 * at random from a language's shared pool or read in order from a lesson section. Each question is
 * a "~"-separated string that obtenerPreguntas splits into text, four shuffled answers, a creator
 * name and an optional image URL. In random mode, obtenerLikes and obtenerReportes then fetch the
 * question's like count and reports, and obtenerReportes decides whether to show the question,
 * mark it verified or, for premium users, fetch another one. Answer buttons cost a life when
 * wrong, and the floating button calls siguientePregunta, which resets per-question state, loads
 * the next question, counts interstitial ad slots and records the answer for the signed-in user.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.Iterator;
import java.util.Random;

import tyrantgit.explosionfield.ExplosionField;

/**
 * Activity that handles every click in one onClick switch on view id; the quiz mode is fixed by
 * whether the "seccion" extra is null.
 */
public class examen_comunidad extends AppCompatActivity implements View.OnClickListener {

    CardView cardView1;
    Button btn1;
    Button btn2;
    Button btn3;
    Button btn4;
    FloatingActionButton fNext;
    ImageButton btnLike;
    ImageView imgVerified;
    TextView txtLikes, txtVerified;
    TextView creador;
    TextView txtReportar;
    Button reload;
    ImageView imgPremiumUser ;
    TextView txtPremiumUser;
    boolean tieneLike = false;
    /**
     * Lives left, counted down from 3 by wrong answers; siguientePregunta only continues while at
     * least one remains.
     */
    int vidas = 3;
    String idioma, seccion;
    TextView etPregunta;
    MediaPlayer sonidoCorrecto, sonidoError;
    String pregunta, respuestaCorrecta, respuestaIncorrecta1, respuestaIncorrecta2, respuestaIncorrecta3;
    String[] respuestas, datos;
    /**
     * Set once the correct answer is tapped, so later wrong taps on the same question cost no
     * life; cleared for each new question.
     */
    boolean yaContestada = false;
    DatabaseReference mDatabase;
    DatabaseReference myRef, myRef2;
    FirebaseDatabase database;
    SharedPreferences prefs;
    ImageView vida3, vida2, vida1, imgfoto;
    ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;
    FirebaseUser user;
    private InterstitialAd mInterstitialAd;
    int contadorAd = 0;
    /**
     * preguntaLimpia is the question text with characters the database forbids in keys removed,
     * used as a key under "likes" and "reportes".
     */
    String problem, newPost, preguntaLimpia;
    /**
     * Becomes true after any interstitial load failure and stays true, turning off further ad
     * shows for this activity.
     */
    Boolean errorAnuncio = false;
    FirebaseStorage storage = FirebaseStorage.getInstance();
    boolean guestUser;
    boolean usuarioPremium = false;
    /**
     * Allows one like per question; reset whenever a new question is loaded.
     */
    boolean yaClick = false;
    int numlike;
    /**
     * Set by the first like-count read to come back; the like handler gets a database instance
     * only when this is true.
     */
    private boolean cargoLikes = false;
    private boolean conReporte = false;
    /**
     * Zero-based index of the current question inside a lesson section; unused in random mode.
     */
    int nPregunta = 0 ;
    /**
     * In random mode, the number of questions in the pool; in section mode, the last valid
     * question index set by Maximo.
     */
    int maximo;
    /**
     * How many unverified questions a premium user has skipped in a row; reset to zero by
     * siguientePregunta.
     */
    int saltadas = 0;
    Uri uri;
    private ExplosionField mExplosionField;
    private Vibrator vibrator;
    /**
     * Preference key whose boolean in the "myPref" file marks the user as premium, which hides ads
     * and turns on skipping of unverified questions.
     */
    private String sku = "app_premium";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examen_comunidad);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        btn1 = findViewById(R.id.btnCom1);
        btn2 = findViewById(R.id.btnEx2O);
        btn3 = findViewById(R.id.btnEx30);
        btn4 = findViewById(R.id.btnEx40);


        etPregunta = findViewById(R.id.txtPreguntaO);
        imgfoto = findViewById(R.id.imgdescargar);
        imgVerified = findViewById(R.id.verified);
        txtVerified = findViewById(R.id.txtVerified);
        creador = findViewById(R.id.nombre_creador);
        fNext = findViewById(R.id.btnFloat);
        btnLike = findViewById(R.id.likeQ);
        txtLikes = findViewById(R.id.numLikes);
        reload = findViewById(R.id.reload);
        imgPremiumUser = findViewById(R.id.user_premium_image);
        txtPremiumUser = findViewById(R.id.txt_user_premium);

        vida1 = findViewById(R.id.vida1);
        vida2 = findViewById(R.id.vida2);
        vida3 = findViewById(R.id.vida3);
        cardView1 = findViewById(R.id.card1);

        // Shows the premium badge only when the stored premium flag is true; a missing flag counts
        // as false.
        if(getBoolFromPref(this, "myPref", sku)){
            imgPremiumUser.setVisibility(View.VISIBLE);
            txtPremiumUser.setVisibility(View.VISIBLE);
        }
        txtReportar = findViewById(R.id.txtReportar);
        firebaseAuth = FirebaseAuth.getInstance();
        user = firebaseAuth.getCurrentUser();
        // With no signed-in Firebase user, reports are not written, though the thank-you dialog
        // still appears.
        if (user == null) {
            guestUser = true;
        }
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        txtReportar.setOnClickListener(this);
        fNext.setOnClickListener(this);
        btnLike.setOnClickListener(this);
        imgVerified.setOnClickListener(this);
        reload.setOnClickListener(this);
        idioma = getIntent().getStringExtra("idioma");
        seccion = getIntent().getStringExtra("seccion");
        this.mExplosionField = ExplosionField.attach2Window(this);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        sonidoError = MediaPlayer.create(this, R.raw.error);
        sonidoCorrecto = MediaPlayer.create(this, R.raw.correct);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");

        // No "seccion" extra means the random community pool; otherwise questions come from the
        // lesson section, and Maximo fetches its size in parallel with the first question.
        if (seccion == null) {
            conectarFirebase();
        } else {
            conectarFirebase2();
            Maximo();
        }
        // Loading AD
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Any successful load starts another load; a single failure sets errorAnuncio for the rest
        // of the activity.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                errorAnuncio = true;
                // Code to be executed when an ad request fails.
            }

        });
    }

    /**
     * Picks one random question from the language's pool and starts the like and report lookups
     * that decide how it is shown; answers appear only after obtenerReportes finishes.
     */
    private void conectarFirebase() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        this.animarBotones();
        mDatabase = FirebaseDatabase.getInstance().getReference().child(idioma).child("preguntas");
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty pool just closes the loader, leaving the screen blank with no question.
                int numPreguntas = (int) dataSnapshot.getChildrenCount();
                if (numPreguntas == 0) {
                    progressDialog.dismiss();
                    return;
                }
                Random rn = new Random();
                maximo = numPreguntas;
                int minimo = 1;
                // rand falls in 1..numPreguntas inclusive; with 5 questions, rand = 3 stops the
                // loop after three children, so newPost holds the third child's value.
                int rand = rn.nextInt(maximo - minimo + 1) + minimo;
                Iterator<DataSnapshot> i = dataSnapshot.getChildren().iterator();
                int j = 0;
                newPost = "";
                while (i.hasNext() && j < rand) {
                    newPost = "" + i.next().getValue().toString();
                    j++;
                }
                Log.d("BORRAR", "busqueda" + newPost);
                // Order matters: obtenerPreguntas fills datos, limpiarPregunta builds the key from
                // datos[1], and both lookups after it need that key.
                obtenerPreguntas(newPost);
                limpiarPregunta();
                obtenerLikes();
                obtenerReportes();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Error" , Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Loads question nPregunta of the lesson section with its own local progress dialog and shows
     * it right away, with no report or verification check.
     */
    private void conectarFirebase2() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");
        progressDialog.show();
        this.animarBotones();
        mDatabase = FirebaseDatabase.getInstance().getReference().child("lecciones").child(idioma).child(""+seccion).child("preguntas").child(""+nPregunta);
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue() is assumed non-null here; the stored value must be the same
                // "~"-separated question string used in random mode.
                String valorPregunta = dataSnapshot.getValue().toString();
                obtenerPreguntas(valorPregunta);
                asignarDatos();
                obtenerLikes();
                progressDialog.dismiss();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Error" , Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    private void asignarDatos() {
        etPregunta.setText(pregunta);
    }

    /**
     * Fills the four answer buttons; an answer equal to "--" hides its button, so a question can
     * have fewer than four choices.
     */
    private void asignarRespuestas(String respuesta1, String respuesta2, String respuesta3, String respuesta4) {
        btn1.setText(respuesta1);
        btn2.setText(respuesta2);
        btn3.setText(respuesta3);
        btn4.setText(respuesta4);
        btn1.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.VISIBLE);
        btn3.setVisibility(View.VISIBLE);
        btn4.setVisibility(View.VISIBLE);
        // Visible buttons slide in with durations growing by 100 ms, so they arrive staggered:
        // with all four shown they take 300, 400, 500 and 600 ms; if the second is "--", the third
        // takes 400.
        int inicio = 300;
        int salto = 100;
        if (respuesta1.equals("--")) {
            btn1.setVisibility(View.GONE);
        } else {
            YoYo.with(Techniques.SlideInRight)
                    .duration(inicio).playOn(findViewById(R.id.btnCom1));
            inicio = inicio + salto;
        }
        if (respuesta2.equals("--")) {
            btn2.setVisibility(View.GONE);
        } else {
            YoYo.with(Techniques.SlideInRight)
                    .duration(inicio).playOn(findViewById(R.id.btnEx2O));
            inicio = inicio + salto;
        }
        if (respuesta3.equals("--")) {
            btn3.setVisibility(View.GONE);
        } else {
            YoYo.with(Techniques.SlideInRight)
                    .duration(inicio).playOn(findViewById(R.id.btnEx30));
            inicio = inicio + salto;
        }
        if (respuesta4.equals("--")) {
            btn4.setVisibility(View.GONE);
        } else {
            YoYo.with(Techniques.SlideInRight)
                    .duration(inicio).playOn(findViewById(R.id.btnEx40));
        }
        // A value at index 7 is treated as an image URL and shows the image card and the reload
        // button; with only seven fields the card is hidden.
        if (datos.length >= 8) {
            cardView1.setVisibility(View.VISIBLE);
            uri = Uri.parse(datos[7]);
            imgfoto.setVisibility(View.VISIBLE);
            reload.setVisibility(View.VISIBLE);
            try {
                Glide.with(this)
                        .load(uri)
                        .placeholder(R.drawable.ic_image_blue_500_24dp)
                        .into(imgfoto);
            } catch(Exception e){ }

        } else {
            cardView1.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Splits a question string on "~": index 1 is the text, 2 the correct answer, 3 to 5 the wrong
     * ones, 6 the creator and optional 7 an image URL; index 0 is not read. Fewer than six "~"
     * separators throw ArrayIndexOutOfBoundsException.
     */
    public void obtenerPreguntas(String texto) {
        datos = texto.split("~");
        respuestas = new String[4];
        pregunta = datos[1];
        respuestaCorrecta = datos[2];
        respuestaIncorrecta1 = datos[3];
        respuestaIncorrecta2 = datos[4];
        respuestaIncorrecta3 = datos[5];
        respuestas[0] = respuestaCorrecta;
        respuestas[1] = respuestaIncorrecta1;
        respuestas[2] = respuestaIncorrecta2;
        respuestas[3] = respuestaIncorrecta3;
        creador.setText("Created by: " + datos[6]);
        // After shuffling, the correct answer is found again by comparing button text with
        // respuestaCorrecta, so two identical answer strings would both count as correct.
        shuffleArray(respuestas);
        // In section mode the buttons are filled at once; in random mode obtenerReportes fills
        // them later.
        if (seccion != null) {
            asignarRespuestas(respuestas[0], respuestas[1], respuestas[2], respuestas[3]);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCom1:
                // Answer checks compare the button's text with the correct answer, not its
                // position, because the answers were shuffled.
                if (btn1.getText().toString().equals(respuestaCorrecta)) {
                    sonidoCorrecto.start();
                    btn1.setBackground(getResources().getDrawable(R.drawable.own_button_correct));
                    yaContestada = true;
                    fNext.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInUp)
                            .duration(700).playOn(findViewById(R.id.btnFloat));

                } else {
                    // A wrong tap after the question is already answered does nothing.
                    if (!yaContestada) {
                        // Lives break in order vida1, vida2, vida3; losing the last switches the
                        // next button to an exit icon, and siguientePregunta then goes back to
                        // MainActivity.
                        if (vidas == 3) {
                            mExplosionField.explode(vida1);
                            vidas = vidas - 1;
                        } else if (vidas == 2) {
                            mExplosionField.explode(vida2);
                            vidas = vidas - 1;
                        } else if (vidas == 1) {
                            mExplosionField.explode(vida3);
                            vidas = vidas - 1;
                            fNext.setImageResource(R.drawable.ic_exit_to_app_white_24dp);

                        }
                        // The wrong button explodes and becomes INVISIBLE rather than GONE, so the
                        // other buttons keep their places.
                        mExplosionField.explode(btn1);
                        this.vibrator.vibrate(200);
                        btn1.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.btnEx2O:
                if (btn2.getText().toString().equals(respuestaCorrecta)) {
                    sonidoCorrecto.start();
                    btn2.setBackground(getResources().getDrawable(R.drawable.own_button_correct));
                    yaContestada = true;
                    fNext.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInUp)
                            .duration(700).playOn(findViewById(R.id.btnFloat));
                } else {
                    if (!yaContestada) {
                        if (vidas == 3) {
                            mExplosionField.explode(vida1);
                            vidas = vidas - 1;
                        } else if (vidas == 2) {
                            mExplosionField.explode(vida2);
                            vidas = vidas - 1;
                        } else if (vidas == 1) {
                            mExplosionField.explode(vida3);
                            vidas = vidas - 1;
                            fNext.setImageResource(R.drawable.ic_exit_to_app_white_24dp);
                        }
                        mExplosionField.explode(btn2);
                        this.vibrator.vibrate(200);
                        btn2.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.btnEx30:
                if (btn3.getText().toString().equals(respuestaCorrecta)) {
                    sonidoCorrecto.start();
                    btn3.setBackground(getResources().getDrawable(R.drawable.own_button_correct));
                    yaContestada = true;
                    fNext.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInUp)
                            .duration(700).playOn(findViewById(R.id.btnFloat));
                } else {
                    if (!yaContestada) {
                        if (vidas == 3) {
                            mExplosionField.explode(vida1);
                            vidas = vidas - 1;
                        } else if (vidas == 2) {
                            mExplosionField.explode(vida2);
                            vidas = vidas - 1;
                        } else if (vidas == 1) {
                            mExplosionField.explode(vida3);
                            vidas = vidas - 1;
                            fNext.setImageResource(R.drawable.ic_exit_to_app_white_24dp);
                        }
                        mExplosionField.explode(btn3);
                        this.vibrator.vibrate(200);
                        btn3.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.btnEx40:
                if (btn4.getText().toString().equals(respuestaCorrecta)) {
                    sonidoCorrecto.start();
                    btn4.setBackground(getResources().getDrawable(R.drawable.own_button_correct));
                    yaContestada = true;
                    fNext.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInUp)
                            .duration(700).playOn(findViewById(R.id.btnFloat));
                } else {
                    if (!yaContestada) {
                        if (vidas == 3) {
                            this.mExplosionField.explode(vida1);
                            vidas = vidas - 1;
                        } else if (vidas == 2) {
                            this.mExplosionField.explode(vida2);
                            vidas = vidas - 1;
                        } else if (vidas == 1) {
                            this.mExplosionField.explode(vida3);
                            vidas = vidas - 1;
                            fNext.setImageResource(R.drawable.ic_exit_to_app_white_24dp);
                        }
                        this.mExplosionField.explode(btn4);
                        this.vibrator.vibrate(200);
                        btn4.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.btnFloat:
                siguientePregunta();
                break;
            case R.id.likeQ:
                // The icon and tieneLike change on every tap, but the count and database writes
                // happen only on the first tap per question.
                btnLike.setImageResource(R.drawable.ic_thumb_up_blue_500_24dp);
                tieneLike = true;
                if (!yaClick) {
                    try {
                        numlike ++;
                        txtLikes.setText(""+numlike);
                        yaClick = true;
                        if (cargoLikes) {
                            database = FirebaseDatabase.getInstance();
                        }
                        // Stores the new count as a string at likes/language/creator/cleaned
                        // question; obtenerLikes parses it back with Integer.parseInt.
                        myRef2 = database.getReference("likes").child(idioma).child(datos[6]).child(preguntaLimpia);
                        myRef2.setValue("" +numlike);
                        database = FirebaseDatabase.getInstance();
                        myRef2 = database.getReference("usuarios");
                        // Also pushes the question text under the creator's node in "usuarios",
                        // one entry per like.
                        DatabaseReference myRef4 = myRef2.child(datos[6]).child("likes").push();
                        myRef4.setValue("" + datos[1]);
                    }catch (Exception e) {

                    }
                }
                break;
            case R.id.reload:
                recargarImagen();
                break;
            case R.id.txtReportar:
                dialogoReportar();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the image and fetches the last parsed URL again; uri is set only when the question
     * had an image field.
     */
    private void recargarImagen() {
        imgfoto.setImageDrawable(null);
        Glide.with(this)
                .load(uri)
                .placeholder(R.drawable.ic_image_blue_500_24dp)
                .into(imgfoto);
    }

    /**
     * Fisher–Yates shuffle in place: from the last index down, each slot swaps with a random index
     * from 0 to itself, so every order is equally likely. For 4 answers it uses nextInt(4),
     * nextInt(3), then nextInt(2).
     */
    static void shuffleArray(String[] ar) {
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            String a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    /**
     * Clears the question and answer text and resets every answer background to white, undoing the
     * green background of a previous correct answer.
     */
    private void animarBotones() {
        btn1.setText("");
        btn2.setText("");
        btn3.setText("");
        btn4.setText("");
        etPregunta.setText("");
        btn1.setBackground(getResources().getDrawable(R.drawable.own_button_white));
        btn2.setBackground(getResources().getDrawable(R.drawable.own_button_white));
        btn3.setBackground(getResources().getDrawable(R.drawable.own_button_white));
        btn4.setBackground(getResources().getDrawable(R.drawable.own_button_white));
    }

    /**
     * Asks for a free-text problem; an empty entry is treated as a cancel and nothing is sent.
     */
    private void dialogoReportar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(getApplicationContext());
        builder.setMessage("What is the problem with this question?");
        builder.setView(edittext);
        builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                problem = edittext.getText().toString();
                if (problem.equals("")) {
                    Toast.makeText(getApplicationContext(), "Report canceled", Toast.LENGTH_SHORT).show();
                } else {
                    reportarFirebase();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), "Report canceled", Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    /**
     * For signed-in users, pushes the problem text with the reporter's display name under
     * reportes/language/creator/cleaned question, and writes the current like count beside it
     * under "likes".
     */
    private void reportarFirebase() {
        try {
            if (guestUser) {
            } else {
                database = FirebaseDatabase.getInstance();
                myRef = database.getReference("reportes");
                DatabaseReference myRef2 = myRef.child(idioma).child(EncodeString(datos[6])).child(preguntaLimpia).push();
                myRef2.setValue(problem + "  Usuario que reporta: " + user.getDisplayName());
                DatabaseReference myRef3 = myRef.child(idioma).child(EncodeString(datos[6])).child(preguntaLimpia).child("likes");
                myRef3.setValue(numlike);
            }
            // This dialog shows and the quiz moves on for guest users too, even though nothing was
            // saved.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("Sorry");
            builder1.setMessage("we will resolve this issue as soon as possible");
            builder1.setView(LayoutInflater.from(this).inflate(R.layout.dialog_sorry, null));
            builder1.setPositiveButton("Continue!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder1.show();
            // Moving on counts as an answered question and can trigger an ad just like the next
            // button.
            siguientePregunta();
        } catch (Exception e ) {
            Toast.makeText(getApplicationContext(), "Report canceled", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation; "Yes" starts MainActivity and finishes this quiz, "No" only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Closing Quiz")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(examen_comunidad.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees both sound players, which are created once in onCreate and reused for every
        // question.
        sonidoCorrecto.release();
        sonidoError.release();
    }

    /**
     * Removes ".", "#", "$", "[" and "]" from the question text, which Realtime Database does not
     * allow in keys; "/" is kept and therefore still splits the key path.
     */
    private void limpiarPregunta() {
        preguntaLimpia = datos[1].replace(".", "");
        preguntaLimpia = preguntaLimpia.replace("#", "");
        preguntaLimpia = preguntaLimpia.replace("$", "");
        preguntaLimpia = preguntaLimpia.replace("[", "");
        preguntaLimpia = preguntaLimpia.replace("]", "");
    }

    /**
     * Reads the stored like count for the current question; only random mode shows it, and a
     * missing value shows 0.
     */
    private void obtenerLikes() {
        Log.d("BASE", "INICIO"+pregunta);
        conReporte = false;
        try {
            mDatabase = FirebaseDatabase.getInstance().getReference().child("likes").child(idioma).child(datos[6]).child(preguntaLimpia);
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    cargoLikes = true;
                    if (seccion == null) {
                        if (dataSnapshot.getValue() == null) {
                            txtLikes.setText("0");
                            Log.d("BASE", "sin likes------" + pregunta);
                        } else {
                            // The value is read as a string and parsed; a non-numeric value throws
                            // inside the callback.
                            numlike = Integer.parseInt("" + dataSnapshot.getValue());
                            txtLikes.setText("" + numlike);
                            Log.d("BASE", "Con " + numlike + " likes. FIN-------" + pregunta);
                        }
                    } else {
                        Log.d("BASE", "Seccion: "+seccion+pregunta);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    txtLikes.setText("0");
                }
            });
        }catch (Exception e) {
            txtLikes.setText("0");
        }
    }

    /**
     * Reads reports for the current question and decides how it is shown: with more than two likes
     * and no reports it is marked verified. Otherwise premium users are sent to a new random
     * question while saltadas stays below maximo, and others see the question unverified. Always
     * returns false; the decision is applied only in the async callback.
     */
    public boolean obtenerReportes() {
        // Only "." is stripped from the creator name, so this key matches the one reportarFirebase
        // writes but can differ from the unencoded creator key used under "likes".
        String codificado = EncodeString(datos[6]);
        Log.d("EXAMEN COMUNIDAD", "Encode "+codificado);
        mDatabase = FirebaseDatabase.getInstance().getReference().child("reportes").child(idioma).child(codificado).child(preguntaLimpia);
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() == null) {
                        conReporte = false;
                        Log.d("BASE", "sin reporte---------"+pregunta+"\n");
                    } else {
                        conReporte = true;
                        Log.d("BASE", "Con reporte---------"+pregunta+"\n");
                        imgVerified.setVisibility(View.GONE);
                        txtVerified.setVisibility(View.GONE);
                    }
                        // numlike comes from obtenerLikes, which runs as a separate async read, so
                        // this value may still be 0 here.
                        if (numlike > 2 && !conReporte) {
                            Log.d("BASE", "PERFECTA--------" + pregunta);
                            imgVerified.setVisibility(View.VISIBLE);
                            txtVerified.setVisibility(View.VISIBLE);
                            asignarDatos();
                            asignarRespuestas(respuestas[0], respuestas[1], respuestas[2], respuestas[3]);
                            progressDialog.dismiss();
                        } else {
                            // Premium users skip unverified questions, at most once per question stored.
                            if(getBoolFromPref(getApplicationContext(),"myPref", sku) && saltadas++ < maximo){
                                conectarFirebase();
                                // The resets run after conectarFirebase has only started its async
                                // read, so they take effect before the next question arrives.
                                yaContestada = false;
                                btnLike.setImageResource(R.drawable.ic_thumb_up_grey_600_18dp);
                                yaClick = false;
                                numlike = 0;
                                tieneLike = false;
                                conReporte = false;
                                imgVerified.setVisibility(View.GONE);
                                txtVerified.setVisibility(View.GONE);
                                reload.setVisibility(View.GONE);
                            }else{
                                asignarDatos();
                                asignarRespuestas(respuestas[0], respuestas[1], respuestas[2], respuestas[3]);
                                progressDialog.dismiss();
                            }

                        }
                    }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d("BASE", "error");
                    conectarFirebase();
                    yaContestada = false;
                    btnLike.setImageResource(R.drawable.ic_thumb_up_grey_600_18dp);
                    yaClick = false;
                    numlike = 0;
                    tieneLike = false;
                    conReporte = false;
                    imgVerified.setVisibility(View.GONE);
                    txtVerified.setVisibility(View.GONE);
                    reload.setVisibility(View.GONE);
                }
            });
        Log.d("BASE", "-");
        return false;
    }


    /**
     * Moves to the next question, or leaves when no lives are left. Clears all per-question state
     * and hides the answer buttons first so stale answers can't be tapped while the next question
     * loads.
     */
    public void siguientePregunta() {
        saltadas = 0;
        yaContestada = false;
        btnLike.setImageResource(R.drawable.ic_thumb_up_grey_600_18dp);
        this.yaClick = false;
        numlike = 0;
        tieneLike = false;
        conReporte = false;
        imgVerified.setVisibility(View.GONE);
        txtVerified.setVisibility(View.GONE);
        reload.setVisibility(View.GONE);
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);
        // With lives left the quiz continues; at zero it goes back to MainActivity.
        if (vidas >= 1) {
            fNext.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideOutDown)
                    .duration(700).playOn(findViewById(R.id.btnFloat));
            if(seccion == null) {
                conectarFirebase();
            } else {
                this.nPregunta++;
                // maximo is the last zero-based index, so with 4 section questions (maximo = 3),
                // finishing index 3 makes nPregunta 4 and ends the exam.
                if (nPregunta <= maximo) {
                    conectarFirebase2();
                } else {
                    Toast.makeText(getApplicationContext(), "Congratulations, you have passed the exam" , Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            // Runs after the load has started, but it only touches the views before the async
            // result comes back.
            this.animarBotones();
            this.contadorAd ++;
            // Non-premium users see an interstitial on the 2nd, 10th and 18th question change
            // only, and never after an ad load has failed.
            if (!errorAnuncio && !getBoolFromPref(this,"myPref",sku)) {
                if ((contadorAd == 2) || (contadorAd == 10) | (contadorAd == 18)) {
                    mInterstitialAd.show();
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
            // Each question change pushes a "contestada" entry for the user, keyed by display name
            // when there is one, otherwise by Firebase uid.
            if (user != null) {
                if (user.getDisplayName() != null) {
                    database = FirebaseDatabase.getInstance();
                    try {
                        myRef = database.getReference("usuarios");
                        DatabaseReference myRef2 = myRef.child(user.getDisplayName()).child("contestadas").push();
                        myRef2.setValue("contestada");
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    database = FirebaseDatabase.getInstance();
                    myRef = database.getReference("usuarios");
                    DatabaseReference myRef2 = myRef.child(user.getUid()).child("contestadas").push();
                    myRef2.setValue("contestada");
                }
            }
            // Clears the old image so it doesn't stay on screen while a question without an image
            // loads.
            imgfoto.setImageDrawable(null);
            imgfoto.setVisibility(View.INVISIBLE);
        } else {
            Intent intent1 = new Intent(this, MainActivity.class);
            startActivity(intent1);
            finish();
        }
    }
    /**
     * Stores the last valid question index of the section (child count minus one) in maximo; a
     * section with 4 questions gives 3. It runs async, so maximo stays 0 until it returns.
     */
    void Maximo(){
        myRef = FirebaseDatabase.getInstance().getReference().child("lecciones").child(idioma).child(""+seccion).child("preguntas");
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                maximo = (int) dataSnapshot.getChildrenCount() - 1;
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Removes only "." from a creator name for use as a database key.
     */
    public static String EncodeString(String string) {
        return  string.replace(".", "");
    }
    /**
     * Reads a boolean from a private SharedPreferences file named by key, with iptv as the entry
     * name and false when it is missing.
     */
    private boolean getBoolFromPref (Context context, String key, String iptv){
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(iptv, false);
    }
}
