/*
 * Lets the user search the server's user directory by typed text and shows the matches in a list.
 * onCreate wires the views and builds the adapter. Then either the search button, through
 * buyClick, or the keyboard's search action starts a SearchTask. The task shows the progress bar
 * and queries the directory off the UI thread with Smack's UserSearchManager, turning each result
 * row into a SearchUser. Back on the UI thread it hides the bar and replaces the adapter's items.
 * The adapter sits in a static field that each onCreate reassigns.
 */
package org.nornevo.android.MemberAdapter.SerashUser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import config.ServerConfig;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

public class SerashUsers extends AppCompatActivity {

    private EditText searchEdit;
    private ImageView searchButton;
    private ProgressBar progressBar;
    private ListView resultsList;
    /**
     * Static, so it holds the adapter of whichever instance of this activity was created last.
     */
    public static UserAdapter adapter = null;
    private MelodyService melodyService;

    /**
     * The public (View) signature is the form a layout's onClick attribute calls. A search starts
     * only when the clicked view is the search button and the text has at least 3 characters. For
     * example, "ab" does nothing and "abc" starts a SearchTask. The first check for at least 1
     * character is covered by the second.
     */
    public void buyClick(View v)
    {
        if (v == searchButton){
            if (searchEdit.length() >= 1)
            {
                if (searchEdit.getText().toString().length() >= 3)
                {
                    new SearchTask().execute();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        melodyService = MelodyService.getInstance();
        setContentView(R.layout.activity_search_friends);
        searchEdit = (EditText)findViewById(R.id.search_friends_edit);
        searchButton = (ImageView)findViewById(R.id.friends_search_button);
        progressBar = (ProgressBar)findViewById(R.id.search_friends_progress);
        resultsList = (ListView)findViewById(R.id.search_friends_rv);
        adapter = new UserAdapter(this);
        resultsList.setAdapter(adapter);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is consumed by returning true even when the text is too short,
                // so nothing else handles it. Every other action returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    if (searchEdit.length() >= 3)
                    {
                        if (searchEdit.getText().toString().length() >= 3)
                        {
                            new SearchTask().execute();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Started with no arguments. Its result is the list of matches, or null when the search failed
     * or returned no row set.
     */
    private class SearchTask extends AsyncTask<String, String, List<SearchUser>> {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<SearchUser> doInBackground(String... params) {
            // The search runs over the connection of the account that is current when the task
            // starts.
            Connection connection = melodyService.getConnection(MelodyService.currentAccount);
            String jid = null;
            String gender = null;
            String age = null;
            String country = null;
            String name = null;
            SearchUser searchUser = null;
            List<SearchUser> users = new ArrayList<SearchUser>();
            users.clear();

            UserSearchManager search = new UserSearchManager(connection);
            try {
                // Query the server's user directory service (vjud)
                Form searchForm = search.getSearchForm("vjud."+ServerConfig.domain);
                // The answer form is the submittable copy of the server's search form, filled in
                // below.
                Form answerForm = searchForm.createAnswerForm();
                // A "*" is appended to the typed text, so typing "ann" sends "ann*" as the user
                // field.
                answerForm.setAnswer("user", searchEdit.getText().toString()+"*");
                System.out.println("search form");
                // The form is fetched from vjud under ServerConfig.domain, but the results are
                // requested from vjud under the connection's host.
                ReportedData results = search.getSearchResults(answerForm, "vjud." + connection.getHost());
                // A null row set falls through to return null, the same as an exception. An empty
                // row set returns an empty list, which clears the results.
                if (results.getRows() != null) {
                    Iterator<ReportedData.Row> rowIter = results.getRows();
                    while (rowIter.hasNext()) {
                        System.out.println("row");
                        ReportedData.Row row = rowIter.next();
                        Iterator<String> jids = row.getValues("jid");
                        Iterator<String> countries = row.getValues("ctry");
                        Iterator<String> names = row.getValues("nick");
                        // Result field "orgname" is stored as organization and "bday" as birthday,
                        // each keeping only the first value of its field.
                        Iterator<String> genders = row.getValues("orgname");
                        Iterator<String> ages = row.getValues("bday");

                        // Rows without a jid are skipped. For a row that has one, a field that
                        // holds no value is read as empty.
                        if (jids.hasNext()) {
                            jid = jids.next().toString();
                            country = countries.hasNext() ? countries.next().toString() : "";
                            name = names.hasNext() ? names.next().toString() : "";
                            gender = genders.hasNext() ? genders.next().toString() : "";
                            age = ages.hasNext() ? ages.next().toString() : "";

                            searchUser = new SearchUser();
                            searchUser.jid = jid;
                            searchUser.country = country;
                            searchUser.nickname = name;
                            searchUser.organization = gender;
                            searchUser.birthday = age;
                            users.add(searchUser);
                        }
                    }
                    return users;
                }
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            // A null result tells onPostExecute to leave the current list unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(List<SearchUser> users)
        {
            super.onPostExecute(users);
            // The bar is hidden whatever the outcome, including a failed search.
            progressBar.setVisibility(View.GONE);
            if (users != null)
            {
                for (int x=0; x< users.size();x++)
                {
                }
                // The list is replaced as a whole, so earlier results never stay mixed with new
                // ones.
                adapter.replaceItems(users);
                adapter.notifyDataSetChanged();

            }
        }
    }

}
