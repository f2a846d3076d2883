/*
 * Checks two UI helpers. Debouncer's single instance accepts a start, refuses a second one at the
 * same clock time and accepts again two seconds later. AsyncProgress runs a callback's execute off
 * the main thread and keeps the given button disabled meanwhile. It delivers the returned int to
 * onSuccess or the thrown exception to onFailure on the main thread, and then enables the button
 * again.
 */
package omd.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AsyncProgressTest {

    @Test
    public void debouncerIgnoresARepeatTap() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(Debouncer.getSingleDebouncer().start());
        assertFalse(Debouncer.getSingleDebouncer().start());
        // Two seconds later the single debouncer accepts a start again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(Debouncer.getSingleDebouncer().start());
    }

    /** Runs execute off the main thread; answers with the threads and what reached the main thread. */
    private Object[] run(final Exception failure) throws Exception {
        // seen[0] is the thread that ran execute, seen[1] the thread of the callback, and seen[2]
        // the result or exception; the loop below waits on seen[2].
        final Object[] seen = new Object[3];
        Activity activity = Robolectric.setupActivity(Activity.class);
        Button button = new Button(activity);
        new AsyncProgress(activity, new AsyncProgressCallback() {
            @Override
            public int execute(Progress progress) throws Exception {
                seen[0] = Thread.currentThread();
                progress.setProgress(50);
                if (failure != null) throw failure;
                // getProgress returns the 50 just set, so success delivers 51.
                return progress.getProgress() + 1;
            }

            @Override
            public void onSuccess(int result) {
                seen[1] = Thread.currentThread();
                seen[2] = result;
            }

            @Override
            public void onFailure(Exception e) {
                seen[1] = Thread.currentThread();
                seen[2] = e;
            }
        }, button).go();
        assertFalse(button.isEnabled());
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // callbacks posted from the worker run.
        for (int i = 0; i < 500 && seen[2] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
        assertNotSame(Looper.getMainLooper().getThread(), seen[0]);
        assertSame(Looper.getMainLooper().getThread(), seen[1]);
        return seen;
    }

    @Test
    public void resultAndExceptionReachTheMainThread() throws Exception {
        assertEquals(51, run(null)[2]);
        IOException failure = new IOException("disk full");
        // onFailure receives the very exception thrown in execute, not a wrapper.
        assertSame(failure, run(failure)[2]);
    }
}
