/*
 * Hosts the main screen, where a three-tab bar switches the fragment in main_cont through
 * FragmentSwithHelper among scanner, profile and settings. The constants SCAN, PROF and SETT act
 * both as tab positions and as indexes into tabIcons. They line up only because setupTabIcons adds
 * the tabs in that same order. The scanner fragment is shown at creation; each later tab selection
 * creates a fresh fragment instance.
 */
package com.synotra.synotra;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.synotra.synotra.Utils.FragmentSwithHelper;
import com.synotra.synotra.fragments.ProfileFragment;
import com.synotra.synotra.fragments.ScanditScannerFragment;
import com.synotra.synotra.fragments.SettingsFragment;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends LocationActivity implements FragmentSwithHelper.FragmentHost  {

    /**
     * These must equal the order in which setupTabIcons adds tabs, since the switch in
     * onTabSelected and getTabAt both use them as positions.
     */
    private static final int SCAN = 0;
    private static final int PROF = 1;
    private static final int SETT = 2;

    private TabLayout tabLayout;
    /**
     * Indexed by SCAN, PROF and SETT, so the entry order must match the tab order.
     */
    private int[] tabIcons = {
            R.drawable.scan_selector,
            R.drawable.account_selector,
            R.drawable.settings_selector
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Fabric.with(this, new Crashlytics());

        tabLayout = findViewById(R.id.tabs);

        setupTabIcons();

        // addTab already selected the first tab before the listener existed, so this call only
        // reselects it, and onTabReselected does nothing. That is why the scanner fragment is
        // shown explicitly next.
        tabLayout.getTabAt(SCAN).select();

        FragmentSwithHelper.showNextFragment(this, new ScanditScannerFragment());
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    public void setTabLayoutVisible(boolean visible) {
        if (visible) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * SettingsFragment maps to the settings tab. Any other fragment type leaves the selection
     * unchanged.
     */
    private void selectTab(Fragment fragment) {
        TabLayout.Tab tab = null;

        if (fragment instanceof ScanditScannerFragment) {
            tab = tabLayout.getTabAt(SCAN);
        } else if (fragment instanceof ProfileFragment) {
            tab = tabLayout.getTabAt(PROF);
        } else if (fragment instanceof SettingsFragment) {
            tab = tabLayout.getTabAt(SETT);
        }

        // Selecting a different tab fires onTabSelected, which replaces the current fragment with
        // a new instance.
        if (tab != null) {
            tab.select();
        }
    }

    private void setupTabIcons() {
        // Each tab view is inflated without a parent, given its icon and label, and added in SCAN,
        // PROF, SETT order.
        View tabOne = getLayoutInflater().inflate(R.layout.tab_icon, null);
        tabOne.findViewById(R.id.icon).setBackgroundResource(tabIcons[SCAN]);
        ((TextView) tabOne.findViewById(R.id.text)).setText(getString(R.string.scan));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabOne));

        View tabTwo = getLayoutInflater().inflate(R.layout.tab_icon, null);
        tabTwo.findViewById(R.id.icon).setBackgroundResource(tabIcons[PROF]);
        ((TextView) tabTwo.findViewById(R.id.text)).setText(getString(R.string.user));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabTwo));

        View tabThree = getLayoutInflater().inflate(R.layout.tab_icon, null);
        tabThree.findViewById(R.id.icon).setBackgroundResource(tabIcons[SETT]);
        ((TextView) tabThree.findViewById(R.id.text)).setText(getString(R.string.settings));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabThree));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The switch reads the selected position rather than the tab argument; the two
                // agree here.
                switch (tabLayout.getSelectedTabPosition()) {
                    case SCAN:
                        FragmentSwithHelper.showNextFragment(MainActivity.this, new ScanditScannerFragment());
                        break;
                    case PROF:
                        FragmentSwithHelper.showNextFragment(MainActivity.this, new ProfileFragment());
                        break;
                    case SETT:
                        FragmentSwithHelper.showNextFragment(MainActivity.this, new SettingsFragment());
                        break;
                    default:
                        // Reached only if a tab were added without a matching case.
                        throw new IllegalStateException("Unexpected value: " + tabLayout.getSelectedTabPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The same rule as in LoginActivity: the last fragment closes the activity instead of
        // being popped.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public int getContainerID() {
        return R.id.main_cont;
    }
}
