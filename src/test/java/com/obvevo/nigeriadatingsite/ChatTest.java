/*
 * Drives chat end to end. A logged-in user's MainActivity asks for WSService, and the test starts
 * it and watches that user's connection sign in to StubServers and join CAYIR_ROOM. A second user
 * talks through raw websockets. The test checks direct messages both ways, their rows in the
 * messages table, the conversation list with a repeated uuid, room messages relayed through local
 * broadcasts in both directions, and that destroying the service leaves both the signed-in map and
 * the room.
 */
package com.obvevo.nigeriadatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {

    // Another user's chat socket, signed in (to the room, when given); what the server sends it lands in received.
    static WebSocket socket(StubServers.User u, String room, List<JSONObject> received) throws Exception {
        // The blocking get waits for the handshake. The string callback runs on the client's own
        // thread, not the main looper, which is why callers pass a thread-safe
        // CopyOnWriteArrayList.
        WebSocket webSocket = AsyncHttpClient.getDefaultInstance().websocket(SimpleConstants.MELON_WS_URL, null, null).get();
        webSocket.setStringCallback(s -> {
            try {
                // A frame that is not JSON becomes a RuntimeException on that thread, and the test
                // then fails only by timing out in await.
                received.add(new JSONObject(s));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // With room null, JSONObject.put removes the key. The server's has("room") is then false,
        // and this socket signs in for direct messages instead.
        webSocket.send(new JSONObject().put("type", "signin").put("token", u.melonToken).put("room", room).toString());
        return webSocket;
    }

    static long count(Context context, String where) {
        // Opens a new helper on each call and counts message rows matching the clause, for example
        // "is_seen_by_server = '1'".
        return DatabaseUtils.queryNumEntries(new SimpleSqliteHelper(context).getReadableDatabase(),
                SimpleSqliteHelper.TABLE_MESSAGES, where);
    }

    @Test
    public void exchangesMessagesBothWaysAndRelaysTheRoom() throws Exception {
        StubServers.User me = logIn("chatter");
        StubServers.User bob = StubServers.createUser(unique("bob"), "pw");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity only requests the service, and Robolectric does not start it. So the test
        // builds WSService from that intent and runs onCreate and onStartCommand itself.
        ServiceController<WSService> service = Robolectric.buildService(WSService.class,
                shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        List<JSONObject> bobGot = new CopyOnWriteArrayList<JSONObject>();
        WebSocket bobSocket = socket(bob, null, bobGot);
        // getOrDefault covers the room not existing yet, before any connection has joined it.
        await(() -> StubServers.signedIn.containsValue(me.username) && StubServers.signedIn.containsValue(bob.username)
                && StubServers.rooms.getOrDefault(SimpleConstants.CAYIR_ROOM, new java.util.HashMap<>()).containsValue(me.username));

        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
                new Intent().putExtra("talking_to", bob.username)).setup().get();
        for (String text : new String[]{"hi bob", "how are you"}) {
            ((EditText) conversation.findViewById(R.id.editTextMessage)).setText(text);
            conversation.findViewById(R.id.buttonSend).performClick();
        }
        // Bob gets only the two relayed messages. StubServers sends each receipt back to the
        // sender's socket, not to bob.
        await(() -> bobGot.size() == 2);
        assertEquals("hi bob", bobGot.get(0).getString("text"));
        assertEquals(me.username, bobGot.get(1).getString("from"));
        await(() -> count(conversation, "is_seen_by_server = '1'") == 2);

        // "and you?" goes out twice with the same uuid "bob-and you?". StubServers relays both,
        // but the expected list holds it once, so the app must drop the repeat.
        for (String text : new String[]{"fine", "and you?", "and you?"})
            bobSocket.send(new JSONObject().put("type", "message").put("to", me.username).put("text", text)
                    .put("uuid", "bob-" + text).toString());
        ListAdapter shown = ((ListView) conversation.findViewById(R.id.listViewMessages)).getAdapter();
        // Four lines: two sent, plus three received, minus the one repeat.
        await(() -> shown.getCount() == 4);
        List<Object> lines = new ArrayList<Object>();
        for (int i = 0; i < shown.getCount(); i++)
            lines.add(shown.getItem(i));
        assertEquals(Arrays.asList(me.username + ": hi bob", me.username + ": how are you",
                bob.username + ": fine", bob.username + ": and you?"), lines);
        assertEquals(4, count(conversation, "is_seen_by_person = '1'"));

        List<JSONObject> roomGot = new CopyOnWriteArrayList<JSONObject>();
        // A second socket for bob, signed in only as a member of the room, not for direct
        // messages.
        WebSocket bobInRoom = socket(bob, SimpleConstants.CAYIR_ROOM, roomGot);
        await(() -> StubServers.rooms.get(SimpleConstants.CAYIR_ROOM).containsValue(bob.username));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(conversation);
        // The app sends to the room through a local broadcast. StubServers relays it to every
        // other member, here only bob's room socket.
        broadcasts.sendBroadcast(new Intent(SimpleConstants.CAYIR_MESSAGE_TO_SERVER).putExtra("text", "hello room"));
        await(() -> roomGot.size() == 1);
        assertEquals(me.username, roomGot.get(0).getString("from"));

        List<Intent> appGot = new ArrayList<Intent>();
        // Registered only now, so earlier traffic is not collected. Local broadcasts reach it on
        // the main looper, which await idles.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                appGot.add(intent);
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT));
        bobInRoom.send(new JSONObject().put("type", "room_message").put("room", SimpleConstants.CAYIR_ROOM)
                .put("text", "hello app").toString());
        await(() -> appGot.size() == 1);
        assertEquals("hello app", appGot.get(0).getStringExtra("text"));
        assertEquals(bob.username, appGot.get(0).getStringExtra("from"));

        service.destroy();
        // StubServers removes a socket from signedIn and from every room only in its close
        // callback, so this shows that destroying the service closed the connection.
        await(() -> !StubServers.signedIn.containsValue(me.username)
                && !StubServers.rooms.get(SimpleConstants.CAYIR_ROOM).containsValue(me.username));
    }
}
