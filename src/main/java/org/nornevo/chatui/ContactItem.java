/*
 * Holds one row of a contact list: an address, a kind from ItemType, an optional Smack roster
 * entry and a selection flag, and picks the name that row should show.
 */
package org.nornevo.chatui;

import org.jivesoftware.smack.RosterEntry;

public class ContactItem {
	private RosterEntry entry;
	private ItemType type;
	private String address;
	private boolean selected = false;
	
	public enum ItemType {account, group, entry, self, muc};

	public ContactItem(String address, ItemType type, RosterEntry item) {
		this.address = address;
		this.type = type;
		this.entry = item;
	}
	/**
	 * Used as the display name only when the item was built without a roster entry.
	 */
	private String fallbackName;
	public String getAddress() {
		return address;
	}
	public void  setFallbackName(String fallback) {
		fallbackName = fallback;
	}
	
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public RosterEntry getEntry() {
		return entry;
	}
	

	/**
	 * Prefers the roster entry's non-empty name, then its user id. With no entry it returns
	 * fallbackName, which stays null until setFallbackName is called.
	 */
	public String getDisplayName() {
		if (entry == null)
			return  fallbackName;
		if (entry.getName() != null && entry.getName().length() > 0)
			return entry.getName();
		return entry.getUser();
	}
	
	
	public boolean isAccount() {
		return type == ItemType.account;
	}
	
	
	public boolean isSelected() {
		return selected;
	}
	
	
	public boolean isEntry() {
		return type == ItemType.entry;
	}
	
	public boolean isGroup() {
		return type == ItemType.group;
	}
	
	public boolean isMuc() {
		return type == ItemType.muc;
	}
	
	public boolean isSelf() {
		return type == ItemType.self;
	}
}
