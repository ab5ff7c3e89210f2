// Stand-in for the SmartMaterialSpinner library, which is not served (see the README).
package com.chivorn.smartmaterialspinner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Stand-in for the SmartMaterialSpinner library, which is not served: a Spinner with a hint.
 * The hint sits in one extra row after the items and shows while nothing is chosen;
 * setSelection(-1) chooses nothing, and the listener hears of the hint row as nothing selected.
 * Item positions are those of the adapter given.
 */
public class SmartMaterialSpinner extends Spinner {

    private CharSequence hint = "";
    private SpinnerAdapter items;

    public SmartMaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DROPDOWN);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        items = adapter;
        super.setAdapter(new HintAdapter());
    }

    @Override
    public void setSelection(int position) {
        super.setSelection((position < 0 && items != null) ? items.getCount() : position);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < items.getCount()) listener.onItemSelected(parent, view, position, id);
                else listener.onNothingSelected(parent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    private class HintAdapter extends BaseAdapter {
        public int getCount() {
            return items.getCount() + 1;
        }

        public Object getItem(int position) {
            return position < items.getCount() ? items.getItem(position) : hint;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return position < items.getCount() ? items.getView(position, null, parent) : hintView();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position < items.getCount() ? items.getDropDownView(position, null, parent) : hintView();
        }

        private View hintView() {
            TextView view = new TextView(getContext());
            view.setText(hint);
            view.setTextColor(Color.GRAY);
            view.setPadding(16, 16, 16, 16);
            return view;
        }
    }
}
