/*
 * Static helpers for recipe screens. One sizes a ListView to fit its rows, and one turns minute
 * strings into "HH:MM" text. Others build the language picker list, find a string's index in an
 * array, and choose the plural string resource for a recipe count. The last chooses a state
 * drawable from a recipe's viewed flag, favorite level, recency and orientation. The methods keep
 * no state and do not call each other.
 */
package com.evralia.recipes.other;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evralia.recipes.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Utility {
    /**
     * Sets the list's height to the sum of its rows' heights, each capped at 150, plus the
     * dividers between rows. Every row view is created through the adapter just to measure it. For
     * example, rows measuring 100, 200 and 120 with a divider height of 2 give 100+150+120 = 370,
     * plus 2*(3-1), for a total of 374. It does nothing when the list has no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int desiredWidth = 150;
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            if (view.getMeasuredHeight() >= desiredWidth)
                totalHeight += desiredWidth;
            else
                totalHeight += view.getMeasuredHeight();
        }
        // if listView is empty, set height to desiredWidth
        if (listAdapter.getCount() == 0)
            totalHeight = desiredWidth;

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The list's layout params must already be set, because they are read and changed in
        // place, and then requestLayout applies the new height.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Turns a minute count given as a string into "HH:MM" text, for example "95" into "01:35".
     * Only multiples of 5 from 5 to 240, plus 300 and 360, are recognised. Any other value, and
     * the empty string, gives an empty result. The input must not be null.
     */
    public static String ConvertTimeOld(String value2) {
        String time="";
        if (value2.length() > 0) {
            if (value2.compareTo("5") == 0) time = "00:05";
            if (value2.compareTo("10") == 0) time = "00:10";
            if (value2.compareTo("15") == 0) time = "00:15";
            if (value2.compareTo("20") == 0) time = "00:20";
            if (value2.compareTo("25") == 0) time = "00:25";
            if (value2.compareTo("30") == 0) time = "00:30";
            if (value2.compareTo("35") == 0) time = "00:35";
            if (value2.compareTo("40") == 0) time = "00:40";
            if (value2.compareTo("45") == 0) time = "00:45";
            if (value2.compareTo("50") == 0) time = "00:50";
            if (value2.compareTo("55") == 0) time = "00:55";
            if (value2.compareTo("60") == 0) time = "01:00";
            if (value2.compareTo("65") == 0) time = "01:05";
            if (value2.compareTo("70") == 0) time = "01:10";
            if (value2.compareTo("75") == 0) time = "01:15";
            if (value2.compareTo("80") == 0) time = "01:20";
            if (value2.compareTo("85") == 0) time = "01:25";
            if (value2.compareTo("90") == 0) time = "01:30";
            if (value2.compareTo("95") == 0) time = "01:35";
            if (value2.compareTo("100") == 0) time = "01:40";
            if (value2.compareTo("105") == 0) time = "01:45";
            if (value2.compareTo("110") == 0) time = "01:50";
            if (value2.compareTo("115") == 0) time = "01:55";
            if (value2.compareTo("120") == 0) time = "02:00";
            if (value2.compareTo("125") == 0) time = "02:05";
            if (value2.compareTo("130") == 0) time = "02:10";
            if (value2.compareTo("135") == 0) time = "02:15";
            if (value2.compareTo("140") == 0) time = "02:20";
            if (value2.compareTo("145") == 0) time = "02:25";
            if (value2.compareTo("150") == 0) time = "02:30";
            if (value2.compareTo("155") == 0) time = "02:35";
            if (value2.compareTo("160") == 0) time = "02:40";
            if (value2.compareTo("165") == 0) time = "02:45";
            if (value2.compareTo("170") == 0) time = "02:50";
            if (value2.compareTo("175") == 0) time = "02:55";
            if (value2.compareTo("180") == 0) time = "03:00";
            if (value2.compareTo("185") == 0) time = "03:05";
            if (value2.compareTo("190") == 0) time = "03:10";
            if (value2.compareTo("195") == 0) time = "03:15";
            if (value2.compareTo("200") == 0) time = "03:20";
            if (value2.compareTo("205") == 0) time = "03:25";
            if (value2.compareTo("210") == 0) time = "03:30";
            if (value2.compareTo("215") == 0) time = "03:35";
            if (value2.compareTo("220") == 0) time = "03:40";
            if (value2.compareTo("225") == 0) time = "03:45";
            if (value2.compareTo("230") == 0) time = "03:50";
            if (value2.compareTo("235") == 0) time = "03:55";
            if (value2.compareTo("240") == 0) time = "04:00";
            if (value2.compareTo("300") == 0) time = "05:00";
            if (value2.compareTo("360") == 0) time = "06:00";
        }

        return time;
    }
    /**
     * Builds a new list on every call, pairing each flag drawable with a language name written in
     * that language. The order of the adds sets each language's position in the list.
     */
    public static  ArrayList<LanguageItem> getLanguageList(){
        ArrayList <LanguageItem> lstLanguages =new ArrayList<>();
        lstLanguages.add(new LanguageItem(R.drawable.flag_usa,"English"));
        lstLanguages.add(new LanguageItem(R.drawable.flag_russia,"Русский"));
        lstLanguages.add(new LanguageItem(R.drawable.flag_germany,"Deutsch"));
        lstLanguages.add(new LanguageItem(R.drawable.flag_spain,"Español"));
        lstLanguages.add(new LanguageItem(R.drawable.flag_france,"Français"));
        lstLanguages.add(new LanguageItem(R.drawable.flag_italy,"Italiano"));

        return lstLanguages;
    }

    /**
     * Linear search that returns the index of the first element equal to strValue, or -1 if none
     * matches. Each array element must be non-null, because equals is called on it.
     */
    public  static int getIndexLanguageCode(String[] lst, String strValue){
        for(int i=0;i<lst.length;i++){
            if (lst[i].equals(strValue)) return i;
        }
        return -1;
    }
    /**
     * Returns the string resource id for the word form of a recipe count. Counts 0 to 4 each have
     * their own resource, and 5 to 20 share mult_recipes. From 21 up, the form depends on the last
     * digit, for example 21 gives x_one_recipes and 23 gives three_recipes. Negative counts give
     * zero_recipes.
     */
    public static int GetDescRecipes(int count){
        if (count==0){
            return R.string.zero_recipes;
        }
        
        if (count==1){
            return R.string.one_recipes;
        }

        if (count==2){
            return R.string.two_recipes;
        }

        if (count==3){
            return R.string.three_recipes;
        }

        if (count==4){
            return R.string.four_recipes;
        }

        if ((count>=5)&&(count<=20)){
            return R.string.mult_recipes;
        }

        if (count>=21){
            // the word form depends on the last digit
            String tempValue = String.valueOf(count);
            // Takes the last decimal digit as text and then parses it back to an int.
            tempValue=tempValue.substring(tempValue.length()-1,tempValue.length());
            int intTempValue=Integer.valueOf(tempValue);
            if (intTempValue==1){
                return R.string.x_one_recipes;
            }

            if (intTempValue==2){
                return R.string.two_recipes;
            }

            if (intTempValue==3){
                return R.string.three_recipes;
            }

            if (intTempValue==4){
                return R.string.four_recipes;
            }

            if ((intTempValue>=5)&&(count<=20)){
                return R.string.mult_recipes;
            }

        }
        return R.string.zero_recipes;
    }


    /**
     * Picks a state drawable for a recipe card. viewRec is expected to be 0 or 1 and favorite 0 to
     * 3, and orientation "H" selects the state_h variants while "V" selects the others. For
     * example, viewRec=1, favorite=2, an add date ten days ago and "V" give state7_2. Any
     * combination that no branch matches falls back to state0, or state_h0 when the orientation is
     * "H".
     */
    public static int GetState(int viewRec,int favorite,String dateAddRec,String insertDate,String orientation) {
        try {
            Calendar calendarCurrentDate = Calendar.getInstance();
            // The cutoff is 90 days before now.
            calendarCurrentDate.add(Calendar.DATE, -90);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // true if the recipe was added or edited within the last 90 days
            boolean last3Months=false;
            try {
                if ((dateAddRec.length() > 0)) {

                    // Formatting the cutoff and parsing it back drops its time of day, so a record
                    // dated exactly on the cutoff day still counts as recent.
                    if (sdf.parse(dateAddRec).compareTo(sdf.parse(sdf.format(calendarCurrentDate.getTime()))) >= 0)
                        last3Months = true;
                }

                // insertDate is only checked when the add date did not already qualify, so either
                // date alone is enough to mark the recipe as recent.
                if (!last3Months) {
                    if ((insertDate.length() > 0)) {

                        if (sdf.parse(insertDate).compareTo(sdf.parse(sdf.format(calendarCurrentDate.getTime()))) >= 0)
                            last3Months = true;
                    }

                }
            } catch (Exception ex) {
            }

            if ((viewRec == 0) && (favorite == 0) && (!last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h1;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state1;
            }
            if ((viewRec == 0) && (favorite == 0) && (last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h2;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state2;
            }
            if ((viewRec == 0) && (favorite == 1) && (last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h3_1;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state3_1;
            }
            if ((viewRec == 0) && (favorite == 2) && (last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h3_2;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state3_2;
            }
            if ((viewRec == 0) && (favorite == 3) && (last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h3_3;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state3_3;
            }
            if ((viewRec == 0) && (favorite == 1) && (!last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h4_1;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state4_1;
            }
            if ((viewRec == 0) && (favorite == 2) && (!last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h4_2;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state4_2;
            }
            if ((viewRec == 0) && (favorite == 3) && (!last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h4_3;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state4_3;
            }
            if ((viewRec == 1) && (favorite == 0) && (!last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h5;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state5;
            }
            if ((viewRec == 1) && (favorite == 0) && (last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h6;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state6;
            }
            if ((viewRec == 1) && (favorite == 1) && (last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h7_1;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state7_1;
            }
            if ((viewRec == 1) && (favorite == 2) && (last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h7_2;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state7_2;
            }
            if ((viewRec == 1) && (favorite == 3) && (last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h7_3;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state7_3;
            }
            if ((viewRec == 1) && (favorite == 1) && (!last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h8_1;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state8_1;
            }
            if ((viewRec == 1) && (favorite == 2) && (!last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h8_2;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state8_2;
            }
            if ((viewRec == 1) && (favorite == 3) && (!last3Months)) {
                if ((orientation.compareTo("H") == 0)) return R.drawable.state_h8_3;
                if ((orientation.compareTo("V") == 0)) return R.drawable.state8_3;
            }

            // This fallback also covers viewRec values other than 0 and 1, favorite values outside
            // 0 to 3, and orientations other than "H" and "V".
            if ((orientation.compareTo("H") == 0)) return R.drawable.state_h0;
            return R.drawable.state0;
        } catch (Exception ex) {
            if ((orientation.compareTo("H") == 0)) return R.drawable.state_h0;
            return R.drawable.state0;
        }
    }
}
