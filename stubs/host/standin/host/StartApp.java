// Stand-in for the phone: Robolectric hosts the app, starts it at its launcher activity and shows
// each screen it reaches. Run by the README's start command, kept out of the normal test run.
package standin.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.passenger.Host;
import com.obnolix.passenger.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server and SplashActivity, then follows every activity the app starts,
 * printing each screen's class and the texts it shows, until the app starts nothing new for
 * a few seconds (-Dstart.idle=seconds, default 5).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.fresh();
        Activity screen = Host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        show(screen);
        long idle = Long.getLong("start.idle", 5) * 1000;
        while (true) {
            long end = System.currentTimeMillis() + idle;
            Intent[] next = new Intent[1];
            Host.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    || System.currentTimeMillis() > end);
            if (next[0] == null) {
                break;
            }
            if (next[0].getComponent() == null) {
                System.out.println("-- the app asks the system to open " + next[0]);
                continue;
            }
            try {
                screen = Host.start(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            show(screen);
        }
        System.out.println("== the app rests on " + screen.getClass().getSimpleName());
    }

    private static void show(Activity screen) {
        Host.settle(500);
        System.out.println("== " + screen.getClass().getSimpleName());
        texts(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   [dialog]");
            texts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
