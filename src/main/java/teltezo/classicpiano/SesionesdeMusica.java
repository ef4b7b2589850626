/*
 * Plays one of twelve numbered piano sessions, picked by a number stored in shared preferences,
 * and shows that session's picture behind a play/pause button and seek bar. Sessions 1 to 3 load
 * from bundled raw resources, and the others stream from a remote address behind a loading dialog.
 * A handler refreshes the seek bar once a second while audio plays. An optional sleep countdown
 * closes the screen when it runs out. Every exit path records the return flag, stops playback and
 * clears views through libmem. While audio plays in the background, a notification leads back to
 * this screen.
 */
package teltezo.classicpiano;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.concurrent.TimeUnit;

public class SesionesdeMusica extends Activity {
    private SeekBar seekBar;
    private Button playuno;
    Button comodefondo;
    Button sleepmode;
    private MediaPlayer mediaPlayer;
    /**
     * Progress value the seek bar is reset to when the updater finds playback stopped.
     */
    int posicion=0;
    /**
     * Handler on the main thread that drives the once-a-second seek bar refresh; libmem removes
     * all its pending callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Session number from 1 to 12 that selects both the picture in cargaimgs and the audio source
     * in cargamusica.
     */
    int quesesion;
    SharedPreferences Datossesion;
    /**
     * Flag saved back to preferences; it is read with a default of 1, and every exit path writes 2
     * before saving.
     */
    int vuelvedesesion;
    ProgressDialog dialog;
    RelativeLayout fotosesion;
    private AdView mAdView;
    /**
     * Static, so the last sleep duration in milliseconds stays shared across instances of this
     * activity.
     */
    public static long tiempoapagar;
    LinearLayout linearbanner;
    LinearLayout linearbotones;
    LinearLayout linearseekbarybackground;
    RelativeLayout relativegeneral;
    private static final String FORMAT = "%02d:%02d:%02d";
    CountDownTimer startcountdown;
    private static final String NOTIFICATION_CHANNEL_ID = "my_notification_channel";
    NotificationManagerCompat notificationManager;
    Intent notificacionIntent;
    PendingIntent pendingIntent;
    int icononotificacion;
    String titulonotificacion;
    String textonotificacion;
    private static final int NOTIFICATION_ID = 1;
    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sesionesmusica);

        fotosesion = findViewById(R.id.fotosesion);
        relativegeneral = findViewById(R.id.relativegeneral);
        linearbotones= findViewById(R.id.linearbotones);
        linearseekbarybackground= findViewById(R.id.linearseekbarybackground);
        linearbanner= findViewById(R.id.linearbanner);
        playuno = findViewById(R.id.playuno);
        comodefondo = findViewById(R.id.comodefondo);
        sleepmode = findViewById(R.id.sleepmode);
        seekBar = findViewById(R.id.seekBar1);

        Datossesion = getSharedPreferences("lassesiones", Context.MODE_PRIVATE);
        // Both values are stored as strings, so a missing key falls back to "1" and then goes
        // through Integer.parseInt.
        String quesesiones = Datossesion.getString("quesesiones","1");
        String vuelvesesiones = Datossesion.getString("vuelvesesion","1");

        quesesion = Integer.parseInt(quesesiones);
        vuelvedesesion = Integer.parseInt(vuelvesesiones);

        fotosesion.setVisibility(View.VISIBLE);
        linearseekbarybackground.setVisibility(View.VISIBLE);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The picture depends on quesesion, so it is loaded only after the preference has been
        // parsed.
        cargaimgs();
        seekBar.setVisibility(View.VISIBLE);
        // initViews builds the MediaPlayer, so the other handlers that call mediaPlayer methods
        // rely on this having run.
        initViews();
    }


    /**
     * A session number outside 1 to 12 matches no branch and leaves the background cleared to
     * null.
     */
    public void cargaimgs(){
        fotosesion.setBackground(null);
        if(quesesion ==1){
            fotosesion.setBackgroundResource(R.drawable.sesion1);
        }
        if(quesesion ==2){
            fotosesion.setBackgroundResource(R.drawable.sesion2);
        }
        if(quesesion ==3){
            fotosesion.setBackgroundResource(R.drawable.sesion3);
        }
        if(quesesion ==4){
            fotosesion.setBackgroundResource(R.drawable.sesion4);
        }
        if(quesesion ==5){
            fotosesion.setBackgroundResource(R.drawable.sesion5);
        }
        if(quesesion ==6){
            fotosesion.setBackgroundResource(R.drawable.sesion6);
        }
        if(quesesion ==7){
            fotosesion.setBackgroundResource(R.drawable.sesion7);
        }
        if(quesesion ==8){
            fotosesion.setBackgroundResource(R.drawable.sesion8);
        }
        if(quesesion ==9){
            fotosesion.setBackgroundResource(R.drawable.sesion9);
        }
        if(quesesion ==10){
            fotosesion.setBackgroundResource(R.drawable.sesion10);
        }
        if(quesesion ==11){
            fotosesion.setBackgroundResource(R.drawable.sesion11);
        }
        if(quesesion ==12){
            fotosesion.setBackgroundResource(R.drawable.sesion12);
        }
    }

    /**
     * Sends the user to the home screen only while audio plays; the activity is not finished, so
     * playback continues and onPause posts the return notification.
     */
    public void comodefondo(View view){
        if(mediaPlayer.isPlaying()){
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    /**
     * Opens the timer popup only while audio plays, so a paused session cannot start a countdown.
     */
    public void sleepmode(View view){
        if(mediaPlayer.isPlaying()){
            LayoutInflater layoutInflater=(LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView=layoutInflater.inflate(R.layout.temporizador,null);

            final PopupWindow popupWindow = new PopupWindow(customView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

            final EditText edittextminutos=customView.findViewById(R.id.edittextminutos);
            Button okButton = customView.findViewById(R.id.buttonok);
            Button cancelButton = customView.findViewById(R.id.buttoncancel);

            edittextminutos.setText("");

            // A focusable popup lets the EditText take keyboard input and lets outside touches
            // close it.
            popupWindow.setFocusable(true);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String revisavacio = edittextminutos.getText().toString();
                    // Empty input does nothing and leaves the popup open so the user can type a
                    // value.
                    if(revisavacio.length()== 0 || revisavacio.equals("")){
                    }else{
                        // Minutes become milliseconds; for example, 90 gives 90 × 60000 =
                        // 5,400,000 ms.
                        tiempoapagar= Long.parseLong(edittextminutos.getText().toString()) * 60000;
                        startcountdown = new CountDownTimer(tiempoapagar, 1000) {
                            public void onTick(long millisUntilFinished) {
                                // Splits the remaining time into h:m:s; for 5,400,000 ms, hours =
                                // 1, minutes = 90 − 60 = 30, seconds = 5400 − 5400 = 0, shown as
                                // 01:30:00.
                                sleepmode.setText(String.format(FORMAT,
                                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                            }
                            public void onFinish() {
                                finalizarApp();
                            }
                        }.start();
                        sleepmode.setBackground(null);
                        sleepmode.setBackgroundResource(R.drawable.botonsleep);
                        // Once a countdown runs, the button can no longer be clicked, so this path
                        // starts at most one timer per screen.
                        sleepmode.setClickable(false);

                        popupWindow.dismiss();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            popupWindow.showAtLocation(relativegeneral,Gravity.CENTER,0,0);
        }
       }

       /**
        * Only acts if audio is still playing when the countdown ends; otherwise the screen stays
        * open.
        */
       public void finalizarApp(){
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            vuelvedesesion= 2;
            guardasesion();
            libmem();
            finish();
        }
       }



    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        playuno= findViewById(R.id.playuno);
        playuno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick();
            }
        });
        cargamusica();
        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                seekChange(v);
                // Returning false lets the SeekBar still handle the touch itself and move its
                // thumb.
                return false;
            }
        });

    }

    /**
     * Reschedules itself one second later as long as audio plays. Looping keeps isPlaying true
     * across repeats, so the chain only ends on pause, stop, or when libmem removes the callbacks.
     */
    public void startPlayProgressUpdater() {
        seekBar.setProgress(mediaPlayer.getCurrentPosition());

        if (mediaPlayer.isPlaying()) {
            seekBar.setVisibility(View.VISIBLE);
            Runnable nextUpdate = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            handler.postDelayed(nextUpdate, 1000);
        }else {
            // Reached when playback has stopped or paused; it hides the bar and puts the button
            // back in its play state.
            seekBar.setVisibility(View.INVISIBLE);
            mediaPlayer.pause();
            playuno.setText(getString(R.string.play_str1));
            playuno.setBackground(getResources().getDrawable(R.drawable.play1));
            seekBar.setProgress(posicion);
        }
    }

    /**
     * Seeking is ignored unless audio is playing, and it uses the bar's current progress in
     * milliseconds, because the max is the track duration.
     */
    private void seekChange(View v){
        if(mediaPlayer.isPlaying()){
            SeekBar sb = (SeekBar)v;
            mediaPlayer.seekTo(sb.getProgress());
        }
    }

    /**
     * The play/pause state is read from the button's text: text equal to the play string means the
     * next press starts playback.
     */
    private void buttonClick(){
        if(getString(R.string.play_str1).equals(playuno.getText().toString())){
            playuno.setText(getString(R.string.pause_str1));
            playuno.setBackground(getResources().getDrawable(R.drawable.pause1));
            try{
                mediaPlayer.setLooping(true);
                // For a streamed session, start can be called before prepareAsync finishes; the
                // resulting IllegalStateException is caught and answered with pause.
                mediaPlayer.start();
                startPlayProgressUpdater();
            }catch(IllegalStateException ise){
                mediaPlayer.pause();
            }
        }else{
            playuno.setText(getString(R.string.play_str1));
            mediaPlayer.pause();
        }
    }


    /**
     * clear() wipes every key in this preferences file, so only these two survive. commit writes
     * synchronously, so the values are stored before finish() returns to the caller.
     */
    public void guardasesion(){
        String seguardasesion = String.valueOf(quesesion);
        String seguardavuelve = String.valueOf(vuelvedesesion);

        SharedPreferences.Editor editor = Datossesion.edit();
        editor.clear();
        editor.putString("quesesiones", seguardasesion);
        editor.putString("vuelvesesion", seguardavuelve);
        editor.commit();
    }

    @Override
    public void onBackPressed(){
        // Marks the return before saving, so the value 2 is what gets persisted.
        vuelvedesesion= 2;
        guardasesion();
        libmem();
        finish();
    }

    /**
     * Stops playback, the seek bar updater and any sleep countdown, and clears backgrounds and
     * text before the activity finishes.
     */
    public void libmem(){
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Passing null removes every pending runnable, which ends the seek bar update chain.
        handler.removeCallbacksAndMessages(null);
        if(startcountdown != null){
            startcountdown.cancel();
        }
        fotosesion.setBackground(null);
        seekBar.setVisibility(View.INVISIBLE);
        playuno.setVisibility(View.INVISIBLE);
        linearbotones.setBackground(null);
        comodefondo.setBackground(null);
        playuno.setBackground(null);
        sleepmode.setBackground(null);
        sleepmode.setText("");
    }

    /**
     * libmem may already have run from onBackPressed or finalizarApp; its stop is guarded by
     * isPlaying, so calling it again is harmless, and release then frees the player.
     */
    @Override
    public void onDestroy(){
        libmem();
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the seek bar refresh when the user returns while audio is still playing.
        if(mediaPlayer.isPlaying()){
            startPlayProgressUpdater();
        }
    }

    /**
     * Called right after prepareAsync. Prepare callbacks arrive through the main thread's looper
     * after this code returns, so registering the listeners here still catches them.
     */
    public void cargandomusicadesdeurl(){
        dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.loading));  // Titulo
        dialog.setMessage(getString(R.string.esperar));
        // The dialog cannot be dismissed by the user, so it stays until onPrepared or onError runs.
        dialog.setCancelable(false); // Si puede o no cancelarse apretando botón de volver
        // Centers the dialog window on screen.
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                dialog.dismiss();
                // The stream's duration is only known once preparation completes, so the seek bar
                // range is set here rather than in cargamusica.
                seekBar.setMax(mediaPlayer.getDuration());
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                dialog.dismiss();
                // Returning true marks the error as handled, so the completion listener is not
                // called afterwards; the dialog is still closed so the screen is not blocked.
                return true;
            }
        });
    }


    // Sesiones 1-3 vienen en la app; el resto se reproduce por streaming
    public void cargamusica(){
        // A plain player is created first so the streamed branches have one to configure. The
        // bundled branches release it and replace it with one from MediaPlayer.create, which is
        // already prepared, so its duration is available at once.
        mediaPlayer = new MediaPlayer();
        try{
            // A session number outside 1 to 12 leaves an idle, unprepared player, and every
            // branch's failure is only printed.
            if (quesesion ==1) {
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, R.raw.piano1);
                seekBar.setMax(mediaPlayer.getDuration());
            }
            if (quesesion ==2) {
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, R.raw.piano2);
                seekBar.setMax(mediaPlayer.getDuration());
            }
            if (quesesion ==3) {
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, R.raw.piano3);
                seekBar.setMax(mediaPlayer.getDuration());
            }
            if (quesesion ==4) {
                mediaPlayer.setDataSource("https://www.media-host.example/piano/piano4.mp3");
                // Preparation runs in the background; the player cannot start until onPrepared
                // fires.
                mediaPlayer.prepareAsync();
                cargandomusicadesdeurl();
            }
            if (quesesion ==5) {
                mediaPlayer.setDataSource("https://www.media-host.example/piano/piano5.mp3");
                mediaPlayer.prepareAsync();
                cargandomusicadesdeurl();
            }
            if (quesesion ==6) {
                mediaPlayer.setDataSource("https://www.media-host.example/piano/piano6.mp3");
                mediaPlayer.prepareAsync();
                cargandomusicadesdeurl();
            }
            if (quesesion ==7) {
                mediaPlayer.setDataSource("https://www.media-host.example/piano/piano7.mp3");
                mediaPlayer.prepareAsync();
                cargandomusicadesdeurl();
            }
            if (quesesion ==8) {
                mediaPlayer.setDataSource("https://www.media-host.example/piano/piano8.mp3");
                mediaPlayer.prepareAsync();
                cargandomusicadesdeurl();
            }
            if (quesesion ==9) {
                mediaPlayer.setDataSource("https://www.media-host.example/piano/piano9.mp3");
                mediaPlayer.prepareAsync();
                cargandomusicadesdeurl();
            }
            if (quesesion ==10) {
                mediaPlayer.setDataSource("https://www.media-host.example/piano/piano10.mp3");
                mediaPlayer.prepareAsync();
                cargandomusicadesdeurl();
            }
            if (quesesion ==11) {
                mediaPlayer.setDataSource("https://www.media-host.example/piano/piano11.mp3");
                mediaPlayer.prepareAsync();
                cargandomusicadesdeurl();
            }
            if (quesesion ==12) {
                mediaPlayer.setDataSource("https://www.media-host.example/piano/piano12.mp3");
                mediaPlayer.prepareAsync();
                cargandomusicadesdeurl();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(mediaPlayer.isPlaying()){
            notificacion();
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 on; creating a channel with an existing ID
        // does not add a duplicate, so calling this on each pause is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Channel description");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void notificacion(){
        createNotificationChannel();

        icononotificacion = R.drawable.icopiano;
        // The title shows the session number after the listening text.
        titulonotificacion = getString(R.string.escuchando)+" "+quesesion;
        textonotificacion = getString(R.string.volveryparar);
        notificacionIntent = new Intent(this, SesionesdeMusica.class);
        // CLEAR_TOP with SINGLE_TOP brings back the running instance instead of stacking a new
        // copy of this screen.
        notificacionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the current time cast to int, so each notification gets its
        // own PendingIntent.
        pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),notificacionIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(icononotificacion)
                .setContentTitle(titulonotificacion)
                .setContentText(textonotificacion)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        notificationManager = NotificationManagerCompat.from(this);
        // A fixed ID means each new notification replaces the previous one instead of adding
        // another.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

}
