package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;

public class SsCollectionListTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        SelectiveShare.releaseInstance();
        signIn();
    }

    @Test
    public void listShowsTheJoinedCollection() {
        Host host = new Host();
        Activity list = Ui.openList(host);
        ListView listView = list.findViewById(R.id.ss_list);
        assertTrue(waitFor(() -> listView.getAdapter().getCount() == 1, 10000));
        listView.layout(0, 0, 1080, 1920);
        TextView title = listView.getAdapter().getView(0, null, listView).findViewById(R.id.collection_title);
        assertEquals("Party", title.getText().toString());
    }

    @Test
    public void tappingACollectionOpensItsItems() {
        Host host = new Host();
        Activity list = Ui.openList(host);
        ListView listView = list.findViewById(R.id.ss_list);
        assertTrue(waitFor(() -> listView.getChildCount() == 1, 10000));
        listView.getChildAt(0).findViewById(R.id.collection_cover).performClick();
        Activity detail = host.run();
        assertTrue(detail instanceof SsCollectionDetailActivity);
        ListView items = detail.findViewById(R.id.ss_detail);
        assertTrue(waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() > 2, 10000));
        TextView title = detail.findViewById(R.id.collection_title);
        assertEquals("Party", title.getText().toString());
    }
}
