/*
 * Opens a swipeable pager over the photo list held by the application object, starting at the
 * index given in the extras. The pager adapter receives the list, the source type and the pager
 * itself.
 */
package cn.bratatro.tsi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import cn.bratatro.tsi.adapter.PhotoPagerAdapter;
import cn.bratatro.tsi.common.TSIApp;
import cn.bratatro.tsi.constant.DataSourceType;
import cn.bratatro.tsi.object.Photo;

import com.alvetro.pixelverse.R;

import java.util.List;

public class ShowSinglePhotoActivity2 extends Activity {
	private List<Photo> photoList;
	
	/**
	 * These defaults, FLICKR and index 0, apply only when the intent carries no extras.
	 */
	private int dataSourceType = DataSourceType.FLICKR;
	private int photoIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_single_photo2);

		// 1.hook Extras
		Bundle args = this.getIntent().getExtras();
		if (args != null) {
			dataSourceType = args.getInt("DataSourceType");
			photoIndex = args.getInt("PhotoIndex");
		}

		// 2.hook photoList
		photoList = ((TSIApp)this.getApplicationContext()).getSharedPhotoList();

		// 3.初始化ViewPager
		ViewPager show_single_photo2_viewpager = (ViewPager) this.findViewById(R.id.show_single_photo2_viewpager);

		PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter(this, photoList, dataSourceType, show_single_photo2_viewpager); 
		
		// 4.设置默认ViewPager Adapter以及索引
		show_single_photo2_viewpager.setAdapter(photoPagerAdapter);
		// Jumps to the requested photo with a smooth scroll. ViewPager clamps an out-of-range
		// index to the adapter's bounds.
		show_single_photo2_viewpager.setCurrentItem(photoIndex, true);
	}
}
