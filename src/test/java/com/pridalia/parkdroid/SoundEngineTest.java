/*
 * Checks how SoundEngine turns front and rear readings into a tone, a beep period and silence.
 * Most tests build an engine directly, set its reading arrays, call refresh, and read the private
 * ton, perioda and ticho fields by reflection. One test uses the engine owned by the park screen,
 * whose sound thread works apart from the test, and waits on the vibrator and the sound pool.
 */
package com.pridalia.parkdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 4: the warning sound, and the rules that pick tone and period. */
public class SoundEngineTest extends ParkDroidCase {

    private static int get(SoundEngine engine, String field) {
        return ReflectionHelpers.<Integer>getField(engine, field);
    }

    private static boolean silent(SoundEngine engine) {
        return ReflectionHelpers.<Boolean>getField(engine, "ticho");
    }

    /**
     * Builds an engine without a screen. The arrays are used as given, so callers pass copies of
     * NONE.
     */
    private static SoundEngine engine(int[] front, int[] rear) {
        SoundEngine engine = new SoundEngine(Phone.app());
        engine.cidloP = front;
        engine.cidloZ = rear;
        return engine;
    }

    /**
     * No reading in any of the four slots.
     */
    private static final int[] NONE = {388, 388, 388, 388};

    @Test
    public void stopZoneSoundsASteadyToneAndVibratesUntilClear() throws Exception {
        ParkSceneActivity activity = open(ParkSceneActivity.class);
        // This is the screen's own engine, so frames from the service reach it.
        SoundEngine engine = ReflectionHelpers.getField(activity, "sounds");
        SoundPool pool = ReflectionHelpers.getField(engine, "mSoundPool");
        ShadowSoundPool shadowPool = shadowOf(pool);
        // Marks the three sounds as loaded, so the shadow pool records the engine's plays.
        shadowPool.notifyResourceLoaded(R.raw.pip_lo, true);
        shadowPool.notifyResourceLoaded(R.raw.pip_hi, true);
        shadowPool.notifyResourceLoaded(R.raw.audac2_still, true);
        Vibrator vibrator = (Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE);

        // Rear 30 is in the stop zone: vibration starts, and the steady sound plays once with loop
        // -1, so it repeats without end.
        Frames.receive(service, Frames.frame(90, 100, 30, 120, 130));
        // waitFor is needed because the engine reacts on its own thread, not within receive.
        waitFor(() -> shadowOf(vibrator).isVibrating());
        List<ShadowSoundPool.Playback> steady = shadowPool.getResourcePlaybacks(R.raw.audac2_still);
        assertEquals(1, steady.size());
        assertEquals(-1, steady.get(0).loop);

        // All codes 253 clear the rear, and the vibration then stops.
        Frames.receive(service, Frames.frame(90, 253, 253, 253, 253));
        waitFor(() -> !shadowOf(vibrator).isVibrating());
    }

    @Test
    public void rearToneAndPeriodFollowTheNearestReading() {
        SoundEngine engine = engine(NONE.clone(), new int[]{388, 55, 120, 388});
        // The nearest rear reading 55 gives tone 3 and period 2; 100 gives tone 2 and period 5;
        // 130 gives tone 1.
        engine.refresh(true);
        assertEquals(3, get(engine, "ton"));
        assertEquals(2, get(engine, "perioda"));
        assertFalse(silent(engine));

        engine.cidloZ = new int[]{388, 100, 120, 388};
        engine.refresh(true);
        assertEquals(2, get(engine, "ton"));
        assertEquals(5, get(engine, "perioda"));

        engine.cidloZ = new int[]{388, 130, 120, 388};
        engine.refresh(true);
        assertEquals(1, get(engine, "ton"));
    }

    @Test
    public void frontBeepsHighWhenNearerThanTheRear() {
        SoundEngine engine = engine(new int[]{388, 60, 388, 388}, new int[]{388, 100, 388, 388});
        // Front 60 is nearer than rear 100, which gives the front tone 0 with period 4.
        engine.refresh(true);
        assertEquals(0, get(engine, "ton"));
        assertEquals(4, get(engine, "perioda"));
    }

    @Test
    public void stopZonePicksTheNearerSideAndATieGoesToTheFront() {
        SoundEngine engine = engine(new int[]{388, 33, 388, 388}, new int[]{388, 30, 388, 388});
        // Both sides are in the stop zone. Rear 30 is nearer than front 33 and gives tone 4 with
        // period 5; at 30 and 30 the front wins with tone 5.
        engine.refresh(true);
        assertEquals(4, get(engine, "ton"));
        assertEquals(5, get(engine, "perioda"));

        engine.cidloP = new int[]{388, 30, 388, 388};
        engine.cidloZ = new int[]{388, 30, 388, 388};
        engine.refresh(true);
        assertEquals(5, get(engine, "ton"));
    }

    @Test
    public void silentWhenOutOfReachStillOrSoundOff() {
        // a corner reading beyond the corner range is no obstacle
        SoundEngine engine = engine(NONE.clone(), new int[]{70, 388, 388, 388});
        engine.refresh(true);
        assertTrue(silent(engine));

        engine = engine(new int[]{388, 60, 388, 388}, NONE.clone());
        engine.refresh(true);
        assertFalse(silent(engine));
        // A front reading that has not moved for 10 s silences the beep.
        ReflectionHelpers.setField(engine, "timeFrontLastMove", System.currentTimeMillis() - 10000);
        engine.refresh(true);
        assertTrue(silent(engine));

        engine = engine(NONE.clone(), new int[]{388, 55, 388, 388});
        // refresh(false) stays silent even with 55 cm at the rear.
        engine.refresh(false);
        assertTrue(silent(engine));
    }
}
