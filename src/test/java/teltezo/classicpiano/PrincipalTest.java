/*
 * Drives the launcher screen, Principal, under Robolectric. It checks how the screen treats the
 * stored preferences, the twelve session buttons, the ad that stands before a player screen, the
 * rating and more-apps prompts, and the back key. Each test calls start() first. Virtual time
 * moves only when pasan() idles the main looper, so posted ad callbacks and delayed tasks run at
 * just those points. Opened screens are read through abierta(), which takes one started intent per
 * call.
 */
package teltezo.classicpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    /**
     * Button ids in order, so index i is the button whose label must read Session i+1.
     */
    private static final int[] SESIONES = {R.id.sesion1, R.id.sesion2, R.id.sesion3, R.id.sesion4, R.id.sesion5,
            R.id.sesion6, R.id.sesion7, R.id.sesion8, R.id.sesion9, R.id.sesion10, R.id.sesion11, R.id.sesion12};

    /**
     * Kept so a test can pause and resume the launcher around a visit to a player screen.
     */
    private ActivityController<Principal> controller;
    private Principal principal;

    @Before
    public void setUp() {
        // The device's part for the player screens opened from here: a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * setup() runs create, start and resume, so the launcher is on screen before a test clicks
     * anything.
     */
    private void start() {
        controller = Robolectric.buildActivity(Principal.class).setup();
        principal = controller.get();
    }

    private static SharedPreferences preferencias(String nombre) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, Context.MODE_PRIVATE);
    }

    /**
     * Runs tasks posted to the main looper and any delayed ones that fall due within millis of
     * virtual time. pasan(0) runs only what is already due, such as the ad's load and dismiss
     * callbacks.
     */
    private static void pasan(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each call removes the intent it returns, so a second call yields the next started activity
     * or null. Any assertion made on it therefore uses it up.
     */
    private Intent abierta() {
        return shadowOf(principal).getNextStartedActivity();
    }

    /**
     * If nothing was started, this fails with a NullPointerException rather than an assertion
     * error.
     */
    private void assertPlayerOpened() {
        assertEquals(SesionesdeMusica.class.getName(), abierta().getComponent().getClassName());
    }

    /**
     * Returns the last popup shown in the app, or null if none has been shown. The test at the end
     * shows it keeps returning a dismissed popup until another is shown.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The window that a popup is shown over; a device refuses one with none. */
    private static IBinder sobre(PopupWindow popup) {
        // Once a popup is shown, its root view's layout params are WindowManager.LayoutParams, and
        // they carry the token.
        return ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).token;
    }

    /** Opens session 1, goes back from its player screen and comes back to the launcher. */
    private void returnFromSession() {
        // The first click after start waits for the posted ad, so pasan(0) must run before the
        // player's intent exists.
        principal.findViewById(R.id.sesion1).performClick();
        pasan(0);
        Intent intent = abierta();
        // The launcher is paused while the player screen runs and resumed after that screen goes
        // back. That resume is the return the prompts below are counted on.
        controller.pause();
        // The player is built from the launcher's own intent and leaves with back. Back stores
        // vuelvesesion as 2 before the launcher resumes.
        Robolectric.buildActivity(SesionesdeMusica.class, intent).setup().get().onBackPressed();
        controller.resume();
    }

    @Test
    public void startShowsTwelveSessionsAndResetsTheStoredSession() {
        // Leftover values from an earlier run. start must reset both session keys but read both
        // vote keys into fields as numbers.
        preferencias("lassesiones").edit().putString("quesesiones", "7").putString("vuelvesesion", "2").commit();
        preferencias("votar").edit().putString("voto", "2").putString("salelodevotar", "5").commit();
        start();

        for (int i = 0; i < SESIONES.length; i++) {
            assertEquals("Session " + (i + 1), ((Button) principal.findViewById(SESIONES[i])).getText().toString());
        }
        assertTrue(principal.findViewById(R.id.adView) instanceof AdView);
        assertEquals("0", preferencias("lassesiones").getString("quesesiones", null));
        assertEquals("1", preferencias("lassesiones").getString("vuelvesesion", null));
        assertEquals(2, principal.havotado);
        assertEquals(5, principal.salevotar);
    }

    @Test
    public void bundledSessionOpensAfterTheAdAndAtOnceWithinTheMinute() {
        start();
        principal.findViewById(R.id.sesion2).performClick();
        assertEquals("2", preferencias("lassesiones").getString("quesesiones", null));
        // The click stores the session at once, but the player opens only after the posted ad has
        // loaded, shown and been dismissed, which pasan(0) runs.
        assertNull(abierta());
        pasan(0);
        assertPlayerOpened();

        // Within a minute of the last ad, the screen opens without any idling.
        principal.findViewById(R.id.sesion3).performClick();
        assertPlayerOpened();

        // After 60000 ms the ad is due again, and the click waits for it once more.
        pasan(60000);
        principal.findViewById(R.id.sesion1).performClick();
        assertNull(abierta());
        pasan(0);
        assertPlayerOpened();
    }

    @Test
    public void streamedSessionNeedsTheNetwork() {
        start();
        principal.findViewById(R.id.sesion4).performClick();
        pasan(0);
        assertPlayerOpened();

        ConnectivityManager connectivity = (ConnectivityManager) principal.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, session 12 shows the enable-internet toast and opens nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        principal.findViewById(R.id.sesion12).performClick();
        pasan(0);
        assertEquals(principal.getString(R.string.activarinternet), ShadowToast.getTextOfLatestToast());
        assertNull(abierta());
    }

    @Test
    public void everyFifthReturnAsksForARatingThenForMoreApps() {
        start();
        for (int i = 0; i < 4; i++) {
            returnFromSession();
        }
        // Four returns leave no popup; the fifth shows the rating prompt.
        assertNull(popup());

        returnFromSession();
        PopupWindow rating = popup();
        // The prompt must sit on the launcher's window token.
        assertEquals(principal.getWindow().getDecorView().getWindowToken(), sobre(rating));
        assertEquals(principal.getString(R.string.votar),
                ((TextView) rating.getContentView().findViewById(R.id.titulo)).getText().toString());
        // OK opens the app's store page and stores voto as 2; cancel then dismisses the prompt.
        rating.getContentView().findViewById(R.id.buttonok).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=teltezo.classicpiano", abierta().getDataString());
        assertEquals("2", preferencias("votar").getString("voto", null));
        rating.getContentView().findViewById(R.id.buttoncancel).performClick();
        assertFalse(rating.isShowing());

        for (int i = 0; i < 4; i++) {
            returnFromSession();
        }
        // Returns six to nine show no new popup, so the latest popup is still the dismissed rating
        // prompt. The tenth return shows the more-apps prompt instead.
        assertSame(rating, popup());
        returnFromSession();
        assertEquals(principal.getString(R.string.masapps),
                ((TextView) popup().getContentView().findViewById(R.id.titulo)).getText().toString());
        assertEquals(principal.getWindow().getDecorView().getWindowToken(), sobre(popup()));
    }

    @Test
    public void backGoesHomeAndCancelsTheAdTimer() {
        start();
        principal.findViewById(R.id.sesion1).performClick();
        pasan(0);
        abierta();
        // Back on the launcher starts the home screen, finishes the launcher and empties the
        // button labels.
        principal.onBackPressed();

        assertTrue(abierta().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(principal.isFinishing());
        assertEquals("", ((Button) principal.findViewById(R.id.sesion1)).getText().toString());
        // After a full minute of virtual time visto still reads 2, so nothing the launcher posted
        // has changed it in that time.
        pasan(60000);
        assertEquals(2, principal.visto);
    }
}
