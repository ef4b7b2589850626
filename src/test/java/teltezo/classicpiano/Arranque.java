package teltezo.classicpiano;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does: Robolectric builds the launcher activity, Principal, through
 * onCreate, onStart and onResume, and the run prints the screen. Run it with
 * {@code mvn -q test -Dtest=Arranque}; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arranca() {
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
        System.out.println(principal.getTitle());
        // Same twelve ids as PrincipalTest.SESIONES, in order.
        int[] botones = {R.id.sesion1, R.id.sesion2, R.id.sesion3, R.id.sesion4, R.id.sesion5, R.id.sesion6,
                R.id.sesion7, R.id.sesion8, R.id.sesion9, R.id.sesion10, R.id.sesion11, R.id.sesion12};
        for (int boton : botones) {
            // Each id must be a Button in Principal's layout, or the cast or getText throws.
            System.out.println("[" + ((Button) principal.findViewById(boton)).getText() + "]");
        }
    }
}
