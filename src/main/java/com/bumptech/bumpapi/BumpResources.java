/*
 * Gives the Bump library's code names for resources that belong to the embedding app. Each nested
 * class mirrors one of R's inner classes, and each field copies the app's id of the same name, so
 * library code writes BumpResources.string.bump_no_match where app code would write
 * R.string.bump_no_match. Each R field named here must exist in the app, or this class does not
 * compile.
 */
package com.bumptech.bumpapi;

import com.lorberex.serversman.R;

/**
 * The library's resources live in the app that embeds it; these are the app's ids for them.
 */
final class BumpResources {

	/**
	 * View ids for findViewById. EditTextActivity finds prompt_edit_text, text_edit_text,
	 * edit_text_okay and edit_text_cancel in the bump_edit_text layout, so those ids must stay in
	 * that layout or the lookups there return null.
	 */
	static final class id {
		static final int api_popup = R.id.api_popup;
		static final int bump_hand_left = R.id.bump_hand_left;
		static final int bump_hand_right = R.id.bump_hand_right;
		static final int bump_icon = R.id.bump_icon;
		static final int bump_logo = R.id.bump_logo;
		static final int bump_signal = R.id.bump_signal;
		static final int close_window = R.id.close_window;
		static final int confirm_prompt = R.id.confirm_prompt;
		static final int content_layout = R.id.content_layout;
		static final int edit_text_cancel = R.id.edit_text_cancel;
		static final int edit_text_okay = R.id.edit_text_okay;
		static final int no_button = R.id.no_button;
		static final int notify = R.id.notify;
		static final int notify_bar = R.id.notify_bar;
		static final int progress = R.id.progress;
		static final int prompt_edit_text = R.id.prompt_edit_text;
		static final int start_edit_name = R.id.start_edit_name;
		static final int start_prompt = R.id.start_prompt;
		static final int start_user_name = R.id.start_user_name;
		static final int status = R.id.status;
		static final int text_edit_text = R.id.text_edit_text;
		static final int waiting_prompt = R.id.waiting_prompt;
		static final int yes_button = R.id.yes_button;
	}

	/**
	 * Layouts passed to setContentView; EditTextActivity shows bump_edit_text.
	 */
	static final class layout {
		static final int bump_api_popup = R.layout.bump_api_popup;
		static final int bump_confirm_view = R.layout.bump_confirm_view;
		static final int bump_edit_text = R.layout.bump_edit_text;
		static final int bump_start_view = R.layout.bump_start_view;
		static final int bump_waiting_view = R.layout.bump_waiting_view;
	}

	/**
	 * Text resources read with context.getString. BumpAPIImpl sends bump_no_network to the handler
	 * as a MESSAGE_WARNING and shows bump_no_match as a toast. Per BumpUIListener, a showToast
	 * taking a resource formats it with the other user's name.
	 */
	static final class string {
		static final int bump_confirm_connect = R.string.bump_confirm_connect;
		static final int bump_connected = R.string.bump_connected;
		static final int bump_connecting = R.string.bump_connecting;
		static final int bump_default_action = R.string.bump_default_action;
		static final int bump_edit_name = R.string.bump_edit_name;
		static final int bump_no_match = R.string.bump_no_match;
		static final int bump_no_network = R.string.bump_no_network;
		static final int bump_other_canceled = R.string.bump_other_canceled;
		static final int bump_please_wait = R.string.bump_please_wait;
		static final int bump_to_connect = R.string.bump_to_connect;
		static final int bump_waiting_for = R.string.bump_waiting_for;
		static final int bump_warming_up = R.string.bump_warming_up;
		static final int bump_you_canceled = R.string.bump_you_canceled;
	}

	/**
	 * Animation resources, referenced like the rest by id only.
	 */
	static final class anim {
		static final int bump_left_hand = R.anim.bump_left_hand;
		static final int bump_right_hand = R.anim.bump_right_hand;
		static final int bump_signal = R.anim.bump_signal;
		static final int bump_slide_down = R.anim.bump_slide_down;
		static final int bump_slide_up = R.anim.bump_slide_up;
	}

	/**
	 * A raw resource, read as an untouched file rather than compiled like the others.
	 */
	static final class raw {
		static final int bump_blip = R.raw.bump_blip;
	}
}
