/*
 * Forwards each MIDlet lifecycle callback (start, pause, destroy) to a matching static method on
 * PuzzleCanvas.
 */
import javax.microedition.midlet.MIDlet;

public class PuzzleMidlet extends MIDlet {
   protected final void startApp() {
      PuzzleCanvas.start(this);
   }

   protected final void pauseApp() {
      PuzzleCanvas.pause();
   }

   /**
    * The unconditional flag goes unused, and no MIDletStateChangeException is declared, so this
    * method cannot refuse destruction.
    */
   protected final void destroyApp(boolean unconditional) {
      PuzzleCanvas.stop();
   }
}
