/*
 * Lets the user build a list of search criteria, each a type label (all criteria, name, category,
 * composition or cuisine) plus a lower-cased value, stored as rows of the mysearch table, and then
 * open a recipe list filtered by them. The radio buttons pick the type and refill the autocomplete
 * suggestions through DropDownlist. The OK image button saves the typed value, and
 * LoadDateSearchView reloads the list, recounts matching recipes and shows or hides the results
 * button. Tapping a listed criterion deletes its row and reloads. GetWhereStringRecipes turns the
 * rows into a WHERE clause, kept in the static sSearchWhere and passed on as the "search_text"
 * extra; every label comes from localResources, which onViewCreated builds before calling the
 * other methods.
 */
package com.evralia.recipes.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.R;
import com.evralia.recipes.activity.PhoneRecipesActivity;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.SearchInfo;
import com.evralia.recipes.other.SearchRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchFragment extends Fragment implements View.OnClickListener {

    /**
     * These buttons are made to act as one group by hand: onClick unchecks the others. The checked
     * one decides the type label saved with a value and which tables feed the suggestions.
     */
    RadioButton rbByAllCriteriaSearch, rbByNameSearch,rbByCategorySearch, rbByCompositionSearch, rbByCuisineSearch;
    ImageButton  ibSearchButtonOkBySearch;
    AutoCompleteTextView actvSearchBySearch;
    TextView tvSearchBySearch;
    DBHelper dbHelper;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SearchRecyclerAdapter mAdapter;
    private RecyclerTouchListener mTouchListener;
    /**
     * Rows read from mysearch in table order; the tap handler indexes this list with adapter
     * positions, so it must match what the adapter shows.
     */
    List<SearchInfo> searchInfoList = new ArrayList<>();
    /**
     * sSearchWhere holds the last clause built; sLanguage is the language code read from
     * preferences. Both are static, so they outlive this fragment instance.
     */
    public static String sSearchWhere = "" , sLanguage ="" ;
    Button bSearchRecipes;
    /**
     * Resources configured for the saved language; every visible text and every type label written
     * to mysearch is read from it.
     */
    Resources localResources;
    ArrayAdapter<String> aAdapter ;
    /**
     * Backing list of the suggestion adapter; DropDownlist clears and refills it.
     */
    ArrayList<String> sArrayList = new ArrayList<String>();



    public SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getView() returns the layout inflated by onCreateView, which is already attached by this
        // point.
        tvSearchBySearch = (TextView) getView().findViewById(R.id.itvSearchBySearch);
        rbByAllCriteriaSearch = (RadioButton) getView().findViewById(R.id.irbByAllCriteriaSearch);
        rbByNameSearch = (RadioButton) getView().findViewById(R.id.irbByNameSearch);
        rbByCategorySearch = (RadioButton) getView().findViewById(R.id.irbByCategorySearch);
        rbByCompositionSearch = (RadioButton) getView().findViewById(R.id.irbByCompositionSearch);
        rbByCuisineSearch = (RadioButton) getView().findViewById(R.id.irbByCuisineSearch);
        actvSearchBySearch = (AutoCompleteTextView) getView().findViewById(R.id.iactvSearchBySearch);
        ibSearchButtonOkBySearch = (ImageButton) getView().findViewById(R.id.iibSearchButtonOkBySearch);
        bSearchRecipes = (Button) getView().findViewById(R.id.ibSearchRecipes);

        rbByAllCriteriaSearch.setOnClickListener(this);
        rbByNameSearch.setOnClickListener(this);
        rbByCategorySearch.setOnClickListener(this);
        rbByCompositionSearch.setOnClickListener(this);
        rbByCuisineSearch.setOnClickListener(this);
        ibSearchButtonOkBySearch.setOnClickListener(this);
        bSearchRecipes.setOnClickListener(this);

        // Each method below opens its own database from this helper and closes it when done.
        dbHelper = new DBHelper(getContext());

        // Reads key "isLanguage" from the preferences file named after the package with
        // "_preferences" appended; if the key is missing the current sLanguage is kept.
        sLanguage = getActivity().getSharedPreferences(getActivity().getPackageName()+"_preferences", Context.MODE_PRIVATE).getString("isLanguage", sLanguage);
        try {
            Resources res = getResources();
            // Also changes the process default locale, which the toLowerCase calls later in this
            // class then use.
            Locale locale = new Locale(sLanguage);
            Locale.setDefault(locale);
            Configuration conf = new Configuration();
            conf.locale = locale;
            // Any exception in this block is ignored, leaving localResources as it was.
            localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), conf);
        } catch (Exception e) {}

        // All criteria is the starting choice; it is checked before DropDownlist runs, so names,
        // categories and cuisines are all loaded as suggestions.
        rbByAllCriteriaSearch.setChecked(true);
        actvSearchBySearch.setHint(localResources.getString( R.string.hint_by_all_criteria));
        sArrayList.clear();
        aAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_item , sArrayList);
        // A threshold of 1 shows suggestions as soon as one character is typed.
        actvSearchBySearch.setThreshold(1);
        actvSearchBySearch.setAdapter(aAdapter);
        // Must come after dbHelper and localResources are set, since it queries the database and
        // reads localized strings.
        LoadDateSearchView();
        DropDownlist();

    }
    /**
     * Rebuilds the criteria list from mysearch, binds a new adapter, then recomputes the WHERE
     * clause and the match count for the button. Runs on creation, after a criterion is added and
     * after one is deleted.
     */
    public void LoadDateSearchView(){
        searchInfoList.clear();
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        //  выберем данные
        Cursor cursor = database.rawQuery("SELECT * FROM mysearch", null);
        // An empty table leaves searchInfoList empty; each row becomes one item shown with the
        // minus drawable.
        if (cursor.moveToFirst()) {
            int  colum_nameIndex = cursor.getColumnIndex("colum_name");
            int  search_valueIndex = cursor.getColumnIndex("search_value");

            do {

                SearchInfo si = new SearchInfo(cursor.getString(colum_nameIndex), cursor.getString(search_valueIndex), R.drawable.minus);
                searchInfoList.add(si);

            } while (cursor.moveToNext());

        }
        cursor.close();
        database.close();

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.irvSearchFragment);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        // Set CustomAdapter as the adapter for RecyclerView.
        mAdapter = new SearchRecyclerAdapter(searchInfoList);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // the list is reloaded after each added or deleted criterion: one listener serves every reload
        if (mTouchListener == null) mRecyclerView.addOnItemTouchListener(mTouchListener = new RecyclerTouchListener(getContext(), mRecyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Any exception is ignored; for example getChildAdapterPosition gives -1 for a
                // view with no adapter position, and the get call then throws and is caught here.
                try{
                    SearchInfo si = searchInfoList.get(position);
                    String sColumName = si.getSearchBy();
                    String sSearchValue = si.getValue();

                    SQLiteDatabase database = dbHelper.getWritableDatabase();

                    // Matches both the type label and the value; quotes in the value are doubled,
                    // so o'clock is matched as 'o''clock'. Every row with that pair is removed.
                    database.delete("mysearch", "colum_name = '"+  sColumName + "' and search_value = '"+ sSearchValue.replace("'","''") + "' " ,null);
                    database.close();
                    // Reloading re-enters this method; the null check above stops a second touch
                    // listener from being added.
                    LoadDateSearchView();
                } catch (Exception e){}
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Any stored criterion gives a non-empty clause, so the button shows the count of matching
        // recipes; with no criteria it is hidden.
        sSearchWhere = GetWhereStringRecipes();
        if(sSearchWhere.trim().length() > 0) {
            SQLiteDatabase database1 = dbHelper.getWritableDatabase();
            Cursor cursor1 = database1.rawQuery(" SELECT count(*) count_search_rec FROM myrecipes WHERE " + sSearchWhere, null);
            int countRec = 0;
            if (cursor1.moveToFirst()) {
                int count_search_rec = cursor1.getColumnIndex("count_search_rec");
                // count(*) yields one row, so the loop runs once and countRec holds that count.
                do {
                    countRec = cursor1.getInt(count_search_rec);
                } while (cursor1.moveToNext());
            }
            cursor1.close();
            database1.close();
            // Text is the localized found_recipes string, then ": " and the number, e.g. a count
            // of 3 ends with ": 3".
            bSearchRecipes.setText(localResources.getString( R.string.found_recipes) + ": " + countRec);
            bSearchRecipes.setVisibility(View.VISIBLE);
        }else{
            bSearchRecipes.setText(localResources.getString( R.string.found_recipes));
            // INVISIBLE, not GONE, so the button keeps its space in the layout.
            bSearchRecipes.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Callback pair through which RecyclerTouchListener reports which item was tapped or
     * long-pressed.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the list into ClickListener calls without taking the touch stream away
     * from the RecyclerView.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {

            this.clicklistener = clicklistener;
            // onSingleTapUp returns true so the detector reports the lift of a tap as handled,
            // which is what triggers onClick below; a long press calls onLongClick directly.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The child under the press point; null when the press lands between items, in
                    // which case nothing is reported.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every event is fed to the detector; the click fires only when it reports handled, as
            // for the lift of a single tap, and only over an item.
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never claims the gesture, so scrolling and the item views keep
            // receiving events.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Groups stored rows by type label: values of one type are joined with OR, groups are joined
     * with AND, then a language filter is added and the result lower-cased. E.g. rows (name,
     * soup), (name, pie), (category, dessert) give roughly ( rec_name_lower like '%soup%' OR
     * rec_name_lower like '%pie%') AND ( category_lower like '%dessert%') AND language like
     * '<language>'. Returns an empty string when no row matches a label.
     */
    public String GetWhereStringRecipes() {
        String sWhereName = "",sWhereCategory = "",sWhereCuisine = "",sWhereComposition = "",sWhereAllCriteria = "";
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // Sorting by label puts values of one type together; the OR order within a group follows
        // it.
        Cursor cursor = database.rawQuery("SELECT * FROM mysearch ORDER BY colum_name", null);
        if (cursor.moveToFirst()) {
            int  colum_nameIndex = cursor.getColumnIndex("colum_name");
            int  search_valueIndex = cursor.getColumnIndex("search_value");
            do {
                // Labels are compared to the strings of the current language, so a row saved under
                // a different label text matches no branch and is left out.
                if( cursor.getString(colum_nameIndex).compareTo(localResources.getString(R.string.list_all_criteria)) ==0){
                    if(sWhereAllCriteria.length() > 0){ sWhereAllCriteria +=" OR "; }
                    // Each all-criteria value adds four LIKE terms, over name, category, cuisine
                    // and composition, so any one column containing it is enough.
                    sWhereAllCriteria += " rec_name_lower like '%"+ cursor.getString(search_valueIndex).replace("'", "''") + "%'";
                    // The string is non-empty after the term above, so this and the next two
                    // checks always add OR.
                    if(sWhereAllCriteria.length() > 0){ sWhereAllCriteria +=" OR "; }
                    sWhereAllCriteria += " category_lower like '%"+ cursor.getString(search_valueIndex).replace("'", "''") + "%'";
                    if(sWhereAllCriteria.length() > 0){ sWhereAllCriteria +=" OR "; }
                    sWhereAllCriteria += " kitchen_lower like '%"+ cursor.getString(search_valueIndex).replace("'", "''") + "%'";
                    if(sWhereAllCriteria.length() > 0){ sWhereAllCriteria +=" OR "; }
                    sWhereAllCriteria += " composition_lower like '%"+ cursor.getString(search_valueIndex).replace("'", "''") + "%'";
                }

                if( cursor.getString(colum_nameIndex).compareTo(localResources.getString(R.string.list_name)) ==0){
                    // OR goes only between values; the first value of a group starts it.
                    if(sWhereName.length() > 0){ sWhereName +=" OR "; }
                    sWhereName += " rec_name_lower like '%"+ cursor.getString(search_valueIndex).replace("'", "''") + "%'";
                }
                if( cursor.getString(colum_nameIndex).compareTo(localResources.getString(R.string.list_category)) ==0){
                    if(sWhereCategory.length() > 0){ sWhereCategory +=" OR "; }
                    sWhereCategory += " category_lower like '%"+ cursor.getString(search_valueIndex).replace("'", "''") + "%'";
                }
                if( cursor.getString(colum_nameIndex).compareTo(localResources.getString(R.string.list_cuisine)) ==0){
                    if(sWhereCuisine.length() > 0){ sWhereCuisine +=" OR "; }
                    sWhereCuisine += " kitchen_lower like '%"+ cursor.getString(search_valueIndex).replace("'", "''") + "%'";
                }
                if( cursor.getString(colum_nameIndex).compareTo(localResources.getString(R.string.list_composition)) ==0){
                    if(sWhereComposition.length() > 0){ sWhereComposition +=" OR "; }
                    sWhereComposition += " composition_lower like '%"+ cursor.getString(search_valueIndex).replace("'", "''") + "%'";
                }

            } while (cursor.moveToNext());


        }
        cursor.close();
        database.close();

        String sWhere ="";
        // The all-criteria group comes first, then name, category, cuisine and composition, each
        // wrapped in parentheses.
        if(sWhereAllCriteria.length() > 0){ sWhere = (sWhere.trim() + " ("+ sWhereAllCriteria+") ");}

        if(sWhereName.length() > 0){
            // AND is added only when an earlier group exists, so the clause never starts with it.
            if(sWhere.length() > 0){ sWhere = (sWhere.trim() + " AND ");}
            sWhere = (sWhere.trim() + " ("+ sWhereName+") ");
        }
        if(sWhereCategory.length() > 0){
            if(sWhere.length() > 0){ sWhere = (sWhere.trim() + " AND ");}
            sWhere = (sWhere.trim() + " ("+ sWhereCategory+") ");
        }
        if(sWhereCuisine.length() > 0){
            if(sWhere.length() > 0){ sWhere = (sWhere.trim() + " AND ");}
            sWhere = (sWhere.trim() + " ("+ sWhereCuisine+") ");
        }
        if(sWhereComposition.length() > 0){
            if(sWhere.length() > 0){ sWhere = (sWhere.trim() + " AND ");}
            sWhere = (sWhere.trim() + " ("+ sWhereComposition+") ");
        }

        // The language filter is added only when some criterion was found, so an empty return
        // still means no criteria.
        if(sWhere.length() > 0){ sWhere = (sWhere.trim() +" AND language like '" + localResources.getString( R.string.language).trim() +"' "); }

        // Lower-cases the whole clause, keywords and the language value included; saved values are
        // already lower case.
        return sWhere.toLowerCase();

    }

    /**
     * Refills the suggestions for the checked type: all criteria gathers recipe names, categories
     * and cuisines in that order, and each single type gathers its own source. Composition has no
     * query here, so its list stays empty.
     */
    public void DropDownlist(){
        sArrayList.clear();
        String sSql="";

        if(rbByNameSearch.isChecked() ||  rbByAllCriteriaSearch.isChecked()) {
            // Leaves out recipes whose lower-case category contains the fixed phrase; GROUP BY
            // keeps each name once.
            sSql = "SELECT rec_name        FROM   myrecipes        WHERE  category_lower not like '%повторяющий рецепт%'          AND  language like '" + localResources.getString( R.string.language).trim() + "'        GROUP BY rec_name";
            if (sSql.length() > 0) {
                SQLiteDatabase database1 = dbHelper.getWritableDatabase();
                Cursor cursor1 = database1.rawQuery(sSql, null);
                if (cursor1.moveToFirst()) {
                    do {
                        sArrayList.add(cursor1.getString(cursor1.getColumnIndex("rec_name")));
                    } while (cursor1.moveToNext());
                }
                cursor1.close();
                database1.close();
            }
        }
        if(rbByCategorySearch.isChecked() ||  rbByAllCriteriaSearch.isChecked()) {
            // Only category groups of the current language that have at least one recipe are
            // offered.
            sSql = "SELECT value FROM mygroups WHERE Type like 'Category' AND count_recipes > 0 AND language like '" + localResources.getString( R.string.language).trim() + "' ";
            if (sSql.length() > 0) {
                SQLiteDatabase database1 = dbHelper.getWritableDatabase();
                Cursor cursor1 = database1.rawQuery(sSql, null);
                if (cursor1.moveToFirst()) {
                    do {
                        sArrayList.add(cursor1.getString(cursor1.getColumnIndex("value")));
                    } while (cursor1.moveToNext());
                }
                cursor1.close();
                database1.close();
            }
        }
        if(rbByCuisineSearch.isChecked() ||  rbByAllCriteriaSearch.isChecked()) {
            // Same as the category query, but for cuisine groups.
            sSql = "SELECT value FROM mygroups WHERE Type like 'Cuisine' AND count_recipes > 0 AND language like '" + localResources.getString( R.string.language).trim() + "' ";
            if (sSql.length() > 0) {
                SQLiteDatabase database1 = dbHelper.getWritableDatabase();
                Cursor cursor1 = database1.rawQuery(sSql, null);
                if (cursor1.moveToFirst()) {
                    do {
                        sArrayList.add(cursor1.getString(cursor1.getColumnIndex("value")));
                    } while (cursor1.moveToNext());
                }
                cursor1.close();
                database1.close();
            }
        }

        // A new adapter over the refilled list is set so the field shows the new suggestions.
        aAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_item , sArrayList);
        actvSearchBySearch.setAdapter(aAdapter);

    }

    /**
     * One handler for every button; the view id picks the action.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.ibSearchRecipes:
                // Rebuilt from the table at click time instead of reusing the value from the last
                // reload.
                sSearchWhere = GetWhereStringRecipes();
                if(sSearchWhere.trim().length() > 0) {
                    intent.setClass(getContext(), PhoneRecipesActivity.class);
                    // The criteria clause travels as "search_text", with an empty "name_category".
                    intent.putExtra("search_text", sSearchWhere);
                    intent.putExtra("name_category", "");
                    startActivity(intent);
                    // Slide-left animation for the opened screen.
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }else{
                    Toast toast = Toast.makeText(getContext(), localResources.getString(R.string.search_is_null), Toast.LENGTH_LONG);
                    toast.show();
                }

                break;
            case R.id.irbByAllCriteriaSearch:
                // Unchecks the other type buttons, keeping only one checked, then shows this
                // type's hint and refreshes suggestions.
                rbByNameSearch.setChecked(false);
                rbByCompositionSearch.setChecked(false);
                rbByCategorySearch.setChecked(false);
                rbByCuisineSearch.setChecked(false);
                actvSearchBySearch.setHint(localResources.getString(R.string.hint_by_all_criteria));
                DropDownlist();
                break;
            case R.id.irbByNameSearch:
                rbByAllCriteriaSearch.setChecked(false);
                rbByCompositionSearch.setChecked(false);
                rbByCategorySearch.setChecked(false);
                rbByCuisineSearch.setChecked(false);
                actvSearchBySearch.setHint(localResources.getString( R.string.hint_by_name));
                DropDownlist();
                break;
            case R.id.irbByCategorySearch:
                rbByAllCriteriaSearch.setChecked(false);
                rbByNameSearch.setChecked(false);
                rbByCompositionSearch.setChecked(false);
                rbByCuisineSearch.setChecked(false);
                actvSearchBySearch.setHint(localResources.getString(R.string.hint_by_category));
                DropDownlist();
                break;
           case R.id.irbByCompositionSearch:
                rbByAllCriteriaSearch.setChecked(false);
                rbByNameSearch.setChecked(false);
                rbByCategorySearch.setChecked(false);
                rbByCuisineSearch.setChecked(false);
                actvSearchBySearch.setHint(localResources.getString(R.string.hint_by_composition));
                DropDownlist();
                break;
            case R.id.irbByCuisineSearch:
                rbByAllCriteriaSearch.setChecked(false);
                rbByNameSearch.setChecked(false);
                rbByCompositionSearch.setChecked(false);
                rbByCategorySearch.setChecked(false);
                actvSearchBySearch.setHint(localResources.getString(R.string.hint_by_cuisine));
                DropDownlist();
                break;
            case R.id.iibSearchButtonOkBySearch:

                // With an empty field nothing is saved; the checked type's hint is shown as a
                // toast instead.
                if (actvSearchBySearch.getText().length() > 0) {
                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                    String colum_name = "";

                    // Only one button is meant to be checked; if several were, the later checks
                    // here would overwrite the earlier label.
                    if(rbByAllCriteriaSearch.isChecked()){ colum_name = localResources.getString(R.string.list_all_criteria); }
                    if(rbByNameSearch.isChecked()){ colum_name = localResources.getString(R.string.list_name); }
                    if(rbByCompositionSearch.isChecked()){ colum_name = localResources.getString(R.string.list_composition); }
                    if(rbByCategorySearch.isChecked()){ colum_name = localResources.getString(R.string.list_category); }
                    if(rbByCuisineSearch.isChecked()){ colum_name = localResources.getString(R.string.list_cuisine); }

                    ContentValues cv = new ContentValues();
                    cv.clear();
                    cv.put("colum_name",  colum_name);
                    // Lower-casing uses the default locale, set to the saved language in
                    // onViewCreated.
                    cv.put("search_value",actvSearchBySearch.getText().toString().toLowerCase());

                    // values are stored in lower case, so look them up the same way
                    int updCount = database.update("mysearch", cv,  "colum_name = '"+  colum_name + "' and "+
                            "search_value = '"+  actvSearchBySearch.getText().toString().toLowerCase().replace("'", "''") + "' " ,null );
                    // Update-then-insert keeps the pair unique: an existing identical row is
                    // rewritten with the same values, counts 1, and no new row is added.
                    if (updCount==0){
                        database.insert("mysearch", null, cv); }
                    database.close();
                    // Reload shows the new criterion and new match count; the field is cleared
                    // afterwards for the next value.
                    LoadDateSearchView();
                    actvSearchBySearch.setText("");
                }else {
                    if(rbByAllCriteriaSearch.isChecked()){  Toast toast = Toast.makeText(getContext(), localResources.getString( R.string.hint_by_all_criteria), Toast.LENGTH_LONG); toast.show(); }
                    if(rbByNameSearch.isChecked()){ Toast toast = Toast.makeText(getContext(), localResources.getString(R.string.hint_by_name), Toast.LENGTH_LONG); toast.show(); }
                    if(rbByCompositionSearch.isChecked()){ Toast toast = Toast.makeText(getContext(), localResources.getString(R.string.hint_by_composition), Toast.LENGTH_LONG); toast.show(); }
                    if(rbByCategorySearch.isChecked()){ Toast toast = Toast.makeText(getContext(), localResources.getString(R.string.hint_by_category), Toast.LENGTH_LONG); toast.show(); }
                    if(rbByCuisineSearch.isChecked()){ Toast toast = Toast.makeText(getContext(), localResources.getString(R.string.hint_by_cuisine), Toast.LENGTH_LONG); toast.show(); }
                }
                break;
        }


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
