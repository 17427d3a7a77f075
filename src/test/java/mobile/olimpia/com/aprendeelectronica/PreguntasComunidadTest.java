/*
 * Checks the community question screens: the quiz in examen_comunidad, the review screen reached
 * from Opinions, and question creation in creation_Activity. A question is a tilde-separated
 * string, ~question~right~wrong1~wrong2~wrong3~author~, with an image URL before the last tilde
 * when one is attached. It is stored under <language>/preguntas, <language>/revision/preguntas or
 * lecciones/<language>/<unit>/preguntas. Tests seed the database through ref, sign in with entrar
 * and tap through pulsar, which idles one second of looper time. They read the database back
 * through leer and valores.
 */
package mobile.olimpia.com.aprendeelectronica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.theartofdev.edmodo.cropper.CropImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreguntasComunidadTest {

    /**
     * The quiz's four answer buttons; boton and textosRespuestas look them up by their labels.
     */
    private static final int[] RESPUESTAS = {R.id.btnCom1, R.id.btnEx2O, R.id.btnEx30, R.id.btnEx40};

    @Before
    public void limpiar() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        // the host part: MediaPlayer.create(R.raw.x) needs media info
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        idle();
    }

    /** Lets a shown Snackbar time out: SnackbarManager (static) holds one queued behind it only weakly. */
    @After
    public void cerrarSnackbars() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void cuestionarioAciertaDaLikeYTrasTresFallosVuelveAlInicio() {
        entrar("Ana");
        String q = "Ohm 1.5 law?";
        // The quiz takes its questions from ingles/preguntas; here the author is Eva and the right
        // answer is V=IR.
        ref("ingles/preguntas").push().setValue("~" + q + "~V=IR~V=I/R~V=R/I~I=VR~Eva~");
        // Likes are keyed by author and by question with its dot removed, because a Firebase key
        // may not hold a dot: Ohm 1.5 law? is stored as Ohm 15 law?.
        ref("likes/ingles/Eva/Ohm 15 law?").setValue("4");
        Activity a = abrir(examen_comunidad.class, new Intent().putExtra("idioma", "ingles"));
        assertEquals(q, texto(a, R.id.txtPreguntaO));
        // The answers are compared as a set, so the test does not depend on which button holds
        // which answer.
        assertEquals(new HashSet<>(Arrays.asList("V=IR", "V=I/R", "V=R/I", "I=VR")), textosRespuestas(a));
        assertEquals("4", texto(a, R.id.numLikes));
        // With four likes seeded, the question is expected to show as verified.
        assertEquals(View.VISIBLE, a.findViewById(R.id.verified).getVisibility());

        pulsar(boton(a, "V=IR"));
        // A right answer reveals btnFloat, the way on to the next question.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnFloat).getVisibility());
        pulsar(a.findViewById(R.id.likeQ));
        assertEquals("5", texto(a, R.id.numLikes));
        // The like goes to the screen and to the database alike, 4 becoming 5, and the question is
        // added under the author's likes.
        assertEquals("5", leer("likes/ingles/Eva/Ohm 15 law?"));
        assertEquals(Arrays.asList(q), valores("usuarios/Eva/likes"));

        pulsar(a.findViewById(R.id.btnFloat));
        // Moving on records one answered question for Ana, and the only question is then shown
        // again.
        assertEquals(1, valores("usuarios/Ana/contestadas").size());
        assertEquals(q, texto(a, R.id.txtPreguntaO));
        int[] vidas = {R.id.vida1, R.id.vida2, R.id.vida3};
        String[] malas = {"V=I/R", "V=R/I", "I=VR"};
        // Each wrong answer hides its button and fades one life, vida1 to vida3, to alpha 0;
        // losing all three opens nothing yet.
        for (int i = 0; i < 3; i++) {
            View mala = boton(a, malas[i]);
            pulsar(mala);
            assertEquals(View.INVISIBLE, mala.getVisibility());
            assertEquals(0f, a.findViewById(vidas[i]).getAlpha(), 0f);
        }
        assertNull(shadowOf(a).getNextStartedActivity());
        // Only once the third life is gone do the next right answer and btnFloat send the user
        // back to MainActivity.
        pulsar(boton(a, "V=IR"));
        pulsar(a.findViewById(R.id.btnFloat));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cuestionarioDeLeccionPreguntaEnOrdenYFelicita() {
        for (int i = 0; i < 3; i++) {
            // Lesson questions sit at index keys 0, 1 and 2, with -- in both of the last wrong
            // slots.
            ref("lecciones/ingles/l1/preguntas/" + i).setValue("~P" + i + "~R" + i + "~M" + i + "~--~--~Eva~");
        }
        Activity a = abrir(examen_comunidad.class, new Intent().putExtra("idioma", "ingles").putExtra("seccion", "l1"));
        for (int i = 0; i < 3; i++) {
            assertEquals("P" + i, texto(a, R.id.txtPreguntaO));
            // The two -- answers collapse into one set entry, and their buttons must be hidden.
            assertEquals(new HashSet<>(Arrays.asList("R" + i, "M" + i, "--")), textosRespuestas(a));
            assertEquals(View.GONE, boton(a, "--").getVisibility());
            assertFalse(a.isFinishing());
            pulsar(boton(a, "R" + i));
            pulsar(a.findViewById(R.id.btnFloat));
        }
        // After the last of the three lesson questions, the quiz congratulates the user and
        // closes.
        assertEquals("Congratulations, you have passed the exam", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cuestionarioReportaAlAutorSinPuntoYPremiumNoSeQuedaBuscando() {
        entrar("Ana");
        // The author Eva.M has a dot, which the report path drops.
        ref("ingles/preguntas").push().setValue("~Q~R~W~--~--~Eva.M~");
        Activity a = abrir(examen_comunidad.class, new Intent().putExtra("idioma", "ingles"));
        pulsar(a.findViewById(R.id.txtReportar));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Mal");
        pulsar(d.getButton(AlertDialog.BUTTON_POSITIVE));
        // The report is stored at reportes/<language>/<author without dot>/<question>, holding the
        // text, two spaces and the reporter, next to a 0 entry.
        assertEquals(Arrays.asList("Mal  Usuario que reporta: Ana", 0L), valores("reportes/ingles/EvaM/Q"));

        // premium: with no verified question the unverified one is shown, not fetched forever
        a.getSharedPreferences("myPref", 0).edit().putBoolean("app_premium", true).commit();
        pulsar(boton(a, "R"));
        a.findViewById(R.id.btnFloat).performClick();
        // Runs queued tasks one at a time, at most 100, so a screen that keeps posting new fetches
        // cannot keep the test running.
        for (int n = 0; n < 100 && !shadowOf(getMainLooper()).isIdle(); n++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        String mostrada = texto(a, R.id.txtPreguntaO);
        // The flag is cleared before the assertion, so it is undone even when the assertion fails.
        a.getSharedPreferences("myPref", 0).edit().clear().commit();
        assertEquals("Q", mostrada);
    }

    @Test
    public void revisionBorraLaPreguntaYAprobarCargaOtra() {
        ref("ingles/preguntas").push().setValue("~Q1~A~B~C~D~Eva~");
        ref("ingles/preguntas").push().setValue("~Q2~A~B~C~D~Eva~");
        // cardPremium3 on Opinions must start RevisionPreguntas; that started intent then opens
        // it.
        Activity o = abrir(Opinions.class, new Intent());
        pulsar(o.findViewById(R.id.cardPremium3));
        Activity r = abrir(RevisionPreguntas.class, shadowOf(o).getNextStartedActivity());
        String borrada = texto(r, R.id.txtPreguntaO);
        // Either question may come up first, so the other one is worked out from the one shown.
        String otra = borrada.equals("Q1") ? "Q2" : "Q1";
        assertTrue(borrada.equals("Q1") || borrada.equals("Q2"));

        // Deleting removes the shown question from ingles/preguntas and shows the remaining one.
        pulsar(r.findViewById(R.id.btnborrar));
        assertEquals(Arrays.asList("~" + otra + "~A~B~C~D~Eva~"), valores("ingles/preguntas"));
        assertEquals(otra, texto(r, R.id.txtPreguntaO));

        r.findViewById(R.id.btnaprobar).performClick();
        // Approving empties the question text at once. After the looper runs, the remaining
        // question is shown again, preguntas is unchanged and nothing is written to revision.
        assertEquals("", texto(r, R.id.txtPreguntaO));
        idle();
        assertEquals(otra, texto(r, R.id.txtPreguntaO));
        assertEquals(Arrays.asList("~" + otra + "~A~B~C~D~Eva~"), valores("ingles/preguntas"));
        assertNull(leer("ingles/revision"));

        pulsar(r.findViewById(R.id.btnborrar));
        // Deleting the last question leaves preguntas empty and the text blank.
        assertNull(leer("ingles/preguntas"));
        assertEquals("", texto(r, R.id.txtPreguntaO));
    }

    @Test
    public void creacionDeTextoVaARevision() {
        entrar("Ana");
        Activity c = abrirCreacion();
        // Two taps on floatCreation are expected to leave card5 visible.
        pulsar(c.findViewById(R.id.floatCreation));
        pulsar(c.findViewById(R.id.floatCreation));
        assertEquals(View.VISIBLE, c.findViewById(R.id.card5).getVisibility());
        llenar(c, "Q", "R", "W1", "W2", "W3");
        pulsar(c.findViewById(R.id.subirPregunta));
        // A text-only question goes to review rather than to ingles/preguntas, with the author's
        // name last, and the author gets a creada entry.
        assertEquals(Arrays.asList("~Q~R~W1~W2~W3~Ana~"), valores("ingles/revision/preguntas"));
        assertEquals(Arrays.asList("creada"), valores("usuarios/Ana/creadas"));
        assertNull(leer("ingles/preguntas"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Thank you!", shadowOf(d).getTitle().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void creacionConFotoLaSubeYPublica() throws Exception {
        entrar("Ana");
        Activity c = abrirCreacion();
        ((EditText) c.findViewById(R.id.editUnidad)).setText("1");
        // The flag is tapped while editUnidad holds 1, and the field is then emptied; after that,
        // the test expects nothing under lecciones.
        pulsar(c.findViewById(R.id.flagCreation));
        ((EditText) c.findViewById(R.id.editUnidad)).setText("");
        pulsar(c.findViewById(R.id.imggaleria));
        ShadowActivity.IntentForResult pedido = shadowOf(c).getNextStartedActivityForResult();
        // Picking from the gallery starts a GET_CONTENT request under the cropper's request code.
        // Answering it with a 40 by 20 PNG is expected to show imgSubir.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, pedido.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.getAction());
        File png = new File(c.getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(c).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertEquals(View.VISIBLE, c.findViewById(R.id.imgSubir).getVisibility());

        llenar(c, "Q", "R", "W1", "W2", "");
        pulsar(c.findViewById(R.id.subirPregunta));
        List<Object> guardadas = valores("ingles/preguntas");
        assertEquals(1, guardadas.size());
        // With a photo, the question skips review and goes to ingles/preguntas. The empty third
        // wrong answer is stored as --, followed by the image URL and a closing tilde.
        String inicio = "~Q~R~W1~W2~--~Ana~";
        String registro = (String) guardadas.get(0);
        assertTrue(registro, registro.startsWith(inicio) && registro.endsWith("~"));
        // Strips the fixed start and the trailing tilde to leave the URL: ~Q~R~W1~W2~--~Ana~<url>~
        // gives <url>.
        Uri url = Uri.parse(registro.substring(inicio.length(), registro.length() - 1));
        assertTrue(url.getPath(), url.getPath().contains("/firebase-storage/imagenes/"));
        File[] recortada = c.getCacheDir().listFiles((d, n) -> n.startsWith("cropped"));
        // The uploaded file must hold the same bytes as the cropped copy in the cache.
        assertArrayEquals(Files.readAllBytes(recortada[0].toPath()), Files.readAllBytes(new File(url.getPath()).toPath()));
        assertNull(leer("ingles/revision"));
        assertNull(leer("lecciones"));
        // imggaleria shows again, and the next question, with no photo, goes to review.
        assertEquals(View.VISIBLE, c.findViewById(R.id.imggaleria).getVisibility());

        llenar(c, "Q2", "R", "W1", "W2", "W3");
        pulsar(c.findViewById(R.id.subirPregunta));
        assertEquals(Arrays.asList("~Q2~R~W1~W2~W3~Ana~"), valores("ingles/revision/preguntas"));
    }

    @Test
    public void creacionValidaCamposYRellenaOpcionales() {
        entrar("Ana");
        Activity c = abrirCreacion();
        pulsar(c.findViewById(R.id.subirPregunta));
        assertEquals(c.getString(R.string.llena_apartados), snack(c).getText().toString());
        // Clearing the first Snackbar keeps snack from finding it when the next one is checked.
        cerrarSnackbars();
        // A 199-character question, and further down a 41-character wrong answer, are each
        // rejected with the limit message, and nothing is written.
        llenar(c, new String(new char[199]).replace('\0', 'x'), "R", "W1", "", "");
        pulsar(c.findViewById(R.id.subirPregunta));
        assertEquals(c.getString(R.string.limiete_caracteres), snack(c).getText().toString());
        cerrarSnackbars();
        llenar(c, "Q", "R", "W1", "W2", new String(new char[41]).replace('\0', 'x'));
        pulsar(c.findViewById(R.id.subirPregunta));
        assertEquals(c.getString(R.string.limiete_caracteres), snack(c).getText().toString());
        assertNull(leer("ingles"));
        assertNull(leer("usuarios"));

        // Empty optional answers become --. A W3 typed after an empty W2 is dropped as well, so Q1
        // stores -- in both slots.
        llenar(c, "Q1", "R", "W1", "", "W3");
        pulsar(c.findViewById(R.id.subirPregunta));
        llenar(c, "Q2", "R", "W1", "W2", "");
        pulsar(c.findViewById(R.id.subirPregunta));
        assertEquals(Arrays.asList("~Q1~R~W1~--~--~Ana~", "~Q2~R~W1~W2~--~Ana~"), valores("ingles/revision/preguntas"));
    }

    @Test
    public void creacionDeInvitadoPideRegistro() {
        Activity c = abrirCreacion();
        llenar(c, "Q", "R", "W1", "W2", "W3");
        pulsar(c.findViewById(R.id.subirPregunta));
        // Without a signed-in user, the upload is refused with a Snackbar whose action opens
        // RegistroActivity.
        assertEquals(c.getString(R.string.necesitas_registro), snack(c).getText().toString());
        TextView accion = ((View) snack(c).getParent()).findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(c.getString(R.string.registrarse), accion.getText().toString());
        assertNull(leer("ingles"));
        pulsar(accion);
        assertEquals(RegistroActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void creacionEnUnidadCuentaLasPreguntasDelIdioma() {
        entrar("Ana");
        Activity c = abrirCreacion();
        ((EditText) c.findViewById(R.id.editUnidad)).setText("1");
        // Each of three questions is posted to unit 1 after a flag tap, and their keys come out as
        // 0, 1 and 2 under lecciones/ingles/1/preguntas.
        for (int i = 0; i < 3; i++) {
            llenar(c, "P" + i, "R", "W1", "W2", "W3");
            pulsar(c.findViewById(R.id.flagCreation));
            pulsar(c.findViewById(R.id.subirPregunta));
        }
        // without tapping the flag again, the next question takes the next key
        llenar(c, "P3", "R", "W1", "W2", "W3");
        pulsar(c.findViewById(R.id.subirPregunta));
        Map<?, ?> unidad = (Map<?, ?>) leer("lecciones/ingles/1/preguntas");
        assertEquals(Arrays.asList("0", "1", "2", "3"), new ArrayList<>(unidad.keySet()));
        for (int i = 0; i < 4; i++) {
            assertEquals("~P" + i + "~R~W1~W2~W3~Ana~", unidad.get("" + i));
        }
    }

    private static void idle() {
        // Advances one second of looper time, so tasks posted with short delays also run; leer
        // uses a plain idle instead.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static DatabaseReference ref(String ruta) {
        return FirebaseDatabase.getInstance().getReference(ruta);
    }

    private static Object leer(String ruta) {
        // The array slot carries the value out of the listener; null means the path is empty.
        Object[] valor = new Object[1];
        ref(ruta).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { valor[0] = s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        shadowOf(getMainLooper()).idle();
        return valor[0];
    }

    private static List<Object> valores(String ruta) {
        Map<?, ?> nodo = (Map<?, ?>) leer(ruta);
        // An absent node gives an empty list, and values come in the map's iteration order.
        return nodo == null ? new ArrayList<>() : new ArrayList<>(nodo.values());
    }

    private static void entrar(String nombre) {
        String payload = "{\"sub\":\"u1\",\"name\":\"" + nombre + "\"}";
        // The token's middle part is base64url JSON with sub u1 and the given name, which becomes
        // the display name the app records as author.
        String token = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes()) + ".s";
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        idle();
    }

    private static Activity abrir(Class<? extends Activity> clase, Intent intent) {
        Activity a = Robolectric.buildActivity(clase, intent).setup().get();
        idle();
        return a;
    }

    private static Activity abrirCreacion() {
        return abrir(creation_Activity.class, new Intent().putExtra("idioma", "ingles"));
    }

    private static void pulsar(View v) {
        // performClick returns true only when a click listener ran, so a tap on a view with no
        // handler fails here.
        assertTrue(v.performClick());
        idle();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static HashSet<String> textosRespuestas(Activity a) {
        HashSet<String> textos = new HashSet<>();
        for (int id : RESPUESTAS) {
            textos.add(texto(a, id));
        }
        return textos;
    }

    private static View boton(Activity a, String respuesta) {
        for (int id : RESPUESTAS) {
            if (texto(a, id).equals(respuesta)) {
                return a.findViewById(id);
            }
        }
        throw new AssertionError("No answer button shows " + respuesta);
    }

    private static void llenar(Activity c, String... textos) {
        // The fields in order are the question, the right answer and three wrong answers, so at
        // least five texts are needed.
        int[] ids = {R.id.editPregunta, R.id.editcorrecto, R.id.editincorrecto, R.id.editincorrecto2, R.id.editincorrecto3};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) c.findViewById(ids[i])).setText(textos[i]);
        }
    }

    private static TextView snack(Activity a) {
        List<View> pila = new ArrayList<>(Arrays.asList(a.getWindow().getDecorView()));
        TextView ultimo = null;
        // Walks the whole window breadth-first and keeps the last snackbar_text it finds; fails
        // when none is shown.
        while (!pila.isEmpty()) {
            View v = pila.remove(0);
            if (v.getId() == com.google.android.material.R.id.snackbar_text) {
                ultimo = (TextView) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    pila.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        assertNotNull("no Snackbar shown", ultimo);
        return ultimo;
    }
}
