package com.draratro.pmo.pmoa.activity.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;

/** The app's own action bar: title, main icon as the up button, refresh button and its spinner (its overflow menu: DashboardTest). */
public class ActionBarTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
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
        Activity settings = host.start(new Intent(app, SettingsActivity.class));
        assertEquals("Settings", title(settings).getText().toString());
        TextView name = settings.findViewById(R.id.settings_text_username);
        View refresh = settings.findViewById(R.id.actionbar_item_refresh);
        View spinner = settings.findViewById(R.id.actionbar_item_refresh_progress);
        assertTrue(waitFor(() -> name.getText().toString().equals("Test User")
                && spinner.getVisibility() == View.GONE, 15000));
        settle(); // the screen's own first request is done before the store changes

        // The refresh button fetches the account again; its spinner is gone once that ends.
        synchronized (server.store) {
            server.store.testUser.firstName = "Renamed";
        }
        refresh.performClick();
        assertTrue(waitFor(() -> name.getText().toString().equals("Renamed User"), 15000));
        assertTrue(waitFor(() -> spinner.getVisibility() == View.GONE, 15000));
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // The main icon is the up button.
        buttons(settings).get(0).performClick();
        assertTrue(settings.isFinishing());
    }
}
