/*
 * Chat screen for one partner. onCreate wires the send button and a local broadcast receiver, and
 * both paths end in showMessages, which rebuilds the list from SimpleSqliteHelper's table and
 * flags the conversation as seen. Outgoing text is written to the database before it is broadcast,
 * so what the screen shows never depends on the socket being up. The receiver is registered in
 * onCreate and released in onDestroy.
 */
package com.obvevo.nigeriadatingsite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The messages with the user "talking_to", oldest first; a sent message is stored and handed to WSService's Melon
 * client with MELON_MESSAGE_TO_SERVER.
 */
public class ConversationActivity extends ActionBarActivity {

    String talkingTo;
    SimpleSqliteHelper mSqliteHelper;
    List<String> messageList = new ArrayList<String>();
    ArrayAdapter<String> messageAdapter;

    /**
     * Reacts to any incoming direct message, not only ones from talkingTo, by rereading the whole
     * conversation.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        talkingTo = getIntent().getStringExtra("talking_to");
        setTitle(talkingTo);
        // Empty when no username is stored; it is saved as the sender of every message typed here.
        final String username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
        mSqliteHelper = new SimpleSqliteHelper(this);
        messageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messageList);
        ((ListView) findViewById(R.id.listViewMessages)).setAdapter(messageAdapter);
        final EditText messageEditText = (EditText) findViewById(R.id.editTextMessage);

        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditText.getText().toString();
                if (TextUtils.isEmpty(text))
                    return;
                // The same uuid goes into the row and into the broadcast, so the server's receipt
                // can find the row by MESSAGE_UUID.
                String uuid = UUID.randomUUID().toString();
                // The row is written first, so it shows at once even when MelonClientWrapper has
                // no socket and drops the broadcast. The two flags come in the reverse order of
                // those MelonClientWrapper stores for incoming messages.
                mSqliteHelper.addMessage(username, talkingTo, text, uuid, "0", "1");

                Intent intent = new Intent(SimpleConstants.MELON_MESSAGE_TO_SERVER);
                intent.putExtra("to", talkingTo);
                intent.putExtra("text", text);
                intent.putExtra("uuid", uuid);
                LocalBroadcastManager.getInstance(ConversationActivity.this).sendBroadcast(intent);

                messageEditText.setText("");
                showMessages();
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_CLIENT));
        showMessages();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    // Shows the conversation from the database and marks it seen.
    void showMessages() {
        SQLiteDatabase db = mSqliteHelper.getWritableDatabase();
        String[] with = new String[]{talkingTo};
        // Ties in MESSAGE_UNIX_TIME fall back to MESSAGE_ID, and each row becomes "sender: text".
        Cursor cursor = db.query(SimpleSqliteHelper.TABLE_MESSAGES,
                new String[]{SimpleSqliteHelper.MESSAGE_FROM_USER, SimpleSqliteHelper.MESSAGE_TEXT},
                SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + "=?", with, null, null,
                SimpleSqliteHelper.MESSAGE_UNIX_TIME + ", " + SimpleSqliteHelper.MESSAGE_ID);
        messageList.clear();
        while (cursor.moveToNext())
            messageList.add(cursor.getString(0) + ": " + cursor.getString(1));
        cursor.close();
        // The adapter wraps messageList itself, so clearing it, refilling it and notifying is
        // enough.
        messageAdapter.notifyDataSetChanged();

        // Runs on every refresh, so an incoming message is marked seen as soon as it is shown
        // here.
        ContentValues seenMessage = new ContentValues();
        seenMessage.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_PERSON, "1");
        db.update(SimpleSqliteHelper.TABLE_MESSAGES, seenMessage, SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + "=?", with);
        ContentValues seenConversation = new ContentValues();
        seenConversation.put(SimpleSqliteHelper.CONVERSATION_IS_SEEN, 1);
        db.update(SimpleSqliteHelper.TABLE_CONVERSATIONS, seenConversation, SimpleSqliteHelper.CONVERSATION_WITH_USER + "=?", with);
    }
}
