/*
 * Spinner adapter that shows each LanguageItem as a row with a flag image and a language name,
 * using the same layout and binding for both the closed spinner and its drop-down list.
 */
package com.evralia.recipes.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralia.recipes.R;

import java.util.ArrayList;

public class LanguageAdapter extends ArrayAdapter<LanguageItem> {
    public LanguageAdapter(Context context, ArrayList<LanguageItem> languageList) {
        // The layout id 0 is never read by the superclass here, because getView and
        // getDropDownView are both overridden and inflate their own layout.
        super(context, 0, languageList);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a missing one is inflated, taking parent's layout params
        // without being added to it.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.language_spinner_items, parent, false);
        }
        LanguageItem currentItem = getItem(position);
        ImageView ivFlag = convertView.findViewById(R.id.iivFlag);
        TextView tvLanguage = convertView.findViewById(R.id.itvLanguage);
        // A null item leaves whatever the reused row last showed.
        if (currentItem != null) {
            ivFlag.setImageResource(currentItem.getImage());
            tvLanguage.setText(currentItem.getName());
        }
        return convertView;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.language_spinner_items, parent, false);
        }
        LanguageItem currentItem = getItem(position);
        ImageView ivFlag = convertView.findViewById(R.id.iivFlag);
        TextView tvLanguage = convertView.findViewById(R.id.itvLanguage);
        if (currentItem != null) {
            ivFlag.setImageResource(currentItem.getImage());
            tvLanguage.setText(currentItem.getName());
        }
        return convertView;
    }
}
