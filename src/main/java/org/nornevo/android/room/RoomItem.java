/*
 * Holds one row of a room list, which is either a group header or an entry depending on kind. The
 * public strings carry display data, and ItemIndex keys its map by key. The no-argument
 * constructor sets those strings to empty, while the kind constructors leave unset strings null.
 */
package org.nornevo.android.room;

public class RoomItem {

	public enum Kind {group, entry}
	
	public String key;
	public String name;
    public String nick;
    public String room;
    public String jid;
	private Kind kind;
	private String account;
	public String status;
	/**
	 * Only addCount changes this, and a negative delta lowers it with no bound.
	 */
	public int count = 0;
	
	private String tag;
	private Object payload;
	private boolean expanded = false;
	
	/**
	 * kind stays null here, so such an item answers false to both isEntry and isGroup.
	 */
	public RoomItem() {
		key = "";
		name = "";
	    nick = "";
	    room = "";
	    jid = "";
		status = "";
	};
	
	public RoomItem(Kind kind){
		this.kind = kind;
	};

	/**
	 * A row of a room's occupant list: the account it was read from and the occupant JID.
	 */
	public RoomItem(String account, String jid, Kind kind){
		this.kind = kind;
		this.account = account;
		this.jid = jid;
	}

	public String getAccount() {
		return account;
	}

	public String getJid() {
		return jid;
	}

	public boolean isEntry() {
		return kind == Kind.entry;
	}
	
	public int getCount() {
		return count;
	}
	
	public void addCount(int delta) {
		count += delta;
	}
	
	public void setPayload(Object payload) {
		this.payload = payload;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	public String getTag() {
		return this.tag;
	}
	public Object getPayload() {
		return payload;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isGroup() {
		return kind == Kind.group;
	}
}
