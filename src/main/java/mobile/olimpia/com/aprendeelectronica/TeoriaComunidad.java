/*
 * Shows community lessons for one language in a list and opens the right screen for the lesson
 * tapped. conectarLeccionesFirebase reads lecciones/<language> once. It appends each matching
 * lesson to dataModels for display and its key to arrayList at the same index. A tap uses that
 * index in both lists to choose an activity by the lesson's tipo and pass the key on. The options
 * menu changes the language filter, saves it under preferencia_lecciones for the next launch,
 * clears both lists and reloads; the floating button explains lesson creation and opens the
 * creation screen.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import mobile.olimpia.com.aprendeelectronica.adaptadores.CustomAdapter;
import mobile.olimpia.com.aprendeelectronica.adaptadores.DataList;

public class TeoriaComunidad extends AppCompatActivity {

    private DatabaseReference databaseReference;
    FloatingActionButton floatFabrica;
    ListView listView;
    String idiomaPref;
    /**
     * Lesson keys, kept index-aligned with dataModels. Both are appended in the same branch and
     * cleared together, and the click handler relies on that.
     */
    private ArrayList<String> arrayList=new ArrayList<>();

    /**
     * Replaced by a new adapter on every load. The read callback calls it, so it must be set
     * before the data arrives.
     */
    private static CustomAdapter adapter;
    ArrayList<DataList> dataModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teoria_comunidad);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Evita cambios en la orientacion de la pantalla

        floatFabrica=findViewById(R.id.floatFabrica);
        listView=findViewById(R.id.listaLecciones);

        SharedPreferences prefs = getSharedPreferences("preferencia_lecciones", Context.MODE_PRIVATE);
        // The filter saved by cambiarPreferencia, or 'ingles' when none is stored.
        idiomaPref = prefs.getString("idioma","ingles");//idioma ingles por defecto sin no se ha seleccionado un idioma

        dataModels= new ArrayList<>();//DataList(nombre,autor, likes, ididoma, tipo)

        conectarLeccionesFirebase(idiomaPref);

        //Metodo boton flotante
        floatFabrica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder dialog = new AlertDialog.Builder( TeoriaComunidad.this );
                dialog.setTitle("We can help");
                dialog.setMessage("You can create lessons to help others");
                dialog.setView(LayoutInflater.from(TeoriaComunidad.this).inflate(R.layout.dialog_help,null));
                dialog.setPositiveButton("Continue!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The creation screen takes its language from the separate IdiomaUsuario
                        // preferences, not from the list filter.
                        Intent intent=new Intent(TeoriaComunidad.this,creation_Activity.class);//CreacionUnidad
                        intent.putExtra("idioma",getSharedPreferences("IdiomaUsuario", Context.MODE_PRIVATE).getString("idioma","ingles"));
                        startActivity(intent);
                    }
                });

                dialog.show();
            }
        });
    }


    /**
     * Builds the list for one language. The read is registered first, but its callback is
     * delivered later on the main thread. By then this method has created the adapter and set the
     * click listener, so the adapter is ready when rows are added.
     */
    private void conectarLeccionesFirebase(final String idioma){

        final ProgressDialog mProgress = new ProgressDialog(TeoriaComunidad.this);
        mProgress.setMessage("Loading");
        mProgress.show();

        // The query follows the chosen language; "all" keeps the idiomaPref node and lists every
        // lesson in it.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("lecciones").child(idioma.equals("all") ? idiomaPref : idioma);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                    // Each lesson needs zikes, idioma, tipo and titulo children, read through
                    // toString. autor is joined to an empty string instead, so a missing author
                    // shows as the text 'null'.
                    String zikes = snapshot.child("zikes").getValue().toString();
                    String idiomaLeccion = snapshot.child("idioma").getValue().toString();
                    String tipo = snapshot.child("tipo").getValue().toString();
                    String tit = snapshot.child("titulo").getValue().toString();
                    String autor = snapshot.child("autor").getValue()+"";

                    // With 'all', every child is listed. Otherwise only lessons whose idioma field
                    // equals the chosen language are listed; for example, 'espanol' skips a child
                    // whose idioma is 'ingles'. The adapter is notified after each added row.
                    if(idioma.equals("all")){
                        arrayList.add(snapshot.getKey());
                        dataModels.add(new DataList(tit,autor, zikes, ""+idiomaLeccion, tipo));
                        adapter.notifyDataSetChanged();
                    }else if(idioma.equals(idiomaLeccion)){
                        arrayList.add(snapshot.getKey());
                        dataModels.add(new DataList(tit,autor, zikes, ""+idiomaLeccion, tipo));
                        adapter.notifyDataSetChanged();
                    }

                }
                mProgress.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                mProgress.dismiss();
            }
        });

        adapter = new CustomAdapter(dataModels,getApplicationContext());

        listView.setAdapter(adapter);

        // i is the row position and indexes both dataModels and arrayList. A tipo other than
        // Unidad, Examen or Video does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                DataList dataModel= dataModels.get(i);
                String dato = dataModel.getTipo();

                if(dato.equals("Unidad")){
                    Intent intent = new Intent(TeoriaComunidad.this, LeccionComunidad.class);
                    Bundle bundle = new Bundle();
                    // A unit gets the lesson key as 'datos' and no language.
                    bundle.putString("datos", arrayList.get(i));
                    intent.putExtras(bundle);
                    startActivity(intent);

                }else if(dato.equals("Examen")){


                    Intent intent = new Intent(getApplicationContext(), examen_comunidad.class);

                    // Overwrites the idiomaPref field with the user's language, so a later 'All'
                    // filter then reads lecciones/<this value>.
                    SharedPreferences prefs = getSharedPreferences("IdiomaUsuario", Context.MODE_PRIVATE);
                    idiomaPref = prefs.getString("idioma","ingles");//idioma ingles por defecto si no se ha seleccionado un idioma
                    intent.putExtra("idioma",idiomaPref);

                    // An exam gets the lesson key under 'seccion'.
                    intent.putExtra("seccion",arrayList.get(i));

                    startActivity(intent);
                }else if(dato.equals("Video")){

                    Intent intent = new Intent(getApplicationContext(), Video_Leccion_Comunidad.class);

                    SharedPreferences prefs = getSharedPreferences("IdiomaUsuario", Context.MODE_PRIVATE);
                    idiomaPref = prefs.getString("idioma","ingles");//idioma ingles por defecto si no se ha seleccionado un idioma
                    intent.putExtra("idioma",idiomaPref);
                    intent.putExtra("datos",arrayList.get(i));
                    startActivity(intent);
                }
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_filtrar_lecciones,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // List positions 0 to 3 map to ingles, espanol, portugues and all. Each choice saves the
        // value, empties both lists and the adapter so old rows don't remain beside new ones, then
        // reloads.
        if(item.getItemId() == R.id.filtrar){
            AlertDialog.Builder builder = new AlertDialog.Builder(TeoriaComunidad.this);
            builder.setTitle("Select your language");

            String[] language = {"English","Español", "Portugues", "All"};

            builder.setItems(language, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    switch (which){
                        case 0:
                            cambiarPreferencia("ingles");
                            arrayList.clear();
                            adapter.clear();
                            dataModels.clear();
                            conectarLeccionesFirebase("ingles");
                            break;
                        case 1:
                            cambiarPreferencia("espanol");
                            arrayList.clear();
                            adapter.clear();
                            dataModels.clear();
                            conectarLeccionesFirebase("espanol");
                            break;
                        case 2:
                            cambiarPreferencia("portugues");
                            arrayList.clear();
                            adapter.clear();
                            dataModels.clear();
                            conectarLeccionesFirebase("portugues");
                            break;
                        case 3:
                            cambiarPreferencia("all");
                            arrayList.clear();
                            adapter.clear();
                            dataModels.clear();
                            conectarLeccionesFirebase("all");
                            break;
                    }
                }
            });
            builder.show();
        }

        // Returns true for every item, including items not handled here.
        return true;
    }

    /**
     * commit writes synchronously. onCreate reads this same key back to choose the language of the
     * first load.
     */
    private void cambiarPreferencia(String idioma){
        SharedPreferences.Editor editor = getSharedPreferences("preferencia_lecciones",Context.MODE_PRIVATE).edit();
        editor.putString("idioma", idioma);
        editor.commit();
    }
}
