/*
 * Robolectric tests that drive MainActivity's bottom navigation to the Q&A and profile screens and
 * check what they show and start. Each test seeds state through SharedPreferences files, a Google
 * sign-in and child lists under USU in Firebase Database. It then selects a tab, clicks views and
 * asserts on texts, badge drawables, dialogs, snackbars and the next started intent. The helpers
 * run the main looper after every navigation and click, so posted callbacks have finished before
 * any assertion.
 */
package mobile.olimpia.com.aprendeelectronica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QAYPerfilTest {

    /**
     * Badge views in order; insignia(a, n) reads LOGROS[n - 1], so badge numbers run from 1 to 7.
     */
    private static final int[] LOGROS = {R.id.logro1, R.id.logro2, R.id.logro3, R.id.logro4,
            R.id.logro5, R.id.logro6, R.id.logro7};
    /**
     * Path under which hijos seeds lists; it carries the name that entrar puts in the token, and
     * the signed-in tests expect the profile and Q&A counts to come from here.
     */
    private static final String USU = "usuarios/Ana/";

    @Before
    public void limpiar() {
        // Database and sign-in are emptied before each test so one test's data and user do not
        // reach the next; idle lets the sign-out callbacks run.
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    @Test
    public void qaGuardaIdiomaMuestraInsigniasYAbrePantallas() {
        // Badge 1 is expected lit from this unidad5 entry alone, since logro1 is never written in
        // this test; badges 3, 5 and 7 come from their own files.
        pref("unidad5").edit().putInt("nombre", 1).commit();
        for (int i : new int[]{3, 5, 7}) pref("logro" + i).edit().putInt("logro", 1).commit();
        Activity a = abrir(R.id.nav_qa);
        for (int i = 0; i < 7; i++) {
            // An even i is an odd badge: i = 0 checks logro1 lit, and i = 1 checks logro2 grey.
            assertEquals("logro" + (i + 1), i % 2 == 0 ? R.drawable.insignia2 : R.drawable.insignia_gris, insignia(a, i + 1));
        }

        int[] banderas = {R.id.ingles, R.id.portuges, R.id.espanol};
        int[] elegidas = {R.id.ingles2, R.id.portuges2, R.id.espanol2};
        String[] idiomas = {"ingles", "portugues", "espanol"};
        // Each round reopens the flag row, picks one flag and checks both preference files and
        // that only the matching chosen mark shows; the last round leaves espanol, which the
        // screens opened below must receive.
        for (int i = 0; i < 3; i++) {
            clic(a, R.id.btnCambiarIdioma);
            assertEquals(View.VISIBLE, a.findViewById(R.id.linearIdioamas).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.linearIdioamas2).getVisibility());
            clic(a, banderas[i]);
            assertEquals(idiomas[i], pref("IdiomaUsuario").getString("idioma", null));
            assertEquals(idiomas[i], pref("preferencia_lecciones").getString("idioma", null));
            assertEquals(View.GONE, a.findViewById(R.id.linearIdioamas).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.linearIdioamas2).getVisibility());
            for (int j = 0; j < 3; j++) {
                assertEquals(idiomas[i] + j, i == j ? View.VISIBLE : View.GONE, a.findViewById(elegidas[j]).getVisibility());
            }
        }
        clic(a, R.id.btnCrearHome);
        assertAbre(a, creation_Activity.class, "espanol");
        // The online lessons screen is started without an idioma extra.
        clic(a, R.id.btnQALeccionesOnline);
        assertAbre(a, TeoriaComunidad.class, null);
        clic(a, R.id.btnCuestionarioHome);
        assertAbre(a, examen_comunidad.class, "espanol");
    }

    @Test
    public void perfilMuestraDatosCompraSinPagarYSale() {
        entrar();
        // Counts are list sizes: 45 children k0..k44 make the profile show 45, and 45 answered
        // with 2 created give level niv2.
        hijos("contestadas", 45);
        hijos("creadas", 2);
        hijos("likes", 4);
        pref("logro1").edit().putInt("logro", 1).commit();
        Activity a = abrir(R.id.nav_profile);
        assertEquals("Ana", texto(a, R.id.txtName));
        assertEquals("45", texto(a, R.id.contestadas));
        assertEquals("2", texto(a, R.id.creadas));
        assertEquals("4", texto(a, R.id.txtLikesPerfil));
        assertEquals(a.getString(R.string.niv2), texto(a, R.id.txtID));

        // The billing stub cancels every purchase, so the buy button leaves app_premium false,
        // keeps the premium text off and shows no snackbar.
        clic(a, R.id.carPerfilPremium);
        AlertDialog compra = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.get_premium), compra.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        compra.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pref("myPref").getBoolean("app_premium", false));
        assertNotEquals(a.getString(R.string.get_premium_info_4), texto(a, R.id.txtGetPremium));
        assertNull(snackbar(a));

        clic(a, R.id.carPerfil);
        AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.salir_cuenta), shadowOf(salir).getMessage().toString());
        // Confirming the exit signs out, clears earned badges such as logro1, starts
        // RegistroActivity and finishes the screen.
        salir.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(pref("logro1").contains("logro"));
        assertAbre(a, RegistroActivity.class, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void perfilInvitadoMuestraNombreYSalirLoBorra() {
        pref("nombreUsuario").edit().putString("nombre", "Invitada").commit();
        Activity a = abrir(R.id.nav_profile);
        assertEquals("Invitada", texto(a, R.id.txtName));
        assertEquals("Iniciar Sesion", texto(a, R.id.logOut));
        // A guest with no sign-in gets no confirm dialog: one click clears the stored name and
        // goes to registration.
        clic(a, R.id.carPerfil);
        assertFalse(pref("nombreUsuario").contains("nombre"));
        assertAbre(a, RegistroActivity.class, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void nivelDelPerfilSegunContestadasYCreadas() {
        // {contestadas, creadas, texto}; the combinations no branch takes keep the layout's niv1.
        int[][] tabla = {{40, 0, R.string.niv1}, {41, 0, R.string.niv2}, {79, 20, R.string.niv2},
                {80, 9, R.string.niv1}, {80, 10, R.string.niv3}, {119, 10, R.string.niv3},
                {120, 19, R.string.niv1}, {120, 20, R.string.niv4}};
        entrar();
        Activity a = abrir(R.id.nav_home);
        for (int[] fila : tabla) {
            // Each row starts from an empty database; by the table, 80 answers need 10 created for
            // niv3 and 120 need 20 for niv4, otherwise niv1 stays.
            FirebaseDatabase.getInstance().getReference().removeValue();
            hijos("contestadas", fila[0]);
            hijos("creadas", fila[1]);
            mostrar(a, R.id.nav_profile);
            assertEquals(fila[0] + "/" + fila[1], a.getString(fila[2]), texto(a, R.id.txtID));
        }
    }

    @Test
    public void refrescarDaInsigniasPorContestadas() {
        int[][] tabla = {{19, 0}, {20, 1}, {50, 2}, {100, 3}};
        entrar();
        Activity a = abrir(R.id.nav_home);
        for (int[] fila : tabla) {
            // Badges 4 to 6 are reset for each row so that only this row's count decides them.
            for (int k = 4; k <= 6; k++) pref("logro" + k).edit().clear().commit();
            FirebaseDatabase.getInstance().getReference().removeValue();
            hijos("contestadas", fila[0]);
            mostrar(a, R.id.nav_qa);
            clic(a, R.id.refresh);
            for (int k = 4; k <= 6; k++) {
                // Badges 4, 5 and 6 unlock at 20, 50 and 100 answers; for 50, fila[1] is 2, so
                // logro4 and logro5 are lit and logro6 is grey.
                boolean ganada = k - 4 < fila[1];
                assertEquals(fila[0] + ": logro" + k, ganada ? R.drawable.insignia2 : R.drawable.insignia_gris, insignia(a, k));
                assertEquals(ganada ? 1 : 0, pref("logro" + k).getInt("logro", 0));
            }
        }
        // leaving Q&A before the read ends
        a.getWindow().getDecorView().findViewById(R.id.refresh).performClick();
        ((BottomNavigationView) a.findViewById(R.id.navegacion)).setSelectedItemId(R.id.nav_profile);
        ((MainActivity) a).getSupportFragmentManager().executePendingTransactions();
        // The looper runs only after the tab change, so the refresh read ends with the profile
        // already showing; the test needs that to pass without throwing and the profile views to
        // be present.
        idle();
        assertNotNull(a.findViewById(R.id.txtName));
    }

    @Test
    public void refrescarDaInsigniasPorCreadasYAlInvitadoOfreceRegistro() {
        entrar();
        hijos("contestadas", 5);
        hijos("creadas", 9);
        Activity a = abrir(R.id.nav_qa);
        clic(a, R.id.refresh);
        // Nine created is one short, so badges 2 and 7 stay grey.
        assertEquals(R.drawable.insignia_gris, insignia(a, 2));
        assertEquals(R.drawable.insignia_gris, insignia(a, 7));

        // Adds one child beside k0..k8 so created reaches exactly 10, which lights both badges and
        // opens the counts dialog.
        FirebaseDatabase.getInstance().getReference(USU + "creadas/k9").setValue("v");
        clic(a, R.id.refresh);
        assertEquals(R.drawable.insignia2, insignia(a, 2));
        assertEquals(R.drawable.insignia2, insignia(a, 7));
        assertEquals("Contestadas: 5\n\nCreadas: 10",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the user signed out but a guest name stored, refresh shows a snackbar whose action
        // starts registration and clears the guest name.
        FirebaseAuth.getInstance().signOut();
        pref("nombreUsuario").edit().putString("nombre", "Invitada").commit();
        clic(a, R.id.refresh);
        assertEquals(a.getString(R.string.progress), snackbar(a));
        clic(a, com.google.android.material.R.id.snackbar_action);
        assertAbre(a, RegistroActivity.class, null);
        assertFalse(pref("nombreUsuario").contains("nombre"));
    }

    /**
     * Runs every task queued on the main looper, such as posted database callbacks and the billing
     * stub's replies.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds MainActivity through create, start, resume and visible, then picks the tab.
     */
    private static Activity abrir(int item) {
        return mostrar(Robolectric.buildActivity(MainActivity.class).setup().get(), item);
    }

    /**
     * Selects a tab on an existing activity and idles so the fragment's views exist before any
     * lookup.
     */
    private static Activity mostrar(Activity a, int item) {
        ((BottomNavigationView) a.findViewById(R.id.navegacion)).setSelectedItemId(item);
        idle();
        return a;
    }

    private static void clic(Activity a, int id) {
        // Looks the view up in the decor view, which also finds snackbar views, and idles so the
        // click's results are in place.
        a.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int insignia(Activity a, int n) {
        // Gives the resource id the badge's drawable was made from, read through Robolectric's
        // shadow.
        return shadowOf(((ImageView) a.findViewById(LOGROS[n - 1])).getDrawable()).getCreatedFromResId();
    }

    private static String snackbar(Activity a) {
        // Null when no snackbar is in the window.
        TextView t = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private static SharedPreferences pref(String archivo) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(archivo, Context.MODE_PRIVATE);
    }

    private static void assertAbre(Activity a, Class<?> clase, String idioma) {
        // getNextStartedActivity pops intents in start order, so successive calls check successive
        // screens; a null idioma asserts that no extra was set.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(clase.getName(), i.getComponent().getClassName());
        assertEquals(idioma, i.getStringExtra("idioma"));
    }

    private static void entrar() {
        // Builds a three-part token whose middle part is the unpadded Base64url form of a JSON
        // payload with the name Ana, matching USU.
        String carga = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"u1\",\"name\":\"Ana\"}".getBytes(StandardCharsets.UTF_8));
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h." + carga + ".s", null));
        idle();
    }

    private static void hijos(String lista, int n) {
        Map<String, Object> m = new HashMap<>();
        // Makes n children k0..k(n-1); setValue replaces the whole list, so hijos resets the list
        // rather than adding to it.
        for (int i = 0; i < n; i++) m.put("k" + i, "v");
        FirebaseDatabase.getInstance().getReference(USU + lista).setValue(m);
    }
}
