package com.zenmelor.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenmelor.app.R;
import com.zenmelor.app.adapters.SectionsPagerAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.ui.fragments.ProfileInfoFragment;
import com.zenmelor.app.ui.fragments.ProfilePhotosFragment;
import com.zenmelor.app.ui.fragments.ProfileRatingsFragment;
import com.zenmelor.app.ui.fragments.ProfileVerificationsFragment;

/**
 * Profile in four tabs: info, photos, ratings and verifications. Without extras it shows the local
 * user, whose profile can be edited from the FAB. With a "TransactionId" (or "RemittanceId") extra
 * every tab shows the creator of that transaction instead, and there is nothing to edit.
 */
public class ProfileActivity extends DrawerActivity {

    private static final String TRANSACTION_ID = "TransactionId";
    private static final String REMITTANCE_ID = "RemittanceId";
    private static final int TAB_VERIFICATIONS = 3;

    private ViewPager mViewPager;
    private boolean sectionsReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager, tabs and fab looked up below are expected in this layout, so this call has
        // to stay ahead of every findViewById here.
        super.postCreate(R.layout.activity_profile, R.menu.main);

        mViewPager = (ViewPager) findViewById(R.id.container);

        // The remittance detail passes "RemittanceId"; the tabs read the creator through a deal of
        // the search hash, so the remittance's creator is handed on as one.
        if (getIntent().hasExtra(REMITTANCE_ID)) {
            Transaction creatorOf = new Transaction(getIntent().getStringExtra(REMITTANCE_ID));
            creatorOf.setCreatedBy(ApplicationDataController.getInstance().getSearchRemittanceHash().get(creatorOf.getId()).getCreatedBy());
            ApplicationDataController.getInstance().getSearchHash().put(creatorOf.getId(), creatorOf);
            getIntent().putExtra(TRANSACTION_ID, creatorOf.getId());
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        assert fab != null;
        if (getIntent().hasExtra(TRANSACTION_ID)) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The editor comes back to a new profile screen after saving.
                    Intent intent = new Intent(getBaseContext(), ProfileEditActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }

        // The info tab reads the user as soon as it is built. Another user's profile is taken from
        // the transaction, the own one waits for the local user (afterSession) if it is not
        // loaded yet.
        if (getIntent().hasExtra(TRANSACTION_ID) || ApplicationDataController.getInstance().getLocalUser() != null) {
            setupSections();
        }
    }

    @Override
    protected void afterSession() {
        if (!sectionsReady) {
            setupSections();
        }
    }

    private void setupSections() {
        sectionsReady = true;

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        sectionsPagerAdapter.addFragment(new ProfileInfoFragment(), getString(R.string.profile_tab_info));
        sectionsPagerAdapter.addFragment(new ProfilePhotosFragment(), getString(R.string.profile_tab_photos));
        sectionsPagerAdapter.addFragment(new ProfileRatingsFragment(), getString(R.string.profile_tab_ratings));
        sectionsPagerAdapter.addFragment(new ProfileVerificationsFragment(), getString(R.string.profile_tab_verifications));

        mViewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Coming back from the verification slides shows the verifications.
        if (getIntent().hasExtra(VerificationsActivity.VERIFICATION_DONE)) {
            mViewPager.setCurrentItem(TAB_VERIFICATIONS);
        }
    }
}
