/*
 * Runs the main menu of twelve music sessions, with a banner ad, an interstitial ad and a
 * recurring rating prompt. Each session button stores the chosen number in the "lassesiones"
 * preferences and then either shows the interstitial or opens SesionesdeMusica at once. The
 * interstitial path opens the session only when the ad is dismissed or fails to show, and a
 * 60-second timer then re-arms and reloads the ad. On resume, a stored return flag of 2 counts one
 * finished session, and every fifth counted return shows a prompt whose kind depends on the stored
 * rating state in the "votar" preferences.
 */
package teltezo.classicpiano;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Shared state lives both in fields and in two preference files, and guardasesion and guardarvoto
 * must be called after changing the fields so the stored copies match.
 */
public class Principal extends Activity {


    /**
     * The twelve session buttons, looked up once in onCreate and blanked in liberarmemoria.
     */
    Button sesion1, sesion2, sesion3, sesion4, sesion5, sesion6, sesion7, sesion8, sesion9, sesion10, sesion11, sesion12;
    /**
     * nuevointersti delays re-arming the interstitial after a dismissal, and liberarmemoria
     * cancels it so its onFinish never reloads an ad after this activity has finished.
     */
    CountDownTimer startcountdown, nuevointersti;
    LinearLayout linearbanner;
    private AdView mAdView;
    private InterstitialAd interstitialAd;
    /**
     * Datossesion holds the chosen session and return flag, and Datovotar holds the rating state
     * and the return counter, with every value saved as a decimal string.
     */
    SharedPreferences Datossesion, Datovotar;
    /**
     * sesion is 0 for none or 1 to 12, vuelvedesesion is 1 or 2 for a pending return, visto is 1
     * when an interstitial may show and 2 after one showed, havotado is 1 before and 2 after the
     * rate button, and salevotar counts returns from 1 up to 6.
     */
    int sesion, vuelvedesesion, visto, havotado, salevotar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.principal);

        sesion1 = findViewById(R.id.sesion1);
        sesion2 = findViewById(R.id.sesion2);
        sesion3 = findViewById(R.id.sesion3);
        sesion4 = findViewById(R.id.sesion4);
        sesion5 = findViewById(R.id.sesion5);
        sesion6 = findViewById(R.id.sesion6);
        sesion7 = findViewById(R.id.sesion7);
        sesion8 = findViewById(R.id.sesion8);
        sesion9 = findViewById(R.id.sesion9);
        sesion10 = findViewById(R.id.sesion10);
        sesion11 = findViewById(R.id.sesion11);
        sesion12 = findViewById(R.id.sesion12);

        linearbanner = findViewById(R.id.linearbanner);


        // The empty completion listener means ad loading below does not wait for initialization to
        // finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        cargarintersticial();
        // The first tap after launch may show an interstitial.
        visto =1;

        // The values loaded here are overwritten at once, so only the reset and save below take
        // effect.
        sharedsesiones();
        sesion=0;
        vuelvedesesion = 1;
        // onResume runs right after onCreate, so clearing a left-over return flag of 2 keeps a
        // launch from being counted as a return from a session.
        guardasesion();

        Datovotar = getSharedPreferences("votar", Context.MODE_PRIVATE);
        // Both values default to "1", which means not rated yet and a fresh counter on first run.
        String voto = Datovotar.getString("voto", "1");
        String salelodevotar = Datovotar.getString("salelodevotar", "1");
        havotado= Integer.parseInt(voto);
        salevotar = Integer.parseInt(salelodevotar);

    }


    /**
     * The ad loads asynchronously, so interstitialAd stays null until onAdLoaded runs, and a tap
     * before that opens the session without an ad.
     */
    public void cargarintersticial()
    {
        AdRequest adIRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adIRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                Log.i(TAG, "onAdLoaded");
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The shown ad cannot be shown again, so it is dropped before the session
                        // opens.
                        interstitialAd = null;
                        Log.d("TAG", "The ad was dismissed.");
                        versesion() ;

                        // For the next 60 seconds visto stays 2, so every tap in that time opens
                        // its session directly; onFinish sets it back to 1 and loads a new ad.
                        nuevointersti = new CountDownTimer(60000,1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                visto=1;
                                cargarintersticial();
                            }
                        };nuevointersti.start();



                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        interstitialAd = null;
                        Log.d("TAG", "The ad failed to show.");
                        // Handled as a dismissal: the session opens and the timer reloads the ad.
                        onAdDismissedFullScreenContent();
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("TAG", "The ad was shown.");
                    }
                });

            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i(TAG, loadAdError.getMessage());
                // No retry is scheduled here, so until a later cargarintersticial call succeeds
                // every tap opens its session without an ad.
                interstitialAd = null;
            }

        });
    }


    public void sharedsesiones (){
        Datossesion = getSharedPreferences("lassesiones", Context.MODE_PRIVATE);
        String quesesiones = Datossesion.getString("quesesiones", "1");

        String ultimavuelta = Datossesion.getString("vuelvesesion", "1");
        sesion = Integer.parseInt(quesesiones);

        vuelvedesesion = Integer.parseInt(ultimavuelta);

    }

    /**
     * Chooses how the session opens: if visto is 1 and an ad is loaded, it shows the ad and the
     * session opens from the dismissal callback; if visto is 2 or no ad is ready, the session
     * opens immediately.
     */
    public void displayInterstitial()
    {
        if (visto ==1) {
            if (interstitialAd != null) {
                interstitialAd.show(this);
                visto=2;
            } else {
                versesion();
            }
        }
        else
        {
            versesion();
        }
    }


    /**
     * clear() removes every key in "lassesiones" before both values are written, and commit()
     * writes them synchronously, so the stored state is complete before a new activity is
     * launched.
     */
    public void guardasesion ()
    {
        String gsesion= String.valueOf(sesion);
        String gvuelvedesesion= String.valueOf(vuelvedesesion);

        SharedPreferences.Editor editor = Datossesion.edit();
        editor.clear();
        editor.putString("quesesiones", gsesion);
        editor.putString("vuelvesesion", gvuelvedesesion);
        editor.commit();
    }

    public void versesion1 (View view){
        sesion=1;
        guardasesion();
        displayInterstitial();
    }
    public void versesion2 (View view){
        sesion=2;
        guardasesion();
        displayInterstitial();
    }
    public void versesion3 (View view){
        sesion=3;
        guardasesion();
        displayInterstitial();
    }
    /**
     * Sessions 4 to 12 first check for an active network, and sessions 1 to 3 skip that check.
     */
    public void versesion4 (View view){
        sesion=4;
        guardasesion();
        isNetworkConnected() ;
    }
    public void versesion5 (View view){
        sesion=5;
        guardasesion();
        isNetworkConnected() ;
    }
    public void versesion6 (View view){
        sesion=6;
        guardasesion();
        isNetworkConnected() ;
    }
    public void versesion7 (View view){
        sesion=7;
        guardasesion();
        isNetworkConnected() ;
    }
    public void versesion8 (View view){
        sesion=8;
        guardasesion();
        isNetworkConnected() ;
    }
    public void versesion9 (View view){
        sesion=9;
        guardasesion();
        isNetworkConnected() ;
    }
    public void versesion10 (View view){
        sesion=10;
        guardasesion();
        isNetworkConnected() ;
    }
    public void versesion11 (View view){
        sesion=11;
        guardasesion();
        isNetworkConnected() ;
    }
    public void versesion12 (View view){
        sesion=12;
        guardasesion();
        isNetworkConnected() ;
    }

    /**
     * A null active network shows the activarinternet toast and opens nothing, but the session
     * number was already saved by the caller. Any non-null network goes on to displayInterstitial
     * and returns true.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.activarinternet), Toast.LENGTH_LONG).show();
            return false;
        } else {
            displayInterstitial();
        }
        return  true ;
    }



    /**
     * Starts SesionesdeMusica with no extras, so the chosen session reaches it only through the
     * "quesesiones" preference saved just before.
     */
    public void  versesion()
    {

        Intent abresesion=new Intent(Principal.this,SesionesdeMusica.class);
        startActivity(abresesion);



    }

    @Override
    public void onResume() {
        super.onResume();
        // The return flag is reloaded from preferences, so any value written there while this
        // activity was paused is seen here.
        sharedsesiones();
        if (vuelvedesesion == 2) {






            // Worked example: with the default salevotar of 1, the fifth counted return raises it
            // to 6, a prompt shows and the counter resets to 1, so a prompt appears on every fifth
            // counted return.
            salevotar= salevotar+1;
            if (salevotar==6)
            {
                // havotado 1 asks for a rating, and havotado 2 promotes other apps instead; any
                // other value shows nothing but still resets the counter.
                if (havotado==1)
                {
                    saleparavotar();

                }
                if (havotado ==2)
                {

                    saleparamasapps();

                }

                salevotar=1;


            }
            // Saves both the counter and the rating state so the five-return cycle survives
            // restarts.
            guardarvoto ();
            // The return is stored as counted, so a later resume without a session doesn't count.
            vuelvedesesion = 1;
            guardasesion();
        }
    }






    /**
     * Reuses the temporizador layout with its minutes field hidden and new title and button texts,
     * shown full screen over linearbanner, which is used only as the anchor for the window.
     */
    public void saleparavotar() {
        LayoutInflater inflater =

                (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.temporizador, null);



        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        EditText edittextminutos = popupView.findViewById(R.id.edittextminutos);

        TextView titulo = popupView.findViewById(R.id.titulo);
        TextView subtitulo = popupView.findViewById(R.id.subtitulo);
        Button botonsi = popupView.findViewById(R.id.buttonok);
        Button botonno = popupView.findViewById(R.id.buttoncancel);

        titulo.setText(R.string.votar);
        subtitulo.setText(R.string.paravotar);

        botonsi.setText(R.string.si);
        botonno.setText(R.string.no);

        edittextminutos.setVisibility(View.GONE);

        botonsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent voto = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=teltezo.classicpiano"));
                startActivity(voto);
                // Tapping yes opens the store listing and stores havotado 2, so later prompts
                // promote other apps instead of asking for a rating again.
                havotado=2;
                guardarvoto ();
            }
        });
        botonno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupWindow.dismiss();

            }
        });

        popupWindow.showAtLocation(linearbanner, Gravity.CENTER, 0, 0);


    }

    /**
     * Builds the same popup as saleparavotar with other texts, and its yes button opens the
     * developer page without changing havotado, so this prompt repeats every fifth counted return.
     */
    public void saleparamasapps() {
        LayoutInflater inflater =

                (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.temporizador, null);



        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        EditText edittextminutos = popupView.findViewById(R.id.edittextminutos);

        TextView titulo = popupView.findViewById(R.id.titulo);
        TextView subtitulo = popupView.findViewById(R.id.subtitulo);
        Button botonsi = popupView.findViewById(R.id.buttonok);
        Button botonno = popupView.findViewById(R.id.buttoncancel);

        titulo.setText(R.string.masapps);
        subtitulo.setText(R.string.paramasapps);

        botonsi.setText(R.string.si);
        botonno.setText(R.string.no);

        edittextminutos.setVisibility(View.GONE);

        botonsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent masapps = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
                startActivity(masapps);

            }
        });
        botonno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupWindow.dismiss();

            }
        });

        popupWindow.showAtLocation(linearbanner, Gravity.CENTER, 0, 0);


    }


    /**
     * Like guardasesion, it clears the "votar" file and rewrites both keys synchronously, so the
     * keys must be written together.
     */
    public void guardarvoto ()
    {
        String gvoto = String.valueOf(havotado);
        String gsalevotar = String.valueOf(salevotar);

        SharedPreferences.Editor editor = Datovotar.edit();
        editor.clear();
        editor.putString("voto", gvoto);
        editor.putString("salelodevotar", gsalevotar);
        editor.commit();
    }


    /**
     * Goes to the home screen with a new-task intent and finishes this activity instead of
     * returning to any earlier screen.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();


        liberarmemoria();

    }


    /**
     * Cancelling the timer keeps onFinish from reloading an ad after this activity has finished.
     * Blanking the text and backgrounds lets the button drawables go before the activity is
     * destroyed.
     */
    public void liberarmemoria() {
        if (startcountdown!=null) {
            startcountdown.cancel();
        }
        if (nuevointersti!=null) {
            nuevointersti.cancel();
        }
        sesion1.setText("");
        sesion1.setBackground(null);
        sesion2.setText("");
        sesion2.setBackground(null);
        sesion3.setText("");
        sesion3.setBackground(null);
        sesion4.setText("");
        sesion4.setBackground(null);
        sesion5.setText("");
        sesion5.setBackground(null);
        sesion6.setText("");
        sesion6.setBackground(null);
        sesion7.setText("");
        sesion7.setBackground(null);
        sesion8.setText("");
        sesion8.setBackground(null);
        sesion9.setText("");
        sesion9.setBackground(null);
        sesion10.setText("");
        sesion10.setBackground(null);
        sesion11.setText("");
        sesion11.setBackground(null);
        sesion12.setText("");
        sesion12.setBackground(null);


    }

}
