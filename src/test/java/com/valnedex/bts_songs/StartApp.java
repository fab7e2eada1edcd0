/*
 * A single Robolectric test starts the app as its launcher would. `start` resolves the launcher
 * through the package manager and builds that activity through `setup()`, which runs create, start
 * and resume. It then hands the activity to `show`. `show` prints the visible view tree through
 * `print` and draws the window into a PNG under target. For an optional screen, `findList` finds
 * the first ListView and the matching row is clicked. The Intent that the click recorded on the
 * activity's shadow is then started through `AppHost.forScreens()`, after MediaPlayer sources are
 * faked.
 */
package com.valnedex.bts_songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: runs the app as its users do. Starts the activity that the manifest marks
 * MAIN/LAUNCHER, prints what it shows and writes a screenshot; with -Dscreen="title" it then opens
 * that listed screen the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app, so only its own MAIN/LAUNCHER activity can
        // match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // Making the Intent explicit gives the built activity the same component and extras a
        // launcher tap would.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        show(activity, "launcher");

        String screen = System.getProperty("screen");
        // An empty property is treated as absent, so only the launcher is shown.
        if (screen != null && !screen.isEmpty()) {
            ListView list = findList(activity.getWindow().getDecorView());
            for (int i = 0; i < list.getCount(); i++) {
                // The property string is compared with the adapter item itself, so only items that
                // are equal Strings match.
                if (screen.equals(list.getItemAtPosition(i))) {
                    // Every row with an equal title is clicked; only the first recorded Intent is
                    // used below.
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            // Robolectric records started Intents instead of launching them; null means no row
            // matched or the click started nothing.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (opened == null) {
                throw new AssertionError("The launcher lists no screen titled " + screen);
            }
            // The host's MediaPlayer decodes nothing: it is told that every source holds a one-second track.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            Activity screenActivity = AppHost.forScreens().start(opened);
            show(screenActivity, "screen");
        }
    }

    static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        print(decor);
        // A window not yet laid out has width or height 0, which createBitmap rejects, so each
        // side is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; "launcher" and "screen" give two files
        // that each run overwrites.
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + file);
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty text comes first; otherwise a content description is printed in brackets,
        // which covers icons and images. A ViewGroup can print its own description and then its
        // children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static ListView findList(View view) {
        // The search is depth-first with children in order, so the first ListView found wins; null
        // means the tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
