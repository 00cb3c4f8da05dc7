/*
 * Lists a fixed set of screens that can be placed on the home screen as launcher shortcuts, and
 * returns the chosen one to the caller. browseTo builds the list into a static field that the
 * static adapter reads for its rows, then onLoaded attaches the adapter and a slide-in animation.
 * Picking a row packs the target activity's intent, icon and name into the result and closes the
 * screen. The back button closes the screen without setting a result.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberex.serversman.beans.RemoteFileItem;
import com.lorberex.serversman.beans.Shortcut;
import com.lorberex.serversman.util.Util;

import java.util.ArrayList;

public class ServersManShortcut extends ListActivity {

	/**
	 * Set in onCreate and used by the static adapter to decode row icons, so rows can be drawn
	 * only after onCreate has run.
	 */
	static Context mContext;

	/**
	 * Fallback icon, decoded each time an adapter is made, that is shown for any row whose own
	 * icon fails to decode.
	 */
	private static Bitmap mQuestion;
    static final int MENU_REMOVE = 0;

	ImageButton goup = null;
	ImageButton goadd = null;

	private TextView pathView;

	private RemoteFileItem mSelectedAccount = null;
    /**
     * Static so the static adapter can read it; it is rebuilt as a new list on every browseTo
     * call.
     */
    private static ArrayList<Shortcut> mShortcuts;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.list_item_icon_text_exac);

		ImageButton goadd = (ImageButton) findViewById(R.id.add);
		goadd.setVisibility(View.GONE);

		goup = (ImageButton) findViewById(R.id.go_up);
		goup.setOnClickListener(mGoUp);
        
        pathView = (TextView)findViewById(R.id.pathview);
		pathView.setText(R.string.add_shortcut);
		
        browseTo();
	}


	private View.OnClickListener mGoUp = new View.OnClickListener() {

		public void onClick(View v) {
		    finish();
		}
		
	};
	
	private void browseTo() {

		// The order here is both the order shown and the index that onListItemClick uses, so the
		// two stay in step.
		mShortcuts = new ArrayList<Shortcut>(){
			private static final long serialVersionUID = 2690839866019914902L;
		{
			add(new Shortcut("Shell", "Shell", DevicesManageActivity.class.getName(), R.drawable.shortcut_shell));
			add(new Shortcut("Bookmark", "Bookmark", BookmarkBrowser.class.getName(), R.drawable.shortcut_bookmark));
			add(new Shortcut("MyStorage", "MyStorage", Mystorage.class.getName(), R.drawable.shortcut_mystorage));
			add(new Shortcut("public_html", "public_html", Publichtml.class.getName(), R.drawable.shortcut_public));
			add(new Shortcut("sdcard", "sdcard", Sdcard.class.getName(), R.drawable.shortcut_sd));
			add(new Shortcut("Upload", "Upload", UploadFolder.class.getName(), R.drawable.shortcut_upload));
			add(new Shortcut("exchange", "exchange", ExchangeFileBrowser.class.getName(), R.drawable.shortcut_exchange));
		}};
		
		onLoaded();
		
	}


	private void onLoaded() {
	    setListAdapter(new BookmarkBrowserAdapter(this));
		AnimationSet set = new AnimationSet(true);

		// Each row starts two of its own widths to the right and slides horizontally into place.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 2.0f,
		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		Animation.RELATIVE_TO_SELF, 0.0f);
		
		animation.setDuration(200);
		set.addAnimation(animation);

		// A delay of 0.5 starts each row half of the 200 ms duration, which is 100 ms, after the
		// row before it.
		LayoutAnimationController controller = new LayoutAnimationController(
		set, 0.5f);
		
		ListView lv = getListView();
		lv.setOnCreateContextMenuListener(this);
		lv.setLayoutAnimation(controller);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REMOVE:
		{
		    Util.removeBookmark(mSelectedAccount, this);
		   browseTo();
	       break;
		}
		
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * When a list item is clicked on, returns a launcher shortcut for that item as the result.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// position maps straight into mShortcuts, because the adapter draws row i from element i.
		Shortcut shortcut = mShortcuts.get(position);
		
		Intent shortcutIntent = new Intent();
		// The stored intent names only an activity class in this package, so the launcher starts
		// that screen directly.
		shortcutIntent.setClassName(this, shortcut.launchClassName);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, shortcut.iconResourceID));
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.name);

		// RESULT_OK with the three extras is what the requesting launcher reads; the screen closes
		// right after, so the result is delivered.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	private static class BookmarkBrowserAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public BookmarkBrowserAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            Resources res = context.getResources();
        	mQuestion = BitmapFactory.decodeResource(res, R.drawable.shortcut_h);
        }

        public int getCount() {
			// There are zero rows until browseTo has filled the list.
			return mShortcuts != null ? mShortcuts.size() : 0;
		 }

        public Object getItem(int position) {
            // Rows carry no item object, so the position itself serves as both item and id.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and fills its name, description and icon from the
            // shortcut at that position.
            final View v = mInflater.inflate(R.layout.list_item_icon_text_tweet, null);

            final ViewHolder holder = new ViewHolder();           
			holder.name = (TextView) v.findViewById(R.id.name);
		    holder.name.setTextSize(14);
		    holder.name.setTextColor(Color.WHITE);
			holder.message = (TextView) v.findViewById(R.id.message);
			holder.message.setTextSize(12);
			holder.message.setTextColor(Color.WHITE);    
            holder.icon = (ImageView) v.findViewById(R.id.icon);
            
            v.setTag(holder);
		    
   		    String name = mShortcuts.get(position).name;
   		    String disp = mShortcuts.get(position).description;
			holder.name.setText((name));
			holder.message.setText((disp));
			
		    // decodeResource returns null when the resource can't be decoded as a bitmap, which
		    // the check below covers.
		    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), mShortcuts.get(position).iconResourceID);
		    
            if (bitmap == null) {
				bitmap = mQuestion;
            }
            holder.icon.setImageBitmap(bitmap);
		  
            return v;
        }

        static class ViewHolder {
		    TextView name;
            TextView message;
            ImageView icon;
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
    }

    public boolean onLongClick(View v){

    	showDialog(1);
    	return true;
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    }
	    
		return super.onOptionsItemSelected(item);
	}
		
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
	
}
