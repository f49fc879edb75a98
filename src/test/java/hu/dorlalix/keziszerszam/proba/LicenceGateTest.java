/*
 * Checks that, without an active licence, the app opens at the activation gate. A malformed code
 * is rejected on the device without contacting the server. A well-formed code is sent to a local
 * LicenceServer, whose refusal is shown. During that request the button is disabled, and the
 * request runs on a thread named "ge-license".
 */
package hu.dorlalix.keziszerszam.proba;

import android.widget.EditText;

import hu.dorlalix.standin.DeviceKeyStore;
import hu.dorlalix.standin.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    @Test
    public void startsAtTheGateAndTheServerRefusesTheCode() throws Exception {
        // The device key store is installed before the activity is built, because setup already
        // reads the licence state.
        DeviceKeyStore.install();
        try (LicenceServer server = new LicenceServer(18443)) {
            Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
            assertTrue(screen.shows("Alkalmazás aktiválása"));
            assertFalse(screen.shows("Munka alapadatai"));
            EditText code = screen.all(EditText.class).get(0);

            // A code too short to be valid gets the check message, and the server counts 0
            // activations.
            code.setText("1234-5678");
            screen.click("Aktiválás");
            assertTrue(screen.shows("Ellenőrizd az aktiválókódot."));
            assertEquals(0, server.activations);

            // Spaces, dashes and mixed letter case are accepted in a code of the right shape.
            code.setText("0123 4567-89ab-CDEF-0123-4567-89ab-cdef");
            screen.click("Aktiválás");
            assertFalse(screen.button("Aktiválás").isEnabled());
            // Joining the licence thread, then idling, delivers the server's answer to the UI.
            for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("ge-license")) thread.join();
            Screen.idle();
            assertTrue(screen.texts().toString(), screen.shows("Ez a kód ehhez az alkalmazáshoz nem használható."));
            assertTrue(screen.button("Aktiválás").isEnabled());
            assertEquals(1, server.activations);
            // A refused code leaves the licence inactive.
            assertFalse(screen.activity.license.isActive());
        }
    }
}
