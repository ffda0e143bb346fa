/*
 * Gives a readable snapshot of a normal start: the window's view tree with sizes, the latest alert
 * or plain dialog, the latest toast, and every call the app made to the native game in the order
 * recorded.
 */
package com.galrotix.PLTMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: launches MainActivity as Android does (create, start, resume) on an
 * 800x480 landscape screen and prints what it set up. Run it with the README's start command.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start_and_print() {
        start();
        System.out.println("== views in the window");
        print(activity.getWindow().getDecorView(), "  ");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // An alert prints as its title and message. Without one, the latest plain dialog is
        // printed instead, and string concatenation shows an absent one as "null".
        System.out.println("== dialog: " + (alert != null ? shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage()
                : ShadowDialog.getLatestDialog()));
        System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== calls to the native game");
        for (String call : NativeCalls.all()) {
            System.out.println("  " + call);
        }
    }

    /**
     * A depth-first walk that indents each level by two more spaces and marks any view that is not
     * VISIBLE as hidden.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
