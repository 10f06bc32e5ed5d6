/*
 * Shows a list fed from the database in pages: eventList holds every page read so far, LogAdapter
 * draws it, and loadNextPage appends the next page and refreshes the adapter. The first page is
 * read in initialize, and later pages whenever the list is scrolled so that its last row is
 * visible. pageIndex and hasMorePage carry the paging state between these calls.
 */
package com.lanvolio.unixbased.scene.event;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.StaticValue;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.utils.CommonFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored push events, newest first, one database page at a time. Scrolling to the end loads the
 * next page; a tap opens playback of that event.
 */
public class EventLog extends CommonFragment {
    private final List<EventInfo> eventList = new ArrayList<>();
    private LogAdapter adapter;
    /**
     * Counts the non-empty pages read so far and is the page number passed to the next read.
     */
    private int pageIndex = 0;
    private boolean hasMorePage = true;

    @Override
    protected int inflateLayout() {
        return R.layout.fragment_event_log;
    }

    @Override
    protected void initialize(ViewGroup rootView) {
        titleText.setText(Localization.string("l10n_contents_title_event_log"));
        adapter = new LogAdapter();
        ListView listView = rootView.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // position indexes eventList directly, matching the rows the adapter draws.
        listView.setOnItemClickListener((parent, view, position, id) -> moveToPlayback(eventList.get(position)));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The totalItemCount check keeps an empty list from firing this before the first
                // page is in; at the end of the list this fires on each scroll callback, and
                // hasMorePage stops further reads.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
                    loadNextPage();
            }
        });
        loadNextPage();
    }

    /**
     * A page shorter than LIST_ROW_COUNT is the last one, so no more pages are read after it.
     */
    private void loadNextPage() {
        if (!hasMorePage) return;

        List<EventInfo> page = Database.getEventList(pageIndex, StaticValue.LIST_ROW_COUNT);
        // A full page keeps paging on; a short, empty or null page marks the end. When the last
        // page happens to be full, one more read returns nothing and that read clears the flag
        // here.
        hasMorePage = (page != null && page.size() == StaticValue.LIST_ROW_COUNT);
        if (page == null || page.isEmpty()) return;

        pageIndex++;
        eventList.addAll(page);
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getFragmentId() {
        return 3;
    }

    private class LogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return eventList.size();
        }

        @Override
        public Object getItem(int position) {
            return eventList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its two texts are set again.
            if (convertView == null)
                convertView = View.inflate(parent.getContext(), R.layout.item_log_list, null);

            EventInfo event = eventList.get(position);
            ((TextView)convertView.findViewById(R.id.log_date_text)).setText(event.time);
            ((TextView)convertView.findViewById(R.id.log_message_text)).setText(event.message);
            return convertView;
        }
    }
}
