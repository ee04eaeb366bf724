package android.support.v7;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Stand-in for the shrunk image loader: hands on to Picasso 2.5.2.
 */
public class xq {
    private final Picasso picasso;

    private xq(Picasso picasso) {
        this.picasso = picasso;
    }

    public static xq a(Context context) {
        return new xq(Picasso.with(context));
    }

    /** Cancels the view's request. */
    public void a(ImageView view) {
        picasso.cancelRequest(view);
    }

    public Request a(Uri uri) {
        return new Request(picasso.load(uri));
    }

    public static class Request {
        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        /** Placeholder. */
        public Request a(int resId) {
            creator.placeholder(resId);
            return this;
        }

        /** Error image. */
        public Request b(int resId) {
            creator.error(resId);
            return this;
        }

        /** Fit. */
        public Request a() {
            creator.fit();
            return this;
        }

        /** Into the view. */
        public void a(ImageView view) {
            creator.into(view);
        }
    }
}
