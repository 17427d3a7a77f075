/*
 * Lets a reviewer go through stored quiz questions one at a time, approving or deleting each.
 * conectarFirebase reads every question under <idioma>/preguntas once, picks one at random, and
 * keeps its raw '~'-separated value in newPost and its key in key. obtenerPreguntas splits that
 * value into datos and fills the question, the answer buttons and an optional image. obtenerLikes
 * then reads the like count for that question. Approving only loads another random question, while
 * deleting first removes the current key from the database; datos, key and mDatabase are shared by
 * these steps and overwritten for each new question.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Iterator;
import java.util.Random;

import tyrantgit.explosionfield.ExplosionField;

public class RevisionPreguntas extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used for two paths in turn: the question list in conectarFirebase, then the likes node in
     * obtenerLikes. Each new question sets it to the question list again.
     */
    DatabaseReference mDatabase;

    TextView etPregunta,creador, txtLikes;
    Button btn1, btn2, btn3, btn4;
    /**
     * key is the database key of the question now on screen and is what the delete button removes.
     * preguntaLimpia is the question text reduced to characters a database key may hold.
     */
    String newPost, pregunta, respuestaCorrecta, key, respuestaIncorrecta1, respuestaIncorrecta2, respuestaIncorrecta3,idioma,seccion,preguntaLimpia;
    String respuestas[];
    CardView cardView1;
    ImageView imgfoto;
    Uri uri;
    /**
     * guestUser is true when no one is signed in. cargoLikes becomes true once a like-count read
     * returns.
     */
    boolean guestUser,cargoLikes=false,conReporte=false;

    private Vibrator vibrator;
    private ExplosionField mExplosionField;
    FloatingActionButton fNext;
    ImageButton btnLike;
    MediaPlayer sonidoError, sonidoCorrecto;

    int numlike;
    /**
     * Fields of the current question record, split on '~'. Several methods index into it, so it
     * must be filled before limpiarPregunta or obtenerLikes run.
     */
    String[] datos;
    Button aprobar,borrar;

    private FirebaseAuth firebaseAuth;
    FirebaseUser user;

    Button reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revision_preguntas);

        btn1 = findViewById(R.id.btnCom1);
        btn2 = findViewById(R.id.btnEx2O);
        btn3 = findViewById(R.id.btnEx30);
        btn4 = findViewById(R.id.btnEx40);
        etPregunta = findViewById(R.id.txtPreguntaO);
        imgfoto = findViewById(R.id.imgdescargar);
        creador = findViewById(R.id.nombre_creador);
        cardView1 = findViewById(R.id.card1);
        firebaseAuth = FirebaseAuth.getInstance();
        user = firebaseAuth.getCurrentUser();

        if(user==null){
            guestUser=true;
        }

        txtLikes = findViewById(R.id.numLikes);

        // idioma is the top-level node for both the question path and the likes path. When seccion
        // is set, the like count is not shown.
        idioma = getIntent().getStringExtra("idioma");
        seccion = getIntent().getStringExtra("seccion");

        mExplosionField = ExplosionField.attach2Window(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        sonidoError = MediaPlayer.create(RevisionPreguntas.this, R.raw.error);
        sonidoCorrecto = MediaPlayer.create(RevisionPreguntas.this, R.raw.correct);
        aprobar= findViewById(R.id.btnaprobar);
        borrar= findViewById(R.id.btnborrar);

        aprobar.setOnClickListener(this);
        borrar.setOnClickListener(this);

        conectarFirebase();
    }

    private void conectarFirebase() {

        // Dismissed on each callback exit below: an empty list, after the screen is filled, or a
        // cancelled read.
        final ProgressDialog mProgress = new ProgressDialog(this);
        mProgress.setMessage("Loading");
        mProgress.show();

        // Clears and re-shows the buttons before the read returns, so the previous question's text
        // does not stay on screen.
        animarBotones();

        mDatabase = FirebaseDatabase.getInstance().getReference().child(idioma).child("preguntas");
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Elige una pregunta al azar entre todas las guardadas
                int max = (int) dataSnapshot.getChildrenCount();
                // With no questions left there is nothing to review.
                if (max == 0) {
                    mProgress.dismiss();
                    return;
                }
                // rand runs from 1 to the child count; with 5 questions rand is 1..5, so both
                // loops stop on the rand-th child.
                int min = 1;
                int range = max - min + 1;
                int rand = new Random().nextInt(range) + min;
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                newPost = "";

                for (int i = 0; iterator.hasNext() && i < rand; i++) {

                    DataSnapshot ds1 = iterator.next();
                    newPost = "" + ds1.getValue().toString();

                }
                // A second pass over the same snapshot, in the same order, picks the key of that
                // same child. With rand 3, both loops stop on the third child.
                Iterator<DataSnapshot> i = dataSnapshot.getChildren().iterator();
                int a = 0;
                while (i.hasNext() && a < rand) {
                    DataSnapshot ds1 = i.next();
                    key = ds1.getKey();
                    a++;
                }

                Log.e("KEY", key);
                Log.d("BORRAR", "busqueda" + newPost);

                // Order matters: obtenerPreguntas fills datos, and limpiarPregunta and obtenerLikes
                // both read datos.
                obtenerPreguntas(newPost);
                limpiarPregunta();
                obtenerLikes();

                mProgress.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                mProgress.dismiss();
            }
        });

    }
    /**
     * Undoes what asignarRespuestas may have done. Buttons hidden with GONE for '--' answers
     * become visible again, their text is cleared and their backgrounds set to opaque white. Each
     * button is then animated back to full scale and opacity over 150 ms, after a 150 ms delay.
     */
    private void animarBotones(){

        btn1.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.VISIBLE);
        btn3.setVisibility(View.VISIBLE);
        btn4.setVisibility(View.VISIBLE);

        btn1.setText("");
        btn2.setText("");
        btn3.setText("");
        btn4.setText("");
        etPregunta.setText("");

        btn1.setBackgroundColor(0xFFFFFFFF);
        btn2.setBackgroundColor(0xFFFFFFFF);
        btn3.setBackgroundColor(0xFFFFFFFF);
        btn4.setBackgroundColor(0xFFFFFFFF);

        btn1.animate().setDuration(150).setStartDelay(150).scaleX(1f).scaleY(1f).alpha(1f).start();
        btn2.animate().setDuration(150).setStartDelay(150).scaleX(1f).scaleY(1f).alpha(1f).start();
        btn3.animate().setDuration(150).setStartDelay(150).scaleX(1f).scaleY(1f).alpha(1f).start();
        btn4.animate().setDuration(150).setStartDelay(150).scaleX(1f).scaleY(1f).alpha(1f).start();

    }
    /**
     * Removes '.', '#', '$', '[' and ']', which Realtime Database keys may not contain, because
     * the result is used as a child key in obtenerLikes. For example, 'Is V=I.R?' becomes 'Is
     * V=IR?'.
     */
    private void limpiarPregunta(){
        preguntaLimpia=datos[1].replace(".","").replace("#","").replace("$","").replace("[","").replace("]","");
    }
    private  void obtenerLikes(){
        Log.d("BASE","INICIO"+pregunta);
        conReporte=false;

        try{

            // Path is likes/<language>/<creator datos[6]>/<cleaned question>. The try block turns a
            // failure building the path into a shown count of 0.
            mDatabase = FirebaseDatabase.getInstance().getReference().child("likes").child(idioma).child(datos[6]).child((preguntaLimpia));
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Set on any successful read, even when the node holds no value.
                    cargoLikes=true;

                    // The count is shown only when there is no section extra. With a section, the
                    // read is only logged and txtLikes keeps its earlier text.
                    if(seccion==null) {
                        if (dataSnapshot.getValue() == null) {
                            txtLikes.setText("0");
                            Log.d("BASE", "sin likes------" + pregunta);
                        } else {
                            // The stored value is parsed through its string form, so a stored 12
                            // becomes "12" and then 12.
                            numlike = Integer.parseInt("" + dataSnapshot.getValue());
                            txtLikes.setText(numlike + "");
                            Log.d("BASE", "Con " + numlike + " likes. FIN-------" + pregunta);
                        }
                    }else{
                        Log.d("BASE","Seccion: "+seccion+pregunta);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    txtLikes.setText("0");
                }
            });

        }catch(Exception e){
            txtLikes.setText("0");
        }
    }
    /**
     * The record is '~'-separated: datos[1] question, datos[2] correct answer, datos[3]..datos[5]
     * wrong answers, datos[6] creator, and an optional datos[7] image URI. Fewer than 7 fields
     * throws ArrayIndexOutOfBoundsException.
     */
    public void obtenerPreguntas(String newPost) {

        Log.e("revision",newPost);

        datos = newPost.split("~");
        // respuestas is shuffled, but the buttons are filled from datos in stored order, so btn1
        // always gets the correct answer here.
        respuestas = new String[]{datos[2], datos[3], datos[4], datos[5]};
        pregunta = datos[1];
        respuestaCorrecta = datos[2];
        respuestaIncorrecta1 = datos[3];
        respuestaIncorrecta2 = datos[4];
        respuestaIncorrecta3 = datos[5];
        creador.setText("Created by: " + datos[6]);


        shuffleArray(respuestas);//Uso el metodo para barajear las respuestas

        asignarDatos();
        asignarRespuestas(datos[2], datos[3], datos[4], datos[5]);


    }
    private void asignarDatos() {

        etPregunta.setText(pregunta);
    }
    /**
     * Puts the four answers on the buttons in the order given. An answer stored as '--' marks an
     * unused slot, and its button is taken out of the layout with GONE.
     */
    private void asignarRespuestas(String res1, String res2, String res3, String res4) {

        btn1.setText(res1);
        btn2.setText(res2);
        btn3.setText(res3);
        btn4.setText(res4);

        if (res1.equals("--"))
            btn1.setVisibility(View.GONE);
        if (res2.equals("--"))
            btn2.setVisibility(View.GONE);
        if (res3.equals("--"))
            btn3.setVisibility(View.GONE);
        if (res4.equals("--"))
            btn4.setVisibility(View.GONE);

        // An eighth field means the question has an image: the card is shown and Glide loads the
        // URI, with a placeholder until it arrives. Without that field the card goes INVISIBLE,
        // which keeps its space in the layout.
        if (datos.length >= 8) {
            cardView1.setVisibility(View.VISIBLE);
            uri = Uri.parse(datos[7]);
            imgfoto.setVisibility(View.VISIBLE);
            try {
                Glide.with(this)
                        .load(uri)
                        .placeholder(R.drawable.ic_image_blue_500_24dp)
                        .into(imgfoto);
            } catch (Exception e) {

            }
        } else {
            cardView1.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * In-place Fisher–Yates shuffle. Walking i down from the last index to 1, it swaps slot i with
     * a random slot in 0..i, so every order is equally likely. For four answers, i takes 3, 2 and
     * 1; arrays of length 0 or 1 are left unchanged.
     */
    static void shuffleArray(String[] ar) {

        Random random = new Random();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = random.nextInt(i + 1);
            // Simple swap
            String a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    @Override
    public void onClick(View v) {

        // Approve changes nothing in the database and only moves on. Delete removes the current
        // question first.
        switch (v.getId()){
            case R.id.btnaprobar:
                siguientePregunta();
                break;
            case R.id.btnborrar:
                Toast.makeText(getApplicationContext(), "borrar", Toast.LENGTH_SHORT).show();
                // Removes <idioma>/preguntas/<key> without waiting for the write to finish, then
                // loads the next question straight away.
                FirebaseDatabase.getInstance().getReference().child(idioma).child("preguntas").child(key).removeValue();
                siguientePregunta();
                break;
        }
    }

    /**
     * Resets per-question state and starts a new random load. conectarFirebase only registers a
     * listener, so the steps after it run before the new question arrives; clearing the image here
     * therefore cannot hide the next question's picture. limpiarPregunta here works on the
     * previous datos, and it runs again for the new question inside the load.
     */
    public void siguientePregunta(){
        numlike=0;
        conReporte=false;
        limpiarPregunta();
        conectarFirebase();
        animarBotones();
        imgfoto.setImageDrawable(null);
        imgfoto.setVisibility(View.INVISIBLE);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sonidoCorrecto.release();
        sonidoError.release();
    }

}
