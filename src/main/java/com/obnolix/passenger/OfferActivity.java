/*
 * Shows two fragment pages, OfferFragment and RecieveFragment, in a ViewPager with a TabLayout
 * linked to it. setupViewPager fills a ViewPagerAdapter first. setupWithViewPager then builds one
 * tab per page from the adapter's titles. Only after that are the tabs given custom views in the
 * iransans font; run earlier, the loop would find no tabs.
 */
package com.obnolix.passenger;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.obnolix.passenger.fragments.OfferFragment;
import com.obnolix.passenger.fragments.RecieveFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OfferActivity extends AppCompatActivity {

    private TabLayout rewardtabs;
    private ViewPager rewardviewpager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication)getApplication()).changeLanguage(this);
        setContentView(R.layout.rewards);
        rewardviewpager = findViewById(R.id.rewardviewpager);
        // Must run before setupWithViewPager, which reads the adapter's count and titles to create
        // the tabs.
        setupViewPager(rewardviewpager);

        rewardtabs = findViewById(R.id.rewardtabs);
        rewardtabs.setupWithViewPager(rewardviewpager);
        // With two pages added this loop runs twice, once per tab.
        for(int i=0; i<rewardtabs.getTabCount(); i++) {
            TabLayout.Tab tab = rewardtabs.getTabAt(i);
            TextView tabTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            // The font asset is loaded again on each pass, so once per tab.
            Typeface myFont = Typeface.createFromAsset(this.getAssets(), "fonts/iransans.ttf");
            tabTitle.setTypeface(myFont);
            // The inflated custom_tab view replaces the tab's default view.
            tab.setCustomView(tabTitle);
        }
        ObnolixApplication app = (ObnolixApplication) getApplication();
        try {
            app.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new OfferFragment(), getString(R.string.offers_list_str));
        adapter.addFrag(new RecieveFragment(), getString(R.string.recive_list_str));
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFrag appends to both, so index i in one
     * matches index i in the other.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment for that position yet;
            // an index outside 0..getCount()-1 throws.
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
            // Supplies the titles that setupWithViewPager uses as the tab texts.
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
