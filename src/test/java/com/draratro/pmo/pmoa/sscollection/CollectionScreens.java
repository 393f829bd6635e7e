package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.list.SsCollectionListActivity;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;
import com.draratro.pmo.pmoa.testsupport.Ui;

import org.robolectric.RuntimeEnvironment;

/** The shared collection screens, opened as the app opens them. */
final class CollectionScreens {

    private CollectionScreens() {
    }

    /** The collection list, as the dashboard opens it. */
    static Activity openList(Host host) {
        return host.open(new Intent(RuntimeEnvironment.getApplication(), SsCollectionListActivity.class));
    }

    /** A collection's screen (as the list opens it), once its action bar is built. */
    static Activity openDetail(Host host, String collectionId) {
        Activity detail = host.open(detailIntent(collectionId));
        assertTrue(StandInBase.waitFor(() -> Ui.overflowButton(detail.getWindow().getDecorView()) != null, 10000));
        return detail;
    }

    static Intent detailIntent(String collectionId) {
        return new Intent(RuntimeEnvironment.getApplication(), SsCollectionDetailActivity.class)
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId);
    }
}
