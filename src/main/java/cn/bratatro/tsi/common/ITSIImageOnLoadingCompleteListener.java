/*
 * Callback receiving the image view together with its freshly loaded bitmap.
 */
package cn.bratatro.tsi.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ITSIImageOnLoadingCompleteListener
{
    void onLoadingComplete(ImageView imageView, Bitmap bitmap);
}
