/*
 * Lists documents from the local database newest first, filters them with the action-bar search
 * box, and downloads a tapped document through the system DownloadManager, opening it when the
 * download completes. onCreateView builds the view, the image loader and the database access.
 * onActivityCreated then uses them to fill the list, add an empty-state label and register the
 * completion receiver. The docs field holds the list behind the current adapter, so search, close
 * and item taps replace or read it together. onDestroyView unregisters the receiver that
 * onActivityCreated registered.
 */
package es.rentador.chemplast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Doc;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class DocsFragment extends Fragment {
	
	private ImageLoader imageLoader;

	private ChemplastDatabase dataAccess;
	
	private ListView docsList;
	private List<Doc> docs;
	
	
	String appLanguage;
	
	/**
	 * Holds the query as typed. The empty string means no filter, and rows then show plain text
	 * without highlighting.
	 */
	private String searchText = "";
	
	private DownloadManager downloadManager;
	private long downloadId;
	private BroadcastReceiver receiver;

	/**
	 * Binds each Doc to a recycled row, plain or highlighted depending on searchText.
	 */
	class DocsAdapter extends ArrayAdapter<Doc> {

		private List<Doc> docs;

		public DocsAdapter(Context context, int textViewResourceId,
				List<Doc> docs) {
			super(context, textViewResourceId, docs);
			this.docs = docs;
		}

		/**
		 * Looks each row view up once and caches it, so findViewById runs once per inflated row
		 * rather than on every bind.
		 */
		class DocViewHolder {
			View itemView;
			TextView titleView = null;
			TextView descriptionView = null;
			TextView dateView = null;
			ImageView logoView = null;

			DocViewHolder(View itemView) {
				super();
				this.itemView = itemView;
			}

			TextView getTitle() {
				if (titleView == null) {
					titleView = (TextView) itemView.findViewById(R.id.lblDocTitulo);
				}
				return titleView;
			}

			TextView getDescription() {
				if (descriptionView == null) {
					descriptionView = (TextView) itemView.findViewById(R.id.lblDocDescripcion);
				}
				return descriptionView;
			}
			
			TextView getDate() {
				if (dateView == null) {
					dateView = (TextView) itemView.findViewById(R.id.lblDocFecha);
				}
				return dateView;
			}

			ImageView getLogo() {
				if (logoView == null) {
					logoView = (ImageView) itemView.findViewById(R.id.imgDocLogo);
				}
				return logoView;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Doc doc = docs.get(position);
			DocViewHolder holder;
			// Rows are inflated only when the list has none to recycle; a recycled row carries its
			// holder in its tag.
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.row_docs, parent, false);
				holder = new DocViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (DocViewHolder) convertView.getTag();
			}

			String title = doc.Titulo;
			String description = doc.Descripcion;
			
			if (searchText.equals("")) {
				holder.getTitle().setText(title);
				holder.getDescription().setText(description);
			} else {
				// wrapMatches surrounds matches with bold blue font tags, and Html.fromHtml turns
				// them into styled text. The unescaped query is used because that is how the text
				// appears in the row.
				holder.getTitle().setText(Html.fromHtml(AppUtils.wrapMatches(title, searchText, "<b><font color='blue'>", "</font></b>")));
				holder.getDescription().setText(Html.fromHtml(AppUtils.wrapMatches(description, searchText, "<b><font color='blue'>", "</font></b>")));
			}
			
			// The pattern gives day, short month name, year and 24-hour time, in the device's
			// default zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
			sdf.setTimeZone(TimeZone.getDefault());
			String date = sdf.format(doc.FechaDoc);
			
			holder.getDate().setText(date);
			
			// Both null and empty logo URLs fall back to the placeholder icon, so the image loader
			// is never handed an empty URL.
			if (doc.UrlLogo == null || doc.UrlLogo.equals("")) {
				holder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
			} else {
				imageLoader.displayImage(doc.UrlLogo, holder.getLogo());
			}
			
			return convertView;
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		
		appLanguage = AppUtils.getAppLanguage(getActivity());
		
		// The blank where clause loads every document, newest first.
		docs = dataAccess.findWhere(Doc.class, " ", " order by FechaDoc desc ");
		
		DocsAdapter adapter = new DocsAdapter(getActivity(), R.layout.row_docs, docs);
		
		docsList.setAdapter(adapter);
		
		// The label is added to the list's parent and starts hidden. setEmptyView makes the list
		// show it only when the adapter has no rows, for example after a search with no match.
		TextView empty = new TextView(getActivity());
		empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		empty.setGravity(Gravity.CENTER);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		empty.setTextColor(getResources().getColor(R.color.Principal));
		empty.setText(this.getString(R.string.noHayDatos));	
		empty.setVisibility(View.GONE);
		((ViewGroup)docsList.getParent()).addView(empty);
		docsList.setEmptyView(empty);
		
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Opens the downloaded file once the download has finished successfully
		receiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            String action = intent.getAction();
		            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
		                // The id comes from the broadcast rather than the field. Each completion
		                // therefore looks up its own download. A missing extra gives 0, the query
		                // finds no row, and nothing happens. The download may have been queued by an
		                // earlier list, so the manager is taken here rather than from the field.
		                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		                DownloadManager.Query query = new DownloadManager.Query();
		                query.setFilterById(downloadId);
		                Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
		                if (c.moveToFirst()) {
		                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
		                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
									String mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
			                        // The cursor is closed before returning, so the close further
			                        // down is skipped rather than run twice. A detached fragment
			                        // could neither start an activity nor build the toast.
			                        if (!isAdded()) { c.close(); return; }
			                        try {
			    						Intent getDocIntent = new Intent();
			    						getDocIntent.setAction(Intent.ACTION_VIEW);
			    						getDocIntent.setDataAndType(Uri.fromFile(new File(filename)), mediaType);
			    						startActivity(getDocIntent);						
			    					} catch (Exception e) {
			    						Toast.makeText(getActivity(), getString(R.string.no_hay_app_para_abrir_archivo), Toast.LENGTH_LONG).show();
			    					}
		                        } else {
		                        	// On older releases the file is not opened; the user only
		                        	// hears that it arrived.
		                        	Toast.makeText(getActivity(), getString(R.string.fichero_descargado), Toast.LENGTH_LONG).show();
		                        }
		                    }
		                }
		                c.close();
		            }
		        }
		};
		getActivity().registerReceiver(receiver, filter);
		
		
			docsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// docs is the list behind the current adapter, so the position matches the
					// tapped row even after a search.
					String url = docs.get(position).Url;
					String mediaType = docs.get(position).MIMEType;
					
					// A blank URL leaves the row inert. Otherwise the file goes to the app's
					// external Downloads folder under the name downloadFileName derives, and the
					// receiver opens it when the matching completion arrives.
					if (!url.trim().equals("")) {
						Toast.makeText(getActivity(),  getString(R.string.descargando), Toast.LENGTH_LONG).show();
						downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
						request.setMimeType(mediaType);
						request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, downloadFileName(url));
						downloadId = downloadManager.enqueue(request);
					}
				}
			});
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clearing first leaves only the items this menu inflates.
		menu.clear();
		inflater.inflate(R.menu.docs, menu);
		((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);	
		((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_docs));

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.docs_action_search));		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		
			@Override
			public boolean onQueryTextChange(String newText) {
				
				// Escape single quotes for the SQL filter
				searchText = newText.replace("'", "''");

				// For example, typing it's gives searchText it''s, so the clause reads and (titulo
				// like '%it''s%' or descripcion like '%it''s%' ). The where 1=1 prefix added below
				// lets this clause begin with and.
				String whereString = " and (titulo like '%" + searchText + "%' or descripcion like '%" + searchText + "%' )";
				// Rows highlight the text as typed, which is how it appears in them.
				searchText = newText;
				
				// Each keystroke queries the database again and swaps in a new adapter over the
				// new list.
				docs = dataAccess.findWhere(Doc.class, " where 1=1 " + whereString, " order by fechadoc desc "); 

				DocsAdapter adapter = new DocsAdapter(getActivity(), R.layout.row_docs, docs);
				docsList.setAdapter(adapter);

			
				return true;
			}
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling; the list
				// already follows each keystroke.
				return false;
			}
		});	
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				// Resetting searchText turns highlighting off before the full list is reloaded.
				searchText = "";
				
				docs = dataAccess.findWhere(Doc.class, " ", " order by fechadoc desc ");
				
				DocsAdapter adapter = new DocsAdapter(getActivity(), R.layout.row_docs, docs);
				
				docsList.setAdapter(adapter);
				
				
				
				// Returning false lets the SearchView carry on with its default close behaviour.
				return false;
			}
		});
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The database access and image loader created here are what onActivityCreated and the
		// adapter rely on, and the fragment lifecycle runs this first.
		View v = inflater.inflate(R.layout.fragment_docs, null);
		
		docsList = (ListView) v.findViewById(R.id.lvDocs);
		
		imageLoader = new ImageLoader(getActivity());
		
		dataAccess = new ChemplastDatabase(getActivity());
		
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		// onActivityCreated registers the receiver again when the view comes back.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// After the base teardown, the drawer on the hosting MainActivity is unlocked.
		super.onDestroy();
		((MainActivity)getActivity()).unlockDrawer();
	}
	

	/**
	 * Takes the URL path's last segment as the file name, so a path ending in /docs/a.pdf gives
	 * a.pdf. When that segment is empty, . or .., the whole URL is percent-encoded and its dots
	 * become underscores. A path of / therefore yields the encoded URL, and a URL of just ..
	 * becomes __.
	 */
	private static String downloadFileName(String url) {
		String path = Uri.parse(url).getPath();
		String name = new File(path == null ? "" : path).getName();
		if (name.equals("") || name.equals(".") || name.equals("..")) {
			name = Uri.encode(url).replace(".", "_");
		}
		return name;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handles no item itself; every selection goes to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
