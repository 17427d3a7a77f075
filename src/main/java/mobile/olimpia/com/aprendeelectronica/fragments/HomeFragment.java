/*
 * Home screen with fourteen topic buttons, five exam buttons and a community card, all handled by
 * one onClick that tells them apart by view id. Topic buttons open TeoriaActivity with a "tema"
 * extra, and the community card opens TeoriaComunidad. Exam buttons go through abrirActivity,
 * which opens ExamActivity with an "exam" extra and finishes the host activity. Before most of
 * these, comprobarUnidad reads a per-unit preference into the Unidad field. dialogoVideo and
 * isOnlineNet are further helpers that need the fragment to be attached to its context.
 */
package mobile.olimpia.com.aprendeelectronica.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

import mobile.olimpia.com.aprendeelectronica.ExamActivity;
import mobile.olimpia.com.aprendeelectronica.R;
import mobile.olimpia.com.aprendeelectronica.TeoriaActivity;
import mobile.olimpia.com.aprendeelectronica.TeoriaComunidad;
import mobile.olimpia.com.aprendeelectronica.adaptadores.CustomAdapter;
import mobile.olimpia.com.aprendeelectronica.adaptadores.DataList;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Shown when the user presses OK in the dialog built by dialogoVideo.
     */
    private RewardedVideoAd mRewardedVideoAd;
    Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn10, btn11, btn12, btn13, btn14;
    Button btnExam, btnExam2, btnExam3, btnExam4, btnExam5;
    /**
     * Set by the exam buttons to the same number that abrirActivity sends as the "exam" extra.
     */
    String numExamen;
    /**
     * Holds the value last read by comprobarUnidad; it is 0 when that preference was never
     * written.
     */
    int Unidad;
    CardView cardFabric;

    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        btn1 = v.findViewById(R.id.tema1);
        btn2 = v.findViewById(R.id.tema2);
        btn3 = v.findViewById(R.id.tema3);
        btn4 = v.findViewById(R.id.tema4);
        btn5 = v.findViewById(R.id.tema5);
        btn6 = v.findViewById(R.id.tema6);
        btn7 = v.findViewById(R.id.tema7);
        btn8 = v.findViewById(R.id.tema8);
        btn9 = v.findViewById(R.id.tema9);
        btn10 = v.findViewById(R.id.tema10);
        btn11 = v.findViewById(R.id.tema11);
        btn12 = v.findViewById(R.id.tema12);
        btn13 = v.findViewById(R.id.tema13);
        btn14 = v.findViewById(R.id.tema14);

        btnExam = v.findViewById(R.id.exam1);
        btnExam2 = v.findViewById(R.id.exam2);
        btnExam3 = v.findViewById(R.id.exam3);
        btnExam4 = v.findViewById(R.id.exam4);
        btnExam5 = v.findViewById(R.id.exam5);

        cardFabric = v.findViewById(R.id.cardOnline);

        // All buttons and the card share this fragment as their listener, and onClick dispatches
        // on the clicked view's id.
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btn10.setOnClickListener(this);
        btn11.setOnClickListener(this);
        btn12.setOnClickListener(this);
        btn13.setOnClickListener(this);
        btn14.setOnClickListener(this);

        btnExam.setOnClickListener(this);
        btnExam2.setOnClickListener(this);
        btnExam3.setOnClickListener(this);
        btnExam4.setOnClickListener(this);
        btnExam5.setOnClickListener(this);

        cardFabric.setOnClickListener(this);
        return v;
    }


    @Override
    public void onClick(View v) {

        // Switching on R.id values compiles only while those ids are constants, as they are in an
        // application module.
        switch (v.getId()) {
            // The first two topics open without any comprobarUnidad call.
            case R.id.tema1:
                Intent pagi1 = new Intent(getActivity(), TeoriaActivity.class);
                pagi1.putExtra("tema", "1");
                startActivity(pagi1);
                break;

            case R.id.tema2:
                Intent pag = new Intent(getActivity(), TeoriaActivity.class);
                pag.putExtra("tema", "2");
                startActivity(pag);
                break;

            case R.id.tema3:
                comprobarUnidad(2);
                Intent pagQui3 = new Intent(getActivity(), TeoriaActivity.class);
                pagQui3.putExtra("tema", "3");
                startActivity(pagQui3);
                break;

            // From here the extra is one above the button number (tema4 sends "5" and tema14 sends
            // "15"), so no button sends "4".
            case R.id.tema4:
                comprobarUnidad(2);
                Intent pagina4 = new Intent(getActivity(), TeoriaActivity.class);
                pagina4.putExtra("tema", "5");
                startActivity(pagina4);
                break;
            case R.id.tema5:
                comprobarUnidad(2);
                Intent pagina5 = new Intent(getActivity(), TeoriaActivity.class);
                pagina5.putExtra("tema", "6");
                startActivity(pagina5);
                break;
            case R.id.tema6:
                // Units checked per topic: tema3 to tema5 read unit 2, tema6 and tema7 unit 3,
                // tema8 to tema10 unit 4, and tema11 to tema14 unit 5.
                comprobarUnidad(3);
                Intent pagina6 = new Intent(getActivity(), TeoriaActivity.class);
                pagina6.putExtra("tema", "7");
                startActivity(pagina6);
                break;
            case R.id.tema7:
                comprobarUnidad(3);
                Intent pagina7 = new Intent(getActivity(), TeoriaActivity.class);
                pagina7.putExtra("tema", "8");
                startActivity(pagina7);
                break;
            case R.id.tema8:
                comprobarUnidad(4);
                Intent pagina8 = new Intent(getActivity(), TeoriaActivity.class);
                pagina8.putExtra("tema", "9");
                startActivity(pagina8);
                break;
            case R.id.tema9:
                comprobarUnidad(4);
                Intent pagina9 = new Intent(getActivity(), TeoriaActivity.class);
                pagina9.putExtra("tema", "10");
                startActivity(pagina9);
                break;
            case R.id.tema10:
                comprobarUnidad(4);
                Intent pagina10 = new Intent(getActivity(), TeoriaActivity.class);
                pagina10.putExtra("tema", "11");
                startActivity(pagina10);
                break;
            case R.id.tema11:
                comprobarUnidad(5);
                Intent pagina11 = new Intent(getActivity(), TeoriaActivity.class);
                pagina11.putExtra("tema", "12");
                startActivity(pagina11);
                break;
            case R.id.tema12:
                comprobarUnidad(5);
                Intent pagina12 = new Intent(getActivity(), TeoriaActivity.class);
                pagina12.putExtra("tema", "13");
                startActivity(pagina12);
                break;
            case R.id.tema13:
                comprobarUnidad(5);
                Intent pagina13 = new Intent(getActivity(), TeoriaActivity.class);
                pagina13.putExtra("tema", "14");
                startActivity(pagina13);
                break;
            case R.id.tema14:
                comprobarUnidad(5);
                Intent pagina14 = new Intent(getActivity(), TeoriaActivity.class);
                pagina14.putExtra("tema", "15");
                startActivity(pagina14);
                break;
            // The first exam reads no unit; numVideo always equals the exam number.
            case R.id.exam1:
                numExamen = "1";
                numVideo = 1;
                abrirActivity("1");
                break;

            case R.id.exam2:
                comprobarUnidad(2);
                numExamen = "2";
                numVideo = 2;
                abrirActivity(numExamen);
                break;

            case R.id.exam3:
                comprobarUnidad(3);
                numExamen = "3";
                numVideo = 3;
                abrirActivity("3");
                break;

            case R.id.exam4:
                comprobarUnidad(4);
                numExamen = "4";
                numVideo = 4;
                // examenSeleccionado is set only for exams 4 and 5.
                examenSeleccionado = true;
                abrirActivity(numExamen);
                break;


            case R.id.exam5:
                comprobarUnidad(5);
                numExamen = "5";
                numVideo = 5;
                examenSeleccionado = true;
                abrirActivity("5");
                break;

            case R.id.cardOnline:
                startActivity(new Intent(getActivity(), TeoriaComunidad.class));
                break;


        }
    }

    private void abrirActivity(String num) {
        Intent paginaE1 = new Intent(getActivity(), ExamActivity.class);
        paginaE1.putExtra("exam", num);
        startActivity(paginaE1);
        // Finishing the host activity means Back from the exam does not return here; getActivity
        // must be non-null, so the fragment has to be attached.
        getActivity().finish();
    }

    /**
     * Set to false here and never changed in the methods above.
     */
    boolean dialogoAbierto = false;
    int numVideo;
    private DatabaseReference databaseReference;


    private boolean examenSeleccionado = false;

    /**
     * Builds a cancelable dialog whose OK shows the rewarded ad and whose No dismisses it. Any
     * exception thrown while building or showing the dialog is replaced by an error Snackbar on
     * the activity's content view.
     */
    private void dialogoVideo() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.advertencia_video);
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mRewardedVideoAd.show();
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            AlertDialog alertdialog = builder.create();
            alertdialog.show();
        } catch (Exception e) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.error, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so one adapter reference is shared by every HomeFragment instance and outlives any
     * one of them.
     */
    private static CustomAdapter adapter;

    private void comprobarUnidad(int num) {
        // Each unit has its own preference file: num 3 reads file "unidad3", key "nombre", with a
        // default of 0.
        SharedPreferences prefs = getActivity().getSharedPreferences("unidad" + num, Context.MODE_PRIVATE);
        Unidad = prefs.getInt("nombre", 0);
    }

    ListView listView;
    ArrayList<DataList> dataModels;

    /**
     * Returns true when there is an active network, even one not yet connected; getContext must be
     * non-null, so it needs an attached fragment.
     */
    public Boolean isOnlineNet() {
        ConnectivityManager conectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return conectivity.getActiveNetworkInfo() != null;

    }

}
