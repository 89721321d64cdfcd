/*
 * A Robolectric test of the status spinner. It signs in a fresh account and builds the profile
 * screen. It checks that the spinner has five entries and that the second entry's row shows the
 * "away" title. It then selects that entry, dispatches the status options item, and reads the
 * saved mode back from the default shared preferences.
 */
package org.nornevo.android.kmal;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.TestAccounts;
import org.nornevo.android.MemberAdapter.profail.ProfailActivitynew;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The profile's status spinner lists the statuses with their icons; the chosen one is saved as the presence. */
@RunWith(RobolectricTestRunner.class)
public class SpinnerItemAdapterTest {

    @Test
    public void chosenStatusIsSavedAsThePresenceMode() throws Exception {
        String me = TestAccounts.register("spin");
        MelodyService service = TestAccounts.signIn(me);
        ProfailActivitynew profile = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
        Spinner spinner = profile.findViewById(R.id.statuss);
        assertEquals(5, spinner.getCount());
        // Passing a null convertView makes the adapter build a new row for position 1, so the
        // title is read from a freshly bound view.
        View away = spinner.getAdapter().getView(1, null, spinner);
        assertEquals(profile.getString(R.string.away), ((TextView) away.findViewById(R.id.txtTitle)).getText().toString());
        spinner.setSelection(1);
        // The preference is read only after the options item with id statuszx is dispatched, so
        // the save is driven through this menu path and not through the spinner selection alone.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.statuszx));
        assertEquals("away", PreferenceManager.getDefaultSharedPreferences(profile).getString("currentMode", ""));
    }
}
