/*
 * Builds custom views with a real activity as context and native graphics, and checks what they
 * derive from attributes, state and canvas type. SlidingPanel reads its duration and hides itself
 * when its fade ends. TintableImageView turns a tint list into a SRC_IN color filter that follows
 * the pressed state. MaxTextureSizeLinearLayout records texture limits only from a hardware
 * canvas. The last test checks the decode format Glide is configured with. Private fields are read
 * through the reflective field helper.
 */
package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Primitive fields come back boxed, e.g. an int as Integer, which is what
        // assertEquals(450, ...) compares against.
        return f.get(o);
    }

    @Test
    public void slidingPanelReadsItsDurationAndTheFadeAnimation() throws Exception {
        AttributeSet set = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "450").build();
        SlidingPanel panel = new SlidingPanel(activity, set);
        assertEquals(450, field(panel, "animationDuration"));
        assertTrue(field(panel, "fadeAnimation") instanceof AlphaAnimation);
        assertTrue(panel instanceof LinearLayout);

        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // Without the attribute the duration falls back to 300.
        assertEquals(300, field(plain, "animationDuration"));
        ((Animation.AnimationListener) field(plain, "animationListener")).onAnimationEnd(null);
        assertEquals(View.GONE, plain.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromItsListAndAgainOnStateChange() {
        AttributeSet set = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColors, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, set);
        // The single color becomes a SRC_IN filter; PorterDuffColorFilter equality compares color
        // and mode.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // The pressed set is listed first; the empty set matches any state, so an unpressed view
        // resolves to BLUE and a pressed one to RED.
        int[][] states = {{android.R.attr.state_pressed}, {}};
        view.setImageTintList(new ColorStateList(states, new int[] {Color.RED, Color.BLUE}), PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A null list removes the filter entirely.
        view.setImageTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void maxTextureSizeLayoutReadsLimitsOnlyFromAHardwareCanvasAndDrawsOnce() {
        // The limits are static and shared between tests, so the value is reset to 0 before
        // checking what drawing sets.
        TextureLimits.maxWidth = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        // A bitmap-backed software canvas leaves the limits at 0, and the layout then stops
        // drawing.
        layout.onDraw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxWidth);
        assertTrue(layout.willNotDraw());

        RenderNode node = new RenderNode("limits");
        node.setPosition(0, 0, 4, 4);
        // A RenderNode recording canvas is hardware-accelerated, so its maximum bitmap size is
        // copied into the limits.
        RecordingCanvas hardware = node.beginRecording();
        layout.onDraw(hardware);
        node.endRecording();
        assertEquals(hardware.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(hardware.getMaximumBitmapHeight(), TextureLimits.maxHeight);
        // Guards against both sides being the untouched 0.
        assertTrue(TextureLimits.maxWidth > 0);
    }

    @Test
    public void glidePicksUpTheManifestModuleAndDecodesArgb8888() throws Exception {
        // Glide.get builds the singleton, reading the module declared in the manifest;
        // decodeFormat is then read from the private field.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Object decodeFormat = field(glide, "decodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat);
    }
}
