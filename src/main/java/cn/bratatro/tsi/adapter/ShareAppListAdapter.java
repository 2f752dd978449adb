package cn.bratatro.tsi.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvetro.pixelverse.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the activities that accept an image ACTION_SEND intent. The list is queried once in the
 * constructor, so apps installed later only appear in a new adapter.
 */
public class ShareAppListAdapter extends BaseAdapter {

	/*
	 * ===========================================================
	 * Constructors
	 * ===========================================================
	 */
	public ShareAppListAdapter(Context shareAppContext) {
		this.shareAppContext = shareAppContext;
		// Google+ and GMail are handled specially by the share dialog.
		this.packageSupportedList = new ArrayList<String> ();
		packageSupportedList.add("com.google.android.apps.plus");
		packageSupportedList.add("com.google.android.gm");
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		List<ResolveInfo> rawResolveInfoList = shareAppContext.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if(rawResolveInfoList != null) {
			for(int i = 0; i < rawResolveInfoList.size(); i++) {
				ResolveInfo resolveInfo = rawResolveInfoList.get(i);
				// The list is created only once a match is found. It stays null when no activity
				// handles the intent.
				if(resolveInfoList == null) {
					resolveInfoList = new ArrayList<ResolveInfo> ();
				}
				resolveInfoList.add(resolveInfo);
			}
		}
	}

	/*
	 * ===========================================================
	 * Fields
	 * ===========================================================
	 */
	// The context used to inflate the item views and to load the app
	// icons and labels.
	private Context shareAppContext;
	
	// The list that contains the info of apps that would handle an image
	// "android.intent.action.SEND" intent. 
	private List<ResolveInfo> resolveInfoList;
	
	// The list that contains the package names of Google+ and GMail.
	private List<String> packageSupportedList;
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// A null list means no app matched, so it shows zero rows.
		return (resolveInfoList != null) ? resolveInfoList.size() : 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItem(int)
	 */
	@Override
	public ResolveInfo getItem(int position) {
		// Position must be below getCount(). ListView does not call this or getView when the count
		// is zero, so the null list is not reached.
		return resolveInfoList.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is the row index, so ids change if the list is rebuilt.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuse a recycled row when there is one. Icon and label are reloaded from the
		// PackageManager on every call.
		if(convertView == null){
			convertView = View.inflate(shareAppContext, R.layout.share_app_list_item, null);
		}
		
		ImageView share_app_list_item_app_icon_iv = (ImageView) convertView.findViewById(R.id.share_app_list_item_app_icon_iv);
		share_app_list_item_app_icon_iv.setImageDrawable(resolveInfoList.get(position).loadIcon(shareAppContext.getPackageManager()));
		
		TextView share_app_list_item_app_label_tv = (TextView) convertView.findViewById(R.id.share_app_list_item_app_label_tv);
		share_app_list_item_app_label_tv.setText(resolveInfoList.get(position).loadLabel(shareAppContext.getPackageManager()));
		
		return convertView;
	}



}
