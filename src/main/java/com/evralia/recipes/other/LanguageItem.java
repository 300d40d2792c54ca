/*
 * Read-only pair of a flag drawable id and a display name, shown by LanguageAdapter in each row.
 */
package com.evralia.recipes.other;

public class LanguageItem {
    private int iImage;
    private String sName;
    public LanguageItem(int iImage, String sName) {
        this.iImage = iImage;
        this.sName = sName;
    }
    public int getImage() {
        return iImage;
    }
    public String getName() {
        return sName;
    }
}
