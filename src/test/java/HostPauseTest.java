/*
 * Checks pausing and resuming against the live loop thread using real sleeps: pauseApp and
 * hideNotify set paused, drop midiPlayer and freeze stage.frame, while startApp and showNotify
 * undo both. Stopping then starting the canvas must end the old thread and leave one running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The host pausing and resuming the MIDlet. startApp starts GameCanvas's own loop thread, which runs on
   until the canvas is stopped: surefire gives every test class a JVM of its own. */
public class HostPauseTest {

    @Test
    public void theHostPausesTheStageAndTheLoopGoesOnAfterResume() throws Exception {
        CMainApp app = GameHost.title(false);
        GameHost.newGame();
        EventSink stage = GameHost.stage(1);
        app.pauseApp();
        assertTrue(CMainApp.paused);
        assertNull(app.midiPlayer);
        assertEquals(2, stage.mode);
        app.startApp();
        assertFalse(CMainApp.paused);
        assertNotNull(app.midiPlayer);
        int frame = stage.frame;
        // Timing-based: 800 ms should bring more than five frames from the loop thread.
        Thread.sleep(800);
        assertTrue(stage.frame > frame + 5);
        app.canvas.hideNotify();
        assertTrue(CMainApp.paused);
        assertNull(app.midiPlayer);
        frame = stage.frame;
        Thread.sleep(300);
        // No frame advances during 300 ms while hidden.
        assertEquals(frame, stage.frame);
        app.canvas.showNotify();
        Thread.sleep(800);
        assertTrue(stage.frame > frame);
        assertNotNull(app.midiPlayer);
    }

    @Test
    public void aStoppedLoopEndsSoThatStartingAgainRunsOneLoop() throws Exception {
        CMainApp app = GameHost.title(false);
        app.startApp();
        // gameThread is read by reflection before and after the restart.
        Thread first = (Thread) GameHost.field(app.canvas, "gameThread");
        app.canvas.stop();
        app.canvas.start();
        Thread second = (Thread) GameHost.field(app.canvas, "gameThread");
        // join waits at most a second for the stopped loop to end.
        first.join(1000);
        assertFalse(first.isAlive());
        assertTrue(second.isAlive());
        app.destroyApp(true);
        second.join(1000);
        assertFalse(second.isAlive());
    }
}
