/*
 * Tests PackPolicy.reason, which takes the battery level, the charging flag, the thermal status,
 * the current wait reason, the player's go-on choice and a last number, and returns why packing
 * should wait, or null to go on.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Test;

public class PackPolicyTest {
    @Test
    public void heatWaitsUntilCooledUnlessTheyGoOn() {
        // A heat wait starts only at severe; moderate alone starts none.
        assertNull(PackPolicy.reason(80, false, PowerManager.THERMAL_STATUS_MODERATE, null, false, 0));
        assertEquals("thermal", PackPolicy.reason(80, false, PowerManager.THERMAL_STATUS_SEVERE, null, false, 0));
        // Once waiting, moderate still holds; light ends it.
        assertEquals("thermal", PackPolicy.reason(80, false, PowerManager.THERMAL_STATUS_MODERATE, "thermal", false, 60_000));
        assertNull(PackPolicy.reason(80, false, PowerManager.THERMAL_STATUS_LIGHT, "thermal", false, 60_000));
        // Go on lifts the wait until the phone is critical.
        assertNull(PackPolicy.reason(80, false, PowerManager.THERMAL_STATUS_SEVERE, "thermal", true, 0));
        // Go on holds through severe but not through critical, and only a thermal wait can be
        // overridden, never a battery one.
        assertEquals("thermal", PackPolicy.reason(80, false, PowerManager.THERMAL_STATUS_CRITICAL, "thermal", true, 0));
        assertTrue(PackPolicy.canOverride("thermal", PowerManager.THERMAL_STATUS_SEVERE));
        assertFalse(PackPolicy.canOverride("battery", PowerManager.THERMAL_STATUS_NONE));
    }

    @Test
    public void aLowBatteryWaitsForTheChargerOrSomeCharge() {
        // At 19% off the charger packing waits even with go on set, and plugging in lifts the
        // wait; a wait already begun holds at 22% and ends by 25%, while 22% alone starts none.
        assertEquals("battery", PackPolicy.reason(19, false, 0, null, true, 0));
        assertNull(PackPolicy.reason(19, true, 0, null, false, 0));
        assertNull(PackPolicy.reason(22, false, 0, null, false, 0));
        assertEquals("battery", PackPolicy.reason(22, false, 0, "battery", false, 0));
        assertNull(PackPolicy.reason(25, false, 0, "battery", false, 0));
    }
}
