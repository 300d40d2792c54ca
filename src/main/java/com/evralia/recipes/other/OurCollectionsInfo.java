/*
 * Mutable holder for one row of the collections list, which OurCollectionsRecyclerAdapter shows
 * either as a card or as a section header depending on iType.
 */
package com.evralia.recipes.other;

public class OurCollectionsInfo {
    /**
     * Drawable id for the card's main image; iCState is likewise a drawable id, and each falls
     * back to a fixed drawable if setting it throws.
     */
    private int iCollection;
    private int iCState;
    private String sPackageName;
    private String sLink;
    private String sNameType;
    /**
     * 0 makes the row a card built from the collection fields; any other value makes it a header
     * that shows only sNameType.
     */
    private int iType;
    public OurCollectionsInfo() {
    }

    public OurCollectionsInfo(int iCollection,
                              int iCState,
                              String sPackageName,
                              String sLink,
                              String sNameType,
                              int iType) {
        this.iCollection = iCollection;
        this.iCState = iCState;
        this.sPackageName = sPackageName;
        this.sLink = sLink;
        this.sNameType = sNameType;
        this.iType = iType;
    }

    public int getCollection() {
        return iCollection;
    }

    public void setCollection(int iCollection) {
        this.iCollection = iCollection;
    }

    public int getCState() {
        return iCState;
    }

    public void setCState(int iCState) {
        this.iCState = iCState;
    }

    public String getPackageName() {
        return sPackageName;
    }

    public void setPackageName(String sPackageName) {
        this.sPackageName = sPackageName;
    }

    public String getLink() {
        return sLink;
    }

    public void setLink(String sLink) {
        this.sLink = sLink;
    }

    public String getNameType() {
        return sNameType;
    }

    public void setNameType(String sNameType) {
        this.sNameType = sNameType;
    }

    public int getType() {
        return iType;
    }

    public void setType(int iType) {
        this.iType = iType;
    }


}
