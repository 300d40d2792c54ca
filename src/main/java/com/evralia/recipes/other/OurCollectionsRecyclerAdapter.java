/*
 * Shows a mixed list of collection cards and section headers in one RecyclerView. getItemViewType
 * reports each entry's type, onCreateViewHolder inflates a card with MyViewHolder for type 0 and a
 * section row with MySectionHolder for any other type, and onBindViewHolder reads the type again
 * to cast the holder and fill it. An entry's type must therefore stay the same between the type
 * query and the bind, or the cast fails.
 */
package com.evralia.recipes.other;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.R;

import java.util.List;

public class OurCollectionsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OurCollectionsInfo> ourCollectionsInfoList;
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivCollection;
        public ImageView ivCState;
        public TextView tvPackageName;
        public TextView tvLink;
        public MyViewHolder(View view) {
            super(view);
            ivCollection = view.findViewById(R.id.iivCollection);
            ivCState = view.findViewById(R.id.iivCState);
            tvPackageName = view.findViewById(R.id.itvPackageName);
            tvLink = view.findViewById(R.id.itvLink);
        }
    }
    public class MySectionHolder extends RecyclerView.ViewHolder {
        private TextView tvNameSection;
        public MySectionHolder(View itemView) {
            super(itemView);
            tvNameSection = itemView.findViewById(R.id.itvNameSection);
        }
    }
    public OurCollectionsRecyclerAdapter(List<OurCollectionsInfo> ourCollectionsInfoList) {
        this.ourCollectionsInfoList = ourCollectionsInfoList;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Any non-zero view type, not just 1, gets the section layout.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection_card_view, parent, false);
            MyViewHolder ViewHolder = new MyViewHolder(v);
            return ViewHolder;
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_card_view, parent, false);
            MySectionHolder SectionHolder = new MySectionHolder(v);
            return SectionHolder;
        }
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OurCollectionsInfo c = ourCollectionsInfoList.get(position);
        // Matches onCreateViewHolder: type 0 was given a MyViewHolder, so the cast holds. Example:
        // entries of types 1, 0, 0 render one header above two cards.
        if (c.getType() == 0) {
            // Both image ids come straight from the data; if setting one throws, a fixed fallback
            // drawable is used.
            try{
                ((MyViewHolder) holder).ivCollection.setImageResource(c.getCollection());
            } catch (Exception e) {
                ((MyViewHolder) holder).ivCollection.setImageResource(R.drawable.black);
            }
            try{
                ((MyViewHolder) holder).ivCState.setImageResource(c.getCState());
            } catch (Exception e) {
                ((MyViewHolder) holder).ivCState.setImageResource(R.drawable.black);
            }
            ((MyViewHolder) holder).tvPackageName.setText(c.getPackageName());
            ((MyViewHolder) holder).tvLink.setText(c.getLink());
        } else {
            ((MySectionHolder) holder).tvNameSection.setText(c.getNameType());
        }
    }
    @Override
    public int getItemCount() {
        return ourCollectionsInfoList.size();
    }
    @Override
    public int getItemViewType(int position) {
        // A null list or null entry is reported as type 0, the card type.
        if (ourCollectionsInfoList != null) {
            OurCollectionsInfo c = ourCollectionsInfoList.get(position);
            if (c != null) {
                return c.getType();
            }
        }
        return 0;
    }
}
