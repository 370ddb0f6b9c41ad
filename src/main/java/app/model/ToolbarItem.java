/*
 * Describes a toolbar entry by its group, sort order, optional title id, badge count, click
 * handlers and an optional enablement Condition.
 */
package app.model;

import android.view.View;

import app.util.AppUtils;

public class ToolbarItem {
	public static int TYPE_NONE = 0;
	public static int TYPE_TEXT = 1;
	public static int TYPE_LINK = 2;
	public static int TYPE_SWITCH = 3;

	public int groupId = 0;
	public int sortOrder = 0;
	public int badgeCount = 0;
	public int titleId = 0;
	public View.OnClickListener clickListener;
	public View.OnClickListener longClickListener;
	public Condition condition = null;
	public boolean checked = false;
	
	public ToolbarItem( int 					groupId,
					   	int 					sortOrder,
					   	View.OnClickListener 	clickListener ) {
		this.groupId = groupId;
		this.sortOrder = sortOrder;
		this.clickListener = clickListener;

	}
	
	public ToolbarItem( int 					groupId,
	   					int 					sortOrder,
	   					String					title,
	   					View.OnClickListener 	clickListener ) {
		this.groupId = groupId;
		this.sortOrder = sortOrder;
		// The title text is converted to the numeric titleId with AppUtils.parseIntOrZero, and the
		// text itself is not kept.
		this.titleId = AppUtils.parseIntOrZero( title );
		this.clickListener = clickListener;
	}
	
	/**
	 * Lets a caller decide through isEnabled whether the item is enabled. The condition field
	 * stays null unless it is set.
	 */
	public interface Condition {
		public boolean isEnabled();
	}
	
}
