/*
 * Backs an autocomplete-style list of strings with a filter that keeps each entry containing the
 * typed text, ignoring case. The Filter builds a new list from mTotalObjects on a worker thread,
 * and publishResults swaps it into mFilterObjects. getItem, getCount and getView all read
 * mFilterObjects, so the visible rows come from the last published result rather than from the
 * list handed to the superclass.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class SearchNameArrayAdapter extends ArrayAdapter<String>
        implements Filterable {
    private Filter mFilter;
    /**
     * mTotalObjects is the full list passed to the constructor; mFilterObjects is what is shown,
     * and it starts as that same list object until a filter run replaces it.
     */
    private List<String> mTotalObjects, mFilterObjects;
    private int mResource;

    public SearchNameArrayAdapter(@NonNull Context context, @LayoutRes int resource,
                                  int textViewResourceId, @NonNull List<String> objects) {
        super(context, resource, textViewResourceId, objects);

        mTotalObjects = objects;
        mFilterObjects = mTotalObjects;
        mResource = resource;

        // case-insensitive "contains" filter over the full list
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence subject) {

                FilterResults filterResults = new FilterResults();
                ArrayList<String> tempsFilterObjects = new ArrayList<>();

                for (int index = 0; index < mTotalObjects.size(); index++) {
                    // A null subject matches nothing, so it yields an empty list, while an empty
                    // string is contained in every entry and keeps them all; for example "ana"
                    // keeps both "Mariana" and "ANA".
                    if (subject != null && mTotalObjects.get(index).toLowerCase().contains(subject.toString().toLowerCase())) {
                        tempsFilterObjects.add(mTotalObjects.get(index));
                    }
                }

                filterResults.values = tempsFilterObjects;
                filterResults.count = tempsFilterObjects.size();

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence subject, Filter.FilterResults filterResults) {
                mFilterObjects = (ArrayList<String>) filterResults.values;

                // An empty result invalidates the data set; otherwise observers are told that the
                // rows changed.
                if (filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public String getItem(int pos) {
        return mFilterObjects.get(pos);
    }

    @Override
    public int getCount() {
        return mFilterObjects.size();
    }

    @NonNull
    @Override
    public View getView(int pos, View view, @NonNull ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The resource layout must contain a TextView with id android.R.id.text1, which is
            // filled below with the filtered entry at pos.
            view = inflater.inflate(mResource, null);
        }
        // get id android default text view
        TextView textView = view.findViewById(android.R.id.text1);
        // update text with searchName value
        textView.setText(mFilterObjects.get(pos));
        return view;
    }

}
