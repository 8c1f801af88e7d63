import com.melrolor.anr.QueuedWorkAnrFix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's part for its plug-ins: what the game calls on start, and what came back. */
@RunWith(RobolectricTestRunner.class)
public class GamePluginsExample {
    @Test
    public void run() {
        System.out.println("ANR fix installed: " + QueuedWorkAnrFix.install());
    }
}
