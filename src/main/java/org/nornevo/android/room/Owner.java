/*
 * A three-tab pager shows the owners, outcasts and members of one room. The extras are copied into
 * statics before super.onCreate, so tab fragments that are restored during that call already find
 * them. The titles array sets both the tab count and the tab labels.
 */
package org.nornevo.android.room;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import org.nornevo.R;

/**
 * Room administration screen: tabs with the room's owners, outcasts and members. The extras
 * "account" and "group" (the room JID) are kept in the statics the tab fragments read.
 */
public class Owner extends AppCompatActivity {
    /**
     * Only one value is held for the whole process: opening another Owner screen overwrites
     * account and room for every tab.
     */
    public static String account;
    public static String room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        account = getIntent().getStringExtra("account");
        room = getIntent().getStringExtra("group");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner);
        setTitle(room);

        // The titles must stay in the same order as getItem's cases: 0 owners, 1 outcasts, and any
        // other position members.
        final int[] titles = {R.string.owners_tab, R.string.outcasts_tab, R.string.members_tab};
        ViewPager pager = (ViewPager) findViewById(R.id.owner_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new OwnersFragment();
                } else if (position == 1) {
                    return new OutcastsFragment();
                }
                // Position 2 is the only other index, since getCount returns 3.
                return new MemberListFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.owner_tabs)).setupWithViewPager(pager);
    }
}
