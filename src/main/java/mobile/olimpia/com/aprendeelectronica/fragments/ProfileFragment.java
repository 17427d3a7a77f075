/*
 * Builds the profile screen: it shows the signed-in user's name and photo, reads the counts of
 * answered questions, created questions and likes once from the Firebase Realtime Database, and
 * turns the two question counts into a level label. onCreateView binds the views, then
 * cargardiseno starts the database reads, and only then does the Play Billing connection start for
 * the single in-app product in sku. The premium card gets its click listener only after that
 * product's details come back. Ownership is kept as a boolean under the key sku in the "myPref"
 * preferences file, which is read at startup and set by the purchase callbacks. Clicks on the
 * other cards handle sign-out, opening the store page, and contact by email.
 */
package mobile.olimpia.com.aprendeelectronica.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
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
import java.util.List;

import mobile.olimpia.com.aprendeelectronica.R;
import mobile.olimpia.com.aprendeelectronica.RegistroActivity;

public class ProfileFragment extends Fragment implements View.OnClickListener, PurchasesUpdatedListener {
    CardView cardPadre,cardsalir,cardPlaystore,cardContacto, cardFabrica, cardPremium;
    TextView   logOut,txtGetPremium, contestadas, creadas,txtLikesPerfil;
    TextView textViewName, textViewID;
    CircleImageView circleImageView;
    ImageView  refresh;
    /**
     * nombre is set in cargardiseno only when the Firebase user has a display name, and
     * subirLikesTotales uses it as the rank key.
     */
    String invitado, nombre;
    private BillingClient billingClient;
    private FirebaseAuth firebaseAuth;
    FirebaseUser user;
    FirebaseDatabase database;
    DatabaseReference mDatabase;
    ArrayList<String> nombresTop = new ArrayList<>();
    String idioma = "ingles";
    /**
     * tamano holds the answered count and tamano2 the created count. Separate asynchronous
     * callbacks write them, and nivelUsuario reads both.
     */
    int contestadass, creadass,tamano, tamano2;
    /**
     * Filled by obtenerLikes with the number of children under the user's likes node.
     */
    long numlike;
    String idiomaPref;
    /**
     * Set to true in onCreateView when there is no Firebase user, and dialogoSalir uses it to pick
     * its branch.
     */
    boolean usInvitado = false;
    View v;
    private List skulist = new ArrayList<>();
    /**
     * Serves both as the product id sent to the billing query and as the preference key that
     * records ownership.
     */
    private String sku = "app_premium";

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_profile, container,false);
        textViewName =  v.findViewById(R.id.txtName);
        textViewID = v.findViewById(R.id.txtID);
        circleImageView =  v.findViewById(R.id.imgUser);
        cardsalir = v.findViewById(R.id.carPerfil);
        cardContacto = v.findViewById(R.id.carPerfil3);
        cardPlaystore = v.findViewById(R.id.carPerfil2);
        cardFabrica = v.findViewById(R.id.carFabrica);
        cardPadre = v.findViewById(R.id.relativ);
        cardPremium = v.findViewById(R.id.carPerfilPremium);
        txtGetPremium = v.findViewById(R.id.txtGetPremium);
        refresh = v.findViewById(R.id.refresh);
        contestadas = v.findViewById(R.id.contestadas);
        creadas = v.findViewById(R.id.creadas);
        txtLikesPerfil = v.findViewById(R.id.txtLikesPerfil);
        logOut = v.findViewById(R.id.logOut);
        // cardPremium is not registered here; loadAllSkus gives it its own listener once the
        // product details are known.
        cardsalir.setOnClickListener(this);
        cardContacto.setOnClickListener(this);
        cardPlaystore.setOnClickListener(this);
        txtLikesPerfil.setOnClickListener(this);
        cardFabrica.setOnClickListener(this);
        cardPadre.setOnClickListener(this);



        firebaseAuth = FirebaseAuth.getInstance();
        // The user is read once, when the view is created; a null here means guest mode for
        // cargardiseno, onClick and dialogoSalir.
        user = firebaseAuth.getCurrentUser();


        // Must run after user is assigned, since it branches on whether user is null.
        cargardiseno();




        SharedPreferences perf = this.getActivity().getSharedPreferences("nombreUsuario", Context.MODE_PRIVATE);
        invitado  = perf.getString("nombre", "0");

        // For a guest the sign-out card is relabelled as a sign-in action, and the flag sends
        // dialogoSalir down the path that clears prefs without asking.
        if (user == null) {
            logOut.setText("Iniciar Sesion");
            usInvitado = true;
        }

        // A purchase recorded on an earlier run shows the owned text at once, without waiting for
        // billing to connect.
        if (Boolean.valueOf(getBoolFromPref(getContext(), "myPref", sku + ""))) {
            //user has purchased premium
            txtGetPremium.setText(R.string.get_premium_info_4);
        }

        // Must come before setupBillingClient, because loadAllSkus builds its query from skulist.
        skulist.add(sku);
        setupBillingClient();

        return v;
    }

    private void setupBillingClient() {
        // setListener(this) sends every purchase result to onPurchasesUpdated, whatever started
        // the flow.
        billingClient = BillingClient.newBuilder(getContext()).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Product details are requested only on OK. On any other result, or on a
                // disconnect, cardPremium never gets a listener and tapping it does nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadAllSkus();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    private void loadAllSkus() {
        if (billingClient.isReady()) {
            // INAPP means a one-time product rather than a subscription.
            final SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skulist).setType(BillingClient.SkuType.INAPP).build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> mylist) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails skuDetails : mylist) {
                            // Only the entry whose id matches sku attaches the premium listener,
                            // so the dialog always receives the details for this product.
                            if (skuDetails.getSku().equals(sku)) {
                                cardPremium.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The flag is checked again on each tap, so a purchase
                                        // made after the listener was attached still leads to the
                                        // snackbar.
                                        if (!getBoolFromPref(getContext(), "myPref", sku + ""))
                                            mostrarDialogo(skuDetails);
                                        else {
                                            Snackbar.make(v, "You have already bought this before :)", Snackbar.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a custom layout with a buy button and a dismiss button. The buy button starts the
     * billing flow, whose result arrives in onPurchasesUpdated rather than here.
     */
    private void mostrarDialogo(final SkuDetails skuDetails) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.get_premium_alertdialog, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.get_premium, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                billingClient.launchBillingFlow(getActivity(), flowParams);
            }
        });
        builder.setNeutralButton(R.string.no_get_premium, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //no action
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // OK with a list handles each purchase. ITEM_ALREADY_OWNED records ownership locally so
        // that later taps show the snackbar. Any other code, such as the user cancelling, changes
        // nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            setBoolPref(getContext(), "myPref", sku, true);
            Snackbar.make(v, "You have already bought this before :)", Snackbar.LENGTH_LONG).show();
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only a purchase of this product in the PURCHASED state is recorded; a pending purchase
        // leaves the flag false.
        if (purchase.getSku().equals(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            setBoolPref(getContext(), "myPref", sku, true);
            Snackbar.make(v, "Thanks, your purchase was successful!", Snackbar.LENGTH_LONG).show();
            txtGetPremium.setText(R.string.get_premium_info_4);
        }
    }

    /**
     * The signed-in path keys all three database reads by display name, or by uid when the display
     * name is null. The guest path shows the default image and the name saved in prefs.
     */
    private void cargardiseno(){
        if (user != null) {
            textViewName.setText(user.getDisplayName());
            Glide.with(getContext()).load(user.getPhotoUrl()).fitCenter().into(circleImageView);

            if (user.getDisplayName() != null) {
               nombre = user.getDisplayName();
                // The three reads start together and finish in any order, and each callback
                // updates only its own view.
                conectarFirebase(user.getDisplayName());
                conectarFirebase2(user.getDisplayName());
                obtenerLikes(user.getDisplayName());

            } else {
                conectarFirebase(user.getUid());
                conectarFirebase2(user.getUid());
                obtenerLikes(user.getUid());

            }

        } else {
            circleImageView.setImageResource(R.drawable.user);
            SharedPreferences perf = this.getActivity().getSharedPreferences("nombreUsuario", Context.MODE_PRIVATE);
            // This local nombre shadows the field, so for guests the field stays null.
            String nombre = perf.getString("nombre", "Guest ");
            textViewName.setText(nombre);
        }
    }

    /**
     * Picks a level from answered (tamano) and created (tamano2) counts. Example: 30 answered
     * gives niv1, 100 answered with 12 created gives niv3, and 130 answered with 25 created gives
     * niv4. With 100 answered and 5 created no branch matches, so the label keeps its current
     * text. Because both callbacks call this, the label is computed again when the second count
     * arrives.
     */
    private void nivelUsuario(){
        if (tamano<=40){
            textViewID.setText(R.string.niv1);
        }else if (tamano>40 && tamano<80){
            textViewID.setText(R.string.niv2);
        }else if (tamano>= 80 && tamano<120  && tamano2>= 10){
            textViewID.setText(R.string.niv3);
        }else if (tamano>=120   && tamano2>= 20){
            textViewID.setText(R.string.niv4);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.carPerfil:
                dialogoSalir();
                break;

            case R.id.carFabrica:
                Snackbar.make(view, "Soon", Snackbar.LENGTH_LONG).show();
                break;

            case R.id.carPerfil2:
                // Tries the store app's market scheme first, and falls back to the web store page
                // when no activity handles that URI.
                final String appPackageName = getActivity().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            case R.id.carPerfil3:
                abrirGmail();

                break;
            // Only guests get the progress snackbar with a register action; a tap by a signed-in
            // user does nothing.
            case R.id.relativ: {
                if (user == null){
                    mensajeProgreso();
                }
                break;
            }
        }
    }



    /**
     * Writes the likes count last read by obtenerLikes to rank/<nombre>/likes, using the display
     * name saved in cargardiseno as the key.
     */
    private void subirLikesTotales(){
        database = FirebaseDatabase.getInstance();
        mDatabase = database.getReference("rank");
        mDatabase.child(nombre).child("likes").setValue(numlike);
        Toast.makeText(getContext(),  " Rank Uploaded", Toast.LENGTH_SHORT).show();

    }

    /**
     * Sends a plain-text ACTION_SEND through a chooser, with the contact address as the only
     * recipient and an empty subject and body. If nothing can handle it, a toast appears instead.
     */
    private void abrirGmail() {
        String[] destinatarios = {"contacto@correo.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, destinatarios);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A signed-in user must confirm first. Confirming clears the local progress prefs, signs out
     * of Firebase, opens RegistroActivity and finishes the host activity so that Back does not
     * return here. A guest gets the same restart at once, after the saved name prefs are cleared.
     */
    private void dialogoSalir() {
        if (!usInvitado) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.salir_cuenta);
            builder.setCancelable(true);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Progress is wiped before sign-out and before the activity finishes, so the
                    // next account does not inherit it.
                    borrarDatos();
                    firebaseAuth = FirebaseAuth.getInstance();
                    FirebaseAuth.getInstance().signOut();
                    Intent i = new Intent(getActivity(), RegistroActivity.class);
                    startActivity(i);
                    getActivity().finish();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert2 = builder.create();
            alert2.show();
        } else {
            // apply writes asynchronously, unlike the commit calls in borrarDatos.
            SharedPreferences myPrefs = getActivity().getSharedPreferences("nombreUsuario", Context.MODE_PRIVATE); /// nombre y archivo
            SharedPreferences.Editor editor1;
            editor1 = myPrefs.edit();
            editor1.clear();
            editor1.apply();

            startActivity(new Intent(getActivity(), RegistroActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Clears the files unidad2 to unidad5, logro1 to logro7 and video1 to video7 with synchronous
     * commits. The files "myPref" and "nombreUsuario" are untouched, so the premium flag survives
     * sign-out.
     */
    private void borrarDatos(){  /// elimina los datos shared preference cuando el usuario sale

        /// unidades
        SharedPreferences unidad2 = this.getActivity().getSharedPreferences("unidad2", Context.MODE_PRIVATE); // archivo
        SharedPreferences.Editor editor2;
        editor2 = unidad2.edit();
        editor2.clear();
        editor2.commit();

        SharedPreferences unidad3 = this.getActivity().getSharedPreferences("unidad3", Context.MODE_PRIVATE); // archivo
        SharedPreferences.Editor editor3;
        editor3 = unidad3.edit();
        editor3.clear();
        editor3.commit();

        SharedPreferences unidad4 = this.getActivity().getSharedPreferences("unidad4", Context.MODE_PRIVATE); // archivo
        SharedPreferences.Editor editor4;
        editor4 = unidad4.edit();
        editor4.clear();
        editor4.commit();

        SharedPreferences unidad5 = this.getActivity().getSharedPreferences("unidad5", Context.MODE_PRIVATE); // archivo
        SharedPreferences.Editor editor5;
        editor5 = unidad5.edit();
        editor5.clear();
        editor5.commit();


        /// logros
        for (int i=1;i<=7;i++) {
            SharedPreferences logros = this.getActivity().getSharedPreferences("logro"+i, Context.MODE_PRIVATE); // archivo
            SharedPreferences.Editor editorLog;
            editorLog = logros.edit();
            editorLog.clear();
            editorLog.commit();

        }


        /// videos
        for (int i=1;i<=7;i++) {
            SharedPreferences video = this.getActivity().getSharedPreferences("video"+i, Context.MODE_PRIVATE); // archivo
            SharedPreferences.Editor editorVideo;
            editorVideo = video.edit();
            editorVideo.clear();
            editorVideo.commit();

        }


    }

    /**
     * Reads usuarios/<name>/contestadas once and shows its child count; for example, 3 answered
     * entries display "3" and then update the level. The catch handles exceptions thrown while
     * building or attaching the query, such as child() rejecting a key that contains '.', '#',
     * '$', '[' or ']'.
     */
    private void conectarFirebase(String nombreUsuario){  /// mostrar preguntas contestadas
        try {
            // mDatabase is reassigned by each of the three read methods, but each listener is
            // attached immediately, so a later reassignment does not affect a read already
            // started.
            mDatabase = FirebaseDatabase.getInstance().getReference().child("usuarios").child(nombreUsuario).child("contestadas");
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    tamano = (int) dataSnapshot.getChildrenCount();
                    contestadas.setText(String.valueOf(tamano));
                    nivelUsuario();

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }catch (Exception e){
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.error, Snackbar.LENGTH_LONG).show();

        }
    }


    /**
     * Same as conectarFirebase but for usuarios/<name>/creadas; a failure here leaves the created
     * count unchanged and shows nothing.
     */
    private void conectarFirebase2(String nombreUsuario){ /// mostrar preguntas creadas
        try {


            mDatabase = FirebaseDatabase.getInstance().getReference().child("usuarios").child(nombreUsuario).child("creadas");

            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    tamano2 = (int) dataSnapshot.getChildrenCount();
                    creadas.setText(String.valueOf(tamano2));
                    nivelUsuario();

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }catch (Exception e){


        }
    }


    /**
     * A missing likes node shows "0". Otherwise the number of children becomes numlike; for
     * example, five like entries show "5". A cancelled read or an exception while building the
     * query also shows "0".
     */
    private void obtenerLikes(String login){ /// mostrar likes obtenidos
        try {


            mDatabase = FirebaseDatabase.getInstance().getReference("usuarios").child(""+login).child("likes");

            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() == null) {
                        txtLikesPerfil.setText("0");

                    } else {
                        numlike = dataSnapshot.getChildrenCount();
                        txtLikesPerfil.setText(""+numlike);

                    }


                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    txtLikesPerfil.setText("0");
                }
            });
        }catch (Exception e){
            txtLikesPerfil.setText("0");
        }

    }

    /**
     * Its register action opens RegistroActivity, finishes the host activity and clears the saved
     * guest name, so registration starts fresh.
     */
    private void mensajeRegistro(){
        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.necesitas_registro, Snackbar.LENGTH_LONG)
                .setAction(R.string.registrarse, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(getActivity(), RegistroActivity.class);
                        startActivity(i);
                        getActivity().finish();

                        SharedPreferences myPrefs = getActivity().getSharedPreferences("nombreUsuario",Context.MODE_PRIVATE); // nombre del archivo
                        SharedPreferences.Editor editor;
                        editor= myPrefs.edit();
                        editor.clear();
                        editor.commit();

                    }
                }).show();
    }
    /**
     * Same flow as mensajeRegistro with a different message; it is shown when a guest taps the
     * profile header.
     */
    private void mensajeProgreso(){
        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.progress, Snackbar.LENGTH_LONG)
                .setAction(R.string.registrarse, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(getActivity(), RegistroActivity.class);
                        startActivity(i);
                        getActivity().finish();

                        SharedPreferences myPrefs = getActivity().getSharedPreferences("nombreUsuario",Context.MODE_PRIVATE); // nombre del archivo
                        SharedPreferences.Editor editor;
                        editor= myPrefs.edit();
                        editor.clear();
                        editor.commit();

                    }
                }).show();
    }

    /**
     * Returns false when the key is absent, for example on a fresh install before any purchase.
     */
    private boolean getBoolFromPref(Context context, String pref, String key) {
        // To retrieve
        SharedPreferences sharedPref = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        Boolean highScore = sharedPref.getBoolean(key, false);
        return highScore;
    }

    private void setBoolPref(Context context, String pref, String key, Boolean val) {
        // To save
        SharedPreferences sharedPref = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, val);
        // commit writes synchronously, so the next getBoolFromPref call, such as the check on a
        // tap, already sees the new value.
        editor.commit();
    }
}
