/*
 * Drives the Java-side video player, web view, text drawing context and alert the way the native
 * game would. It then checks the views they add to MainActivity's overlay layout and the calls
 * NativeCalls recorded. Each test calls start() first, and calls idle() after each step whose
 * effect the next check reads. lastOverlayChild ties a check to the frame the game asked for by
 * reading back the AbsoluteLayout position and size.
 */
package com.galrotix.PLTMobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrotix.PLTMobile.extensions.*;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class NativeViewsTest extends AppTestBase {
    /**
     * Takes the most recently added overlay child and asserts its position and size as
     * "x,y,width,height"; the overlay must hold at least one child.
     */
    private static View lastOverlayChild(String frame) {
        View v = MainActivity.overLayout.getChildAt(MainActivity.overLayout.getChildCount() - 1);
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
        assertEquals(frame, p.x + "," + p.y + "," + p.width + "," + p.height);
        return v;
    }

    @Test
    public void videoPlaysAssetInFrameStopsAndReleases() {
        start();
        // Every data source reports a 1000 ms duration with no preparation delay, so preparing the
        // asset does not wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        CCVideoPlayer player = new CCVideoPlayer(3);
        player.playMediaPlayer("intro.mp4", 10, 20, 320, 240, true, false, 0);
        idle();
        SurfaceView view = (SurfaceView) lastOverlayChild("10,20,320,240");
        // The fake surface holder never creates a surface by itself, so the test calls
        // surfaceCreated on each registered callback; the start report is expected only after
        // this.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(view.getHolder());
        }
        idle();
        assertEquals(asList("onPlayerMovieStartsPlaying(3)"), NativeCalls.named("onPlayerMovieStartsPlaying"));
        assertTrue(player.getIsPlaying());
        // The player's MediaPlayer sits in a private field, so the test reaches it by reflection.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mp")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device
        player.stopPlayerPlaying();
        idle();
        assertEquals(View.INVISIBLE, view.getVisibility());
        // Release reports the finish with the same pointer 3, detaches the view from the overlay
        // and clears the playing flag.
        player.release();
        assertEquals(asList("onPlayerMovieFinished(3)"), NativeCalls.named("onPlayerMovieFinished"));
        assertNull(view.getParent());
        assertFalse(player.getIsPlaying());
    }

    @Test
    public void webViewLoadsEncodedUrlAtFrameAndAsksNativeForLinks() {
        start();
        CCWebView web = new CCWebView(7);
        // One query key and one value; the space in the value is form-encoded as '+', which gives
        // "a?q=x+y".
        web.setUrl("a", new String[] {"q"}, new String[] {"x y"});
        web.setWebViewFrame(10, 20, 300, 200);
        web.loadWebRequest();
        idle();
        WebView view = (WebView) lastOverlayChild("10,20,300,200");
        ShadowWebView shadow = shadowOf(view);
        assertEquals("a?q=x+y", shadow.getLastLoadedUrl());
        // The web view client forwards each link to the native shadow, and its answer is whatever
        // the field holds at that moment.
        NativeCalls.sOverrideUrlLoading = true;
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/x"));
        NativeCalls.sOverrideUrlLoading = false;
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/y"));
        assertEquals(asList("shouldOverrideUrlLoading(7, http://127.0.0.1/x)", "shouldOverrideUrlLoading(7, http://127.0.0.1/y)"),
                NativeCalls.named("shouldOverrideUrlLoading"));

        // LoadData entries are compared by identity, because hiding the view and clearing the page
        // must each cause a new loadData call.
        ShadowWebView.LoadData before = shadow.getLastLoadData();
        web.setVisible(false);
        idle();
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertNotSame(before, shadow.getLastLoadData());
        // Hiding blanks the page with an empty HTML document.
        assertEquals("<html><head></head><body></body></html>", shadow.getLastLoadData().data);
        before = shadow.getLastLoadData();
        web.clearPage();
        idle();
        assertNotSame(before, shadow.getLastLoadData());
        // Loading again with a new frame moves and shows the same view instead of adding another.
        web.setWebViewFrame(0, 0, 100, 50);
        web.loadWebRequest();
        idle();
        assertSame(view, lastOverlayChild("0,0,100,50"));
        assertEquals(View.VISIBLE, view.getVisibility());
        web.release();
        idle();
        assertNull(view.getParent());
    }

    /**
     * Native graphics mode makes text measurement and drawing produce real sizes and pixels, which
     * the assertions below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textIsMeasuredAndDrawnPixelsGoToNative() {
        start();
        // getTextSize answers "width;height" as one string; a 20-point "Hello" must be wider than
        // 20 and at least 20 high.
        String[] size = CCPlatformFont.getTextSize("Hello", "sans-serif", 20).split(";");
        assertTrue(Integer.parseInt(size[0]) > 20 && Integer.parseInt(size[1]) >= 20);
        // The ascent lies above the baseline and is therefore negative, and the descent lies below
        // it and is positive, as in Android's font metrics.
        assertTrue(CCPlatformFont.getFontAscent("sans-serif", 20) < 0);
        assertTrue(CCPlatformFont.getFontDescent("sans-serif", 20) > 0);
        CCPlatformGraphicContext gc = new CCPlatformGraphicContext(64, 32, 8, 256);
        gc.setRGBFillColor(1, 1, 1, 1);
        gc.setTextDrawingMode(2);
        gc.setRGBStrokeColor(0, 0, 1, 1);
        gc.setLineWidth(1);
        gc.setShadowWithColor(1, 1, 1, 0, 0, 0, 1);
        gc.drawTextAtPoint("Hi", 2, 2, "sans-serif", 28);
        gc.release();
        // By this point the context has passed its buffer to nativeInitBitmap, and the Graphics
        // shadow keeps it in sBitmap.
        byte[] px = NativeCalls.sBitmap;
        int fill = 0, stroke = 0;
        // Steps four bytes per pixel. Channels 0 and 2 may be red or blue, so both checks treat
        // them alike. A fill pixel has strong green with the other two close together, as the
        // white fill gives. A stroke pixel has one of them near full and the other one and green
        // near zero, as the blue stroke gives.
        for (int i = 0; i < px.length; i += 4) {
            int c0 = px[i] & 0xff, g = px[i + 1] & 0xff, c2 = px[i + 2] & 0xff; // RGBA or BGRA
            if (g > 100 && Math.abs(c0 - c2) < 30) fill++;
            if (Math.min(c0, c2) < 40 && Math.max(c0, c2) > 200 && g < 40) stroke++;
        }
        assertTrue(fill + " fill, " + stroke + " stroke pixels", fill > 0 && stroke > 0);
        // A zero-size context has no buffer, which the shadow records as a null length.
        new CCPlatformGraphicContext(0, 0, 8, 0).release();
        assertEquals(asList("nativeInitBitmap(64, 32, 8192)", "nativeInitBitmap(0, 0, null)"),
                NativeCalls.named("nativeInitBitmap"));
    }

    @Test
    public void alertShowsTitleMessageButtonsInOrderAndReportsClick() {
        start();
        // Pointer 5 is what comes back in the click report.
        PlatformAlertView alert = new PlatformAlertView(5, "Rate", "Like it?", "Later");
        alert.addButton("Yes", 1);
        alert.addButton("Never", 0);
        alert.show();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        LinearLayout title = (LinearLayout) shadow.getCustomTitleView();
        assertEquals("Rate", ((TextView) title.getChildAt(0)).getText().toString());
        assertEquals("Like it?", ((TextView) title.getChildAt(1)).getText().toString());
        // The items are listed in this order, not in the order the buttons were added.
        assertEquals("[Never, Later, Yes]", Arrays.toString(shadow.getItems()));
        // Position 2 is "Yes". The report carries the list position 2, not the 1 given to
        // addButton, and the dialog closes.
        shadow.clickOnItem(2);
        idle();
        assertEquals(asList("onButtonClicked(5, 2)"), NativeCalls.named("onButtonClicked"));
        assertFalse(dialog.isShowing());
    }
}
