/*
 * Runs a multiple-choice exam with four answer buttons. The "exam" extra picks one of five
 * question sets, which fixes the string arrays, button labels, images, question count and the unit
 * to unlock. A correct tap advances preguntaActual, and actualizarpregunta then redraws the screen
 * from that index. A wrong tap hides the button and costs 25 points from porcentaje, which starts
 * at 100; a fourth mistake returns to MainActivity. Reaching ultimaPregunta writes the unlock flag
 * to SharedPreferences and returns to MainActivity.
 */
package mobile.olimpia.com.aprendeelectronica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import tyrantgit.explosionfield.ExplosionField;

/**
 * Acts as the shared click listener for all four answer buttons and tells them apart by view id in
 * onClick.
 */
public class ExamActivity extends AppCompatActivity implements View.OnClickListener {
    Button btnExam1;
    Button btnExam2;
    Button btnExam3;
    Button btnExam4;
    TextView pagExam;
    JustifiedTextView txtPregunta;
    RoundCornerProgressBar progressbar;
    private ExplosionField mExplosionField;
    /**
     * Index of the question on screen, which is also the number of correct answers given so far;
     * respuestas[preguntaActual] is its correct answer.
     */
    int preguntaActual;
    /**
     * While preguntaActual is at or below this index, the button labels set in onCreate stay
     * unchanged and only the question text changes.
     */
    int actualizarPreguntas;
    /**
     * Value of preguntaActual that ends the exam; it is checked after the increment, so exam 1
     * (value 9) finishes on the ninth correct answer.
     */
    int ultimaPregunta;
    String numPreguntas;
    String examen="0";
    /**
     * Indexes into respuestas that label buttons 1 to 4 once preguntaActual passes
     * actualizarPreguntas.
     */
    int resp1;
    int resp2;
    int resp3;
    int resp4;
    /**
     * Index into respuestas for button 1 once preguntaActual reaches 10; exams 4 and 5 set it.
     */
    int botonesRepuesto1;
    /**
     * Unit number recorded in SharedPreferences when the exam is passed.
     */
    int desbloquearUnidad;


    /**
     * Remaining score, shown on the progress bar; it falls by 25 for each wrong answer and carries
     * over between questions.
     */
    int porcentaje=100;
    String[] preguntas;
    String[] respuestas;
    String respuestaCorrecta;
    String[] respuestasCorrectas;

    private Vibrator vibrator;
    MediaPlayer sonidoError;
    MediaPlayer sonidoCorrecto;
    ImageView imageView;
    int[] imagenesEjercicios;
    /**
     * Index of the image on screen; it starts at 0 and only grows.
     */
    int numImagenActual;
    /**
     * Last valid index of imagenesEjercicios; it stays 0 in exams 1 and 5, which have no image
     * array.
     */
    int numeroDeImagenes;

    /**
     * Question number shown to the user, starting at 1, above a denominator of numPreguntas.
     */
    int contador=1;
    boolean desbloquear = true;
    /**
     * When false (exam 3), the buttons keep their onCreate labels for the whole exam.
     */
    boolean actualizarrespuestas=true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preguntaActual = 0;
        btnExam1 = findViewById(R.id.btnEx1);
        btnExam2 = findViewById(R.id.btnEx2);
        btnExam3 = findViewById(R.id.btnEx3);
        btnExam4 = findViewById(R.id.btnEx4);
        imageView = findViewById(R.id.imgPrueba);
        mExplosionField = ExplosionField.attach2Window(this);
        pagExam = findViewById(R.id.PagExam);
        txtPregunta = findViewById(R.id.txtPregunta);
        progressbar = findViewById(R.id.progressBar1);
        progressbar.setProgress(porcentaje);

        Intent intent = getIntent();
        examen=intent.getStringExtra("exam");
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        sonidoError=MediaPlayer.create(this,R.raw.error);
        sonidoCorrecto=MediaPlayer.create(this,R.raw.correct);
        // Makes all four buttons visible and restores their size and opacity before the first
        // question.
        animarBotones();

        // Each branch loads its arrays and places four entries of respuestas on the buttons in a
        // mixed order. In exam 1, button 2 shows respuestas[0], which is the correct answer to
        // question 0.
        if (examen.equals("1")) {
            preguntaActual=0;
            ultimaPregunta=9;
            pagExam.setText(contador+"/"+"10");
            preguntas=getResources().getStringArray(R.array.preguntas_array);
            respuestas=getResources().getStringArray(R.array.respuestas_array);
            txtPregunta.setText(preguntas[0]);
            btnExam1.setText(respuestas[3]);
            btnExam2.setText(respuestas[0]);
            btnExam3.setText(respuestas[2]);
            btnExam4.setText(respuestas[1]);
            numPreguntas="10";
            respuestasCorrectas=new String[0];
            actualizarPreguntas=4;
            respuestaCorrecta=respuestas[preguntaActual];
            // For exam 1, the labels are respuestas 6, 8, 5 and 7 once preguntaActual exceeds 4.
            // At index 5 the correct respuestas[5] is on button 3.
            resp1=6;
            resp2=8;
            resp3=5;
            resp4=7;

            desbloquearUnidad=2;

        }else if (examen.equals("2")) {
            ultimaPregunta=10;
            preguntaActual=0;
            pagExam.setText(contador+"/"+"10");
            preguntas=getResources().getStringArray(R.array.preguntas2_array);
            imagenesEjercicios=new int[]{R.drawable.amps10,R.drawable.volts8,R.drawable.ohms5};
            // Shows the first image for question 0; actualizarpregunta steps through the rest.
            imageView.setImageResource(imagenesEjercicios[numImagenActual]);
            numeroDeImagenes=imagenesEjercicios.length-1;
            numPreguntas="10";
            respuestas=getResources().getStringArray(R.array.respuestas2_array);
            respuestaCorrecta=respuestas[preguntaActual];
            txtPregunta.setText(preguntas[0]);
            actualizarPreguntas=2;
            btnExam1.setText(respuestas[2]);
            btnExam2.setText(respuestas[0]);
            btnExam3.setText(respuestas[1]);
            btnExam4.setText(respuestas[10]);
            resp1=5;
            resp2=3;
            resp3=8;
            resp4=4;

            desbloquearUnidad=3;

        }else if (examen.equals("3")) {
            ultimaPregunta=10;
            preguntaActual=0;
            pagExam.setText(contador+"/"+"10");
            preguntas=getResources().getStringArray(R.array.preguntas3_array);
            imagenesEjercicios=new int[]{R.drawable.cparalelo,R.drawable.cmixto,R.drawable.cserie};
            imageView.setImageResource(imagenesEjercicios[numImagenActual]);
            numeroDeImagenes=imagenesEjercicios.length-1;

            numPreguntas="10";
            respuestas=getResources().getStringArray(R.array.respuestas3_array);
            respuestaCorrecta=respuestas[preguntaActual];
            txtPregunta.setText(preguntas[0]);
            actualizarPreguntas=2;
            btnExam1.setText(respuestas[0]);
            btnExam2.setText(respuestas[10]);
            btnExam3.setText(respuestas[1]);
            btnExam4.setText(respuestas[2]);


            // Exam 3 sets no resp values, so it relies on this flag to keep the first four labels
            // fixed.
            actualizarrespuestas=false;
            desbloquearUnidad=4;

        }else if (examen.equals("4")) {
            ultimaPregunta=12;
            preguntaActual=0;
            pagExam.setText(contador+"/"+"12");
            preguntas=getResources().getStringArray(R.array.preguntas4_array);
            numPreguntas="12";
            imagenesEjercicios=new int[]{R.drawable.ohm15,R.drawable.ohm10,R.drawable.ohm200,R.drawable.ohm1k};
            imageView.setImageResource(imagenesEjercicios[numImagenActual]);
            numeroDeImagenes=imagenesEjercicios.length-1;
            respuestas=getResources().getStringArray(R.array.respuestas4_array);
            respuestaCorrecta=respuestas[preguntaActual];
            txtPregunta.setText(preguntas[0]);
            actualizarPreguntas=3;
            btnExam1.setText(respuestas[2]);
            btnExam2.setText(respuestas[3]);
            btnExam3.setText(respuestas[1]);
            btnExam4.setText(respuestas[0]);
            resp1=12;
            resp2=9;
            resp3=6;
            resp4=4;
            // At indexes 10 and 11, button 1 shows respuestas[10] and button 2 shows
            // respuestas[11]. Buttons 3 and 4 keep their last labels.
            botonesRepuesto1=10;
            desbloquearUnidad=5;

        }else if (examen.equals("5")) {
            ultimaPregunta=12;
            preguntaActual=0;
            pagExam.setText(contador+"/"+"12");
            preguntas=getResources().getStringArray(R.array.preguntas5_array);
            numPreguntas="12";
            respuestas=getResources().getStringArray(R.array.respuestas5_array);
            respuestaCorrecta=respuestas[preguntaActual];
            txtPregunta.setText(preguntas[0]);
            actualizarPreguntas=3;
            btnExam1.setText(respuestas[0]);
            btnExam2.setText(respuestas[2]);
            btnExam3.setText(respuestas[3]);
            btnExam4.setText(respuestas[1]);
            resp1=5;
            resp2=9;
            resp3=6;
            resp4=12;
            botonesRepuesto1=13;


            desbloquearUnidad=6;

        }
        // Listeners are attached last, after every branch has set its labels and
        // respuestaCorrecta.
        btnExam1.setOnClickListener(this);
        btnExam2.setOnClickListener(this);
        btnExam3.setOnClickListener(this);
        btnExam4.setOnClickListener(this);
    }


    /**
     * Expects preguntaActual to be incremented already. It either ends the exam or recomputes the
     * correct answer, counter, image, question text and, when due, the button labels.
     */
    private void actualizarpregunta(){
        // Shows any button hidden by a wrong answer again for the new question.
        animarBotones();
        // Completion path: records the unit unlock, shows the congratulation toast and returns to
        // MainActivity.
        if (preguntaActual == ultimaPregunta) {
            desbloquearUnidad();
            Toast.makeText(this, R.string.felicidades_toast, Toast.LENGTH_LONG).show();
            finish();
            startActivity(new Intent(this, MainActivity.class));
            finish();

        }else if(preguntaActual < ultimaPregunta){
                    // la respuesta correcta de la pregunta i es respuestas[i]
                    respuestaCorrecta = respuestas[preguntaActual];
                    contador++;
                    pagExam.setText(contador + "/" + numPreguntas);
                    // Each advance shows the next image until the last one, then clears the view.
                    // In exam 2, with three images, questions 1 to 3 show images 0 to 2 and later
                    // questions show none. In exams 1 and 5, 0 < 0 is false, so the missing array
                    // is never indexed.
                    if (numImagenActual < numeroDeImagenes){
                        numImagenActual++;
                        imageView.setImageResource(imagenesEjercicios[numImagenActual]);
                    }else {
                        imageView.setImageDrawable(null);
                    }
                    // Up to actualizarPreguntas, only the question text changes, so the initial
                    // four labels must cover those questions' answers.
                    if (preguntaActual <= actualizarPreguntas){
                        txtPregunta.setText(preguntas[preguntaActual]);
                    }else if(preguntaActual > actualizarPreguntas && actualizarrespuestas) {
                        // From index 10 on, and only when respuestas has more than ten entries,
                        // buttons 1 and 2 are relabelled for the final questions.
                        if (preguntaActual >= 10 && respuestas.length > 10){
                            txtPregunta.setText(preguntas[preguntaActual]);
                            btnExam1.setText(respuestas[botonesRepuesto1]);
                            btnExam2.setText(respuestas[11]);
                        }else {
                            btnExam1.setText(respuestas[resp1]);
                            btnExam2.setText(respuestas[resp2]);
                            btnExam3.setText(respuestas[resp3]);
                            btnExam4.setText(respuestas[resp4]);
                            txtPregunta.setText(preguntas[preguntaActual]);
                        }
                    }else if(!actualizarrespuestas){
                        txtPregunta.setText(preguntas[preguntaActual]);
                    }
        }
    }

    /**
     * Writes the key "nombre" with the unit number into a preferences file named after that unit;
     * passing exam 1 stores 2 in "unidad2". desbloquear starts true and no shown code changes it.
     */
    private void desbloquearUnidad() {
        if (desbloquear) {
            SharedPreferences.Editor editor = getSharedPreferences("unidad" + desbloquearUnidad, MODE_PRIVATE).edit();
            editor.putInt("nombre", desbloquearUnidad);
            editor.apply();
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        // Each case is the same apart from the button: compare the label to respuestaCorrecta,
        // then either advance or apply the penalty.
        switch (v.getId()){
            case R.id.btnEx1:
                if(btnExam1.getText().equals(respuestaCorrecta)){
                    // The increment must come before actualizarpregunta, which reads the new index
                    // to choose the next question or to detect the end.
                    preguntaActual++;
                    actualizarpregunta();
                   sonidoCorrecto.start();
                }else {
                    mExplosionField.explode(btnExam1);
                    // Starting from 100, the first three mistakes leave 75, 50 and 25. A fourth
                    // mistake finds 25 < 50, plays the error sound and returns to MainActivity.
                    if(porcentaje>= 50){
                        porcentaje=porcentaje-25;
                        progressbar.setProgress(porcentaje);
                    }else{
                        sonidoError.start();
                        abrirActivityMain();
                        finish();
                    }
                    vibrator.vibrate(200);
                    // Hides the wrong option so it cannot be tapped again on this question;
                    // animarBotones shows it again on the next one.
                    btnExam1.setVisibility(View.INVISIBLE);

                }
            break;
            case R.id.btnEx2:
                if(btnExam2.getText().equals(respuestaCorrecta)){
                    preguntaActual++;
                    actualizarpregunta();
                    sonidoCorrecto.start();
                }else {
                    mExplosionField.explode(btnExam2);
                    if(porcentaje>= 50){
                        porcentaje=porcentaje-25;
                        progressbar.setProgress(porcentaje);
                    }else{
                        sonidoError.start();
                        abrirActivityMain();
                        finish();
                    }
                    vibrator.vibrate(200);
                    btnExam2.setVisibility(View.INVISIBLE);

                }
             break;
            case R.id.btnEx3:
                if(btnExam3.getText().equals(respuestaCorrecta)){
                    preguntaActual++;
                    actualizarpregunta();
                    sonidoCorrecto.start();
                }else {
                    mExplosionField.explode(btnExam3);
                    if(porcentaje>= 50){
                        porcentaje=porcentaje-25;
                        progressbar.setProgress(porcentaje);
                    }else{
                        sonidoError.start();
                        abrirActivityMain();
                        finish();
                    }
                    vibrator.vibrate(200);
                    btnExam3.setVisibility(View.INVISIBLE);

                }
            break;
            case R.id.btnEx4:
                if(btnExam4.getText().equals(respuestaCorrecta)){
                    preguntaActual++;
                    actualizarpregunta();
                    sonidoCorrecto.start();
                }else {
                    mExplosionField.explode(btnExam4);
                    if(porcentaje>= 50){
                        porcentaje=porcentaje-25;
                        progressbar.setProgress(porcentaje);
                    }else{
                        sonidoError.start();
                        abrirActivityMain();
                        finish();
                    }
                    vibrator.vibrate(200);
                    btnExam4.setVisibility(View.INVISIBLE);

                }
            break;
        }

    }
    /**
     * Sets every button visible and animates scale and alpha back to 1 over 150 ms after a 150 ms
     * delay, undoing the effect of hiding or exploding a button.
     */
    private void animarBotones() {
        btnExam1.setVisibility(View.VISIBLE);
        btnExam2.setVisibility(View.VISIBLE);
        btnExam3.setVisibility(View.VISIBLE);
        btnExam4.setVisibility(View.VISIBLE);
        btnExam1.animate().setDuration(150)
                .setStartDelay(150)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .start();
        btnExam2.animate().setDuration(150)
                .setStartDelay(150)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .start();
        btnExam3.animate().setDuration(150)
                .setStartDelay(150)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .start();
        btnExam4.animate().setDuration(150)
                .setStartDelay(150)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .start();

    }

    /**
     * Shared exit for losing and for Back: opens MainActivity and closes this exam, so its
     * progress is dropped.
     */
    private void abrirActivityMain() {
        startActivity(new Intent(this,MainActivity.class));
        finish();
    }
    /**
     * Back leaves the exam through abrirActivityMain rather than the default handling.
     */
    @Override
    public void onBackPressed() {
        abrirActivityMain();
    }
}
