/*
 * Plays a gamepad button press into a running game and checks that the rumble lands on the phone's
 * vibrator. The input service is swapped for a proxy that reports no vibrators for any device, and
 * a gamepad with id 7 is added before `GameActivityTest.played` starts the game. The test then
 * dispatches an A press from that pad and polls the phone vibrator until it records a duration.
 * Last, it checks the host log line and the 2000 ms one-shot.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/** A button press of a player whose rumble is routed to the phone makes the phone vibrate. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RumbleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPressOfPlayerOneRumblesThePhone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A pad without a vibrator of its own (Robolectric's input service answers no list of
        // them), connected before the game starts: player 1.
        InputManagerGlobal input = InputManagerGlobal.getInstance();
        // The real service is kept so that the proxy forwards every other call to it.
        IInputManager service = ReflectionHelpers.getField(input, "mIm");
        // Only `getVibratorIds` is answered here, with an empty array; all other methods go
        // through to the real service.
        ReflectionHelpers.setField(input, "mIm", Proxy.newProxyInstance(IInputManager.class.getClassLoader(),
                new Class<?>[] {IInputManager.class}, (p, m, args) ->
                        m.getName().equals("getVibratorIds") ? new int[0] : m.invoke(service, args)));
        // Id 7 must equal the deviceId passed to the KeyEvent below.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad").setDescriptor("pad")
                .setExternal(true).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        GameActivity a = GameActivityTest.played(tmp);
        // Arguments in order: downTime, eventTime, action, key code, repeat 0, meta 0, deviceId 7,
        // scan code 0, flags 0, source gamepad.
        KeyEvent press = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        // The shadow binds the event to this pad, so `getDevice` on the press returns it.
        shadowOf(press).setDevice(pad);
        a.dispatchKeyEvent(press);
        Vibrator phone = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        // The vibration arrives asynchronously, so this waits at most 50 × 20 ms, about one
        // second, and stops as soon as any duration is recorded.
        for (int i = 0; i < 50 && shadowOf(phone).getMilliseconds() == 0; i++) Thread.sleep(20);
        String log = GameActivityTest.hostLog(a);
        assertTrue(log, log.contains("[nxhost] rumble: player 1"));
        // Rumble plays each level as a one-shot of 2 s.
        assertEquals(2000, shadowOf(phone).getMilliseconds());
    }
}
