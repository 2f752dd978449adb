/*
 * Builds a dialog that lists the apps able to receive an image share. When one is tapped, it
 * launches that app with the image file attached and a message containing the image link.
 * Builder.create inflates the layout at four fifths of the screen width, fills the list from
 * ShareAppListAdapter and installs a click listener. That listener reaches com.google.android.gm
 * through an explicit component with a suffix-based MIME type, and every other package through a
 * ShareCompat intent limited to that package. The dialog closes after each launch; create does not
 * show it.
 */
package cn.bratatro.tsi.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bratatro.tsi.adapter.ShareAppListAdapter;

import com.alvetro.pixelverse.R;

import java.io.File;

public class ShareAppChooserDialog extends Dialog {
	
    /**
     * Holds the share arguments until create. The context must be an Activity, because create
     * casts it for display metrics and ShareCompat.
     */
    public static class Builder {
        Context context;
        /**
         * Sent to the chosen app as a file Uri in the stream extra.
         */
        File imageFile;
        /**
         * Concatenated into the message body as the image link; a null value appears as the text
         * null.
         */
        String imageURIStr;
        
        /**
         * Constructor using a context for this builder and the {@link ShareAppChooserDialog} it creates.
         * @param context
         */
        public Builder(Context context, File imageFile, String imageURIStr) {
            this.context = context;
            this.imageFile = imageFile;
            this.imageURIStr = imageURIStr;
        }
        
        /**
         * Creates a {@link ShareAppChooserDialog} with the arguments supplied to this builder.  It does not
         * {@link Dialog#show()} the dialog.
         */
        public ShareAppChooserDialog create() {
            // instantiate the dialog with the custom Theme
            final ShareAppChooserDialog dialog = new ShareAppChooserDialog(context, R.style.share_app_chooser_dialog_style);
            
            // Clears the theme's window background so only the inflated layout's own drawing
            // shows.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            View layout = inflater.inflate(R.layout.share_app_chooser_dialog, null);
            
            // get the current display size
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                        
            // the content is four fifths of the screen width wide
            dialog.addContentView(layout, new ViewGroup.LayoutParams(dm.widthPixels*4/5, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            ListView share_app_chooser_dialog_app_list_lv = (ListView) layout.findViewById(R.id.share_app_chooser_dialog_app_list_lv);
            
            
            // The adapter queries the package manager once here, so apps installed while the
            // dialog is open do not appear.
            ShareAppListAdapter shareAppListAdapter = new ShareAppListAdapter(context);
            share_app_chooser_dialog_app_list_lv.setAdapter(shareAppListAdapter);
            share_app_chooser_dialog_app_list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The list hands back the adapter's ResolveInfo for the tapped row.
					ResolveInfo resolveInfo = (ResolveInfo) parent.getItemAtPosition(position);
					// The package name selects one of three intent builds; the first two names
					// match the ones listed in the adapter.
					if("com.google.android.apps.plus".equals(resolveInfo.activityInfo.packageName)){
						// For Google+
						Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) context)
						        .setText("Pixelverse Image Share")
						        .setType("image/*")
						        .setText("Please refer to the attachment or directly get the image from the following link:\n" + 
							    		imageURIStr + "\n\n\n" +
							    		"Pixelverse - your all-in-one social image inbox.\n" + 
							    		"http://play.google.com/store/apps/details?id=com.alvetro.pixelverse")
						        .setStream(Uri.fromFile(imageFile)).getIntent()
						        .setPackage("com.google.android.apps.plus");
						context.startActivity(shareIntent);
					} else if("com.google.android.gm".equals(resolveInfo.activityInfo.packageName)) {
						// For Gmail
						Intent intent = new Intent();
						// Targets the exact resolved activity instead of letting the system pick
						// an activity within the package.
						ComponentName comp = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);     
						intent.setComponent(comp);
						// Starts the activity in a new task; the other two branches do not set
						// this flag.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    intent.putExtra(Intent.EXTRA_SUBJECT, "Pixelverse Image Share");

	                    intent.putExtra(Intent.EXTRA_TEXT, "Please refer to the attachment or directly get the image from the following link:\n" + 
	        			    		imageURIStr + "\n\n\n" +
	        			    		"Pixelverse - your all-in-one social image inbox.\n" + 
	        			    		"http://play.google.com/store/apps/details?id=com.alvetro.pixelverse");
	                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
	    			    // The MIME type comes from the file name suffix: .gz, .txt, otherwise an image.
	    			    String fileName = imageFile.getName();
	    				if (fileName.endsWith(".gz")) {
	    				    intent.setType("application/x-gzip");
	    				} else if (fileName.endsWith(".txt")) {
	    				    intent.setType("text/plain");
	    				} else {
	    				    intent.setType("image/*");
	    				}
	    				context.startActivity(intent);	
					} else {
						// Both setText calls write EXTRA_TEXT, so the later one wins and the sent
						// text is the link message.
						Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) context)
						        .setText("Pixelverse Image Share")
						        .setType("image/*")
						        .setText("Please refer to the attachment or directly get the image from the following link:\n" + 
							    		imageURIStr + "\n\n\n" +
							    		"Pixelverse - your all-in-one social image inbox.\n" + 
							    		"http://play.google.com/store/apps/details?id=com.alvetro.pixelverse")
						        .setStream(Uri.fromFile(imageFile)).getIntent()
						        .setPackage(resolveInfo.activityInfo.packageName);
						context.startActivity(shareIntent);
					}
					
					// Closes the chooser after the chosen app has been started; the final local
					// variable lets this listener reach the dialog.
					dialog.dismiss();
				}
            	
            });
            
            return dialog;
        }
    }
	
	/**
	 * Construct a Dialog
	 * @param context
	 * @param theme
	 */
	public ShareAppChooserDialog(Context context, int theme) {
		// Builder calls this with the chooser style resource as the theme.
		super(context, theme);
	}
	
	/**
	 * Construct a Dialog
	 * @param context
	 */
	public ShareAppChooserDialog(Context context) {
		super(context);
	}
}
