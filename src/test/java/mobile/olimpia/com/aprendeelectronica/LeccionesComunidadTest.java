/*
 * Checks the community lesson screens: the list in TeoriaComunidad, a text-and-image lesson, a
 * video lesson, the language filter, reports and the row adapter. Tests seed the Firebase database
 * through leccion and leccionOhm and open activities through Robolectric. They read results back
 * with leer, a single-value listener drained by idling the main looper. limpiar wipes the database
 * and signs out first, and iniciarSesion signs in as Ana, the name that reports are filed under.
 */
package mobile.olimpia.com.aprendeelectronica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import mobile.olimpia.com.aprendeelectronica.adaptadores.CustomAdapter;
import mobile.olimpia.com.aprendeelectronica.adaptadores.DataList;

@RunWith(RobolectricTestRunner.class)
public class LeccionesComunidadTest {

    /**
     * The report path for the lesson titled Ohm by Luis, as reported by Ana; each key segment
     * holds its own label and value.
     */
    private static final String REPORTE = "reportes/lecciones/Leccion: Ohm/Autor:Luis/Usuario que reporta: Ana";

    @Before
    public void limpiar() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    @Test
    public void listaMuestraLasLeccionesDelIdiomaYAbreCadaTipo() {
        // Four lessons are stored under lecciones/ingles. x1 is tagged espanol in its idioma
        // field, and the test expects it to be left out of the list.
        leccion("ingles", "e1", "Quiz", "ingles", "Examen", 1);
        leccion("ingles", "u1", "Ohm", "ingles", "Unidad", 2);
        leccion("ingles", "v1", "Video", "ingles", "Video", 3);
        leccion("ingles", "x1", "Otra", "espanol", "Unidad", 4);
        // IdiomaUsuario is set to portugues, yet the list still shows the ingles lessons; the
        // value only comes back as the idioma extra of the screens that get opened.
        prefs("IdiomaUsuario", "portugues");
        TeoriaComunidad act = Robolectric.buildActivity(TeoriaComunidad.class).setup().get();
        idle();
        // Rows follow key order e1, u1, v1, hence Quiz, Ohm, Video.
        assertEquals(Arrays.asList("Quiz", "Ohm", "Video"), titulos(act));

        // Row 1 is the Unidad lesson u1 and opens LeccionComunidad with its key in datos. Examen
        // rows pass the key as seccion and Video rows pass it as datos, both with the idioma
        // extra.
        Intent i = tocarFila(act, 1);
        assertEquals(LeccionComunidad.class.getName(), i.getComponent().getClassName());
        assertEquals("u1", i.getStringExtra("datos"));
        i = tocarFila(act, 0);
        assertEquals(examen_comunidad.class.getName(), i.getComponent().getClassName());
        assertEquals("e1", i.getStringExtra("seccion"));
        assertEquals("portugues", i.getStringExtra("idioma"));
        i = tocarFila(act, 2);
        assertEquals(Video_Leccion_Comunidad.class.getName(), i.getComponent().getClassName());
        assertEquals("v1", i.getStringExtra("datos"));
        assertEquals("portugues", i.getStringExtra("idioma"));

        act.findViewById(R.id.floatFabrica).performClick();
        idle();
        // The positive button of the dialog that floatFabrica opens must lead to creation_Activity
        // with the same idioma.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        i = shadowOf(act).getNextStartedActivity();
        assertEquals(creation_Activity.class.getName(), i.getComponent().getClassName());
        assertEquals("portugues", i.getStringExtra("idioma"));
    }

    @Test
    public void leccionMuestraContenidoGuardaElLikeYElReporte() {
        // Seeds lesson l1 under ingles with 3 likes. The intent from abrir says espanol, yet the
        // like is expected under the ingles branch.
        leccionOhm("ingles", 3);
        iniciarSesion();
        Activity act = abrir(LeccionComunidad.class);
        LinearLayout lineal = act.findViewById(R.id.linearLeccion);
        // The two contenido entries become two views in order: the 0~ entry a JustifiedTextView
        // with its text, and the 1~ entry an ImageView.
        assertEquals(2, lineal.getChildCount());
        assertTrue(lineal.getChildAt(0) instanceof JustifiedTextView);
        assertEquals("La ley de Ohm", ((TextView) lineal.getChildAt(0)).getText().toString());
        assertTrue(lineal.getChildAt(1) instanceof ImageView);
        assertEquals("Ohm", texto(act, R.id.tituloLeccion));
        assertEquals("3", texto(act, R.id.likesAutor));

        act.findViewById(R.id.likeLeccion).performClick();
        idle();
        // A like adds one to zikes both in the database and on screen: 3 becomes 4, stored as a
        // Long.
        assertEquals(4L, leer("lecciones/ingles/l1/zikes"));
        assertEquals("4", texto(act, R.id.likesAutor));

        reportar(act, "Falta una imagen", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Problem: Falta una imagen", leer(REPORTE));
        // Once the report is saved, a dialog titled Sorry is shown.
        assertEquals("Sorry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void videoMuestraLaLeccionCargaElVideoYGuardaElReporte() {
        leccionOhm("espanol", 3);
        // The lesson sits under espanol here, so IdiomaUsuario is set to match before the activity
        // opens.
        prefs("IdiomaUsuario", "espanol");
        iniciarSesion();
        Activity act = abrir(Video_Leccion_Comunidad.class);
        assertEquals("Ohm", texto(act, R.id.tituloLeccion));
        assertEquals("3", texto(act, R.id.likesAutor));
        // The lesson's Video child, abc123, is the id cued in the player.
        assertEquals("abc123", ((YouTubePlayerView) act.findViewById(R.id.playerView)).getCuedVideoId());

        reportar(act, "Video roto", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Problem: Video roto", leer(REPORTE));
    }

    @Test
    public void filtroListaTodasOSoloLasDelIdiomaElegido() {
        leccion("ingles", "a", "A", "ingles", "Unidad", 1);
        leccion("espanol", "b", "B", "espanol", "Unidad", 1);
        leccion("ingles", "c", "C", "portugues", "Video", 1);
        TeoriaComunidad act = Robolectric.buildActivity(TeoriaComunidad.class).setup().get();
        idle();
        // With no saved preference, only A is listed. C lives under ingles but is tagged
        // portugues, and B lives under espanol.
        assertEquals(Arrays.asList("A"), titulos(act));

        // Option 3 saves all in preferencia_lecciones and lists every lesson under ingles,
        // whatever its tag. Option 1 saves espanol and lists the espanol branch.
        filtrar(act, 3);
        assertEquals(Arrays.asList("A", "C"), titulos(act));
        assertEquals("all", act.getSharedPreferences("preferencia_lecciones", 0).getString("idioma", null));
        filtrar(act, 1);
        assertEquals(Arrays.asList("B"), titulos(act));
        assertEquals("espanol", act.getSharedPreferences("preferencia_lecciones", 0).getString("idioma", null));
    }

    @Test
    public void reporteVacioOCanceladoNoEscribeNada() {
        leccionOhm("ingles", 10);
        iniciarSesion();
        Activity act = abrir(LeccionComunidad.class);
        // Both cases end in the Report canceled toast and write nothing: an empty text with the
        // positive button, and any text with the negative button.
        reportar(act, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Report canceled", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record makes the next assertion see a toast from the second report,
        // not the first.
        ShadowToast.reset();
        reportar(act, "Algo", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Report canceled", ShadowToast.getTextOfLatestToast());
        assertNull(leer("reportes"));
    }

    @Test
    public void adaptadorPintaCadaTipoDeFila() {
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayList<DataList> filas = new ArrayList<>();
        for (String tipo : new String[] {"Examen", "Titulo", "Unidad", "Video"}) {
            // The same string is passed as the first and the last argument, so each row's title
            // text can be checked against getTipo.
            filas.add(new DataList(tipo, "Luis", "5", "ingles", tipo));
        }
        CustomAdapter adapter = new CustomAdapter(filas, ctx);
        int primario = ctx.getColor(R.color.colorPrimary);
        // Expected values for rows Examen, Titulo, Unidad and Video: Examen and Titulo in
        // colorPrimary, the others in black. The 0 marks Titulo, which has no image to check.
        int[] imagen = {R.drawable.examen, 0, R.drawable.nbook2, R.drawable.youtube_video};
        int[] color = {primario, primario, Color.BLACK, Color.BLACK};
        for (int p = 0; p < 4; p++) {
            View fila = adapter.getView(p, null, new ListView(ctx));
            ImageView autor = fila.findViewById(R.id.imgAutor);
            TextView titulo = fila.findViewById(R.id.TituloUnidad);
            assertEquals(filas.get(p).getTipo(), titulo.getText().toString());
            assertEquals(color[p], titulo.getCurrentTextColor());
            // The Titulo row hides the author image and the likes count and makes the next arrow
            // invisible, keeping its space; the other rows show all three.
            assertEquals(p == 1 ? View.GONE : View.VISIBLE, autor.getVisibility());
            assertEquals(p == 1 ? View.GONE : View.VISIBLE, fila.findViewById(R.id.cantLikes).getVisibility());
            assertEquals(p == 1 ? View.INVISIBLE : View.VISIBLE, fila.findViewById(R.id.imgNext).getVisibility());
            if (p != 1) {
                assertEquals(imagen[p], shadowOf(autor.getDrawable()).getCreatedFromResId());
            }
        }
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void leccion(String idioma, String key, String titulo, String idiomaLeccion, String tipo, long zikes) {
        FirebaseDatabase.getInstance().getReference("lecciones/" + idioma + "/" + key).setValue(Map.of(
                "titulo", titulo, "autor", "Luis", "zikes", zikes, "idioma", idiomaLeccion, "tipo", tipo));
    }

    private static void leccionOhm(String idioma, long zikes) {
        leccion(idioma, "l1", "Ohm", idioma, "Unidad", zikes);
        // Each contenido value pairs a leading digit with the content after the tilde; the lesson
        // test shows which view each digit yields.
        FirebaseDatabase.getInstance().getReference("lecciones/" + idioma + "/l1").child("contenido")
                .setValue(Map.of("0", "0~La ley de Ohm", "1", "1~http://localhost/ohm.png"));
        FirebaseDatabase.getInstance().getReference("lecciones/" + idioma + "/l1/Video").setValue("abc123");
    }

    private static void prefs(String archivo, String idioma) {
        RuntimeEnvironment.getApplication().getSharedPreferences(archivo, 0).edit().putString("idioma", idioma).commit();
    }

    private static void iniciarSesion() {
        String carga = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"u1\",\"name\":\"Ana\"}".getBytes());
        // The ID token has three parts, and its middle part is base64url JSON with sub u1 and name
        // Ana. Ana becomes the user's display name, which the report path uses.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h." + carga + ".s", null));
        idle();
    }

    private static Activity abrir(Class<? extends Activity> cls) {
        // Every lesson activity here gets key l1 in datos and idioma espanol, whatever branch the
        // lesson was seeded in.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("datos", "l1").putExtra("idioma", "espanol");
        Activity act = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return act;
    }

    private static String texto(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static ArrayList<String> titulos(TeoriaComunidad act) {
        ListView lista = act.findViewById(R.id.listaLecciones);
        ArrayList<String> t = new ArrayList<>();
        // Reads the adapter's data rather than rendered rows, so rows off screen count too.
        for (int p = 0; p < lista.getAdapter().getCount(); p++) {
            t.add(((DataList) lista.getAdapter().getItem(p)).getTitulo());
        }
        return t;
    }

    private static Intent tocarFila(TeoriaComunidad act, int p) {
        ListView lista = act.findViewById(R.id.listaLecciones);
        // A fresh row from getView is passed as the clicked view, so the click does not depend on
        // laid-out children.
        lista.performItemClick(lista.getAdapter().getView(p, null, lista), p, p);
        return shadowOf(act).getNextStartedActivity();
    }

    private static void filtrar(TeoriaComunidad act, int opcion) {
        // The filter item opens a list dialog, and clickOnItem picks entry opcion by position.
        shadowOf(act).clickMenuItem(R.id.filtrar);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opcion);
        idle();
    }

    private static void reportar(Activity act, String problema, int boton) {
        shadowOf(act).clickMenuItem(R.id.report);
        idle();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // The report dialog's text box is found by walking its view tree, not by id.
        buscarEditText(dialogo.getWindow().getDecorView()).setText(problema);
        dialogo.getButton(boton).performClick();
        idle();
    }

    private static EditText buscarEditText(View v) {
        // Depth-first: returns the first EditText met, taking children in order, or null when the
        // tree holds none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
                EditText e = buscarEditText(((ViewGroup) v).getChildAt(c));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static Object leer(String ruta) {
        // An array slot lets the anonymous listener hand the value out. It stays null when the
        // path is empty or the read is cancelled.
        Object[] valor = new Object[1];
        FirebaseDatabase.getInstance().getReference(ruta).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                valor[0] = s.getValue();
            }

            @Override
            public void onCancelled(DatabaseError e) {
            }
        });
        idle();
        return valor[0];
    }
}
