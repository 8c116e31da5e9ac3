/*
 * A ListView used as a scrolling picker whose list positions sit two above the item indices, so
 * item i is at position i + 2. The tap listener and the idle-scroll listener both turn a position
 * into an index and centre it through select, and they notify the listener only if select accepts
 * it. setSettings must run before select can accept anything, since it creates the adapter and
 * sets the item count.
 */
package co.lorbemex.android.libs.picker;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import co.lorbemex.android.R;

/**
 * A wheel of text items: the item in the centre row is the selected one. Tapping a row, or
 * scrolling it into the centre, selects it and tells the listener its index in the given items.
 */
public class Picker extends ListView {

    public interface OnClickItemPickerListener {
        /** A row was tapped. */
        void onItemClicked(int index);

        /** A row was scrolled into the centre. */
        void onItemSelected(int index);
    }

    private OnClickItemPickerListener listener;
    private PickerAdapter adapter;
    private int itemCount;
    private int textColor = -1;
    private Typeface typeface;

    public Picker(Context context) {
        this(context, null);
    }

    public Picker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping position 5 selects item 3; the two positions above item 0 give negative
                // indices, which select rejects.
                if (select(position - 2)) {
                    // select returned true only with a listener set.
                    listener.onItemClicked(position - 2);
                }
            }
        });
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finished scroll over a non-empty list selects; in-flight scrolling
                // changes nothing.
                if (scrollState == SCROLL_STATE_IDLE && getChildCount() > 0) {
                    // The centre row of the five visible ones is two below the first.
                    if (select(getFirstVisiblePosition())) {
                        listener.onItemSelected(getFirstVisiblePosition());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    public void setOnClickItemPickerListener(OnClickItemPickerListener listener) {
        this.listener = listener;
    }

    public void setSettings(PickerSettings settings) {
        itemCount = settings.items.size();
        textColor = settings.textColor;
        // With -1 the list keeps its default divider.
        if (settings.dividerColor != -1) {
            setDivider(new ColorDrawable(settings.dividerColor));
            setDividerHeight(1);
        }
        // The adapter exists before applyStyle, which writes into it.
        adapter = new PickerAdapter(getContext(), R.layout.ujet_picker_item, settings.items, settings.selectedItem);
        applyStyle();
        setAdapter(adapter);
        // setSelection(3) puts position 3 on top, so the centre row, position 5, holds item 3; -1
        // or an out-of-range index leaves the list at its start.
        if (settings.selectedItem >= 0 && settings.selectedItem < itemCount) {
            setSelection(settings.selectedItem);
        }
    }

    /** Colours and typeface of the rows; the centre row takes the settings' text colour. */
    public void setStyle(int itemTextColor, Typeface typeface) {
        // The typeface is kept even before setSettings, but itemTextColor only reaches an adapter
        // that already exists.
        this.typeface = typeface;
        if (adapter != null) {
            adapter.itemTextColor = itemTextColor;
            applyStyle();
            adapter.notifyDataSetChanged();
        }
    }

    private void applyStyle() {
        adapter.centerTextColor = textColor;
        adapter.typeface = typeface;
    }

    /** Centres the item at the index (in the given items); false when there is no such item or no listener. */
    private boolean select(int index) {
        if (adapter == null || index < 0 || index >= itemCount) {
            return false;
        }
        adapter.setCenterPosition(index + 2);
        // The row is centred even without a listener; the result only says whether to notify.
        return listener != null;
    }
}
