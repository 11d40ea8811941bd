/*
 * Reuses MelonClientWrapper's socket handling for one room. The constructor hands the base class
 * the room to sign in to and the broadcast action to listen for. The two overrides replace the
 * outgoing JSON and the handling of what arrives.
 */
package com.obvevo.nigeriadatingsite;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The group room CAYIR_ROOM. SimpleConstants gives Cayir no address of its own, so it joins that room on Melon's chat
 * socket: a CAYIR_MESSAGE_TO_SERVER broadcast (text) goes to the room, and each room message comes back as a
 * CAYIR_MESSAGE_TO_CLIENT broadcast (from, text).
 */
public class CayirClientWrapper extends MelonClientWrapper {

    public CayirClientWrapper(Context context) {
        super(context, SimpleConstants.CAYIR_ROOM, SimpleConstants.CAYIR_MESSAGE_TO_SERVER);
    }

    @Override
    JSONObject toServer(Intent intent) throws JSONException {
        return new JSONObject().put("type", "room_message")
                .put("room", SimpleConstants.CAYIR_ROOM)
                .put("text", intent.getStringExtra("text"));
    }

    @Override
    void onMessage(JSONObject jo) throws JSONException {
        // Every other type is dropped, receipts and direct messages included, so room traffic
        // never reaches the message table. A missing from or text throws JSONException, which the
        // base class logs.
        if (!jo.optString("type").equals("room_message"))
            return;
        Intent intent = new Intent(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT);
        intent.putExtra("from", jo.getString("from"));
        intent.putExtra("text", jo.getString("text"));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
