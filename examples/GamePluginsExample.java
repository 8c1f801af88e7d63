/*
 * Runs the game's plug-in start-up calls under Robolectric and prints what each returns. The input
 * bridge is installed on an activity and given the battle context, then read back through the
 * host's InputMappingClient, so the context and groups printed show what the bridge registered. A
 * solid PNG is then written to the cache and passed by path to HolePushViews.apply, and the images
 * provider is queried for its cached copy. Native graphics mode makes Bitmap creation and
 * compression produce real pixel data.
 */
import android.app.Activity;
import android.app.Notification;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.libraries.play.games.inputmapping.InputMappingClient;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.melrolor.anr.QueuedWorkAnrFix;
import com.melrolor.inputsdk.PlayGamesPcInputBridge;

import java.io.File;
import java.io.FileOutputStream;

import melrolor.holepush.HolePushViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The game's part for its plug-ins: what the game calls on start, and what came back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamePluginsExample {
    @Test
    public void run() throws Exception {
        System.out.println("ANR fix installed: " + QueuedWorkAnrFix.install());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("input bridge installed: " + PlayGamesPcInputBridge.install(activity));
        // Set after install, so the context printed below shows whether the bridge passed it to
        // the host.
        PlayGamesPcInputBridge.setContext(PlayGamesPcInputBridge.CONTEXT_BATTLE);
        InputMappingClient host = Input.getInputMappingClient(activity);
        System.out.println("host context: " + host.getInputContext().name());
        for (InputGroup group : host.getInputMappingProvider().onProvideInputMap().groups()) {
            System.out.println("map group: " + group.name() + ", " + group.actions().size() + " actions");
        }

        // The push artwork the game received, written to a file.
        File art = new File(activity.getCacheDir(), "push_art.png");
        Bitmap bitmap = Bitmap.createBitmap(1280, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2e7d32);
        try (FileOutputStream out = new FileOutputStream(art)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Notification.Builder builder = new Notification.Builder(activity, "push")
                .setSmallIcon(android.R.drawable.star_on);
        System.out.println("banner applied: " + HolePushViews.apply(activity, builder, "Banner",
                "Saucer event", "Your base needs you", "Play", "NEW", art.getPath()));

        // The entry name is the art path's hashCode in hex plus _720.png; a hashCode of 255, for
        // instance, gives ff_720.png.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".holepush.images/"
                + Integer.toHexString(art.getPath().hashCode()) + "_720.png");
        // DISPLAY_NAME and SIZE are the standard OpenableColumns, read from the first row.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            System.out.println("cached image: " + cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    + ", " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)) + " bytes");
        }
    }
}
