package com.lorberex.serversman;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.widget.RemoteViews;

/**
 * Widget base class.
 */
abstract class WidgetBase extends AppWidgetProvider {

	/**
	 * TAG
	 */
	protected static final String TAG = "widget";

	/**
	 * ACTION_CLICK_ELSW
	 */
	protected static final String ACTION_CLICK_ELSW = "com.lorberex.serversman.ACTION_CLICK_ELSW";

	/**
	 * ACTION_CLICK_SHELL
	 */
	protected static final String ACTION_CLICK_SHELL = "com.lorberex.serversman.ACTION_CLICK_SHELL";

	/**
	 * ACTION_CLICK_TOP
	 */
	protected static final String ACTION_CLICK_TOP = "com.lorberex.serversman.ACTION_CLICK_TOP";

	/**
	 * ACTION_CLICK_TOOLS
	 */
	protected static final String ACTION_CLICK_TOOLS = "com.lorberex.serversman.ACTION_CLICK_TOOLS";

	/**
	 * ACTION_CLICK_SETTING
	 */
	protected static final String ACTION_CLICK_SETTING = "com.lorberex.serversman.ACTION_CLICK_SETTING";

	/**
	 * connect state.
	 */
	static int connectState = 0;
	
	/**
	 * connect state.
	 */
	static final int CONNECT_STATE_INIT = 0;
	
	/**
	 * connect state.
	 */
	static final int CONNECT_STATE_LOGOUT = 1;

	/**
	 * connect state.
	 */
	static final int CONNECT_STATE_CONNECTING = 2;

	/**
	 * connect state.
	 */
	static final int CONNECT_STATE_LOGIN = 3;
	/**
	 * connect state.
	 */
	static final int CONNECT_STATE_DISCONNECTING = 4;

	/**
	 * RemoteViews.
	 */
	protected static RemoteViews remoteViews;

	/**
	 * ComponentName.
	 */
	protected static ComponentName thisWidget;

	/**
	 * AppWidgetManager.
	 */
	protected static AppWidgetManager manager;
}
