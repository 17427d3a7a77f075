/*
 * Shows one community lesson and lets the reader like or report it. The lesson key comes from the
 * "datos" intent extra, and the language comes from saved preferences; together they select the
 * node lecciones/<language>/<key>. A single Firebase read fills the title, the author, the like
 * count and the video id, then builds the body as text and image views and starts the YouTube
 * player. Clicking the thumb writes a like once per screen, and the menu stores a report under
 * reportes/lecciones. An interstitial ad is counted down across openings and shown every third
 * time unless the premium flag is set.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.util.ArrayList;

public class Video_Leccion_Comunidad extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener,YouTubePlayer.PlaybackEventListener,YouTubePlayer.PlayerStateChangeListener {

    YouTubePlayer youTubePlayer;
    String API_KEY = "YOUR_YOUTUBE_API_KEY";
    /**
     * Empty until onDataChange copies the lesson's "Video" child here; onInitializationSuccess
     * cues whatever this holds.
     */
    String VIDEO_ID = "";
    YouTubePlayerView playerView;
    LinearLayout.LayoutParams viewParamsCenter;
    LinearLayout.LayoutParams viewParamsCenter2;
    LinearLayout linearLayout;
    JustifiedTextView textView;
    ImageView imageView;
    String datos;
    String idiomaPref;
    TextView titulo;
    TextView autor;
    ImageView likeLeccion;
    TextView Txtlikes;
    /**
     * Count read from the "zikes" child at load time; the like button adds one to this stored
     * value rather than reading the node again.
     */
    int likes;
    ImageButton finLeccion;
    private DatabaseReference mDatabase;
    private ArrayList<String> arrayList = new ArrayList<>();
    /**
     * Becomes true after the first like, so further clicks on this screen write nothing.
     */
    boolean vez = false;
    FirebaseDatabase database;
    DatabaseReference myRef;
    FirebaseUser user;
    private FirebaseAuth firebaseAuth;
    private InterstitialAd mInterstitialAd;
    String problem;
    /**
     * Lessons left before the next ad; read from prefs and decremented once per onCreate, not once
     * per ad load.
     */
    int contAnuncios;
    /**
     * Set when an ad fails to load and never cleared in this activity, so no later onAdLoaded
     * shows an ad on this screen.
     */
    Boolean errorAnuncio=false;
    /**
     * Content entries joined with "°" as a separator; filled only inside onDataChange and split
     * again in asignarTexto.
     */
    String allText = "";
    private String sku = "app_premium";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video__leccion__comunidad);
        playerView = findViewById(R.id.playerView);
        // getExtras() is dereferenced directly, so the intent must carry an extras bundle holding
        // "datos".
        datos = getIntent().getExtras().getString("datos");

        SharedPreferences getPrefs = getSharedPreferences("IdiomaUsuario", MODE_PRIVATE);
        // Falls back to "ingles" when no language has been saved, which picks that language's
        // branch under lecciones.
        idiomaPref = getPrefs.getString("idioma", "ingles");

        viewParamsCenter = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Only text blocks get these margins; images use viewParamsCenter2, which has none.
        viewParamsCenter.setMargins(35,30,35,30);
        viewParamsCenter2 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linearLayout = findViewById(R.id.linearLeccion);

        titulo = findViewById(R.id.tituloLeccion);
        autor = findViewById(R.id.autorLeccion);
        likeLeccion = findViewById(R.id.likeLeccion);
        Txtlikes = findViewById(R.id.likesAutor);

        firebaseAuth = FirebaseAuth.getInstance();
        user = firebaseAuth.getCurrentUser();

        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        SharedPreferences preferencias = getSharedPreferences("contAnuncioLeccion", Context.MODE_PRIVATE);
        // With no saved value the default 3 becomes 2 below; later openings give 1, then 0, which
        // triggers an ad and resets the stored counter to 3.
        contAnuncios =  preferencias.getInt("contador", 3);
        contAnuncios --;
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad shows only when the countdown has reached zero, no load has failed, and
                // the "app_premium" flag in "myPref" is false.
                if (contAnuncios <= 0 && !errorAnuncio && !getBoolFromPref(getApplicationContext(),"myPref",sku)){
                    SharedPreferences preferencias = getSharedPreferences("contAnuncioLeccion",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferencias.edit();
                    editor.putInt("contador",3);
                    editor.apply();
                    contAnuncios = 3;

                    mInterstitialAd.show();
                }else {
                    SharedPreferences preferencias = getSharedPreferences("contAnuncioLeccion",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferencias.edit();
                    // Saves the decremented value so the countdown carries over to the next
                    // opening of a lesson.
                    editor.putInt("contador",contAnuncios);
                    editor.apply();

                }
                // Requests the next ad, which fires onAdLoaded again; since the counter is not
                // decremented here, that call just stores the same value again.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                errorAnuncio = true;
            }
        });

        finLeccion = findViewById(R.id.finishLeccion);

        mDatabase = FirebaseDatabase.getInstance().getReference().child("lecciones").child(idiomaPref).child(datos);

        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot contenido : dataSnapshot.child("contenido").getChildren()){
                    allText = allText+contenido.getValue().toString()+"°";
                }

                // Runs here because allText is complete only after the loop above has finished.
                asignarTexto();

                titulo.setText(dataSnapshot.child("titulo").getValue()+"");
                autor.setText(dataSnapshot.child("autor").getValue()+"");
                // Key, title and author of the lesson, read by reportarFirebase.
                arrayList.add(dataSnapshot.getKey());
                arrayList.add(titulo.getText().toString());
                arrayList.add(autor.getText().toString());
                // Hidden after its text is copied, so the author still goes into reports and the
                // view keeps its layout space.
                autor.setVisibility(View.INVISIBLE);
                likes = Integer.parseInt(dataSnapshot.child("zikes").getValue()+"");
                Txtlikes.setText(likes+"");
                VIDEO_ID = dataSnapshot.child("Video").getValue()+"";
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        likeLeccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vez== false){
                    mDatabase = FirebaseDatabase.getInstance().getReference().child("lecciones").child(idiomaPref).child(datos);
                    // Writes the loaded count plus one; the local likes field itself is not
                    // updated.
                    int like = likes+1;
                    mDatabase.child("zikes").setValue(like);
                    Txtlikes.setText(like+"");
                    vez = true;
                    likeLeccion.setImageResource(R.drawable.ic_thumb_up_blue_500_24dp);
                }
            }
        });

        finLeccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    private void asignarTexto() {
        // Passes this activity as the listener, so onInitializationSuccess or
        // onInitializationFailure runs once the player is ready.
        playerView.initialize(API_KEY,this);

        // String.split drops the trailing empty piece left by the final "°", so the example above
        // yields exactly two entries.
        String[]textArray = allText.split("°");

        // each entry is "type~value": type 0 is text, type 1 is an image URL
        for(int c=0;c<textArray.length;c++){
            // Entries whose type is neither "0" nor "1" fall through both branches and add no
            // view.
            String[] partes = textArray[c].split("~");
            if(partes[0].equals("0")){
                textView = new JustifiedTextView(getApplicationContext());
                textView.setText(partes[1]);
                // View ids equal the entry's index, so text and images share one numbering in
                // content order.
                textView.setId(c);
                textView.setLayoutParams(viewParamsCenter);
                textView.setGravity(Gravity.START);
                textView.setTextColor(Color.parseColor("#212121"));
                textView.setTextIsSelectable(true);
                linearLayout.addView(textView);
            }else if(partes[0].equals("1")){
                imageView = new ImageView(getApplicationContext());
                imageView.setId(c);
                imageView.setLayoutParams(viewParamsCenter2);
                // Glide is bound to this activity and loads the URL asynchronously into the view
                // that was just created.
                Glide.with(this).load(Uri.parse(partes[1])).into(imageView);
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
        // Only the report item opens a dialog; the method returns true for every item, so it
        // claims all menu selections.
        if(id == R.id.report){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText edittext = new EditText(getApplicationContext());
            builder.setMessage("What is the problem with this lesson?");
            builder.setView(edittext);


            builder.setPositiveButton("Report",
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            problem = edittext.getText().toString();
                            // An empty text counts as cancelling, so only a non-empty description
                            // reaches Firebase.
                            if(problem.equals("")){
                                Toast.makeText(getApplicationContext(),"Report canceled",Toast.LENGTH_SHORT).show();
                            }else {
                                reportarFirebase();
                            }
                        }
                    });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getApplicationContext(),"Report canceled",Toast.LENGTH_SHORT).show();
                }
            });
            builder.show();
        }
        return true;
    }

    private void reportarFirebase() {
        try {
            database = FirebaseDatabase.getInstance();
            myRef = database.getReference("reportes").child("lecciones");
            // The path is keyed by title, author and reporter name, so a second report from the
            // same user on the same lesson overwrites the first.
            myRef.child("Leccion: "+arrayList.get(1)).child("Autor:"+arrayList.get(2)).child("Usuario que reporta: "+
                    user.getDisplayName()).setValue("Problem: "+problem);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Sorry"); //Titulo
            alert.setMessage("we will resolve this issue as soon as possible"); //Mensaje

            LayoutInflater inflater = LayoutInflater.from(this);

            final View alertSorry = inflater.inflate(R.layout.dialog_sorry, null);
            alert.setView(alertSorry);
            alert.setPositiveButton("Continue!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            alert.show();
        }catch (Exception e){
            Toast.makeText(getApplicationContext(),"Report canceled",Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
        youTubePlayer.setPlayerStateChangeListener(this);
        youTubePlayer.setPlaybackEventListener(this);
        this.youTubePlayer = youTubePlayer;

        // b is true when the player was restored with its previous state; only a fresh player cues
        // VIDEO_ID, which loads it without starting playback.
        if(!b){
            youTubePlayer.cueVideo(VIDEO_ID);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Toast.makeText(getApplicationContext(),"FAIL",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPlaying() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onBuffering(boolean isBuffering) {
    }

    @Override
    public void onSeekTo(int i) {
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onLoaded(String s) {
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onVideoEnded() {
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        Toast.makeText(getApplicationContext(),"ERROR",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Closes the lesson the same way the finish button does.
        finish();
    }

    /**
     * Returns false when the preference file or key is absent, so ads are allowed unless the flag
     * was stored as true.
     */
    private boolean getBoolFromPref(Context context, String prefsName, String key) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, android.content.Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }
}
