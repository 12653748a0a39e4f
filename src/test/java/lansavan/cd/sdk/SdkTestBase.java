package lansavan.cd.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the game screen as the app does, and reads what Java sent to Unity. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;
    protected SDKManager sdk;

    @Before
    public void startGame() throws Exception {
        launch();
        // create already ran in launch(); this finishes the lifecycle.
        controller.start().postCreate(null).resume().visible();
        idle();
    }

    /** Creates the game screen; what its start posts to the main looper waits for idle(). */
    protected void launch() throws Exception {
        // The singleton is cleared, so this game screen builds a new SDKManager.
        Field single = SDKManager.class.getDeclaredField("mSDKManager");
        single.setAccessible(true);
        single.set(null, null);
        // Emptied so sent() sees only this game's messages.
        synchronized (UnityPlayer.sentMessages) {
            UnityPlayer.sentMessages.clear();
        }
        // Stops at create, so a test can act before start by calling endGame() and then launch().
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        activity = controller.get();
        sdk = SDKManager.getInstance();
    }

    @After
    public void endGame() {
        // A test may already have destroyed the screen.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs what is posted to the main looper, letting background work finish first. */
    protected void idle() throws InterruptedException {
        // Five rounds of idle plus a 20 ms sleep give background threads about 100 ms to post
        // their results.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The arguments of each message sent to Unity's method, oldest first. */
    protected List<String> sent(String method) {
        List<String> args = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String m : UnityPlayer.sentMessages) {
                // Message format is x|method|argument. Limit 3 keeps any '|' inside the argument.
                String[] parts = m.split("\\|", 3);
                if (parts[1].equals(method)) {
                    args.add(parts[2]);
                }
            }
        }
        return args;
    }
}
