/*
 * Shows a single image fetched by URL through ImageLoader. The URL is set directly by newInstance,
 * recovered from the arguments in onCreate after a rebuild, and loaded in onCreateView.
 */
package es.rentador.chemplast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import es.rentador.chemplast.images.ImageLoader;

public class ImageDetailFragment extends Fragment {

	/**
	 * The URL is also kept in the arguments, which a fragment rebuilt by the system reads in
	 * onCreate. It is loaded each time onCreateView runs.
	 */
	static ImageDetailFragment newInstance(String imageUrl) {
		ImageDetailFragment f = new ImageDetailFragment();
		f.imageUrl = imageUrl;
		Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);
		return f;
	}

	/**
	 * Null in a fragment rebuilt by the system until onCreate reads it from the arguments.
	 */
	private String imageUrl;
	private ImageView imageView;
	private ImageLoader imageLoader;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is non-null only for instances made by newInstance.
		if (imageUrl == null)
			imageUrl = getArguments().getString("url");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_detail,
				container, false);
		imageView = (ImageView) rootView.findViewById(R.id.imageView);

		// A new loader is made each time the view is created. onCreate has always run by then, so
		// imageUrl is set.
		imageLoader = new ImageLoader(getActivity());
		imageLoader.displayImage(imageUrl, imageView);

		return rootView;
	}

}
