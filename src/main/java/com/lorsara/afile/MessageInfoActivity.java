/*
 * Shows one message's title and body, taken from the launching intent, and offers them to other
 * apps through a share menu. When the "pushmessage" extra is true and the activity is not being
 * restored, it appends the message to the list stored under "PREF_PUSH_MESSAGE_DATA", the list
 * MessageCenterActivity reads.
 */
package com.lorsara.afile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lorsara.afile.database.TinyDB;
import com.lorsara.afile.model.PushMessageItem;
import com.lorsara.cloud.R;

import java.util.ArrayList;
import java.util.List;

public class MessageInfoActivity extends AppCompatActivity {

    /**
     * True only when the launcher set "pushmessage". The message center passes false, so opening
     * an existing entry never stores it twice.
     */
    private boolean newMessage = false;
    private String title;
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_info);
        initToolbar();

        TextView textViewTitle = (TextView) findViewById(R.id.text_title);
        TextView textViewContent = (TextView) findViewById(R.id.text_content);

        Intent intent = getIntent();
        newMessage = intent.getBooleanExtra("pushmessage", false);
        title = intent.getStringExtra("title");
        message = intent.getStringExtra("message");

        // Text is set only when both extras are present. Otherwise the views keep whatever the
        // layout gives them.
        if (title != null && message != null) {
            textViewTitle.setText(title);
            textViewContent.setText(message);
        }
        // A non-null savedInstanceState means the activity is being recreated, for example on
        // rotation. Skipping the save then keeps the same message from being appended twice.
        if (newMessage && savedInstanceState == null) {
            saveMessageData();
        }
    }

    /**
     * Reads the whole stored list, appends one PushMessageItem at the end with two empty strings
     * for its last fields, and writes the whole list back as a new ArrayList.
     */
    private void saveMessageData() {
        TinyDB tinydb = new TinyDB(this);
        List<Object> objList = tinydb.getListObject("PREF_PUSH_MESSAGE_DATA", PushMessageItem.class);
        objList.add(new PushMessageItem(title, message, "", ""));
        tinydb.putListObject("PREF_PUSH_MESSAGE_DATA", new ArrayList<>(objList));
    }

    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_storage_nav_back);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_info, menu);

        // Build the share action provider
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The share intent is built once, when the menu is created, from the title and message
        // read in onCreate.
        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
        shareActionProvider.setShareIntent(sendIntent);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Joins title and message with a newline: "Hi" and "Body" give "Hi\nBody". A null field is
     * appended as the text "null", as StringBuilder does.
     */
    private String getShareText() {
        StringBuilder result = new StringBuilder();
        result.append(title);
        result.append("\n");
        result.append(message);
        return result.toString();
    }
}
