/*
 * Shows a mixed list of recipe cards and section headers in one RecyclerView. getItemViewType
 * returns each entry's iType, onCreateViewHolder inflates the recipe card with MyViewHolder for 0
 * and the section row with MySectionHolder for anything else, and onBindViewHolder checks the type
 * again before casting the holder. For cards it picks an image from a file, a named drawable or a
 * default, then fills the text fields. The type of an entry must not change between those calls,
 * or the cast fails.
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

public class RecipesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<RecipesInfo> recipesInfoList;

    /**
     * Caches the nine card views found once per inflated card.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvNameRecipes;
        public TextView tvTimePrepar;
        public ImageView ivImageRecipes;
        public ImageView ivImageState;
        public TextView tvRecId;
        public TextView tvDateAddRec;
        public TextView tvDescProgram;
        public TextView tvDescCategory;
        public TextView tvDescAdded;

        public MyViewHolder(View view) {
            super(view);
            tvNameRecipes = view.findViewById(R.id.itvNameRecipes);
            tvTimePrepar = view.findViewById(R.id.itvTimePrepar);
            ivImageRecipes = view.findViewById(R.id.iivImageRecipes);
            ivImageState = view.findViewById(R.id.iivImageState);
            tvRecId = view.findViewById(R.id.itvRecId);
            tvDateAddRec = view.findViewById(R.id.itvDateAddRec);
            tvDescProgram = view.findViewById(R.id.itvDescProgram);
            tvDescCategory = view.findViewById(R.id.itvDescCategory);
            tvDescAdded = view.findViewById(R.id.itvDescAdded);
        }
    }
    public class MySectionHolder extends RecyclerView.ViewHolder {
        private TextView tvNameSection;
        public MySectionHolder(View itemView) {
            super(itemView);
            tvNameSection = itemView.findViewById(R.id.itvNameSection);
        }
    }
    public RecipesRecyclerAdapter(List<RecipesInfo> recipesInfoList) {
        this.recipesInfoList = recipesInfoList;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Any non-zero type gets the section layout.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipes_card_view, parent, false);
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
        RecipesInfo c = recipesInfoList.get(position);
        // Type 0 matches the MyViewHolder created for it; headers instead show the name field as
        // their title and read nothing else.
        if (c.getType() == 0) {
            ((MyViewHolder) holder).tvNameRecipes.setText(c.getNameRecipes());
            ((MyViewHolder) holder).tvTimePrepar.setText(c.getTimePrepar());
            // Image choice, in order: a non-empty folder means a file, decoded if folder + "/" +
            // file exists and otherwise the default; an empty folder with a non-empty file means a
            // drawable name; both empty gives the default. Example: folder "" and file "page_down"
            // shows the page_down drawable.
            if (c.getFolder().length() > 0) {
                File tempFile = new File(c.getFolder() + "/" + c.getFile());
                if (tempFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                    ((MyViewHolder) holder).ivImageRecipes.setImageBitmap(bitmap);
                } else {
                    ((MyViewHolder) holder).ivImageRecipes.setImageResource(R.drawable.background_recipes);
                }
            } else if (c.getFile().length() > 0) {
                try {
                    // compareTo(...) == 0 is an exact, case-sensitive match; only these two names
                    // are mapped, and any other name sets no image in this branch.
                    if (c.getFile().compareTo("page_up") == 0) {
                        ((MyViewHolder) holder).ivImageRecipes.setImageResource(R.drawable.page_up);
                    }
                    if (c.getFile().compareTo("page_down") == 0) {
                        ((MyViewHolder) holder).ivImageRecipes.setImageResource(R.drawable.page_down);
                    }
                } catch (Exception e) {
                    ((MyViewHolder) holder).ivImageRecipes.setImageResource(R.drawable.background_recipes);
                }
            } else {
                ((MyViewHolder) holder).ivImageRecipes.setImageResource(R.drawable.background_recipes);
            }
            // The state int is used as a drawable id; a fixed fallback drawable is shown if
            // setting it throws.
            try{
                ((MyViewHolder) holder).ivImageState.setImageResource(c.getState());
            } catch (Exception e) {
                ((MyViewHolder) holder).ivImageState.setImageResource(R.drawable.black);
            }
            ((MyViewHolder) holder).tvRecId.setText(c.getRecId());
            ((MyViewHolder) holder).tvDateAddRec.setText(c.getDateAddRec());
            ((MyViewHolder) holder).tvDescProgram.setText(c.getDescProgram());
            ((MyViewHolder) holder).tvDescCategory.setText(c.getDescCategory());
            ((MyViewHolder) holder).tvDescAdded.setText(c.getDescAdded());
        } else {
            ((MySectionHolder) holder).tvNameSection.setText(c.getNameRecipes());
        }
    }
    @Override
    public int getItemCount() {
        return recipesInfoList.size();
    }
    @Override
    public int getItemViewType(int position) {
        // A null list or null entry is reported as type 0, the card type.
        if (recipesInfoList != null) {
            RecipesInfo c = recipesInfoList.get(position);
            if (c != null) {
                return c.getType();
            }
        }
        return 0;
    }
}
