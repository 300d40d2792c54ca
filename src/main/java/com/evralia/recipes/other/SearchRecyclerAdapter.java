/*
 * Shows a list of search criteria as cards, one card per SearchInfo entry, with each card showing
 * a search field, its value and an icon. RecyclerView calls onCreateViewHolder to inflate a card
 * and then onBindViewHolder to fill it from the list entry at that position.
 */
package com.evralia.recipes.other;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.R;

import java.util.List;

public class SearchRecyclerAdapter extends RecyclerView.Adapter<SearchRecyclerAdapter.MyViewHolder> {

    /**
     * The list passed to the constructor, not a copy, so callers that change it must notify the
     * adapter.
     */
    private List<SearchInfo> searchInfoList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSearchBy, tvValue;
        public ImageView ivMinus;

        public MyViewHolder(View view) {
            super(view);
            tvSearchBy = (TextView) view.findViewById(R.id.itvSearchBy);
            tvValue = (TextView) view.findViewById(R.id.itvValue);
            ivMinus = (ImageView) view.findViewById(R.id.iivMinus);

        }

    }


    public SearchRecyclerAdapter(List<SearchInfo> searchInfoList) {
        this.searchInfoList = searchInfoList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_card_view, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        SearchInfo searchInfo = searchInfoList.get(position);
        holder.tvSearchBy.setText(searchInfo.getSearchBy());
        holder.tvValue.setText(searchInfo.getValue());
        // If setting the entry's icon throws for any reason, the black drawable is shown instead
        // and binding continues.
        try {
            holder.ivMinus.setImageResource(searchInfo.getMinus());
        } catch (Exception ex) {
            holder.ivMinus.setImageResource(R.drawable.black);
        }

    }

    @Override
    public int getItemCount() {
        return searchInfoList.size();
    }


}
