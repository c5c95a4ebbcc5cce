package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** Which pads play, and which one is player 1. */
public class PadOrderTest {

    /** Player slots as the host keeps them: a pad takes the first free one; first moves it to 0. */
    private static final class Slots implements PadOrder.Host {
        final int[] id = {-1, -1, -1, -1};

        private int of(int device) {
            for (int i = 0; i < id.length; i++) if (id[i] == device) return i;
            return -1;
        }

        @Override public int add(PadOrder.Pad pad) {
            int s = of(pad.id);
            if (s < 0 && (s = of(-1)) >= 0) id[s] = pad.id;
            return s;
        }

        @Override public int first(PadOrder.Pad pad) {
            int was = of(pad.id);
            if (was < 0) was = of(-1);
            if (was >= 0) id[was] = id[0];
            id[0] = pad.id;
            return 0;
        }

        @Override public int player(int device) {
            return of(device);
        }
    }

    private static PadOrder.Pad pad(int id, String descriptor, boolean external) {
        return new PadOrder.Pad(id, descriptor, "pad " + id, external, true, 0x45e);
    }

    @Test
    public void externalPadsPlayAtOnceAndOthersWhenWoken() {
        Slots host = new Slots();
        PadOrder order = new PadOrder(host, "");
        PadOrder.Pad builtIn = pad(3, "grip", false), usb = pad(7, "usb", true);
        order.start(Arrays.asList(builtIn, usb));
        assertTrue(order.plays(7));
        assertFalse(order.plays(3));
        assertEquals(usb.id, order.first().id);
        // A press on the built-in controls wakes them as the next player.
        assertTrue(order.active(builtIn));
        assertEquals(1, host.player(3));
        order.removed(7);
        assertFalse(order.plays(7));
    }

    @Test
    public void theChosenPadIsPlayerOneWheneverItIsThere() {
        Slots host = new Slots();
        PadOrder order = new PadOrder(host, "mine");
        order.connected(pad(1, "other", true));
        assertEquals(1, order.first().id);
        // The chosen pad connecting later still takes player 1; the other moves aside.
        order.connected(pad(2, "mine", true));
        assertEquals(2, order.first().id);
        assertEquals(1, host.player(1));
        // Choosing the other one by its descriptor swaps them back.
        order.choose("other");
        assertEquals(1, order.first().id);
        // Automatic again: nobody moves.
        order.choose("");
        assertEquals(1, order.first().id);
    }

    @Test
    public void noPadPlaysWhenAllSlotsAreTakenOrNoneIsThere() {
        Slots host = new Slots();
        PadOrder order = new PadOrder(host, null);
        assertNull(order.first());
        for (int i = 0; i < 4; i++) order.connected(pad(10 + i, "p" + i, true));
        assertFalse(order.active(pad(20, "late", false)));
        assertFalse(order.plays(20));
    }

    @Test
    public void onlyAFirmStickMoveWakesAPad() {
        float[] axes = {0.1f, -0.4f, 0.9f};
        assertFalse(PadOrder.wakes(axes, 2));
        assertTrue(PadOrder.wakes(axes, 3));
        assertFalse(PadOrder.wakes(new float[] {0.5f}, 1));
    }
}
