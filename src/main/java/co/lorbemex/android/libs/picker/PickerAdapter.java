/*
 * Supplies a picker list with text rows, wrapping the given strings with two empty rows at each
 * end so the first and last real entries can reach the middle slot. Each row is inflated once with
 * its text view cached on the row's tag. On every bind the row is styled by its distance from the
 * center position, and its text is shrunk until it fits the row width. Rows are never enabled, so
 * the center position alone decides how each row looks.
 */
package co.lorbemex.android.libs.picker;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import co.lorbemex.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PickerAdapter extends ArrayAdapter<String> {
    private Context context;

    private List<String> items;

    /**
     * Padded row index that gets the center style; rows one and two away from it get the near and
     * far styles.
     */
    private int centerPosition;

    /**
     * Sized from the unpadded list; the constructor enters only the four padding rows, each mapped
     * to itself.
     */
    private SparseIntArray indexMap;

    // -1 keeps the color of the text appearance
    int centerTextColor = -1;
    int itemTextColor = -1;
    /**
     * When set, it is applied to every row after the text appearance, so it overrides the
     * appearance's typeface.
     */
    Typeface typeface;

    public PickerAdapter(
            Context context, int textViewResourceId, List<String> items
            , int centerPosition) {
        super(context, textViewResourceId, items);
        this.context = context;

        indexMap = new SparseIntArray(items.size());

        // Add padding space items
        List<String> paddingItems = Arrays.asList("", "");
        List<String> list = new ArrayList<>();
        list.addAll(paddingItems);
        list.addAll(items);
        list.addAll(paddingItems);
        this.items = list;

        // -1 means no center position was given
        if (centerPosition == -1) {
            this.centerPosition = 2;
        } else {
            this.centerPosition = centerPosition + 2;
        }

        // With 3 items the padded size is 7, so keys 0, 1, 5 and 6 are filled.
        indexMap.put(0, 0);
        indexMap.put(1, 1);
        indexMap.put(this.items.size() - 2, this.items.size() - 2);
        indexMap.put(this.items.size() - 1, this.items.size() - 1);
    }

    /**
     * The value is used as a padded row index with no +2 shift, and all rows are redrawn so each
     * is restyled.
     */
    public void setCenterPosition(int centerPosition) {
        this.centerPosition = centerPosition;
        notifyDataSetChanged();
    }


    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        // Rows and items share the padded positions.
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A new row gets the center appearance first; styleItem replaces it on this bind and
            // on every later one.
            LayoutInflater vi = (LayoutInflater)context.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.ujet_picker_item, parent, false);
            TextView tv = (TextView) CachedViewFinder.findCachedView(view, R.id.tv_item);
            TextViewCompat.setTextAppearance(tv, R.style.Ujet_PickerUI_Center_Item);
        }

        String animal = items.get(position);
        TextView tv = (TextView) CachedViewFinder.findCachedView(view, R.id.tv_item);
        tv.setText(animal);
        // We have to know the tv's width to fit the text into the tv.
        // When the tv's width is still 0, measure the item view instead.
        final int width;
        if (tv.getWidth() == 0) {
            // Forces an exact measure at the parent's size, so the width becomes the row width
            // minus its horizontal padding.
            view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth()
                            , View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
                            View.MeasureSpec.EXACTLY));
            width = view.getMeasuredWidth() - view.getPaddingRight() - view.getPaddingLeft();
        } else {
            width = tv.getWidth();
        }
        styleItem(tv, position, width);
        return view;
    }

    /**
     * Chooses the appearance by distance from centerPosition: 0 is center, 1 near, 2 far, anything
     * else small. For example, center 4 makes rows 3 and 5 near and rows 2 and 6 far. Color and
     * typeface are set after the appearance so they take effect, and fitting runs last so it
     * measures with the final style.
     */
    private void styleItem(TextView view, int position, int width) {
        int textAppearance;
        // Only the center row takes centerTextColor; every other row takes itemTextColor.
        int textColor = itemTextColor;
        if (position == centerPosition) {
            textAppearance = R.style.Ujet_PickerUI_Center_Item;
            textColor = centerTextColor;
        } else if (position + 1 == centerPosition || position - 1 == centerPosition) {
            textAppearance = R.style.Ujet_PickerUI_Near_Center_Item;
        } else if (position + 2 == centerPosition || position - 2 == centerPosition) {
            textAppearance = R.style.Ujet_PickerUI_Far_Center_Item;
        } else {
            textAppearance = R.style.Ujet_PickerUI_Small_Item;
        }

        TextViewCompat.setTextAppearance(view, textAppearance);
        if (textColor != -1) {
            view.setTextColor(textColor);
        }
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        fitTextSize(view, width);
    }

    /**
     * Shrinks the text only when it is at least maxWidth wide; narrower text keeps its appearance
     * size.
     */
    private static void fitTextSize(TextView tv, int maxWidth) {
        String text = tv.getText().toString();
        if (tv.getPaint().measureText(text) < maxWidth) {
            // The text width can fit into the tv
            return;
        }

        // available width that the text can be drawn in the tv
        maxWidth = maxWidth - tv.getPaddingLeft() - tv.getPaddingRight();

        // Fit text size inside the tv by a binary search on the text size
        float low = 2f;
        // The search runs between 2px and the current size in px, halving until the gap is at most
        // 0.5px; starting from 40px, this takes seven steps.
        float high = tv.getTextSize();
        float size;

        // Measures on a copy of the view's paint, so the view's own text size stays unchanged
        // until the final set.
        Paint paint = new Paint();
        paint.set(tv.getPaint());

        while (high - low > 0.5f) {
            size = (high + low) / 2.0f;
            paint.setTextSize(size);
            // A width equal to the limit counts as too wide, so low only ever moves to a size
            // whose text is narrower than the limit.
            if (paint.measureText(text) >= maxWidth) {
                high = size;
            } else {
                low = size;
            }
        }
        // Use the lower bound so the text width stays within the available width
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
    }

    /**
     * Caches child lookups in a SparseArray stored as the row's tag and keyed by view id, so each
     * id is searched for once per row; the row's tag must hold nothing else or the cast fails.
     */
    public static final class CachedViewFinder {
        public static <T extends View> T findCachedView(View parentView, int viewId) {
            @SuppressWarnings("unchecked")
            SparseArray<View> cachedViews = (SparseArray<View>) parentView.getTag();
            if (cachedViews == null) {
                cachedViews = new SparseArray<>();
                parentView.setTag(cachedViews);
            }
            View childView = cachedViews.get(viewId);
            if (childView == null) {
                // A missing child is stored as null, so it is searched for again on the next call.
                childView = parentView.findViewById(viewId);
                cachedViews.put(viewId, childView);
            }
            //noinspection unchecked
            return (T) childView;
        }
    }
}
