/*
 * Popup menu with a row of tab titles above a grid of icon items for the chosen tab. The
 * constructor builds both grids, wires them to the title, body and key listeners, and opens on the
 * static selectedTab; title clicks swap the body through selectTab and setBodyAdapter, and item
 * clicks reach the caller's handler through postMessage. Sizes live in static fields that
 * estimateSizes recomputes from the screen, and the constructor reads menuWidth, so that call must
 * come before building a menu for its result to apply.
 */
package com.norbelia.android.player.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.norbelia.android.player.app.AppContext;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.TLog;

public final class TabMenu extends PopupWindow {
	
	Handler handler;
	Context context;
	/**
	 * Three item adapters, one per tab, indexed by tab position.
	 */
	MenuItemAdapter[] tabAdapters;

	int selectedItem = -1;
	private LinearLayout container;
	private TabTitleAdapter titleAdapter;
	private GridView titleGrid, bodyGrid;
	/**
	 * Field initializers run before the constructor body, so these listeners exist when the grids
	 * are wired; each receives this menu as both owner and popup.
	 */
	final MenuKeyListener keyListener = new MenuKeyListener(this);
	final TitleClickListener titleListener = new TitleClickListener(this, this);
	final BodyClickListener bodyListener = new BodyClickListener(this, this);

	/**
	 * Static, so it is shared by all menus and kept between them; the title and body listeners
	 * read and write it.
	 */
	static int selectedTab = 0;
	public static int portraitColumns = 4, landscapeColumns = 5;
	public static int padding = 16;
	public static int portraitWidth = 480 - padding * 2;
	public static int landscapeWidth = 800 - padding * 2;
	public static int menuWidth = portraitWidth;

	/**
	 * Loaded by each constructor and read by MenuTouchListener; it stays null until the first menu
	 * is built.
	 */
	protected static Drawable pressedDrawable = null;
	static final float[] colorMatrix = new float[] {
		2.0f, 0.0f, 0.0f, 0.0f, 2.0f, 0.0f, 2.0f, 0.0f, 0.0f, 2.0f, 0.0f, 0.0f, 2.0f, 0.0f, 2.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f
	};
	static View.OnTouchListener touchListener = new MenuTouchListener();

	private static final int[] commonIcons = new int[] { 
		R.drawable.tp_ic_menu_folder,
		R.drawable.tp_ic_menu_delete,
		R.drawable.tp_ic_menu_refresh,
		R.drawable.tp_ic_menu_exit
	};
	private static final int[] toolsIcons = new int[] {
		R.drawable.tp_ic_menu_preferences,
		R.drawable.tp_ic_menu_upgrade,
		R.drawable.tp_ic_menu_reload,
		R.drawable.tp_ic_menu_help
	};
	private static final int[] helpIcons = new int[] {
		R.drawable.tp_ic_menu_android,
		R.drawable.tp_ic_menu_diagnose,
		R.drawable.tp_ic_menu_feedback,
		R.drawable.tp_ic_menu_share
	};


	/**
	 * True exactly for 500 through 599 inclusive, so 503 gives true and 600 false.
	 */
	public final static boolean isServerError(int rcode) {
		if(rcode >= 500 && rcode <= 599)
			return true;
		else 
			return false;
	}

	
	/**
	 * Derives column counts and popup widths for both orientations from the screen size w by h and
	 * AppContext.densityDpi, then sets menuWidth for the current orientation. Example with w 720,
	 * h 1280 and dpi 320: minSize 720, maxSize 1280, padding 24, validWidth 672; ref_column
	 * becomes 5; landscapeColumns is min(round(5*1280/720)=9, 4)=4 and portraitColumns is 4; both
	 * widths are (int)(672*4/5)=537; since w < h, menuWidth is 537.
	 */
	public static void estimateSizes(int w, int h) {
		TLog.debug("<TabMenu>", "estimateBodySize()......");

		int column = 3, ref_column = 4;
		// No tab has more than max_items entries, so column counts above it are capped.
		int max_items = Math.max(commonIcons.length, Math.max(helpIcons.length, toolsIcons.length));

		final int defaultW = 480, defaultH = 800;
		int  minSize = defaultW, maxSize = defaultH;
		// Without a positive size, a 480 by 800 screen is assumed.
		if(w > 0 && h > 0) {
			minSize = Math.min(w, h);
			maxSize = Math.max(w, h);
		}
		padding = minSize * 16 / 480;
		final int validWidth = minSize - padding * 2;
		
		final int dpi = AppContext.densityDpi;
		// With dpi 0 or less neither branch runs and ref_column stays 4; the 480 by 800 default
		// then gives 4 columns and a width of 448 in both orientations.
		if(dpi > 0) {
			// TV density (213) and very wide screens pick the column count by size
			if(213 != dpi && minSize <= 750) {
				if(120 == dpi) {
					ref_column = 3;
				} else if(160 == dpi) {
					ref_column = 4;
					if( minSize < 320) ref_column = 3;
				} else if(240 == dpi) {
					ref_column = 4;
				} else if(320 == dpi) {
					ref_column = 4;
					if( minSize > 640) ref_column = (minSize <= 720)? 5 : 6;
				} else if(480 == dpi) {
					ref_column = 4; 
					if( minSize > 640) ref_column = (minSize <= 720)? 5 : 6;
				}
				TLog.verbose("<TabMenu>", "estimateColumesByDpi("+ dpi +")="+ ref_column);	
			} else {
				// For example, a short side of 1080 gives 7 columns; below 300 the count stays 3.
				if(minSize >= 300) {
					if(minSize < 500) column = 4;
					else if(minSize < 700) column = 5;
					else if(minSize < 900) column = 6;
					else if(minSize < 1100) column = 7;
					else column = 8;
				}
				TLog.verbose("<TabMenu>", "estimateColumesBySize("+ minSize +")="+ column);	
				ref_column = column;
			}
		}

		// Landscape scales the reference column count by the aspect ratio and caps it at
		// max_items; widths shrink in proportion when fewer columns than ref_column are used.
		landscapeColumns = Math.min((int) Math.round((ref_column * 1.0 * maxSize) / minSize), max_items);
		portraitColumns = Math.min(ref_column, max_items);

		landscapeWidth = Math.min(maxSize, (int)(validWidth * 1.0 * landscapeColumns / ref_column));
		portraitWidth = Math.min(minSize, (int)(validWidth * 1.0 * portraitColumns / ref_column));

		TLog.debug("<TabMenu>", "estimate TabMenu Portait width=" + portraitWidth + ", column=" + portraitColumns + ", ref_column=" + ref_column);
		TLog.debug("<TabMenu>", "estimate TabMenu Landscape width=" + landscapeWidth + ", column=" + landscapeColumns + ", ref_column=" + ref_column);

		menuWidth = (w > h) ? landscapeWidth : portraitWidth;
	}


	public TabMenu(Context context, Handler handler) {
		super(context);

		this.handler = handler;
		this.tabAdapters = new MenuItemAdapter[3];

		this.context = context;
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		String[] tabTitles = this.context.getResources().getStringArray(R.array.tp_textTabMenu_entries);
		String[] commonTitles = this.context.getResources().getStringArray(R.array.tp_textMenuCommon_entries);
		String[] toolsTitles = this.context.getResources().getStringArray(R.array.tp_textMenuTools_entries);
		String[] helpTitles = this.context.getResources().getStringArray(R.array.tp_textMenuHelp_entries);

		this.titleAdapter = new TabTitleAdapter(this.context, tabTitles);
		this.tabAdapters[0] = new MenuItemAdapter(this.context, commonTitles, commonIcons);
		this.tabAdapters[1] = new MenuItemAdapter(this.context, toolsTitles, toolsIcons);
		this.tabAdapters[2] = new MenuItemAdapter(this.context, helpTitles, helpIcons);

		titleGrid = new GridView(context);

		// menuWidth is read once here, at construction.
		titleGrid.setLayoutParams(new ViewGroup.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		titleGrid.setNumColumns(titleAdapter.getCount());
		titleGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		titleGrid.setVerticalSpacing(2);
		titleGrid.setHorizontalSpacing(2);
		titleGrid.setPadding(4, 4, 4, 4);
		titleGrid.setGravity(Gravity.CENTER);
		titleGrid.setOnItemClickListener(titleListener);
		titleGrid.setOnItemLongClickListener(titleListener);
		titleGrid.setAdapter(this.titleAdapter);
		titleGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		titleGrid.setOnKeyListener(keyListener);
		titleGrid.setBackgroundResource(R.drawable.tp_white_solid_top_corners);

		bodyGrid = new GridView(context);
		bodyGrid.setLayoutParams(new ViewGroup.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		bodyGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Four body columns by default; setBodyColumns changes this.
		bodyGrid.setNumColumns(4);
		bodyGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		bodyGrid.setVerticalSpacing(4);
		bodyGrid.setHorizontalSpacing(4);
		bodyGrid.setPadding(4, 4, 4, 4);
		bodyGrid.setGravity(Gravity.CENTER);
		bodyGrid.setOnItemClickListener(bodyListener);
		bodyGrid.setOnItemLongClickListener(bodyListener);
		bodyGrid.setOnKeyListener(keyListener);
		bodyGrid.setBackgroundResource(R.drawable.tp_white_solid_bottom_corners);

		Resources resource = context.getResources();
		if(resource != null) {
			// Shared static, so the latest menu's resources supply the pressed background for
			// every cell.
			pressedDrawable = resource.getDrawable(R.drawable.tp_translucent_gray_solid_stroke_corners);
		}

		container.addView(titleGrid);
		container.addView(bodyGrid);
		container.setBackgroundResource(R.drawable.tp_white_solid_corners);

		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		this.selectedItem = AdapterView.INVALID_POSITION;
		this.setContentView(container);
		this.setWidth(menuWidth);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setAnimationStyle(R.style.tp_animation_popup);

		// Focusable so the popup takes key events, which lets MenuKeyListener react to MENU.
		this.setFocusable(true);

		// Clamps the shared selectedTab to the adapter range before it indexes tabAdapters.
		if(selectedTab < 0) selectedTab = 0;
		if(selectedTab > this.tabAdapters.length - 1) selectedTab = this.tabAdapters.length - 1;
		selectTab(selectedTab);
		setBodyAdapter(this.tabAdapters[selectedTab]);
	}
	

	/**
	 * Clears the pressed backgrounds MenuTouchListener painted on the visible cells; it casts each
	 * child to LinearLayout, matching the cells MenuItemAdapter builds.
	 */
	public final void refreshSelection() {
		final int bodyItemCount = this.bodyGrid.getChildCount();
		LinearLayout	tmp = null;
		for(int i = 0; i < bodyItemCount; i++) {
			tmp = (LinearLayout) bodyGrid.getChildAt(i);
			tmp.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	public final void setBodyAdapter(MenuItemAdapter adapter) {
		this.bodyGrid.setAdapter(adapter);
	}

	public final void setBodyColumns(int colume) {
		this.bodyGrid.setNumColumns(colume);
	}

	/**
	 * Posts what with arg boxed as the message object, delivered 500 ms later; returns the
	 * handler's result, or false when there is no handler.
	 */
	public final boolean postMessage(int what, int arg) {
		if(handler != null) {
			return handler.sendMessageDelayed(Message.obtain(handler, what, Integer.valueOf(arg)), 500);
		} else return false;
	}

	public final void selectTab(int index) {
		titleGrid.setSelection(index);


		// Restyling runs only for an index inside tabViews: the chosen tab gets the stroked white
		// background and selectedTextColor, the others light gray and normalTextColor; an
		// out-of-range index only moves the grid selection.
		if(index >= 0 && titleAdapter.tabViews != null && index < titleAdapter.tabViews.length) {
			for(int i = 0; i < titleAdapter.tabViews.length; i++) {
				if(i != index) {
					titleAdapter.tabViews[i].setBackgroundResource(R.drawable.tp_ltgray_solid_top_corners);
					titleAdapter.tabViews[i].setTextColor(titleAdapter.normalTextColor);
				} else {
					titleAdapter.tabViews[i].setBackgroundResource(R.drawable.tp_white_solid_stroke_top_corners);
					titleAdapter.tabViews[index].setTextColor(titleAdapter.selectedTextColor);
				}
			}
		}

	}

}
