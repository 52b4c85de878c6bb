/*
 * Checks that choosing main-menu item 5 stops the game. It finds the thread running
 * PuzzleCanvas.run by scanning every live thread's stack, then expects that thread to end and
 * PuzzleMidlet to stop being the current MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception {
        Phone.boot(null);
        Phone.run("MAIN_MENU");
        Thread loop = null;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("PuzzleCanvas") && frame.getMethodName().equals("run")) {
                    loop = thread.getKey();
                }
            }
        }
        assertNotNull(loop);
        Phone.choose(5);
        // join waits at most 5000 ms, so a loop that never exits fails the next assertion instead
        // of hanging the test.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof PuzzleMidlet);
    }
}
