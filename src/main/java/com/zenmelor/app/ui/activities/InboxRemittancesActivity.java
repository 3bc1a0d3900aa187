package com.zenmelor.app.ui.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.zenmelor.app.R;
import com.zenmelor.app.adapters.SectionsPagerAdapter;
import com.zenmelor.app.fcm.ZenmelorNotifier;
import com.zenmelor.app.ui.fragments.InboxRemittancesChatFragment;
import com.zenmelor.app.ui.fragments.InboxRemittancesRequestsFragment;

/**
 * Inbox of the remittance mode, in two tabs: the remittance zeeps received and sent
 * (InboxRemittancesRequestsFragment) and the chats (InboxRemittancesChatFragment). Both fragments
 * load their own data when shown.
 */
public class InboxRemittancesActivity extends DrawerActivity {

    private static final int TAB_CHATS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager and tabs looked up below are expected in this layout, so this call has to
        // stay ahead of every findViewById here.
        super.postCreate(R.layout.activity_inbox, R.menu.main);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        sectionsPagerAdapter.addFragment(new InboxRemittancesRequestsFragment(), getString(R.string.inbox_tab_requests));
        sectionsPagerAdapter.addFragment(new InboxRemittancesChatFragment(), getString(R.string.inbox_tab_chats));

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // A notification for messages in several chats opens the chats tab.
        if (getIntent().hasExtra(ZenmelorNotifier.CHAT_MESSAGE)) {
            viewPager.setCurrentItem(TAB_CHATS);
        }

        // Set by a notification that switched the app's mode.
        if (getIntent().getBooleanExtra(CHANGE_PROFILE, false)) {
            showChangeToRemittances();
        }

        // The pushes grouped so far are in view now, so the next one is counted from one again.
        ZenmelorNotifier.getInstance().resetCounters();
    }
}
