/*
 * Starts the app from its launcher activity and follows it screen by screen until it waits for the
 * user. start() loops: it idles the main looper, settles the host and runs services, and shows
 * each new activity the host yields. It stops only when a round moved nothing and nothing became
 * pending within 3 seconds. show() prints each screen and any dialog it owns through print(),
 * which writes the visible texts and a PNG named from the screen number and class.
 */
package com.draratro.pmo.pmoa.start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: the stand-in server runs and the app's server URLs point at it (StandInBase),
 * then the launcher activity that the manifest names starts under Robolectric and Host plays the
 * host's part until the app waits for the user. Each screen's activity and the texts it shows are
 * printed, and a PNG of it is written under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StandInBase {

    /**
     * Counts the screens shown; it numbers both the printed titles and the PNG file names.
     */
    private int screens;
    /**
     * Lets the end of start() skip printing the waiting screen a second time when it was the last
     * one shown.
     */
    private Activity lastShown;

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + server.baseUrl());
        show(host.launch());
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes host.runServices() run even when host.settle() already
            // reports movement.
            boolean moved = host.settle() | host.runServices() > 0;
            Activity next = host.next();
            if (next != null) {
                show(next);
            } else if (!moved && !waitFor(host::pending, 3000)) {
                break;
            }
        }
        Activity waiting = host.top();
        assertNotNull(waiting);
        if (waiting != lastShown) {
            show(waiting);
        }
        System.out.println("The app waits for the user on " + waiting.getClass().getName());
    }

    private void show(Activity activity) throws IOException {
        // Idling first lets layout and posted work finish before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        // A screen that finished at once gets no number and no picture.
        if (activity.isFinishing()) {
            System.out.println("Screen " + name + ": finished at once");
            return;
        }
        screens++;
        lastShown = activity;
        print(screens + " " + name, activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only if it is showing and belongs to this activity, so a leftover
        // dialog of an earlier screen is skipped.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            print(screens + " " + name + " dialog", dialog.getWindow().getDecorView());
        }
    }

    private static void print(String title, View root) throws IOException {
        System.out.println("Screen " + title + ":");
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // A PNG is written only when the root has been laid out with a nonzero size; spaces in the
        // title become dashes, so "3 GetStartedActivity dialog" becomes
        // 3-GetStartedActivity-dialog.png, and mkdirs creates target/screens on first use.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens", title.replace(' ', '-') + ".png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  (" + file.getPath() + ")");
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped together with all of its children; the rest is collected depth
        // first in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
