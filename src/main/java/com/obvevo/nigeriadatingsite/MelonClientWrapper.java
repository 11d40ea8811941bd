/*
 * Each instance owns one websocket future and one local broadcast receiver. The constructor
 * registers the receiver, onStart opens the socket, and onDestroy unregisters the receiver and
 * closes the socket. Outgoing broadcasts are turned into JSON by toServer, and incoming text
 * frames go to onMessage; subclasses such as CayirClientWrapper override those two and pass a
 * room. The receiver reaches the socket only through connected(), so a broadcast that arrives
 * before the socket exists, or after it failed, is logged and dropped, never queued.
 */
package com.obvevo.nigeriadatingsite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a websocket to Melon's chat server (MELON_WS_URL) open, signed in with the stored melon_token: a direct
 * message that comes in is stored and announced with MELON_MESSAGE_TO_CLIENT; a MELON_MESSAGE_TO_SERVER broadcast
 * (to, text, uuid) is sent to the server, whose receipt marks the stored message seen by the server.
 */
public class MelonClientWrapper {

    final Context mContext;
    final SimpleSqliteHelper mSqliteHelper;
    /**
     * Sent with signin. A null room leaves no room key in that JSON, since org.json's put removes
     * a key whose value is null.
     */
    private final String mRoom;
    /**
     * Null until the first onStart; after that it holds the latest connection attempt, whether
     * pending, open or failed.
     */
    private Future<WebSocket> mConnection = null;
    private final BroadcastReceiver mToServerReceiver;

    public MelonClientWrapper(Context context) {
        this(context, null, SimpleConstants.MELON_MESSAGE_TO_SERVER);
    }

    // room: the group room that this connection signs in to, or null for direct messages
    MelonClientWrapper(Context context, String room, String toServerAction) {
        mContext = context;
        mRoom = room;
        mSqliteHelper = new SimpleSqliteHelper(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(mToServerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WebSocket webSocket = connected();
                // The message is dropped, not queued. ConversationActivity has already stored its
                // row, so that row stays without the server flag.
                if (webSocket == null) {
                    Log.d("melon", "not connected, message not sent");
                    return;
                }
                try {
                    webSocket.send(toServer(intent).toString());
                } catch (JSONException e) {
                    Log.d("melon", "bad message", e);
                }
            }
        }, new IntentFilter(toServerAction));
    }

    // Opens the connection, or keeps the one that is open or opening.
    public void onStart() {
        WebSocket webSocket = connected();
        // A pending attempt or an open socket is kept. A failed attempt leaves tryGet returning
        // null, so the next onStart tries again.
        if ((mConnection != null && !mConnection.isDone()) || (webSocket != null && webSocket.isOpen()))
            return;

        // Read at each connect, so a token stored after login is used by the next connection.
        final String token = PreferenceManager.getDefaultSharedPreferences(mContext).getString("melon_token", "");
        mConnection = AsyncHttpClient.getDefaultInstance().websocket(SimpleConstants.MELON_WS_URL, null,
                new AsyncHttpClient.WebSocketConnectCallback() {
                    @Override
                    public void onCompleted(Exception ex, WebSocket webSocket) {
                        if (ex != null) {
                            Log.d("melon", "connection error", ex);
                            return;
                        }
                        // The callback is installed before signin is sent, so the server's first
                        // reply is not missed.
                        webSocket.setStringCallback(new WebSocket.StringCallback() {
                            @Override
                            public void onStringAvailable(String s) {
                                try {
                                    onMessage(new JSONObject(s));
                                } catch (JSONException e) {
                                    Log.d("melon", "bad message", e);
                                }
                            }
                        });
                        try {
                            webSocket.send(new JSONObject().put("type", "signin").put("token", token)
                                    .put("room", mRoom).toString());
                        } catch (JSONException e) {
                            Log.d("melon", "bad message", e);
                        }
                    }
                });
    }

    // Closes the connection, or drops the one that is opening, and stops sending messages.
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mToServerReceiver);
        WebSocket webSocket = connected();
        if (webSocket != null)
            webSocket.close();
        else if (mConnection != null)
            mConnection.cancel();
    }

    // The socket once connected, else null.
    private WebSocket connected() {
        // tryGet yields the socket only once the future has completed with one; pending or failed
        // attempts give null.
        return mConnection == null ? null : mConnection.tryGet();
    }

    /**
     * Maps a MELON_MESSAGE_TO_SERVER broadcast's extras to one message frame. A missing extra
     * becomes an absent key, since a null value is not put.
     */
    JSONObject toServer(Intent intent) throws JSONException {
        return new JSONObject().put("type", "message")
                .put("to", intent.getStringExtra("to"))
                .put("text", intent.getStringExtra("text"))
                .put("uuid", intent.getStringExtra("uuid"));
    }

    /**
     * Other types are ignored; a missing field throws JSONException, which the string callback
     * logs.
     */
    void onMessage(JSONObject jo) throws JSONException {
        String type = jo.optString("type");
        // A receipt carries the uuid that ConversationActivity generated, so it flags only the
        // sent row with that uuid.
        if (type.equals("receipt")) {
            ContentValues values = new ContentValues();
            values.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER, "1");
            mSqliteHelper.getWritableDatabase().update(SimpleSqliteHelper.TABLE_MESSAGES, values,
                    SimpleSqliteHelper.MESSAGE_UUID + "=?", new String[]{jo.getString("uuid")});
        } else if (type.equals("message")) {
            String from = jo.getString("from");
            // The sender is stored both as the sender and as the conversation partner, with the
            // flags in the reverse order of a sent message's. The broadcast goes out only when
            // addMessage returns true.
            if (mSqliteHelper.addMessage(from, from, jo.getString("text"), jo.getString("uuid"), "1", "0")) {
                Intent intent = new Intent(SimpleConstants.MELON_MESSAGE_TO_CLIENT);
                intent.putExtra("from", from);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
    }
}
