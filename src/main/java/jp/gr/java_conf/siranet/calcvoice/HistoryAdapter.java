/*
 * Backs a list of past calculations. The constructor reads a deque of strings as (result, formula)
 * pairs into HistoryItems. getView shows each pair in a two-line row whose text comes from the
 * subclass formatters, and each row has two buttons. The buttons' click listeners are attached
 * once per inflated row and read the row position from the button's tag when clicked. getView
 * refreshes that tag every time a row is reused, so a recycled button reports its current position
 * to onPrimaryClick or onSecondaryClick.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;

/**
 * Each row pairs a formula with its result. Subclasses supply the text formatting and the button
 * actions.
 */
public abstract class HistoryAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    ArrayList items = new ArrayList();
    Context context;

    public HistoryAdapter(Context c, Deque<String> history) {
        context = c;
        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadItems(history);
    }

    // the history holds result and formula in turn
    private void loadItems(Deque<String> history) {
        // The deque must hold an even number of entries. A lone last result has no formula after
        // it, and the second next() call then throws NoSuchElementException.
        Iterator<String> iterator = history.iterator();

        while (iterator.hasNext()) {
            HistoryAdapter.HistoryItem historyItem = new HistoryAdapter.HistoryItem();
            // The result comes first in each pair and the formula second.
            historyItem.result = iterator.next();
            historyItem.formula = iterator.next();
            items.add(historyItem);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static class TwoLineViewHolder {
        TextView primaryText;
        TextView secondaryText;
        ImageButton primaryButton;
        ImageButton secondaryButton;
    }

    // called when the primary button is clicked
    protected void onPrimaryClick(View v, int position) {
    }

    // called when the secondary button is clicked
    protected void onSecondaryClick(View v, int position) {
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryAdapter.TwoLineViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_two_line_list_item, parent, false);
            // Setup ViewHolder
            viewHolder = new HistoryAdapter.TwoLineViewHolder();
            viewHolder.primaryText = convertView.findViewById(R.id.primary_text);
            viewHolder.secondaryText = convertView.findViewById(R.id.secondary_text);
            viewHolder.primaryButton = convertView.findViewById(R.id.button_primary);
            viewHolder.secondaryButton = convertView.findViewById(R.id.button_secondary);
            viewHolder.primaryButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the tag when the click happens, not captured when
                    // the listener was made, because the same view is reused for other positions.
                    int position = ((Integer) v.getTag()).intValue();
                    onPrimaryClick(v, position);
                }
            });
            viewHolder.secondaryButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = ((Integer) v.getTag()).intValue();
                    onSecondaryClick(v, position);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HistoryAdapter.TwoLineViewHolder) convertView.getTag();
        }
        // store the position as a tag
        viewHolder.primaryButton.setTag(Integer.valueOf(position));
        viewHolder.secondaryButton.setTag(Integer.valueOf(position));

        HistoryItem data = (HistoryItem)items.get(position);

        // The first text view shows the formula and the second shows the result.
        viewHolder.primaryText.setText(formatPrimary(data.formula));
        viewHolder.secondaryText.setText(formatSecondary(data.result));

        return convertView;
    }

    /**
     * Returns the text shown on the first line, given the stored formula.
     */
    protected abstract String formatPrimary(String formula);

    /**
     * Returns the text shown on the second line, given the stored result.
     */
    protected abstract String formatSecondary(String result);

    public class HistoryItem {
        public String formula;
        public String result;
    }

}
