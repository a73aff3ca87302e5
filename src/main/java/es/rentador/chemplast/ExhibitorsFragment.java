/*
 * Shows one exhibitor's contacts as a list. Each row has a name, a role, and icons for email,
 * LinkedIn, Twitter and Facebook that appear only when the matching field is not blank. Tapping an
 * icon sends an ACTION_VIEW intent built from that field. The exhibitor arrives through
 * newInstance; when the system recreates the fragment, onActivityCreated reloads it by the id that
 * onSaveInstanceState stored.
 */
package es.rentador.chemplast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ContactoExpositor;
import es.rentador.chemplast.model.Expositor;

import java.util.List;

public class ExhibitorsFragment extends ListFragment {
	
	private Expositor exhibitor;
	
	ImageLoader imageLoader;
	
	/**
	 * Binds ContactoExpositor rows to the contact row layout.
	 */
	class ContactAdapter extends ArrayAdapter<ContactoExpositor> {
		private Context context;
		private List<ContactoExpositor> contacts;
		
		public ContactAdapter(Context context, int textViewResourceId, List<ContactoExpositor> contacts) {
			super(context, textViewResourceId, contacts);
			this.contacts = contacts;
			this.context = context;
		}
		
		/**
		 * Each getter looks its view up once and reuses it for later binds of the same row.
		 */
		class ContactViewHolder {
			View itemView;
			TextView nameView = null;
			TextView roleView = null;
			ImageView emailIcon = null;
			ImageView linkedinIcon = null;
			ImageView facebookIcon = null;
			ImageView twitterIcon = null;

			
			ContactViewHolder(View itemView) {
				super();
				this.itemView = itemView;
			}
			
			TextView getName() {
				if (nameView == null) {
					nameView = (TextView) itemView.findViewById(R.id.lblContactoExpositorNombre);
				}
				return nameView;
			}

			TextView getRole() {
				if (roleView == null) {
					roleView = (TextView) itemView.findViewById(R.id.lblContactoExpositorCargo);
				}
				return roleView;
			}
						
			ImageView getEmail() {
				if (emailIcon == null) {
					emailIcon = (ImageView) itemView.findViewById(R.id.ivContactoExpositorEmail);
				}
				return emailIcon;
			}
			
			ImageView getLinkedin() {
				if (linkedinIcon == null) {
					linkedinIcon = (ImageView) itemView
							.findViewById(R.id.ivContactoExpositorLinkedin);
				}
				return linkedinIcon;
			}

			ImageView getFacebook() {
				if (facebookIcon == null) {
					facebookIcon = (ImageView) itemView
							.findViewById(R.id.ivContactoExpositorFacebook);
				}
				return facebookIcon;
			}

			ImageView getTwitter() {
				if (twitterIcon == null) {
					twitterIcon = (ImageView) itemView
							.findViewById(R.id.ivContactoExpositorTwitter);
				}
				return twitterIcon;
			}

		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// contact is final so the click listeners created below can read it.
			final ContactoExpositor contact = contacts.get(position);
			ContactViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.row_contacto_expositor, parent, false);
				holder = new ContactViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ContactViewHolder) convertView.getTag();
			}
			
			// Name, role and every contact field are dereferenced directly, so each must be
			// non-null; empty strings are fine.
			holder.getName().setText(contact.Nombre.toString());
			holder.getRole().setText(contact.Cargo.toString());
					
			// Both branches set visibility because rows are recycled: a row that hid the icon for
			// one contact must show it for the next. The listener is replaced on each bind so it
			// refers to this row's contact.
			if (!contact.Email.trim().equals("")) {
				holder.getEmail().setVisibility(View.VISIBLE);
				
				holder.getEmail().setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String url;
						// A mailto URI hands the address to whichever mail app handles it. Any
						// exception, such as no app being able to, is caught and the tap does
						// nothing.
						try {
							url = "mailto:" + contact.Email;
							Intent goToNewActivity = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(goToNewActivity);
						} catch (Exception e) {
						}
					}
				});
			} else {
				holder.getEmail().setVisibility(View.GONE);
			}
			
			if (!contact.LinkedIn.trim().equals("")) {
				holder.getLinkedin().setVisibility(View.VISIBLE);
				
				holder.getLinkedin().setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// A value starting with http in any case is used as the full URL.
							// Anything else is treated as a handle and appended to the profile
							// base, so abc becomes the base followed by abc.
							String url = contact.LinkedIn.toLowerCase().startsWith("http") ? contact.LinkedIn : "https://www.linkedin.com/in/" + contact.LinkedIn;
							Intent goToNewActivity = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(goToNewActivity);
						} catch (Exception e) {
						}
					}
				});
			} else {
				holder.getLinkedin().setVisibility(View.GONE);
			}
			
			if (!contact.Twitter.trim().equals("")) {
				holder.getTwitter().setVisibility(View.VISIBLE);
				
				holder.getTwitter().setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// Same rule as LinkedIn: values starting with http or HTTPS stay as
							// they are, and other values are appended to the Twitter base.
							String url = contact.Twitter.toLowerCase().startsWith("http") ? contact.Twitter : "https://twitter.com/" + contact.Twitter;
							Intent goToNewActivity = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(goToNewActivity);
						} catch (Exception e) {
						}
					}
				});
			} else {
				holder.getTwitter().setVisibility(View.GONE);
			}
			
			if (!contact.Facebook.trim().equals("")) {
				holder.getFacebook().setVisibility(View.VISIBLE);
				
				holder.getFacebook().setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// Same rule again, with the Facebook base.
							String url = contact.Facebook.toLowerCase().startsWith("http") ? contact.Facebook : "https://facebook.com/" + contact.Facebook;
							Intent goToNewActivity = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(goToNewActivity);
						} catch (Exception e) {
						}
					}
				});
			} else {
				holder.getFacebook().setVisibility(View.GONE);
			}	
						
			return convertView;
		}
		
	}
	
	/**
	 * Only this factory sets exhibitor. onActivityCreated needs its Contactos list; a fragment
	 * rebuilt by the system reloads the exhibitor whose id onSaveInstanceState kept.
	 */
	public static ExhibitorsFragment newInstance(Expositor exhibitor) {
		ExhibitorsFragment f = new ExhibitorsFragment();
		f.exhibitor = exhibitor;
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		imageLoader = new ImageLoader(getActivity());
		// exhibitor is null when the system recreated the fragment without newInstance;
		// savedInstanceState then carries the id written in onSaveInstanceState.
		if (exhibitor == null)
			exhibitor = ExpositorViewPagerFragment.cargaExpositor(getActivity(), savedInstanceState.getInt("idExpositor"));

		ContactAdapter adapter = new ContactAdapter(getActivity(), R.layout.row_contacto_expositor, exhibitor.Contactos);
		
		// The empty label sits beside the list in its parent, hidden until the adapter has no
		// contacts.
		TextView empty = new TextView(getActivity());
		empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		empty.setGravity(Gravity.CENTER);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		empty.setTextColor(getResources().getColor(R.color.Principal));
		empty.setText(this.getString(R.string.noHayDatos));	
		empty.setVisibility(View.GONE);
		((ViewGroup)getListView().getParent()).addView(empty);
		getListView().setEmptyView(empty);
		
		setListAdapter(adapter);		
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("test", "test");
		// Saving the id lets a recreated fragment reload the same exhibitor in onActivityCreated.
		outState.putInt("idExpositor", exhibitor.IdExpositor);
	}

	
}
