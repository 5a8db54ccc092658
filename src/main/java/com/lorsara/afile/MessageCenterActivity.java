/*
 * Shows the saved push messages in a list that can be searched, opened one at a time, or trimmed
 * in a multi-select delete mode. onCreate loads the list stored under "PREF_PUSH_MESSAGE_DATA"
 * through TinyDB and hands it to a SimpleFilterAdapter, and pull-to-refresh reloads the same key
 * through updateListData. Every change to the search text is passed to the adapter's filter. The
 * delete menu item starts an action mode. While actionMode is non-null, taps toggle a row's
 * selection instead of opening it. The callback removes the chosen items, and when the mode ends
 * it clears the selection and leaves multi-select mode.
 */
package com.lorsara.afile;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lorsara.afile.adapter.SimpleFilterAdapter;
import com.lorsara.afile.database.TinyDB;
import com.lorsara.afile.model.PushMessageItem;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.util.ArrayList;
import java.util.List;

public class MessageCenterActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "MessageCenterActivity";

    private RecyclerView recyclerView;
    private SimpleFilterAdapter filterAdapter;
    /**
     * Replaced with a fresh list on every reload. The new list reaches the adapter through
     * swapItems.
     */
    private List<PushMessageItem> messageItemList;
    String title, message;
    private SwipeRefreshLayout refreshLayout;
    private MenuItem searchMenuItem;
    /**
     * Non-null only between startSupportActionMode and onDestroyActionMode. The item click
     * listener checks it to choose between selecting a row and opening it.
     */
    private ActionMode actionMode;
    /**
     * One callback instance is reused each time the delete mode is started.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        initToolbar();

        TinyDB tinydb = new TinyDB(this);
        // The casts below assume getListObject returns objects of the class passed in. The copy
        // gives a typed list for the adapter.
        List<Object> objList = tinydb.getListObject("PREF_PUSH_MESSAGE_DATA", PushMessageItem.class);
        messageItemList = new ArrayList<>(objList.size());
        for (Object obj : objList) {
            messageItemList.add((PushMessageItem) obj);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        filterAdapter = new SimpleFilterAdapter(this, messageItemList);
        filterAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // In delete mode a tap only toggles the row, so the detail screen is never opened
                // while rows are being picked.
                if (actionMode != null) {
                    toggleSelection(position, false);
                    return;
                }
                // The row is read from the adapter's data because the position comes from the
                // adapter.
                PushMessageItem item = filterAdapter.getData().get(position);
                // "pushmessage" is false, so MessageInfoActivity only displays the message and
                // does not append it to the stored list again.
                startActivity(new Intent(MessageCenterActivity.this, MessageInfoActivity.class)
                        .putExtra("pushmessage", false)
                        .putExtra("title", item.getTitle())
                        .putExtra("message", item.getContent()));
            }
        });

        recyclerView.setAdapter(filterAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateListData();
            }
        });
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

    /**
     * Does the same load as onCreate, then gives the adapter the new list with swapItems. It then
     * collapses the search action view, if the menu has been created. Last it stops the refresh
     * spinner, which SwipeRefreshLayout otherwise keeps showing after a pull.
     */
    private void updateListData() {
        TinyDB tinydb = new TinyDB(this);
        List<Object> objList = tinydb.getListObject("PREF_PUSH_MESSAGE_DATA", PushMessageItem.class);
        messageItemList = new ArrayList<>(objList.size());
        for (Object obj : objList) {
            messageItemList.add((PushMessageItem) obj);
        }

        filterAdapter.swapItems(messageItemList);

        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }

        refreshLayout.setRefreshing(false);
    }

    /**
     * Only called while actionMode is non-null. When the count drops to 0, finish() runs
     * onDestroyActionMode, which resets the adapter and this field. Otherwise the title shows the
     * count: with 3 rows picked, message_delete_count is formatted with "3".
     */
    private void toggleSelection(int position, boolean removeSelection) {
        filterAdapter.toggleSelection(position, removeSelection);
        int count = filterAdapter.getSelectedItemCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.format(getString(R.string.message_delete_count), String.valueOf(count)));
            // invalidate makes the action mode call onPrepareActionMode again.
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_center, menu);

        // Associate searchable configuration with the SearchView
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Looks up the SearchView's inner text field by its support-library id, so the hint text
        // and hint colour can be set on it.
        SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchTextView.setHint(R.string.message_search_hint);
        searchTextView.setHintTextColor(getResources().getColor(R.color.gray_white));
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // Ties the SearchView to this activity's searchable configuration. Live filtering still
        // comes from the query listener registered below.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Does nothing if a delete mode is already running. The adapter switches to
            // multi-select and is redrawn before the action mode starts.
            case R.id.action_delete:
                if (actionMode == null) {
                    filterAdapter.setMultiSelectMode(true);
                    filterAdapter.notifyDataSetChanged();
                    actionMode = startSupportActionMode(actionModeCallback);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke and jumps back to the top, so the first match is visible.
        filterAdapter.filter(newText);
        recyclerView.getLayoutManager().scrollToPosition(0);
        return false;
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_message_center_remove, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_remove:
                    List<PushMessageItem> removeList = new ArrayList<>();
                    // Positions are turned into items before anything is removed, so the removal
                    // does not rely on indices that shift as rows go.
                    List<Integer> selectedItemPositions = filterAdapter.getSelectedItems();
                    if (selectedItemPositions.isEmpty()) {
                        // With nothing selected the click is consumed and the mode stays open.
                        return true;
                    }

                    for (int i: selectedItemPositions) {
                        removeList.add(filterAdapter.getData().get(i));
                    }

                    if (Config.DEBUG) {
                        for (PushMessageItem item1: removeList) {
                            Log.d(TAG, "Remove selected items: " + item1.getTitle());
                        }
                    }

                    filterAdapter.removeFromList(removeList);
                    // Finishing the mode runs onDestroyActionMode, which clears the selection and
                    // leaves multi-select.
                    mode.finish();
                    return true;
                default:
                    // Returning false leaves unknown menu items unhandled.
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            filterAdapter.clearSelection();
            actionMode = null;
            filterAdapter.setMultiSelectMode(false);
            filterAdapter.notifyDataSetChanged();
        }
    }
}
