/*
 * Lets the user pick a saved place or a saved path from two tabs and hands the choice back to the
 * calling activity. onCreate reads mapCenter from the launching intent, passes it to both
 * fragments as arguments, and ties the pager to a tab strip whose tabs use a custom font. The
 * fragments' adapters call back through the two interfaces. Each selection builds result extras
 * with an isPath flag, which tells the caller which keys to read, then sets RESULT_OK and
 * finishes. Back returns RESULT_CANCELED.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.obnolix.passenger.DataUtils.Choosed_place;
import com.obnolix.passenger.DataUtils.Choosed_transit;
import com.obnolix.passenger.adapter.PathAdapter;
import com.obnolix.passenger.adapter.PlaceAdapter;
import com.obnolix.passenger.fragments.PathFragment;
import com.obnolix.passenger.fragments.PlaceFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PathPlacesActivity extends AppCompatActivity implements PathAdapter.PathSelectedInterface, PlaceAdapter.PlaceSelectedInterface {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Received from the launching intent and forwarded unchanged to both fragments.
     */
    String mapCenter;
    Fragment placeFragment, pathFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);

        setContentView(R.layout.selcted_places_and_pathes);

        // getExtras() must be non-null. The "mapCenter" key itself may be missing, in which case
        // neither fragment gets arguments.
        mapCenter = getIntent().getExtras().getString("mapCenter");
        // Both fragments are created before setupViewPager, because it sets their arguments and
        // adds them to the adapter.
        placeFragment = new PlaceFragment();
        pathFragment = new PathFragment();

        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager so the tabs already exist. There is one tab per adapter
        // page, two here, and each gets an inflated TextView in the bundled font.
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/iransans.ttf"));
            tabLayout.getTabAt(i).setCustomView(tv);
        }
        ObnolixApplication application = (ObnolixApplication) getApplication();
        try {
            application.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // One Bundle is shared by both fragments, and setArguments is called before they are
        // attached.
        Bundle data = new Bundle();
        if(mapCenter != null){
            data.putString("mapCenter", mapCenter);
            placeFragment.setArguments(data);
            pathFragment.setArguments(data);
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Page order is fixed: places at position 0 and paths at position 1. The tab titles come
        // from getPageTitle.
        adapter.addFrag(placeFragment, getString(R.string.places_str));
        adapter.addFrag(pathFragment, getString(R.string.path_str));
        viewPager.setAdapter(adapter);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void pathSelected(Choosed_transit choosed_transit) {

        Intent intent = new Intent();
        // A path result carries titles and coordinates for both ends under the src and dst keys.
        intent.putExtra("isPath", true);
        intent.putExtra("srcTitle", choosed_transit.getSrc_title());
        intent.putExtra("dstTitle", choosed_transit.getDst_title());
        intent.putExtra("srcCoord", choosed_transit.getSrc());
        intent.putExtra("dstCoord", choosed_transit.getDst());

        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    public void placeSelected(Choosed_place choosed_place) {


        Intent intent = new Intent();
        // A place result uses different keys, latLng and address, with isPath set to false.
        intent.putExtra("isPath", false);
        intent.putExtra("latLng", choosed_place.getLatlng());
        intent.putExtra("address", choosed_place.getAddress());

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void showPlaceEmptyView(boolean emptyVisible) {
        // Forwards the empty-state toggle to the place fragment. The field is assigned in
        // onCreate, so the null check only matters for calls that arrive before onCreate.
        if(placeFragment != null)
            ((PlaceFragment)placeFragment).showPlaceEmptyView(emptyVisible);
    }

    @Override
    public void reversePathSelected(Choosed_transit choosed_transit) {


        // Same keys as pathSelected but with the ends swapped. For example, a saved transit from A
        // to B comes back with srcTitle B and dstTitle A.
        Intent intent = new Intent();
        intent.putExtra("isPath", true);
        intent.putExtra("dstTitle", choosed_transit.getSrc_title());
        intent.putExtra("srcTitle", choosed_transit.getDst_title());
        intent.putExtra("dstCoord", choosed_transit.getSrc());
        intent.putExtra("srcCoord", choosed_transit.getDst());

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void showPathEmptyView(boolean emptyVisible) {
        // Forwards the empty-state toggle to the path fragment, like showPlaceEmptyView does.
        if(pathFragment != null)
            ((PathFragment)pathFragment).showPathEmptyView(emptyVisible);
    }

    /**
     * Keeps fragments and titles in two parallel lists, where index i of each describes page i.
     * addFrag is the only writer and always adds to both lists.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than creating a new fragment, so the arguments
            // set in setupViewPager stay with it.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
    @Override
    public void onBackPressed() {

        // Reports cancellation with an empty intent before the default back handling closes the
        // activity.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
        finish();
    }
}
