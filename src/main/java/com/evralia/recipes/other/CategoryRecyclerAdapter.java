/*
 * Turns a list of CategoryInfo into RecyclerView cards, one card layout per entry and no section
 * rows. onCreateViewHolder inflates the card and MyViewHolder looks up its seven views once.
 * onBindViewHolder then copies the item at that position into those views on every bind, including
 * when a card is reused for another position.
 */
package com.evralia.recipes.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.R;

import java.io.File;
import java.util.List;

public class CategoryRecyclerAdapter extends RecyclerView.Adapter<CategoryRecyclerAdapter.MyViewHolder> {
    private List<CategoryInfo> categoryInfoList;
    /**
     * Caches the card's child views so reused cards skip findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvNameCategory;
        public TextView tvCount;
        public TextView tvDescRecipes;
        public ImageView ivBackGround;
        public ImageView ivState;
        public TextView tvRecId;
        public TextView tvDateAddRec;
        public MyViewHolder(View view) {
            super(view);
            tvNameCategory = view.findViewById(R.id.itvNameCategory);
            tvCount = view.findViewById(R.id.itvCount);
            tvDescRecipes = view.findViewById(R.id.itvDescRecipes);
            ivBackGround = view.findViewById(R.id.iivBackGround);
            ivState = view.findViewById(R.id.iivState);
            tvRecId = view.findViewById(R.id.itvRecId);
            tvDateAddRec = view.findViewById(R.id.itvDateAddRec);
        }
    }
    /**
     * Keeps the passed list itself, so getItemCount and binding read whatever that list holds when
     * they run.
     */
    public CategoryRecyclerAdapter(List<CategoryInfo> categoryInfoList) {
        this.categoryInfoList = categoryInfoList;
    }
    @NonNull
    @Override
    public CategoryRecyclerAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_card_view, parent, false);
        return new MyViewHolder(v);
    }
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        CategoryInfo c = categoryInfoList.get(position);
        holder.tvNameCategory.setText(c.getNameCategory());
        holder.tvCount.setText(c.getCount());
        holder.tvDescRecipes.setText(c.getDescRecipes());
        // The folder is dereferenced, so every bound item needs a non-null folder; an empty one
        // skips the file check. Example: folder "/x/img" and file "a.jpg" give "/x/img/a.jpg",
        // which is decoded if it exists and otherwise replaced by the default background.
        if (c.getFolder().length() > 0) {
            File tempFile = new File(c.getFolder() + "/" + c.getFile());
            if (tempFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                holder.ivBackGround.setImageBitmap(bitmap);
            } else {
                holder.ivBackGround.setImageResource(R.drawable.background_category);
            }
        } else {
            holder.ivBackGround.setImageResource(R.drawable.background_category);
        }
        // The state int is used as a drawable id; if setting it throws, a fixed fallback drawable
        // is shown.
        try{
            holder.ivState.setImageResource(c.getState());
        } catch (Exception e) {
            holder.ivState.setImageResource(R.drawable.black);
        }
        holder.tvRecId.setText(c.getRecId());
        holder.tvDateAddRec.setText(c.getDateAddRec());
    }
    @Override
    public int getItemCount() {
        return categoryInfoList.size();
    }
}
