/*
 * Mutable holder for one row of the recipe list, which RecipesRecyclerAdapter shows either as a
 * recipe card or as a section header. A card shows every field, while a header uses only the name,
 * as its section title.
 */
package com.evralia.recipes.other;

public class RecipesInfo {
    /**
     * Card title, and also the header text when iType is not 0.
     */
    private String sNameRecipes;
    private String sTimePrepar;
    /**
     * Directory of the recipe image; when empty, sFile is checked for the names page_up and
     * page_down instead of a file name.
     */
    private String sFolder;
    private String sFile;
    /**
     * Drawable resource id for the state icon; a fixed fallback drawable is shown if setting it
     * throws.
     */
    private int iState;
    private String sRecId;
    private String sDateAddRec;
    private String sDescProgram;
    private String sDescCategory;
    private String sDescAdded;
    /**
     * 0 marks a recipe card; any other value marks a section header.
     */
    private int iType;

    /**
     * Leaves every field null or 0, so the folder must be set before a card entry is bound, since
     * the adapter calls length() on it.
     */
    public RecipesInfo() {
    }

    public RecipesInfo(String sNameRecipes,
                       String sTimePrepar,
                       String sFolder,
                       String sFile,
                       int iState,
                       String sRecId,
                       String sDateAddRec,
                       String sDescProgram,
                       String sDescCategory,
                       String sDescAdded,
                       int iType) {
        this.sNameRecipes = sNameRecipes;
        this.sTimePrepar = sTimePrepar;
        this.sFolder = sFolder;
        this.sFile = sFile;
        this.iState = iState;
        this.sRecId = sRecId;
        this.sDateAddRec = sDateAddRec;
        this.sDescProgram = sDescProgram;
        this.sDescCategory = sDescCategory;
        this.sDescAdded = sDescAdded;
        this.iType = iType;
    }

    public String getNameRecipes() {
        return sNameRecipes;
    }

    public void setNameRecipes(String sNameRecipes) {
        this.sNameRecipes = sNameRecipes;
    }

    public String getTimePrepar() {
        return sTimePrepar;
    }

    public void setTimePrepar(String sTimePrepar) {
        this.sTimePrepar = sTimePrepar;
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

    public String getDescProgram() {
        return sDescProgram;
    }

    public void setDescProgram(String sDescProgram) {
        this.sDescProgram = sDescProgram;
    }

    public String getDescCategory() {
        return sDescCategory;
    }

    public void setDescCategory(String sDescCategory) {
        this.sDescCategory = sDescCategory;
    }

    public String getDescAdded() {
        return sDescAdded;
    }

    public void setDescAdded(String sDescAdded) {
        this.sDescAdded = sDescAdded;
    }

    public int getType() {
        return iType;
    }

    public void setType(int iType) {
        this.iType = iType;
    }


}
