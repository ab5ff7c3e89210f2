/*
 * Supplies suggestion rows to a view that filters as the user types. The Filter's performFiltering
 * runs off the main thread and queries the server's /suggest path with the typed text and
 * CliSrv.selectedLocalityCode, turning each returned item into a Notice. publishResults then swaps
 * in the new list and redraws, and getView shows each Notice's text. A failed call or unreadable
 * answer gives an empty or partial list, not an error.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.gps.Notice;

/**
 * Streets and places whose name holds the typed text, within the chosen locality, as the dispatch
 * server finds them. A Notice's title is the key, its text the name, its caption the locality's
 * name; enabled marks a place.
 */
public class AddressSuggestionAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final int layout;
    /**
     * Replaced whole by publishResults and never edited in place; it starts empty, so getCount is
     * 0 before any search.
     */
    private List<Notice> notices = new ArrayList<>();

    public AddressSuggestionAdapter(Context context, int layout) {
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
    }

    public int getCount() {
        return notices.size();
    }

    public Notice getItem(int position) {
        return notices.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root must be a TextView, since both recycled and freshly inflated rows are
        // cast to it.
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
        view.setText(getItem(position).getText());
        return view;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                List<Notice> found = new ArrayList<>();
                // A null constraint, as when the field is cleared, gives an empty list without a
                // server call.
                if (text != null) {
                    try {
                        JSONArray items = CliSrv.call("/suggest", "text", text.toString(),
                                "loc", String.valueOf(CliSrv.selectedLocalityCode)).getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            Notice n = new Notice();
                            // A missing key or name throws and ends the loop in the catch, but
                            // items read before it stay in found and are still shown.
                            n.setTitle(item.getString("key"));
                            n.setText(item.getString("name"));
                            // optString and optBoolean let an item without locality or place read
                            // as an empty caption and false.
                            n.setCaption(item.optString("locality"));
                            n.setEnabled(item.optBoolean("place"));
                            found.add(n);
                        }
                    } catch (IOException | JSONException e) {
                        Log.w("AddressSuggestion", "Sin sugerencias", e);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Runs on the main thread, so the list the view reads is swapped there before
                // notifyDataSetChanged redraws it.
                notices = (List<Notice>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object result) {
                // When a suggestion is picked, the field receives its name, not the key held in
                // the title.
                return ((Notice) result).getText();
            }
        };
    }
}
