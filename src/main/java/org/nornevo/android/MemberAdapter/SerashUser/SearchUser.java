package org.nornevo.android.MemberAdapter.SerashUser;

/**
 * One row of a user-directory search: the fields SerashUsers reads from the result and UserAdapter
 * shows.
 */
public class SearchUser {
    public String jid;
    public String country;
    public String nickname;
    public String organization;
    public String birthday;
}
