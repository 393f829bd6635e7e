package com.draratro.pmo.pmoa.activity.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draratro.pmo.pmoa.dashboard.DashboardActivity;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.startup.FreshProcess;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's own action bar: title, main icon, action buttons, refresh spinner, overflow menu. */
public class ActionBarTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        FreshProcess.start();
        server.reset();
        signIn();
    }

    /** The bar's row: main icon, title, then the action buttons. */
    static ViewGroup row(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.actionbar)).getChildAt(0);
    }

    static TextView title(Activity activity) {
        ViewGroup row = row(activity);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).getClass() == TextView.class) {
                return (TextView) row.getChildAt(i);
            }
        }
        return null;
    }

    static List<ImageButton> buttons(Activity activity) {
        List<ImageButton> list = new ArrayList<>();
        ViewGroup row = row(activity);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof ImageButton && row.getChildAt(i).getVisibility() == View.VISIBLE) {
                list.add((ImageButton) row.getChildAt(i));
            }
        }
        return list;
    }

    @Test
    public void titleRefreshAndUpNavigation() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        assertEquals("Settings", title(settings).getText().toString());
        TextView name = settings.findViewById(R.id.settings_text_username);
        View refresh = settings.findViewById(R.id.actionbar_item_refresh);
        View spinner = settings.findViewById(R.id.actionbar_item_refresh_progress);
        assertTrue(waitFor(() -> name.getText().toString().equals("Test User")
                && spinner.getVisibility() == View.GONE, 5000));

        // The refresh button fetches the account again; its spinner is gone once that ends.
        synchronized (server.store) {
            server.store.testUser.firstName = "Renamed";
        }
        try {
            refresh.performClick();
            assertTrue(waitFor(() -> name.getText().toString().equals("Renamed User"), 5000));
        } finally {
            synchronized (server.store) {
                server.store.testUser.firstName = "Test";
            }
        }
        assertTrue(waitFor(() -> spinner.getVisibility() == View.GONE, 5000));
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // The main icon is the up button.
        buttons(settings).get(0).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void overflowMenuOpensSettings() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup().get();
        List<ImageButton> buttons = buttons(dashboard);
        buttons.get(buttons.size() - 1).performClick();

        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof ActionBarMenuDialog);
        assertTrue(menu.isShowing());
        View settingsItem = null;
        ViewGroup list = (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ViewGroup) {
                String text = ((TextView) ((ViewGroup) child).getChildAt(0)).getText().toString();
                titles.add(text);
                if (text.equals("Settings")) {
                    settingsItem = child;
                }
            }
        }
        assertTrue(titles.toString(), titles.contains("Help"));
        settingsItem.performClick();

        assertTrue(!menu.isShowing());
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
