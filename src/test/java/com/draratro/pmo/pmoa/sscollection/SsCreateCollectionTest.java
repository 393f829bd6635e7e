package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.member.SsCreateCollectionActivity;
import com.draratro.pmo.pmoa.sscollection.member.SsInviteGuestsActivity;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.testsupport.Host;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.Before;
import org.junit.Test;

import server.Store;

public class SsCreateCollectionTest extends StandInBase {

    @Before
    public void signedIn() throws Exception {
        SelectiveShare.releaseInstance();
        signIn();
    }

    @Test
    public void createdCollectionIsHostedAndOpens() {
        Host host = new Host();
        Activity list = Ui.openList(host);
        Ui.menu(list, "Create collection");
        Activity create = host.run();
        assertTrue(create instanceof SsCreateCollectionActivity);
        ((EditText) create.findViewById(R.id.edit_title)).setText("Picnic");
        ((EditText) create.findViewById(R.id.edit_desc)).setText("In the park");
        create.findViewById(R.id.btn_create).performClick();
        assertTrue(waitFor(() -> create.isFinishing(), 10000));

        Store.Collection created = created("Picnic");
        assertEquals(server.store.testUser.id, created.ownerId);
        assertEquals("In the park", created.description);

        Activity invite = host.run();
        assertTrue(invite instanceof SsInviteGuestsActivity);
        invite.findViewById(R.id.btn_not_now).performClick();
        Activity detail = host.run();
        assertTrue(detail instanceof SsCollectionDetailActivity);
        TextView title = detail.findViewById(R.id.collection_title);
        assertTrue(waitFor(() -> "Picnic".equals(title.getText().toString()), 10000));
    }

    static Store.Collection created(String name) {
        synchronized (server.store) {
            for (Store.Collection c : server.store.collections.values()) {
                if (name.equals(c.name)) {
                    return c;
                }
            }
        }
        return null;
    }
}
