package com.norbelia.android.player.model;

/*
* 描述：基本 item
*/

public abstract class BaseItem {
	/**
	 * Common fields for list items, both stored as plain strings.
	 */
	public String id;
	public String time;  //时间
}
