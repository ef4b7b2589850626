/*
 * Opens the player screen, SesionesdeMusica, for a chosen session under Robolectric and checks
 * what it does. The tests cover its picture and track, the loading dialog for streamed tracks,
 * play and pause with the looping seek bar, the background and sleep-timer buttons, back, and
 * release on rotation. open() writes the session number where the screen reads it and then builds
 * the screen. The create listener hands each new MediaPlayer and its shadow to the fields. Every
 * track reports a one-minute length and a half-second preparation, and virtual time moves only
 * through pasan().
 */
package teltezo.classicpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SesionesdeMusicaTest {
    /**
     * Length in ms that every emulated track reports; the seek bar's maximum must equal it.
     */
    private static final int DURACION = 60000;
    /**
     * Preparation delay in ms; an asynchronous prepare ends only once pasan has covered at least
     * this much.
     */
    private static final int PREPARACION = 500;

    private ActivityController<SesionesdeMusica> controller;
    private SesionesdeMusica sesion;
    /**
     * Overwritten by each player the screen creates, so these fields name the most recent one.
     */
    private MediaPlayer player;
    private ShadowMediaPlayer shadowPlayer;

    @Before
    public void setUp() {
        // The device's part: every track lasts a minute and takes half a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURACION, PREPARACION));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = mediaPlayer;
            shadowPlayer = shadow;
        });
    }

    private void open(int numero) {
        // The screen reads its session from quesesiones, so the value must be stored before the
        // build. vuelvesesion 1 matches what the launcher leaves on start.
        lassesiones().edit().putString("quesesiones", String.valueOf(numero)).putString("vuelvesesion", "1").commit();
        controller = Robolectric.buildActivity(SesionesdeMusica.class).setup();
        // shadowPlayer exists only once setup has made the screen create its player, so the
        // invalid-state behaviour is set after the build.
        sesion = controller.get();
        // As on a device, a call in a wrong state puts the player in its error state.
        shadowPlayer.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    }

    private static void pasan(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T vista(int id) {
        return sesion.findViewById(id);
    }

    /**
     * Resource id the view's background drawable was created from, used to tell the pictures and
     * the play and pause icons apart.
     */
    private static int recurso(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static SharedPreferences lassesiones() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lassesiones", Context.MODE_PRIVATE);
    }

    /**
     * Null when the key was never written.
     */
    private static String guardado(String clave) {
        return lassesiones().getString(clave, null);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The same button plays and pauses, so a second call pauses.
     */
    private void play() {
        vista(R.id.playuno).performClick();
    }

    @Test
    public void bundledSessionShowsItsPictureAndPreparesItsTrack() {
        open(2);

        // Bundled session 2 takes its track from a raw resource, and its bar has its maximum
        // before any idling.
        assertEquals(R.drawable.sesion2, recurso(vista(R.id.fotosesion)));
        assertEquals(R.raw.piano2, shadowPlayer.getSourceResId());
        assertEquals(DURACION, ((SeekBar) vista(R.id.seekBar1)).getMax());
        assertEquals(View.VISIBLE, vista(R.id.adView).getVisibility());
    }

    @Test
    public void streamedSessionShowsALoadingDialogUntilTheTrackIsPrepared() {
        open(7);

        assertEquals(R.drawable.sesion7, recurso(vista(R.id.fotosesion)));
        // Streamed session 7 plays from a URL, and a dialog shows while the track loads.
        assertEquals(DataSource.toDataSource("https://www.media-host.example/piano/piano7.mp3"),
                shadowPlayer.getDataSource());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After PREPARACION ms the prepared callback has run, closing the dialog and setting the
        // bar's maximum.
        pasan(PREPARACION);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(DURACION, ((SeekBar) vista(R.id.seekBar1)).getMax());
    }

    @Test
    public void streamThatFailsToLoadClosesTheLoadingDialog() {
        open(9);
        // An I/O error reported while loading also closes the dialog.
        shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playLoopsWithTheSeekBarFollowingAndPauseStopsIt() {
        open(1);
        Button playuno = vista(R.id.playuno);
        SeekBar seekBar = vista(R.id.seekBar1);

        play();
        assertTrue(player.isPlaying());
        assertEquals(sesion.getString(R.string.pause_str1), playuno.getText().toString());
        assertEquals(R.drawable.pause1, recurso(playuno));

        // Past the end of the one-minute track it starts again and the bar goes on following it.
        pasan(DURACION + 2000);
        assertTrue(player.isPlaying());
        // At 62000 ms from the start the track has looped once, so the position is about 2000. The
        // bar must match the position, which the range 0 to 3000 allows.
        assertEquals(player.getCurrentPosition(), seekBar.getProgress());
        assertTrue(seekBar.getProgress() > 0 && seekBar.getProgress() < 3000);

        // The second click pauses. pasan(1000) lets posted updates run before the label, icon and
        // hidden bar are checked.
        play();
        pasan(1000);
        assertFalse(player.isPlaying());
        assertEquals(sesion.getString(R.string.play_str1), playuno.getText().toString());
        assertEquals(R.drawable.play1, recurso(playuno));
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
    }

    @Test
    public void touchingTheSeekBarMovesPlaybackOnlyWhilePlaying() {
        open(1);
        SeekBar seekBar = vista(R.id.seekBar1);
        long ahora = SystemClock.uptimeMillis();
        // One ACTION_DOWN at 0,0. What is checked is whether the progress set just before it,
        // 30000, becomes the playback position.
        MotionEvent toque = MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_DOWN, 0, 0, 0);

        seekBar.setProgress(30000);
        seekBar.dispatchTouchEvent(toque);
        pasan(0);
        // Not playing yet, so the touch leaves the position at 0.
        assertEquals(0, player.getCurrentPosition());

        play();
        seekBar.setProgress(30000);
        seekBar.dispatchTouchEvent(toque);
        pasan(0);
        // While playing, the same touch seeks the player to 30000 ms.
        assertEquals(30000, player.getCurrentPosition());
    }

    @Test
    public void backgroundGoesHomeWhilePlayingAndLeavingPostsANotification() {
        open(3);
        // Before playback the background button starts nothing.
        vista(R.id.comodefondo).performClick();
        assertNull(shadowOf(sesion).getNextStartedActivity());

        play();
        vista(R.id.comodefondo).performClick();
        assertTrue(shadowOf(sesion).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Pausing the screen keeps the music going and posts a notification. Its title ends with
        // the session number, and its content intent reopens this screen.
        controller.pause();
        assertTrue(player.isPlaying());
        NotificationManager manager = (NotificationManager) sesion.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(sesion.getString(R.string.escuchando) + " 3",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(SesionesdeMusica.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sleepTimerCountsDownThenStopsTheMusicAndCloses() {
        open(1);
        Button sleepmode = vista(R.id.sleepmode);
        play();
        sleepmode.performClick();
        PopupWindow popup = popup();
        // The sleep popup must be attached to the screen's window token.
        assertEquals(sesion.getWindow().getDecorView().getWindowToken(),
                ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).token);
        ((EditText) popup.getContentView().findViewById(R.id.edittextminutos)).setText("2");
        popup.getContentView().findViewById(R.id.buttonok).performClick();
        assertFalse(popup.isShowing());

        pasan(5000);
        // Two minutes are 120 s, so 5 s later the label reads 115 s as 00:01:55, on the sleep
        // icon.
        assertEquals("00:01:55", sleepmode.getText().toString());
        assertEquals(R.drawable.botonsleep, recurso(sleepmode));

        // When the two minutes run out, the player stops, the screen finishes and vuelvesesion
        // becomes 2, as it does on back.
        pasan(2 * 60000);
        assertFalse(player.isPlaying());
        assertTrue(sesion.isFinishing());
        assertEquals("2", guardado("vuelvesesion"));
    }

    @Test
    public void sleepTimerNeedsPlaybackAndMinutesAndCanBeCancelled() {
        open(1);
        // Without playback the sleep button shows no popup.
        vista(R.id.sleepmode).performClick();
        assertNull(popup());

        play();
        vista(R.id.sleepmode).performClick();
        PopupWindow popup = popup();
        // OK with the minutes field left empty keeps the popup open, and the button keeps its
        // dormir label.
        popup.getContentView().findViewById(R.id.buttonok).performClick();
        assertTrue(popup.isShowing());
        assertEquals(sesion.getString(R.string.dormir), ((Button) vista(R.id.sleepmode)).getText().toString());

        popup.getContentView().findViewById(R.id.buttoncancel).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void backStopsTheMusicAndStoresTheReturn() {
        open(1);
        play();
        // Back stops playback, finishes the screen and stores vuelvesesion 2, while quesesiones
        // stays at 1.
        sesion.onBackPressed();

        assertFalse(player.isPlaying());
        assertTrue(sesion.isFinishing());
        assertEquals("2", guardado("vuelvesesion"));
        assertEquals("1", guardado("quesesiones"));
        pasan(1000);
        // A second later the player is in the stopped state, not released.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowPlayer.getState());
    }

    @Test
    public void rotationReleasesThePlayerOfTheClosedScreen() {
        open(1);
        play();
        // Kept before recreate, since the listener will replace shadowPlayer with the new screen's
        // player.
        ShadowMediaPlayer anterior = shadowPlayer;
        controller.recreate();
        // Two seconds on, the closed screen's player must be in END, the state a released player
        // is in.
        pasan(2000);
        assertEquals(ShadowMediaPlayer.State.END, anterior.getState());
    }
}
