/*
 * Entry screen offering Google sign-in through Firebase, a guest option and a button that opens
 * CreditosActivity. The Google sign-in intent is launched with SIGN_IN_CODE, and its result yields
 * an id token that is exchanged for a Firebase credential. Moving to MainActivity is driven by the
 * auth state listener, registered in onStart and removed in onStop, which acts when a Firebase
 * user exists or a name was saved earlier. The guest button navigates directly and saves "Guest
 * User".
 */
package mobile.olimpia.com.aprendeelectronica;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class RegistroActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener firebaseAuthListener;

    Button button;
    Button signGuest;
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in result.
     */
    public static final int SIGN_IN_CODE = 777;

    ProgressDialog progressDialog;

    SignInButton signInButton;

    FirebaseDatabase database;
    DatabaseReference myRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        button = findViewById(R.id.btnReg);
        signGuest = findViewById(R.id.sign_guess);
        signInButton = findViewById(R.id.sign_in_google);

        SharedPreferences preferences = getSharedPreferences("nombreUsuario", MODE_PRIVATE);
        // Read once here, with "0" as the default when no name is saved; the listener below uses
        // this captured value.
        final String nombre = preferences.getString("nombre", "0");

        database = FirebaseDatabase.getInstance();

        myRef = database.getReference("usuarios");

        // requestIdToken is needed because firebaseAuthWithGoogle builds the Firebase credential
        // from the account's id token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client connection to this activity's lifecycle and reports
        // failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this).
                enableAutoManage(this, this).
                addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistroActivity.this, CreditosActivity.class);
                startActivity(intent);
            }
        });
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_DARK);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stays visible until the result arrives; handleSignInResult dismisses it on
                // failure and the Firebase completion callback dismisses it otherwise.
                progressDialog = new ProgressDialog(RegistroActivity.this);
                progressDialog.setTitle("Please Wait...");
                progressDialog.show();

                Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);

                startActivityForResult(intent, SIGN_IN_CODE);

            }
        });

        firebaseAuth = FirebaseAuth.getInstance();

        // Firebase calls this listener when it is registered as well as on sign-in changes, so a
        // returning user or a saved name skips this screen as soon as onStart runs.
        firebaseAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                FirebaseUser user = firebaseAuth.getCurrentUser();

                if (user != null || nombre != "0") {
                    goMainScreen();
                }
            }
        };

        signGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved "Guest User" name lets later openings of this screen go straight to
                // MainActivity through the listener check.
                goMainScreen();

                SharedPreferences.Editor editor = getSharedPreferences("nombreUsuario", MODE_PRIVATE).edit();
                editor.putString("nombre", "Guest User");
                editor.apply();


            }
        });

    }

    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop so the listener acts only while the screen is visible.
        firebaseAuth.addAuthStateListener(firebaseAuthListener);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SIGN_IN_CODE) {
            // Also runs when the user backs out; the result is then unsuccessful and the progress
            // dialog is dismissed.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }

    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {

            GoogleSignInAccount account = result.getSignInAccount();
            firebaseAuthWithGoogle(account);

        } else {
            progressDialog.dismiss();
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {

        // Only the id token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        // The auth state listener sees the new user and navigates on success; this
                        // callback only dismisses the dialog, for success and failure alike.
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void goMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes this screen from the back stack, so pressing Back in
        // MainActivity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    protected void onStop() {
        super.onStop();

        if (firebaseAuthListener != null)
            firebaseAuth.removeAuthStateListener(firebaseAuthListener);

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

}
