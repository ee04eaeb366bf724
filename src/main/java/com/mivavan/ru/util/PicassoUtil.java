package com.mivavan.ru.util;

import android.net.Uri;
import android.widget.ImageView;

import com.belrolia.free.R;
import com.squareup.picasso.Picasso;

public class PicassoUtil {
    /**
     * Does nothing when the view or the uri is null. ic_app is both the placeholder and the error
     * image.
     */
    public static void load(ImageView imageView, Uri uri) {
        if (imageView != null && uri != null) {
            Picasso.with(imageView.getContext()).cancelRequest(imageView);
            Picasso.with(imageView.getContext()).load(uri).placeholder(R.drawable.ic_app).error(R.drawable.ic_app).fit().into(imageView);
        }
    }
}
