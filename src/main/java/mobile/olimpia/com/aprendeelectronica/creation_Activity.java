/*
 * Lets a user compose a multiple-choice question with one correct answer, up to three wrong
 * answers and an optional cropped image, and saves it to Firebase Realtime Database as a single
 * "~"-delimited string. The submit button copies the fields into strings and validates them, which
 * sets the escribir flag. It then points myRef at the target path and either writes at once or
 * first uploads the image to Firebase Storage, writing only once the download URL arrives. With a
 * unit typed, the question goes under a numbered key in lecciones; otherwise it goes under a push
 * id in the language node, and each write also adds an entry under the user's node. The fields
 * myRef, escribir and maximo are shared between click handlers and asynchronous callbacks, and
 * mensajeGracias clears the form and resets the flag after every write.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.UUID;

public class creation_Activity extends AppCompatActivity {
    /**
     * limpiardatos animates all five cards back to full size, and the floating button reveals
     * card4 and then card5.
     */
    CardView card1,card2,card3,card4,card5;
    Button btnSubir;
    MaterialEditText Epregunta,ErespuestaCorrecta,Erespuesta1,Erespuesta2,Erespuesta3;
    /**
     * Plain-string copies of the fields, filled by asignarValores and possibly replaced with "--"
     * by comprobarPregunta. valor keeps the raw "idioma" extra, while idioma is set only when that
     * extra is one of the three languages handled in comprobarIdioma.
     */
    String pregunta,respuestaCorrecta,respuesta1,respuesta2,respuesta3,idioma,valor;
    FirebaseUser user;
    /**
     * Set true by comprobarPregunta when the input passes validation and back to false by
     * mensajeGracias after a write; the submit handler writes only while it is true.
     */
    boolean escribir=false;
    private FirebaseAuth firebaseAuth;
    CircleImageView flagCreation;
    FloatingActionButton floatbtn;
    /**
     * preguntas is 0 before card4 is shown and 1 after. maximo is the next numeric key under a
     * unit, loaded by Maximo() and advanced by each write.
     */
    int preguntas=0,maximo=0;
    EditText editUnidad;
    //BBDD
    FirebaseDatabase database;
    /**
     * Retargeted several times: the language's preguntas node in onCreate, the unit path on
     * submit, the user's creadas node during a write, then the language node again.
     */
    DatabaseReference myRef;
    FirebaseStorage storage;
    StorageReference storageReference;

    /**
     * True only between a successful crop and a completed upload; together with a non-null
     * imageUri it selects the upload path on submit.
     */
    private boolean hayFoto=false;
    ImageView imgSubir,imgGaleria;
    private final static int PICK_IMAGE=100;
    /**
     * imageUri is the cropped local file to upload; downloadUri is the Storage URL that the upload
     * callback stores for escribirPreguntaConFoto to embed.
     */
    Uri imageUri,downloadUri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Epregunta=findViewById(R.id.editPregunta);
        ErespuestaCorrecta=findViewById(R.id.editcorrecto);

        Erespuesta1=findViewById(R.id.editincorrecto);
        Erespuesta2=findViewById(R.id.editincorrecto2);
        Erespuesta3=findViewById(R.id.editincorrecto3);
        btnSubir=findViewById(R.id.subirPregunta);
        imgSubir=findViewById(R.id.imgSubir);
        imgGaleria=findViewById(R.id.imggaleria);
        flagCreation=findViewById(R.id.flagCreation);
        floatbtn=findViewById(R.id.floatCreation);

        card1=findViewById(R.id.card1);
        card2=findViewById(R.id.card2);
        card3=findViewById(R.id.card3);
        card4=findViewById(R.id.card4);
        card5=findViewById(R.id.card5);

        editUnidad=findViewById(R.id.editUnidad);
        Intent idiomaIntent=getIntent();
        // comprobarIdioma must run before the reference below is built, because that reference
        // uses the idioma field it sets.
        valor= idiomaIntent.getStringExtra("idioma");
        comprobarIdioma(valor);
        database=FirebaseDatabase.getInstance();
        myRef = database.getReference(idioma).child("preguntas");
        firebaseAuth=FirebaseAuth.getInstance();
        user=firebaseAuth.getCurrentUser();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();

        // Tapping the flag loads the question count for the unit typed at that moment, so the unit
        // has to be entered before the tap for maximo to hold that unit's count.
        flagCreation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Maximo();
            }
        });
        floatbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press reveals card4 and raises preguntas to 1. The second reveals
                // card5 and hides the button, so at most two extra cards appear.
                if(preguntas==0){
                    card4.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.BounceInRight)
                            .duration(700)
                            .playOn(findViewById(R.id.card4));
                    preguntas++;
                }else {
                    card5.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.BounceInRight)
                            .duration(700)
                            .playOn(findViewById(R.id.card5));
                    floatbtn.setVisibility(View.GONE);
                }


            }
        });

        btnSubir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: the fields must be copied before comprobarPregunta reads them,
                // and validation must set escribir before the check below.
                asignarValores();
                comprobarPregunta();
                if(!editUnidad.getText().toString().isEmpty()){
                    Toast.makeText(getApplicationContext(),"cambiado  "+editUnidad.getText(),Toast.LENGTH_SHORT).show();
                     // A non-empty unit redirects the write to lecciones/<valor>/<unit>/preguntas,
                     // while Maximo() counts under idioma; the two are equal when the extra is one
                     // of the three known languages.
                     myRef = database.getReference("lecciones").child(valor).child(editUnidad.getText().toString()).child("preguntas");
                }
                if(escribir){
                       // With a cropped image, the image is uploaded first and the question is
                       // written afterwards; without one, the text-only question is written
                       // straight away.
                       if(hayFoto&& imageUri !=null){
                             final ProgressDialog progressDialog = new ProgressDialog(creation_Activity.this);
                            progressDialog.setTitle("Uploading...");
                            progressDialog.show();

                            // A random UUID name gives each upload its own object in the imagenes
                            // folder.
                            StorageReference reference = storageReference.child(
                                    "imagenes/" + UUID.randomUUID().toString());
                            reference.putFile(imageUri)
                                    .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                        @Override
                                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                            // Rethrowing the upload error fails the chained task,
                                            // so the completion listener sees an unsuccessful
                                            // task.
                                            if (!task.isSuccessful()) {
                                                throw task.getException();
                                            }

                                            // Continue with the task to get the download URL
                                            return reference.getDownloadUrl();
                                        }
                                    })
                                    .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                        @Override
                                        public void onComplete(Task<Uri> task) {
                                            if (task.isSuccessful()) {
                                                progressDialog.dismiss();
                                                // downloadUri is set only here, which is why the
                                                // question is written from this callback and not
                                                // right after putFile returns.
                                                downloadUri = task.getResult();
                                                imgGaleria.setVisibility(View.VISIBLE);
                                                // Resetting the preview and clearing hayFoto means
                                                // the next submit without a new crop takes the
                                                // text-only path.
                                                imgSubir.setVisibility(View.GONE);

                                                imgSubir.setImageURI(null);
                                                imgSubir.setMinimumWidth(50);
                                                imgSubir.setMinimumHeight(50);
                                                hayFoto=false;
                                               if(escribir){
                                                   escribirPreguntaConFoto();
                                               }

                                                Snackbar.make(findViewById(android.R.id.content), "Uploaded", Snackbar.LENGTH_LONG).show();

                                            } else {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Snackbar.make(findViewById(android.R.id.content), "Failed to upload", Snackbar.LENGTH_LONG).show();
                                        }
                                    });
                        }else{
                        escribirPregunta();
                       }

                }

            }
        });
        // Both the gallery icon and the preview open the cropper, so a chosen image can be
        // replaced by tapping it.
        imgGaleria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               chooseImage();
            }
        });
        imgSubir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              chooseImage();
            }
        });




    }
    /**
     * Writes the question with the image URL as the last field, as in ~Q~A~W1~--~--~name~<url>~.
     * With no signed-in user it only shows the registration prompt and writes nothing.
     */
    private void escribirPreguntaConFoto(){
        if(user==null) {
                mensajeRegistro();
        }else {

                String captura = "~" + pregunta + "~" + respuestaCorrecta + "~" + respuesta1 + "~" + respuesta2 + "~" + respuesta3 + "~" + user.getDisplayName() + "~" + downloadUri + "~";

            if(!editUnidad.getText().toString().isEmpty()){
                // With a unit given, the question is stored under the key maximo rather than a
                // push id. maximo is the child count read by Maximo(), so keys 0, 1 and 2 give 3
                // as the next key, and each write moves it on by one. It stays 0 until Maximo()
                // has completed.
                myRef.child(""+maximo++).setValue(captura);
            }else {
                // Without a unit, myRef still points at the language's preguntas node, so image
                // questions go there directly rather than to the revision branch used by
                // escribirPregunta.
                myRef.push().setValue(captura);
            }

                database=FirebaseDatabase.getInstance();
                // Each saved question adds one push entry with the fixed value "creada" under the
                // author's display name.
                myRef=database.getReference("usuarios").child(user.getDisplayName()).child("creadas");
                myRef.push().setValue("creada");
                // Stores logro=1 in the logro2 preferences; of the two write methods, only this
                // one sets it.
                SharedPreferences logroPreferences = getSharedPreferences("logro2", MODE_PRIVATE);
                SharedPreferences.Editor editorlogro = logroPreferences.edit();
                editorlogro.putInt("logro", 1);
                editorlogro.apply();
                mensajeGracias();
                //volver a la ruta
                myRef = database.getReference(idioma).child("preguntas");
            }
        }
    /**
     * Opens the crop screen with guidelines, no flipping and a square 200:200 ratio; the result
     * comes back through onActivityResult.
     */
    private void chooseImage(){

        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                .setAllowFlipping(false)
                .setAspectRatio(200, 200)
                .start(creation_Activity.this);

    }
    /**
     * Text-only variant that builds the same string without the image field, as in
     * ~Q~A~W1~--~--~name~. Unit questions take the next numeric key as in the image path; other
     * questions are pushed to the language's revision/preguntas node.
     */
    private void escribirPregunta(){
        if(user==null) {
                mensajeRegistro();
        }else {

                String captura = "~" + pregunta + "~" + respuestaCorrecta + "~" + respuesta1 + "~" + respuesta2 + "~" + respuesta3 + "~" + user.getDisplayName() + "~";
                if(!editUnidad.getText().toString().isEmpty()){
                    // maximo++ uses the current value as the key and then advances it, so with
                    // maximo at 3 this writes key 3 and leaves 4.
                    myRef.child(""+maximo++).setValue(captura);
                }else {
                    database=FirebaseDatabase.getInstance();
                    myRef = database.getReference(idioma).child("revision").child("preguntas");
                    myRef.push().setValue(captura);
                }

                database=FirebaseDatabase.getInstance();
                myRef=database.getReference("usuarios").child(user.getDisplayName()).child("creadas");
                myRef.push().setValue("creada");

                mensajeGracias();

                //Restaurar valor
                myRef = database.getReference(idioma).child("preguntas");
            }
        }
    /**
     * Empties the five fields and animates every card back to full scale and opacity. The
     * visibility of card4, card5 and the floating button is left as it is.
     */
    private void limpiardatos(){
        Epregunta.setText("");
        ErespuestaCorrecta.setText("");
        Erespuesta1.setText("");
        Erespuesta2.setText("");
        Erespuesta3.setText("");
        card1.animate().setDuration(250).setStartDelay(150).scaleX(1f).scaleY(1f).alpha(1f).start();
        card2.animate().setDuration(250).setStartDelay(150).scaleX(1f).scaleY(1f).alpha(1f).start();
        card3.animate().setDuration(250).setStartDelay(150).scaleX(1f).scaleY(1f).alpha(1f).start();
        card4.animate().setDuration(250).setStartDelay(150).scaleX(1f).scaleY(1f).alpha(1f).start();
        card5.animate().setDuration(250).setStartDelay(150).scaleX(1f).scaleY(1f).alpha(1f).start();
    }
    private void asignarValores(){
        pregunta=Epregunta.getText().toString();
        respuestaCorrecta=ErespuestaCorrecta.getText().toString();
        respuesta1=Erespuesta1.getText().toString();
        respuesta2=Erespuesta2.getText().toString();
        respuesta3=Erespuesta3.getText().toString();
    }
    /**
     * The question, the correct answer and the first wrong answer are required; the question may
     * have at most 198 characters and each answer at most 40. escribir is set only when both
     * checks pass, so failing input shows a snackbar and leaves escribir unchanged.
     */
    private void comprobarPregunta(){
         if(pregunta.equals("") || respuestaCorrecta.equals("")||respuesta1.equals("")){
             Snackbar.make(findViewById(android.R.id.content), R.string.llena_apartados, Snackbar.LENGTH_LONG).show();
        }else if(pregunta.length()>198 || respuestaCorrecta.length()>40 || respuesta1.length()>40 || respuesta2.length()>40 || respuesta3.length()>40){
             Snackbar.make(findViewById(android.R.id.content), R.string.limiete_caracteres, Snackbar.LENGTH_LONG).show();
        }else if(pregunta!=null || respuestaCorrecta!=null || respuesta1!=null){
               // Missing optional answers become "--". An empty second wrong answer sets both the
               // second and third to "--" even when the third was typed, so W2 "" and W3 "x" give
               // "--" and "--".
               if(Erespuesta2.getText().toString().isEmpty()){
                   respuesta2 ="--";
                   respuesta3 ="--";
               }else if(Erespuesta3.getText().toString().isEmpty()){
                   respuesta3="--";
               }
               escribir=true;
        }
    }
    /**
     * Maps the language extra to idioma and its flag image; any other value leaves both unchanged.
     */
    private void comprobarIdioma(String idioma) {
        switch (idioma) {
            case "espanol":
                this.idioma = "espanol";
                flagCreation.setImageResource(R.drawable.banderaespana);
                break;
            case "ingles":
                this.idioma = "ingles";
                flagCreation.setImageResource(R.drawable.banderaeua);
                break;
            case "portugues":
                this.idioma = "portugues";
                flagCreation.setImageResource(R.drawable.banderaportugal);
                break;
        }
    }
    private void mensajeRegistro(){
        // Shown when no user is signed in. Its action opens RegistroActivity, closes this screen
        // and clears the nombreUsuario preferences.
        Snackbar.make(findViewById(android.R.id.content), R.string.necesitas_registro, Snackbar.LENGTH_LONG).setAction(R.string.registrarse, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nameIntent = new Intent(creation_Activity.this, RegistroActivity.class);
                startActivity(nameIntent);
                finish();
                //limpiamos datos SharedPreferences
                SharedPreferences nombreUsuario = getSharedPreferences("nombreUsuario", MODE_PRIVATE);
                SharedPreferences.Editor editorName = nombreUsuario.edit();
                editorName.clear();
                editorName.commit();
            }
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the crop screen's result is handled; any other request code is ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                imgGaleria.setVisibility(View.INVISIBLE);
                imgSubir.setVisibility(View.VISIBLE);
                imageUri = data.getData();
                // The preview grows to 500 pixels while an image is shown, and the upload callback
                // shrinks its minimum back to 50.
                imgSubir.setMinimumWidth(500);
                imgSubir.setMinimumHeight(500);
                imgSubir.setMaxHeight(500);
                imgSubir.setMaxWidth(500);

                Uri resultUri = result.getUri();
                imgSubir.setImageURI(resultUri);
                // The cropped file's URI replaces the value taken from data above, and it is this
                // URI that putFile uploads.
                imageUri = result.getUri();
                hayFoto = true;

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Error occurred if it enters this
                Toast.makeText(getApplicationContext(), "something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to MainActivity and finishes this screen instead of popping the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    /**
     * Clears the form and resets escribir before showing the thank-you dialog, whose button only
     * closes it. Because of this reset, the next submit must pass validation again before anything
     * is written.
     */
    public void mensajeGracias(){
        AlertDialog.Builder mostrarDialog = new AlertDialog.Builder(this);
        mostrarDialog.setTitle("Thank you!");
        mostrarDialog.setView(LayoutInflater.from(this).inflate(R.layout.dialog_gracias,null));
        mostrarDialog.setPositiveButton("Continue!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        limpiardatos();
        escribir=false;
        mostrarDialog.show();
    }

    void Maximo(){
        // Counts the existing questions of the typed unit under lecciones/<idioma>. The count is
        // used as the next numeric key when writing.
        DatabaseReference preguntasUnidad= FirebaseDatabase.getInstance().getReference().child("lecciones").child(idioma).child(editUnidad.getText()+"").child("preguntas");

        preguntasUnidad.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // The count is read once; later changes to the unit are not reflected, and
                // afterwards maximo moves only with this screen's own writes.
                maximo= (int) dataSnapshot.getChildrenCount();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read leaves maximo at its earlier value.
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });
    }

}
