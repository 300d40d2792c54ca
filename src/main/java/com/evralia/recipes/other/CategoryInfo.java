/*
 * Mutable holder for one category row, filled either through the eight-argument constructor or
 * field by field through the setters; CategoryRecyclerAdapter reads every getter when it binds a
 * card. The count and the added date are kept as ready-to-show strings, folder and file together
 * locate an optional background image, and the state int is passed to ImageView.setImageResource
 * as a drawable id.
 */
package com.evralia.recipes.other;

public class CategoryInfo {
    private String sNameCategory;
    private String sCount;
    private String sDescRecipes;
    /**
     * Directory of the background image; an empty string makes the adapter use its default
     * background without looking at sFile.
     */
    private String sFolder;
    private String sFile;
    /**
     * Drawable resource id for the state icon; the adapter shows a fixed drawable instead if
     * setting it throws.
     */
    private int iState;
    private String sRecId;
    private String sDateAddRec;
    public CategoryInfo() {
    }

    public CategoryInfo(String sNameCategory,
                        String sCount,
                        String sDescRecipes,
                        String sFolder,
                        String sFile,
                        int iState,
                        String sRecId,
                        String sDateAddRec) {
        this.sNameCategory = sNameCategory;
        this.sCount = sCount;
        this.sDescRecipes = sDescRecipes;
        this.sFolder = sFolder;
        this.sFile = sFile;
        this.iState = iState;
        this.sRecId = sRecId;
        this.sDateAddRec = sDateAddRec;
    }

    public String getNameCategory() {
        return sNameCategory;
    }

    public void setNameCategory(String sNameCategory) {
        this.sNameCategory = sNameCategory;
    }

    public String getCount() {
        return sCount;
    }

    public void setCount(String sCount) {
        this.sCount = sCount;
    }

    public String getDescRecipes() {
        return sDescRecipes;
    }

    public void setDescRecipes(String sDescRecipes) {
        this.sDescRecipes = sDescRecipes;
    }

    public String getFolder() {
        return sFolder;
    }

    public void setFolder(String sFolder) {
        this.sFolder = sFolder;
    }

    public String getFile() {
        return sFile;
    }

    public void setFile(String sFile) {
        this.sFile = sFile;
    }

    public int getState() {
        return iState;
    }

    public void setState(int iState) {
        this.iState = iState;
    }

    public String getRecId() {
        return sRecId;
    }

    public void setRecId(String sRecId) {
        this.sRecId = sRecId;

    }
    public String getDateAddRec() {
        return sDateAddRec;
    }

    public void setDateAddRec(String sDateAddRec) {
        this.sDateAddRec = sDateAddRec;
    }


}
