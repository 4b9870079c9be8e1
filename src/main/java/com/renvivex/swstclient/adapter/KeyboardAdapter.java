/*
 * Grid adapter for a PIN keypad with two layouts: the default has digits 1-9, a blank key and 0;
 * advanced mode adds A-F in front. Positions cover every key id plus one delete key at
 * deletePosition, which is always the last cell. Clicks go to ClientController as the key's text,
 * or as a delete, unless clicks are disabled or no controller is set. setAdvancedMode swaps the
 * key arrays and padding and then refreshes.
 */
package com.renvivex.swstclient.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.controller.ClientController;

public class KeyboardAdapter extends BaseAdapter implements View.OnClickListener {
    private static final int VIEW_TYPE_COUNT = 2;
    private static final int VIEW_TYPE_TEXT = 0;
    private static final int VIEW_TYPE_IMAGE = 1;
    /**
     * Each delete index equals its key array's length (11 and 17), which makes delete the cell
     * after all keys.
     */
    private static final int DEFAULT_DEL_INDEX = 11;
    private static final int SECONDARY_DEL_INDEX = 11;
    private static final int ADVANCED_DEL_INDEX = 17;
    private static final String[] DEFAULT_KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0"};
    private static final int[] DEFAULT_KEY_IDS = {R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
            R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9, R.id.digit_empty, R.id.digit0};
    private static final String[] ADVANCED_KEYS = {"A", "B", "C", "D", "E", "F", "1", "2", "3", "4",
            "5", "6", "7", "8", "9", "", "0"};
    private static final int[] ADVANCED_KEY_IDS = {R.id.digit_a, R.id.digit_b, R.id.digit_c, R.id.digit_d,
            R.id.digit_e, R.id.digit_f, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4, R.id.digit5,
            R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9, R.id.digit_empty, R.id.digit0};
    private ClientController controller;
    private boolean clickDisabled;
    private int deletePadding;
    private Context context;
    private LayoutInflater inflater;
    private String[] keys = DEFAULT_KEYS;
    private int[] keyIds = DEFAULT_KEY_IDS;
    /**
     * Must equal keys.length, so bindKey never indexes the key arrays at the delete slot.
     */
    private int deletePosition = DEFAULT_DEL_INDEX;

    public KeyboardAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.deletePadding = this.context.getResources().getDimensionPixelSize(R.dimen.default_delete_padding);
    }

    public void setController(ClientController controller) {
        this.controller = controller;
    }

    public void setAdvancedMode(boolean enabled) {
        if (enabled) {
            this.keys = ADVANCED_KEYS;
            this.keyIds = ADVANCED_KEY_IDS;
            this.deletePosition = ADVANCED_DEL_INDEX;
            // Padding is reloaded from resources for each mode, so the delete icon's inset follows
            // the layout.
            this.deletePadding = this.context.getResources().getDimensionPixelSize(R.dimen.advanced_delete_padding);
        } else {
            this.keys = DEFAULT_KEYS;
            this.keyIds = DEFAULT_KEY_IDS;
            this.deletePosition = DEFAULT_DEL_INDEX;
            this.deletePadding = this.context.getResources().getDimensionPixelSize(R.dimen.default_delete_padding);
        }
        // The count changes with the mode (12 cells vs 18), so the grid rebinds every cell.
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types make sure a recycled text view is never handed to the delete slot, or the
        // reverse. bindKey casts text positions to TextView.
        if (position == this.deletePosition) {
            return VIEW_TYPE_IMAGE;
        }
        return VIEW_TYPE_TEXT;
    }

    @Override
    public int getCount() {
        // One extra cell for delete: 11 + 1 = 12 by default, 17 + 1 = 18 in advanced mode.
        return this.keyIds.length + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A convertView always has the right type here, so only new views need choosing
            // between the text and image layouts.
            convertView = createKey(parent, position);
        }
        bindKey(convertView, position);
        return convertView;
    }

    private View createKey(ViewGroup parent, int position) {
        View view;
        if (getItemViewType(position) == VIEW_TYPE_TEXT) {
            view = this.inflater.inflate(R.layout.item_connect_keyboard_text, parent, false);
        } else {
            view = this.inflater.inflate(R.layout.item_connect_keyboard_image, parent, false);
        }
        return view;
    }

    private void bindKey(View view, int position) {
        if (position != this.deletePosition) {
            TextView textView = (TextView) view;
            textView.setText(this.keys[position]);
            // A recycled view takes the id of the key it now shows.
            view.setId(this.keyIds[position]);
            // Text size shrinks as cells are added: the 36 dimension times 12, divided by the
            // count. For example 12 cells keep full size and 18 cells get two thirds; the integer
            // division drops fractions of a pixel.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((view.getContext().getResources().getDimensionPixelSize(R.dimen.text_size_36) * 12) / getCount()));
            // keys.length - 11 is the number of letter keys (0 by default, 6 in advanced mode).
            // Only those positions get the advanced colour and background, and in default mode
            // none do.
            if (this.keys.length - 11 > position) {
                textView.setTextColor(this.context.getResources().getColor(R.color.advanced_text_connect_keyboard));
                textView.setBackgroundResource(R.drawable.bg_advanced_connect_keyboard);
            } else {
                textView.setTextColor(this.context.getResources().getColor(R.color.text_connect_keyboard));
                textView.setBackgroundResource(R.drawable.bg_connect_keyboard);
            }
        } else {
            view.setPadding(this.deletePadding, this.deletePadding, this.deletePadding, this.deletePadding);
            view.setId(R.id.digit_del);
        }
        view.setOnClickListener(this);
        // The position tag lets onClick tell the delete cell from a key without a layout lookup.
        view.setTag(position);
        // Layout params exist because createKey inflates with the parent as root.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Cell height is the keyboard height times 3 divided by the count. With a 400 px keyboard,
        // 12 cells are 100 px each and 18 cells are 66 px each (truncated).
        layoutParams.height = (view.getContext().getResources().getDimensionPixelSize(R.dimen.connect_keyboard_height) * 3) / getCount();
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // While disabled, every press is ignored, delete included.
        if (!this.clickDisabled && this.controller != null) {
            if (((Integer) view.getTag()).intValue() != this.deletePosition) {
                // The displayed text is what gets sent, so the blank key sends an empty string.
                this.controller.onDigitClick(((TextView) view).getText().toString());
            } else {
                this.controller.onDeleteClick();
            }
        }
    }

    public void setClickDisabled(boolean clickDisabled) {
        // Only read when a click happens; views are not rebound.
        this.clickDisabled = clickDisabled;
    }
}
