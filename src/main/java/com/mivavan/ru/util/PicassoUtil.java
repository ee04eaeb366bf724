package com.mivavan.ru.util;

import android.net.Uri;
import android.support.v7.xq;
import android.widget.ImageView;

import com.belrolia.free.R;

public class PicassoUtil {
    /**
     * Does nothing when the view or the uri is null. ic_app is passed to both a(int) and b(int).
     */
    public static void load(ImageView imageView, Uri uri) {
        if (imageView != null && uri != null) {
                xq.a(imageView.getContext()).a(imageView);
                xq.a(imageView.getContext()).a(uri).a(R.drawable.ic_app).b(R.drawable.ic_app).a().a(imageView);
        }
    }
}
