/*
 * Drives the app's start-up, sign-in, main navigation, theory and built-in exam screens under
 * Robolectric and checks what each one does. Each test builds activities with abrir, which idles
 * the main looper so posted work finishes. It follows the chain of screens through siguiente,
 * which pops the next started intent and checks its target class. setUp empties the Firebase
 * database and signs out before every test. Exam results are read back from the unidad<n>
 * SharedPreferences files that the exam writes.
 */
package mobile.olimpia.com.aprendeelectronica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import mobile.olimpia.com.aprendeelectronica.fragments.HomeFragment;
import mobile.olimpia.com.aprendeelectronica.fragments.ProfileFragment;
import mobile.olimpia.com.aprendeelectronica.fragments.QAFragment;

@RunWith(RobolectricTestRunner.class)
public class InicioYExamenTest {

    @Before
    public void setUp() {
        // Wiping the root and signing out keeps one test's data and user from leaking into the
        // next; the idle that follows lets both calls complete.
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        shadowOf(getMainLooper()).idle();
        // The host's part: MediaPlayer.create(ctx, R.raw.x) needs media info for its data source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static <T extends Activity> T abrir(Class<T> c, Intent i) {
        // With no intent, Robolectric builds a default launch intent. setup drives the activity
        // through create, start and resume before the looper is drained.
        T a = (i == null ? Robolectric.buildActivity(c) : Robolectric.buildActivity(c, i)).setup().get();
        idle();
        return a;
    }

    private static Intent siguiente(Activity a, Class<?> c) {
        // Each call consumes one started intent, so two calls on the same activity read two
        // successive starts.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started from " + a.getClass().getSimpleName(), i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static int unidad(int n) {
        // Mode 0 is MODE_PRIVATE. An absent key reads as 0, which is how a test tells that no unit
        // was unlocked.
        return RuntimeEnvironment.getApplication().getSharedPreferences("unidad" + n, 0).getInt("nombre", 0);
    }

    @Test
    public void splashAbreRegistroTrasDosSegundosYMedio() {
        LaunchActivity a = abrir(LaunchActivity.class, null);
        assertFalse(a.getSupportActionBar().isShowing());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // At 2400 ms nothing has started, and 100 ms later RegistroActivity has, which pins the
        // splash delay between the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        siguiente(a, RegistroActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void registroInvitadoUsuarioQueVuelveYCreditos() {
        RegistroActivity r = abrir(RegistroActivity.class, null);
        assertNull(shadowOf(r).getNextStartedActivity());
        // btnReg is expected to open the credits screen, not to register.
        r.findViewById(R.id.btnReg).performClick();
        siguiente(r, CreditosActivity.class);
        r.findViewById(R.id.sign_guess).performClick();
        idle();
        siguiente(r, MainActivity.class);
        assertEquals("Guest User", r.getSharedPreferences("nombreUsuario", 0).getString("nombre", null));
        // A returning guest goes straight on.
        siguiente(abrir(RegistroActivity.class, null), MainActivity.class);
    }

    @Test
    public void googleSignInEntraEnFirebaseYAbreMain() throws Exception {
        RegistroActivity r = abrir(RegistroActivity.class, null);
        // SignInButton hands the tap of its inner button to the app's listener.
        ((ViewGroup) r.findViewById(R.id.sign_in_google)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(r).getNextStartedActivityForResult();
        assertNotNull(pedido);
        assertEquals(RegistroActivity.SIGN_IN_CODE, pedido.requestCode);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", pedido.intent.getAction());
        // The token has three parts, and its middle part is base64url JSON with sub u1 and name
        // Ana; the outer parts are fixed short strings. The account JSON repeats id u1 and sets an
        // expiry one hour past now, in seconds.
        String token = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"sub\":\"u1\",\"name\":\"Ana\"}".getBytes(StandardCharsets.UTF_8)) + ".s";
        GoogleSignInAccount cuenta = GoogleSignInAccount.zaa("{\"id\":\"u1\",\"tokenId\":\"" + token
                + "\",\"displayName\":\"Ana\",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[\"email\"]}");
        // The result carries a success status and the account in its extras. After idling, the
        // test expects a Firebase user named Ana and a start of MainActivity.
        Intent datos = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", cuenta);
        shadowOf(r).receiveResult(pedido.intent, Activity.RESULT_OK, datos);
        idle();
        assertNotNull("not signed in", FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Ana", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        siguiente(r, MainActivity.class);
    }

    @Test
    public void mainEmpiezaEnHomeYNavegaEntreFragments() {
        MainActivity m = abrir(MainActivity.class, null);
        // exam1 lives in HomeFragment's layout, so its being shown proves Home is on screen before
        // any tap.
        assertTrue(m.findViewById(R.id.exam1).isShown());
        assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof HomeFragment);
        navegar(m, R.id.nav_qa, QAFragment.class);
        navegar(m, R.id.nav_profile, ProfileFragment.class);
        navegar(m, R.id.nav_home, HomeFragment.class);
        assertTrue(m.findViewById(R.id.exam1).isShown());
    }

    private static void navegar(MainActivity m, int item, Class<?> fragment) {
        // Clicking the menu item's view triggers the bar's selection listener; idling lets the
        // fragment transaction commit before the container is read.
        m.findViewById(item).performClick();
        idle();
        assertEquals(fragment, m.getSupportFragmentManager().findFragmentById(R.id.contenedor).getClass());
    }

    @Test
    public void cadaTemaDeHomeAbreSuTeoria() {
        MainActivity m = abrir(MainActivity.class, null);
        for (int i = 1; i <= 14; i++) {
            Button b = m.findViewById(m.getResources().getIdentifier("tema" + i, "id", m.getPackageName()));
            b.performClick();
            Intent in = siguiente(m, TeoriaActivity.class);
            // Buttons tema1 to tema14 map to topics 1 to 3 and 5 to 15. For i = 4 the extra is
            // "5", for i = 14 it is "15", so topic 4 is never offered.
            assertEquals(String.valueOf(i <= 3 ? i : i + 1), in.getStringExtra("tema"));
            TeoriaActivity t = abrir(TeoriaActivity.class, in);
            // The theory title must match the button's label, which ties each button to the right
            // pair of strings.
            assertEquals(b.getText().toString(), ((TextView) t.findViewById(R.id.tituloTeoria)).getText().toString());
            assertTrue(((TextView) t.findViewById(R.id.textoTeoria)).length() > 0);
        }
    }

    /**
     * Index n-1 holds exam n's right answers in question order. BOTONES are the four answer
     * buttons an exam shows.
     */
    private static final int[] RESPUESTAS = {R.array.respuestas_array, R.array.respuestas2_array,
            R.array.respuestas3_array, R.array.respuestas4_array, R.array.respuestas5_array};
    private static final int[] BOTONES = {R.id.btnEx1, R.id.btnEx2, R.id.btnEx3, R.id.btnEx4};

    private static ExamActivity examen(int n) {
        MainActivity m = abrir(MainActivity.class, null);
        // exam<n> is looked up by name, so one helper serves all five exams.
        m.findViewById(m.getResources().getIdentifier("exam" + n, "id", m.getPackageName())).performClick();
        Intent in = siguiente(m, ExamActivity.class);
        assertEquals(String.valueOf(n), in.getStringExtra("exam"));
        return abrir(ExamActivity.class, in);
    }

    /** A visible answer button whose label equals (or, with correcta false, differs from) the answer. */
    private static Button boton(ExamActivity e, String respuesta, boolean correcta) {
        for (int id : BOTONES) {
            Button b = e.findViewById(id);
            if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals(respuesta) == correcta) {
                return b;
            }
        }
        // fail throws AssertionError, so the return below only satisfies the compiler.
        fail("no visible button " + (correcta ? "with " : "without ") + respuesta);
        return null;
    }

    @Test
    public void cadaExamenAprobadoGuardaLaSiguienteUnidadYVuelveAMain() {
        // The number of right answers each exam asks for before it finishes, exam 1 first: nine,
        // then ten, ten, twelve and twelve.
        int[] aciertos = {9, 10, 10, 12, 12};
        for (int n = 1; n <= 5; n++) {
            ExamActivity e = examen(n);
            String[] respuestas = e.getResources().getStringArray(RESPUESTAS[n - 1]);
            int q = 0;
            while (!e.isFinishing()) {
                // Guards the loop, which would otherwise spin forever if an exam never finished.
                assertTrue("exam " + n + " goes on past its end", q < aciertos[n - 1]);
                // respuestas[q] is question q's right answer, and boton finds whichever visible
                // button shows it.
                boton(e, respuestas[q++], true).performClick();
                idle();
            }
            assertEquals(aciertos[n - 1], q);
            // Passing exam n writes n + 1 to unidad<n+1>; passing exam 5, for example, stores 6 in
            // unidad6.
            assertEquals(n + 1, unidad(n + 1));
            assertEquals(e.getString(R.string.felicidades_toast), ShadowToast.getTextOfLatestToast());
            siguiente(e, MainActivity.class);
        }
    }

    @Test
    public void fallosBajanLaBarraYElCuartoVuelveAMainSinUnidad() {
        ExamActivity e = examen(1);
        String[] respuestas = e.getResources().getStringArray(R.array.respuestas_array);
        RoundCornerProgressBar barra = e.findViewById(R.id.progressBar1);
        assertEquals(100f, barra.getProgress(), 0f);
        // Each wrong tap lowers the bar by 25 from 100, so three mistakes leave 75, 50 and 25.
        // Each one also hides the tapped button and leaves the exam open.
        for (int p = 75; p >= 25; p -= 25) {
            Button b = boton(e, respuestas[0], false);
            b.performClick();
            idle();
            assertEquals(p, barra.getProgress(), 0f);
            assertEquals(View.INVISIBLE, b.getVisibility());
            assertFalse(e.isFinishing());
        }
        boton(e, respuestas[0], true).performClick();
        idle();
        // A right answer moves on to the next question and shows all four buttons again, including
        // those hidden by mistakes.
        for (int id : BOTONES) {
            assertEquals(View.VISIBLE, e.findViewById(id).getVisibility());
        }
        // Question 0's right answer sat on btnEx2; now it is wrong and the fourth mistake.
        Button b2 = e.findViewById(R.id.btnEx2);
        assertNotEquals(respuestas[1], b2.getText().toString());
        b2.performClick();
        idle();
        assertEquals(View.INVISIBLE, b2.getVisibility());
        assertTrue(e.isFinishing());
        siguiente(e, MainActivity.class);
        // Failing exam 1 must not unlock unit 2, so unidad2 still reads its default of 0.
        assertEquals(0, unidad(2));
    }
}
