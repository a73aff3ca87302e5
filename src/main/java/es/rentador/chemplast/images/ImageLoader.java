package es.rentador.chemplast.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import es.rentador.chemplast.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from a URL into ImageViews off the main thread and keeps them in memory by URL.
 */
public class ImageLoader {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);

	public ImageLoader(Context context) {
	}

	public void displayImage(String url, ImageView view) {
		displayImage(url, view, false);
	}

	/**
	 * skipCache loads the image again even when it is kept, as after a new photo is uploaded to
	 * the same URL. Until the image arrives, or when it can't be had, the view shows
	 * Config.ID_ICONO_NO_IMAGE.
	 */
	public void displayImage(final String url, final ImageView view, boolean skipCache) {
		// The tag marks the last URL asked for this view, so a recycled row ignores older loads.
		view.setTag(url);
		Bitmap kept = skipCache ? null : cache.get(url);
		if (kept != null) {
			view.setImageBitmap(kept);
			return;
		}
		view.setImageResource(Config.ID_ICONO_NO_IMAGE);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null)
					return;
				cache.put(url, bitmap);
				view.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(view.getTag()))
							view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			connection.disconnect();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
