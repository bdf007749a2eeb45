/*
 * Picks the launcher activity whose class name ends with the -Dscreen value, starts it with the
 * launcher intent and uses Host to block until its recycler has items. It then forces a measure
 * and layout pass at the decor view's current size, so views added when the list filled are placed
 * before the texts are printed and the view is drawn into a bitmap.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the screen named by -Dscreen (default Audio93518) as the launcher would,
 * with Robolectric as the device, waits for its list, prints the texts that show and saves a
 * screenshot as target/&lt;screen&gt;.png. The stand-in stream server must be running on
 * localhost:8000 (the README's start command starts it). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio93518");
        Host host = new Host();
        // Limits the query to this app's launcher activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Class<? extends Activity> cls = null;
        // Matching on "." plus the name keeps "Audio93518" from matching a class such as
        // "XAudio93518"; if several match, the last one wins.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0))
            if (info.activityInfo.name.endsWith("." + screen))
                cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        if (cls == null) throw new AssertionError(screen + " is not a launcher activity");
        // Makes the launch intent explicit, so the activity receives the same intent the launcher
        // query resolved.
        launch.setClassName(host.app, cls.getName());

        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Blocks until the adapter exists and reports at least one item.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View root = activity.getWindow().getDecorView();
        // Measures exactly at the size the window already has, then lays out at that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());

        System.out.println(screen + ": " + activity.getTitle());
        print(root, "  ");
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory must already exist, or the stream constructor throws.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + screen + ".png");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        // Depth-first in child order; every line gets the same indent, whatever its depth.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
