/*
 * Mutable holder for one search criterion: a search-by string, a value string and an int iMinus,
 * set together through the three-argument constructor or one by one through the setters.
 */
package com.evralia.recipes.other;

public class SearchInfo {
    private String sSearchBy;
    private String sValue;
    private int iMinus;

    public SearchInfo() {
    }

    public SearchInfo(String sSearchBy,
                      String sValue,
                      int iMinus) {
        this.sSearchBy = sSearchBy;
        this.sValue = sValue;
        this.iMinus = iMinus;
    }

    public String getSearchBy() {
        return sSearchBy;
    }

    public void setSearchBy(String sSearchBy) {
        this.sSearchBy = sSearchBy;
    }

    public String getValue() {
        return sValue;
    }

    public void setValue(String sValue) {
        this.sValue = sValue;
    }

    public int getMinus() {
        return iMinus;
    }

    public void setMinus(int iMinus) {
        this.iMinus = iMinus;
    }

}
