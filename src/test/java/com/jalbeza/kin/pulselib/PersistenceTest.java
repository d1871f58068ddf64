/*
 * Checks that conversations made on this device are stored, come back in a fresh library after a
 * simulated process restart, and stay gone once deleted. Each start goes through the local start
 * helper, which initializes the library and waits until the count of
 * ConversationsLoadedFromDbEvent reaches the expected number of loads. The single Events recorder
 * is made once and kept across restarts, so that count grows by one per start: 1, 2, then 3.
 */
package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.jalbeza.kin.pulselib.events.ConversationsLoadedFromDbEvent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * P5: conversations are saved, come back after a restart, and are deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersistenceTest {

    @Test
    public void conversationsSurviveRestartUntilDeleted() throws Exception {
        Application app = PulseHost.start();
        PulseHost.Events events = new PulseHost.Events();
        Participant me = new Participant("100", "+15550100");
        Participant anna = new Participant("200", "+15550200");
        ConversationManager manager = start(me, app, events, 1);
        AbstractConversation oneToOne = (AbstractConversation) manager.createOneToOneConversation(me, anna);
        AbstractConversation group = (AbstractConversation) manager.createGroupConversation(
                "Hikers", me, Collections.singletonList(anna));
        // A database id above zero is the sign that a conversation was stored; restarting before
        // both have one could lose them.
        PulseHost.waitFor("saved", () -> oneToOne.getDatabaseId() > 0 && group.getDatabaseId() > 0);

        PulseHost.restartProcess();
        manager = start(me, app, events, 2);
        assertEquals(2, manager.getConversations().size());
        // The lookup uses the object from before the restart, so it relies on equals matching the
        // reloaded conversation to that earlier instance.
        Conversation loaded = manager.getConversations().get(manager.getConversations().indexOf(oneToOne));
        assertEquals("Hikers", manager.getGroupConversationInfo(
                manager.getConversations().get(manager.getConversations().indexOf(group))).getName());

        // a map viewed and left before the location updater runs
        manager.setConversationActivelyViewed(loaded);
        manager.resetActivelyViewedConversation();
        // The wait on isMarkedDeleted keeps the restart back until the deletion has taken effect
        // in memory.
        manager.deleteConversationFromDb(loaded);
        PulseHost.waitFor("deleted", ((AbstractConversation) loaded)::isMarkedDeleted);
        PulseHost.restartProcess();
        manager = start(me, app, events, 3);
        // After the third load only the group remains, compared by equals against the group object
        // made before any restart.
        assertEquals(Collections.singletonList(group), manager.getConversations());
    }

    private static ConversationManager start(Participant me, Application app, PulseHost.Events events,
                                             int loads) throws InterruptedException {
        ConversationManager manager = PulseManager.initialize(me, app).getConversationManager();
        // Waits on a total rather than on any new event: with loads 3, the two events from earlier
        // starts are already in the recorder.
        PulseHost.waitFor("loaded", () -> events.of(ConversationsLoadedFromDbEvent.class).size() == loads);
        return manager;
    }
}
