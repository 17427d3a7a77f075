/*
 * Screen fragment where the user picks one of three languages, opens the quiz, creation and
 * online-lesson screens, and sees seven badge cards whose earned state is kept in
 * SharedPreferences files. onCreateView binds the views, reads the saved language, shows the
 * matching flag through asignarIdioma and paints the badges through logros. The field idioma holds
 * the current choice: the language taps in onClick rewrite it and persist it, and it is passed as
 * an extra to the screens this fragment launches. The refresh tap runs cargarLogros. For a
 * signed-in user it counts children of two database nodes, turns the counts into badge flags,
 * repaints, and may show DialogCount with the counts kept in contestadass and creadass. A
 * signed-out user gets a Snackbar offering registration instead.
 */
package mobile.olimpia.com.aprendeelectronica.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

import mobile.olimpia.com.aprendeelectronica.R;
import mobile.olimpia.com.aprendeelectronica.RegistroActivity;
import mobile.olimpia.com.aprendeelectronica.TeoriaComunidad;
import mobile.olimpia.com.aprendeelectronica.creation_Activity;
import mobile.olimpia.com.aprendeelectronica.examen_comunidad;

public class QAFragment extends Fragment implements View.OnClickListener {

    /**
     * linearIdiomas is the full three-flag selector and linearIdiomas2 is the compact row showing
     * only the chosen flag; asignarIdioma and onClick keep exactly one of the two visible.
     */
    LinearLayout linearIngles,linearIdiomas,linearIdiomas2;
    Button btnCuestionario,btnCrear,cambiaridioma,leccionesOnline;
    /**
     * Raw value read once in onCreateView and only consulted by asignarIdioma; later taps change
     * idioma, not this field.
     */
    String idiomaPref;

    /**
     * The first three sit in the full selector and react to taps; the "2" variants sit in the
     * compact row, where only the selected one is left visible.
     */
    CircleImageView ingles,espanol,portugues,ingles2,espanol2,portugues2;

    CardView Card1,Card2,Card3,Card4,Card5,Card6,Card7;

    /**
     * Badge images repainted by logros, one per stored flag, in the same order as the preference
     * files logro2 to logro7 (logro1 follows "unidad5").
     */
    CircleImageView logro1,logro2,logro3,logro4,logro5,logro6,logro7;

    /**
     * Stays "ingles" when the stored preference matches none of the three known values, because
     * asignarIdioma then assigns nothing.
     */
    String idioma="ingles";

    ImageView refresh;

    /**
     * Filled by getRankFirebase with "key_____value" strings, highest entry first after the
     * reverse.
     */
    ArrayList <String> nombresTop=new ArrayList<>();
    ArrayList<String> puntuacionesTop=new ArrayList<>();

    SharedPreferences prefs;
    /**
     * Child counts from the latest cargarLogros reads, shown by DialogCount; both stay 0 until
     * their reads succeed.
     */
    int contestadass,creadass;

    View parentLayout;


    /**
     * Inflates without attaching to container, binds every view, applies the stored language,
     * registers this fragment as the single click listener for flags, buttons, cards and refresh,
     * then paints badges from local preferences only, so no network call happens here.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_qa,container,false);

        ingles=vista.findViewById(R.id.ingles);
        espanol=vista.findViewById(R.id.espanol);
        portugues=vista.findViewById(R.id.portuges);

        linearIngles=vista.findViewById(R.id.linearIngles);
        linearIdiomas=vista.findViewById(R.id.linearIdioamas);
        linearIdiomas2=vista.findViewById(R.id.linearIdioamas2);

        ingles2=vista.findViewById(R.id.ingles2);
        espanol2=vista.findViewById(R.id.espanol2);
        portugues2=vista.findViewById(R.id.portuges2);

        Card1=vista.findViewById(R.id.logroCard1);
        Card2=vista.findViewById(R.id.logroCard2);
        Card3=vista.findViewById(R.id.logroCard3);
        Card4=vista.findViewById(R.id.logroCard4);
        Card5=vista.findViewById(R.id.logroCard5);
        Card6=vista.findViewById(R.id.logroCard6);
        Card7=vista.findViewById(R.id.logroCard7);
        refresh = vista.findViewById(R.id.refresh);

        // Falls back to "ingles" when nothing has been saved yet; this must come after the
        // selector views are bound, since asignarIdioma changes their visibility.
        idiomaPref = getActivity().getSharedPreferences("IdiomaUsuario",Context.MODE_PRIVATE).getString("idioma", "ingles");
        asignarIdioma();

        btnCuestionario=vista.findViewById(R.id.btnCuestionarioHome);
        btnCrear=vista.findViewById(R.id.btnCrearHome);
        cambiaridioma=vista.findViewById(R.id.btnCambiarIdioma);
        leccionesOnline=vista.findViewById(R.id.btnQALeccionesOnline);

        parentLayout = vista.getRootView();

        ingles.setOnClickListener(this);
        espanol.setOnClickListener(this);
        portugues.setOnClickListener(this);

        ingles2.setOnClickListener(this);
        espanol2.setOnClickListener(this);
        portugues2.setOnClickListener(this);
        btnCuestionario.setOnClickListener(this);
        btnCrear.setOnClickListener(this);
        cambiaridioma.setOnClickListener(this);
        leccionesOnline.setOnClickListener(this);

        logro1=vista.findViewById(R.id.logro1);
        logro2=vista.findViewById(R.id.logro2);
        logro3=vista.findViewById(R.id.logro3);
        logro4=vista.findViewById(R.id.logro4);
        logro5=vista.findViewById(R.id.logro5);
        logro6=vista.findViewById(R.id.logro6);
        logro7=vista.findViewById(R.id.logro7);

        Card1.setOnClickListener(this);
        Card2.setOnClickListener(this);
        Card3.setOnClickListener(this);
        Card4.setOnClickListener(this);
        Card5.setOnClickListener(this);
        Card6.setOnClickListener(this);
        Card7.setOnClickListener(this);

        refresh.setOnClickListener(this);

        // Badges appear from stored flags at once; syncing them with the database waits for the
        // refresh tap.
        logros();

        return vista;
    }

    /**
     * Applies the saved language the same way the three flag cases of onClick do, but writes no
     * preferences. For "portugues" the full selector is hidden, only portugues2 is shown, and
     * idioma becomes "portugues". Any other value leaves the layout as inflated.
     */
    private void asignarIdioma(){
        if(idiomaPref.equals("espanol")){
            linearIdiomas.setVisibility(View.GONE);
            linearIdiomas2.setVisibility(View.VISIBLE);
            ingles2.setVisibility(View.GONE);
            portugues2.setVisibility(View.GONE);
            espanol2.setVisibility(View.VISIBLE);
            idioma = "espanol";
        }else if(idiomaPref.equals("portugues")){
            linearIdiomas.setVisibility(View.GONE);
            linearIdiomas2.setVisibility(View.VISIBLE);
            ingles2.setVisibility(View.GONE);
            espanol2.setVisibility(View.GONE);
            portugues2.setVisibility(View.VISIBLE);
            idioma = "portugues";
        }else if(idiomaPref.equals("ingles")) {
            linearIdiomas.setVisibility(View.GONE);
            linearIdiomas2.setVisibility(View.VISIBLE);
            ingles2.setVisibility(View.VISIBLE);
            espanol2.setVisibility(View.GONE);
            portugues2.setVisibility(View.GONE);
            idioma = "ingles";
        }
    }

    //--------- Inicio de los case para los cirleImageView (Idiomas) y acciones--------------
    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view, so every view registered in onCreateView is
        // handled here; ids with no case, such as most badge cards, do nothing.
        switch (v.getId()){
            case R.id.ingles:
                linearIdiomas.setVisibility(View.GONE);
                linearIdiomas2.setVisibility(View.VISIBLE);
                ingles2.setVisibility(View.VISIBLE);
                espanol2.setVisibility(View.GONE);
                portugues2.setVisibility(View.GONE);
                idioma = "ingles";

                // Each language case stores the same value under key "idioma" in two files:
                // "IdiomaUsuario", read back by onCreateView, and "preferencia_lecciones". commit
                // writes synchronously, so the value is on disk before the handler returns.
                SharedPreferences.Editor Editor0= getActivity().getSharedPreferences("IdiomaUsuario",Context.MODE_PRIVATE).edit();
                Editor0.putString("idioma",idioma);
                Editor0.commit();

                SharedPreferences.Editor EditorR= getActivity().getSharedPreferences("preferencia_lecciones",Context.MODE_PRIVATE).edit();
                EditorR.putString("idioma",idioma);
                EditorR.commit();

                break;

            case R.id.espanol:
                linearIdiomas.setVisibility(View.GONE);
                linearIdiomas2.setVisibility(View.VISIBLE);
                ingles2.setVisibility(View.GONE);
                portugues2.setVisibility(View.GONE);
                espanol2.setVisibility(View.VISIBLE);
                idioma = "espanol";

                // Example: tapping the Spanish flag leaves only espanol2 visible, sets idioma to
                // "espanol" and stores "espanol" in both files.
                SharedPreferences.Editor Editor1= getActivity().getSharedPreferences("IdiomaUsuario",Context.MODE_PRIVATE).edit();
                Editor1.putString("idioma",idioma);
                Editor1.commit();

                SharedPreferences.Editor EditorR2= getActivity().getSharedPreferences("preferencia_lecciones",Context.MODE_PRIVATE).edit();
                EditorR2.putString("idioma",idioma);
                EditorR2.commit();
                break;

            case R.id.portuges:
                linearIdiomas.setVisibility(View.GONE);
                linearIdiomas2.setVisibility(View.VISIBLE);
                ingles2.setVisibility(View.GONE);
                espanol2.setVisibility(View.GONE);
                portugues2.setVisibility(View.VISIBLE);
                idioma = "portugues";

                SharedPreferences.Editor Editor2= getActivity().getSharedPreferences("IdiomaUsuario",Context.MODE_PRIVATE).edit();
                Editor2.putString("idioma",idioma);
                Editor2.commit();

                SharedPreferences.Editor EditorR3= getActivity().getSharedPreferences("preferencia_lecciones",Context.MODE_PRIVATE).edit();
                EditorR3.putString("idioma",idioma);
                EditorR3.commit();

                break;

            case R.id.btnCuestionarioHome:
                // cargarTodo finishes the host activity, so nothing should run after it in this
                // case.
                cargarTodo();
                break;

            case R.id.btnCrearHome:
                Intent crear = new Intent(getActivity(), creation_Activity.class);
                // Passes the in-memory choice, which is the saved or default language even if the
                // user never tapped a flag on this visit.
                crear.putExtra("idioma",idioma);
                startActivity(crear);
                break;

            case R.id.btnCambiarIdioma:
                // Only reopens the full selector; idioma and the stored preferences stay unchanged
                // until a flag is tapped.
                linearIdiomas.setVisibility(View.VISIBLE);
                linearIdiomas2.setVisibility(View.GONE);
                break;

            case R.id.refresh:
                cargarLogros();
                break;

            case R.id.btnQALeccionesOnline:
                startActivity(new Intent(getActivity(),TeoriaComunidad.class));
                break;

            case R.id.logroCard3:
                // Marks badge 3 before leaving the app. apply writes in the background, and logros
                // is not called here, so the card image only changes on a later logros call, such
                // as a refresh or a new view.
                SharedPreferences.Editor editor=getActivity().getSharedPreferences("logro3",Context.MODE_PRIVATE).edit();
                editor.putInt("logro",1);
                editor.apply();

                final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market scheme needs an installed store app; when no activity handles it,
                    // ActivityNotFoundException triggers the https listing for the same package,
                    // which a browser can open.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;

        }
    }

    //--------- FIN de los case para los cirleImageView (Idiomas)--------------

    private void cargarTodo(){//pasa a la clase examen_comunidad
        // Sends the current language to the quiz screen and finishes the host activity, so
        // pressing back from the quiz does not return to this screen.
        Intent intent = new Intent(getContext(), examen_comunidad.class);

        intent.putExtra("idioma",idioma);
        startActivity(intent);
        getActivity().finish();
    }

    //--------Comienzo de todo lo relacionado con Ranking--------
    private void getRankFirebase(){
        // Reads the "rank" node once, ordered by the "likes" child, and keeps the last three,
        // which are the three highest, in ascending order.
        FirebaseDatabase BD = FirebaseDatabase.getInstance();
        DatabaseReference myRef = BD.getReference("rank");
        myRef.orderByChild("likes").limitToLast(3).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    nombresTop.add(snap.getKey()+"_____"+snap.getValue());
                }
                // Example: likes arriving as 5, 9, 12 become 12, 9, 5, so the top entry is listed
                // first.
                Collections.reverse(nombresTop);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item,
                        nombresTop);

                AlertDialog.Builder builder=new AlertDialog.Builder(getContext());

                // Shows the entries as a single-choice list with the first item checked; the click
                // handler is empty, so choosing an item does nothing.
                builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    //--------Fin de todo lo relacionado con Ranking--------

    private void cargarLogros(){
        // Only a signed-in user is synced; without one the method shows the registration prompt
        // and touches no preferences.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        if(currentUser!= null){

            // Concatenating with "" turns a null display name into the text "null", which then
            // becomes the child key that is read.
            String nombre=currentUser.getDisplayName()+"";

            // Shown before both reads start; the success and failure paths of the answered-count
            // read, the failure path of the created-count read and its success path for 10 or more
            // each dismiss it.
            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Loading");
            progressDialog.show();

            try {
                FirebaseDatabase.getInstance().getReference().child("usuarios").child(nombre).child("contestadas").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The user may have left this screen before the read finished.
                        if (getActivity() == null) return;
                        // Stored in the field for DialogCount; the local copy drives the
                        // thresholds below.
                        contestadass=(int) dataSnapshot.getChildrenCount();
                        int qContestadas=(int) dataSnapshot.getChildrenCount();

                        // The three ranges are disjoint, so at most one block runs, and each
                        // higher block sets again the flags of the lower ones. Example: 73
                        // answered sets logro4 and logro5, 150 sets logro4 to logro6, and under 20
                        // writes nothing. Flags set earlier are never cleared here.
                        if(qContestadas>=20 && qContestadas<=49){
                            //apartado de logro
                            SharedPreferences.Editor editor4=getActivity().getSharedPreferences("logro4",Context.MODE_PRIVATE).edit();
                            editor4.putInt("logro",1);
                            editor4.apply();
                        }

                        if(qContestadas>=50 && qContestadas<=99){
                            //apartado de logro
                            SharedPreferences.Editor editor4=getActivity().getSharedPreferences("logro4",Context.MODE_PRIVATE).edit();
                            editor4.putInt("logro",1);
                            editor4.apply();

                            SharedPreferences.Editor editor5=getActivity().getSharedPreferences("logro5",Context.MODE_PRIVATE).edit();
                            editor5.putInt("logro",1);
                            editor5.apply();
                        }

                        if(qContestadas>=100){
                            //apartado de logro
                            SharedPreferences.Editor editor4=getActivity().getSharedPreferences("logro4",Context.MODE_PRIVATE).edit();
                            editor4.putInt("logro",1);
                            editor4.apply();

                            SharedPreferences.Editor editor5=getActivity().getSharedPreferences("logro5",Context.MODE_PRIVATE).edit();
                            editor5.putInt("logro",1);
                            editor5.apply();

                            SharedPreferences.Editor editor6=getActivity().getSharedPreferences("logro6",Context.MODE_PRIVATE).edit();
                            editor6.putInt("logro",1);
                            editor6.apply();
                        }

                        progressDialog.dismiss();
                        // Repaints after the flags are queued; apply updates the in-memory
                        // preferences at once, so logros already sees the new values.
                        logros();

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if (getActivity() == null) return;
                        Toast.makeText(getContext(),"ERROR",Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        // Even on failure the badges are repainted from whatever flags were stored
                        // before.
                        logros();
                    }
                });

                // Runs alongside the answered-count read, and the two callbacks can arrive in
                // either order, so DialogCount may show an answered count that is still 0.
                FirebaseDatabase.getInstance().getReference().child("usuarios").child(nombre).child("creadas").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (getActivity() == null) return;
                        creadass=(int) dataSnapshot.getChildrenCount();
                        int qCreadas=(int) dataSnapshot.getChildrenCount();

                        // At 10 or more created items both logro7 and logro2 are set, then the
                        // dialog is dismissed, the badges repainted and the counts shown; below 10
                        // this callback does nothing.
                        if(qCreadas>=10){
                            try{
                                //apartado de logro
                                SharedPreferences.Editor editor7=getActivity().getSharedPreferences("logro7",Context.MODE_PRIVATE).edit();
                                editor7.putInt("logro",1);
                                editor7.apply();

                                //apartado de logro
                                SharedPreferences.Editor editor2=getActivity().getSharedPreferences("logro2",Context.MODE_PRIVATE).edit();
                                editor2.putInt("logro",1);
                                editor2.apply();
                                progressDialog.dismiss();
                                logros();
                                DialogCount();
                            }catch (Exception e){
                                Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.error, Snackbar.LENGTH_LONG)
                                        .show();
                            }

                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if (getActivity() == null) return;
                        Toast.makeText(getContext(),"ERROR",Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });

                // Runs right after the listeners are registered, before either result arrives, so
                // it repaints from the current flags and the callbacks repaint again later.
                logros();

            }catch (Exception e){
                progressDialog.dismiss();
                Toast.makeText(getContext(),"Error loading achievements",Toast.LENGTH_SHORT).show();
            }

        }
        else{
            // Signed-out path: shows the prompt with the registration action.
            mensajeProgreso();
        }
    }

    /**
     * A missing file or key yields 0, meaning not earned. Any nonzero value swaps the matching
     * image to insignia2, and nothing here switches an image back. Badge 1 reads key "nombre" from
     * "unidad5"; the others read key "logro" from "logro2" to "logro7".
     */
    public void logros(){
        SharedPreferences preferences1= getActivity().getSharedPreferences("unidad5", Context.MODE_PRIVATE);
        int uno=preferences1.getInt("nombre",0);

        SharedPreferences preferences2=getActivity().getSharedPreferences("logro2",Context.MODE_PRIVATE);
        int dos=preferences2.getInt("logro",0);

        SharedPreferences preferences3=getActivity().getSharedPreferences("logro3",Context.MODE_PRIVATE);
        int tres=preferences3.getInt("logro",0);

        SharedPreferences preferences4=getActivity().getSharedPreferences("logro4",Context.MODE_PRIVATE);
        int cuatro=preferences4.getInt("logro",0);

        SharedPreferences preferences5=getActivity().getSharedPreferences("logro5",Context.MODE_PRIVATE);
        int cinco=preferences5.getInt("logro",0);

        SharedPreferences preferences6=getActivity().getSharedPreferences("logro6",Context.MODE_PRIVATE);
        int seis=preferences6.getInt("logro",0);

        SharedPreferences preferences7=getActivity().getSharedPreferences("logro7",Context.MODE_PRIVATE);
        int siete=preferences7.getInt("logro",0);

        if(uno!=0){
            logro1.setImageResource(R.drawable.insignia2);
        }

        if(dos!=0){
            logro2.setImageResource(R.drawable.insignia2);
        }

        if(tres!=0){
            logro3.setImageResource(R.drawable.insignia2);
        }

        if(cuatro!=0){
            logro4.setImageResource(R.drawable.insignia2);
        }

        if(cinco!=0){
            logro5.setImageResource(R.drawable.insignia2);
        }

        if(seis!=0){
            logro6.setImageResource(R.drawable.insignia2);
        }

        if(siete!=0){
            logro7.setImageResource(R.drawable.insignia2);
        }
    }

    private void DialogCount(){
        // Shows the counts from the most recent reads; OK only dismisses the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle("LOGROS")
                .setMessage("Contestadas: "+contestadass+"\n\nCreadas: "+creadass)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void mensajeProgreso(){
        // Long Snackbar on the activity's content view whose action leads to registration.
        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.progress, Snackbar.LENGTH_LONG)
                .setAction(R.string.registrarse, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts registration and finishes the host, then wipes every key in
                        // "nombreUsuario" with a synchronous commit.
                        Intent intent=new Intent(getActivity(), RegistroActivity.class);
                        startActivity(intent);
                        getActivity().finish();

                        //borrar shared preferens del nombre de usuario
                        SharedPreferences.Editor editor= getActivity().getSharedPreferences("nombreUsuario",Context.MODE_PRIVATE).edit();
                        editor.clear();
                        editor.commit();
                    }
                }).show();
    }
}
