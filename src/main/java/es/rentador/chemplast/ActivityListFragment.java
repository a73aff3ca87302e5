/*
 * Lists the activities (Actividad) of one exhibitor (Expositor) in a ListFragment. newInstance
 * stores the exhibitor in a field. onActivityCreated creates the shared ImageLoader, reloads the
 * exhibitor from the id saved in onSaveInstanceState when the field is empty, and attaches an
 * ActividadAdapter together with a centred no-data TextView as the list's empty view. The adapter
 * recycles rows through a ViewHolder kept in each row's tag, and chooses Spanish or English texts
 * from Config.idioma.
 */
package es.rentador.chemplast;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.Actividad;
import es.rentador.chemplast.model.Expositor;

import java.util.List;

public class ActivityListFragment extends ListFragment {

	/**
	 * Created in onActivityCreated before the adapter is attached. getView uses it for every row
	 * that has an image.
	 */
	ImageLoader imageLoader;
    private Expositor expositor;
    
    /**
     * Keeps its own reference to the list given to the constructor and reads rows from it by
     * position.
     */
    class ActividadAdapter extends ArrayAdapter<Actividad>{
    	
    	private List<Actividad> actividades;
    	private Context context;
    	
    	public ActividadAdapter(Context context, int resource, List<Actividad> items) {
			super(context, resource, items);
			 this.actividades = items;
			 this.context=context;
		}

    	/**
    	 * Looks up each child view on first use and caches it, so a recycled row calls
    	 * findViewById at most once per view.
    	 */
    	class ViewHolder{
    		
    		TextView descriptionView = null;
    		TextView titleView = null;
    		TextView scheduleView = null;
    		ImageView logoView=null;
    		View rowView;
    		
    		ViewHolder(View view){
    			rowView = view;
    		}
    		
    		TextView getDescriptionView(){
    			if (descriptionView == null){
    				descriptionView = (TextView) rowView.findViewById(R.id.lblActividadDescripcion);
    			}
    			return descriptionView;
    		}
    		
    		TextView getTitleView(){
    			if (titleView == null){
    				titleView = (TextView) rowView.findViewById(R.id.lblActividadTitulo);
    			}
    			return titleView;
    		}
    		
    		TextView getScheduleView(){
    			if (scheduleView == null){
    				scheduleView = (TextView) rowView.findViewById(R.id.lblActividadHorario);
    			}
    			return scheduleView;
    		}
    		
    		ImageView getLogoView(){
    			if (logoView == null){
    				logoView = (ImageView) rowView.findViewById(R.id.imgActividadLogo);
    			}
    			return logoView;
    		}
  		
    	}
    	
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
    		View rowView = convertView;
    		ViewHolder viewHolder=null;
    		
    		Actividad actividad = actividades.get(position);   		
    		
			// A null convertView means there is no row to recycle, so one is inflated and a new
			// holder is stored in its tag. Otherwise the holder set earlier is reused, which means
			// every row from this adapter carries a ViewHolder.
			if (null == rowView) {
				
				rowView = getActivity().getLayoutInflater().inflate(R.layout.row_actividad, parent, false);

				viewHolder = new ViewHolder(rowView);
				rowView.setTag(viewHolder);
                
            }else{
            	viewHolder=(ViewHolder)rowView.getTag();
            }
			
			String descripcion = actividad.Descripcion;
			String titulo  = actividad.Titulo;
			
			// Only the exact value "en" switches to the English fields; any other value keeps
			// Descripcion and Titulo.
			if (Config.idioma.equals("en")){
				descripcion = actividad.DescripcionEn;
				titulo = actividad.TituloEn;
			}
			
			// The description is parsed as HTML, while the title is set as plain text.
			viewHolder.getDescriptionView().setText(Html.fromHtml(descripcion));
			viewHolder.getTitleView().setText(titulo);
			// Horario's string form goes to formatDateTime, which parses the part before the first
			// space as yyyy-MM-dd and returns "" if parsing fails.
			viewHolder.getScheduleView().setText(AppUtils.formatDateTime(actividad.Horario.toString()));
			
			// Both branches set the logo, so a recycled row never keeps the previous activity's
			// image.
			if (actividad.TieneImagen1){
				
				// The logo URL ends with the activity id; for example, IdActividad 12 gives a path
				// ending in "/12".
				String logo_url = "http://services.example/api/DameLogoActividad/YOUR_API_KEY/" + Integer.toString(actividad.IdActividad);
				imageLoader.displayImage(logo_url, viewHolder.getLogoView());
				
			}else{
				viewHolder.getLogoView().setImageResource(Config.ID_ICONO_NO_IMAGE);
			}
						
			return rowView;
		}
    	
    	
    }
    
    /**
     * onActivityCreated reads expositor's Actividades. A fragment rebuilt by the system has no
     * expositor, so it reloads the one whose id onSaveInstanceState kept.
     */
    public static ActivityListFragment newInstance(Expositor expositor){
    	
    	ActivityListFragment activityListFragment = new ActivityListFragment();
    	activityListFragment.expositor=expositor;
    	return activityListFragment;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
		 
		 imageLoader = new ImageLoader(getActivity());
		 // newInstance sets expositor only on the instance it builds, so a fragment recreated by
		 // the system finds it null and uses the id written by onSaveInstanceState instead.
		 if (expositor == null)
			 expositor = ExpositorViewPagerFragment.cargaExpositor(getActivity(), savedInstanceState.getInt("idExpositor"));
		 
		 //Carga de las actividades del expositor para la lista
		 ActividadAdapter adapter = new ActividadAdapter(getActivity(), R.layout.row_actividad, expositor.Actividades); 
		 
		 //Creamos el textview que saldra cuando no haya datos
		 TextView emptyText = new TextView(getActivity());
		 // The empty view is built in code: full size, centred, 24sp, in the Principal colour, and
		 // it starts hidden. Once it is added to the list's parent and registered with
		 // setEmptyView, the list shows it only while the adapter has no rows.
		 emptyText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		 emptyText.setGravity(Gravity.CENTER);
		 emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		 emptyText.setTextColor(this.getResources().getColor(R.color.Principal));
		 emptyText.setText(getString(R.string.noHayDatos));
		 //Ocultamos el textview
		 emptyText.setVisibility(View.GONE);
		 //Posicionamos el elemento como hijo
		 ((ViewGroup)getListView().getParent()).addView(emptyText);
		 // le decimos a la lista que use este como el vacio
		 getListView().setEmptyView(emptyText);

		 //seteamos el adapter a la lista
		 setListAdapter(adapter);
		 
		 
		 
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putString("test", "test");
        // Only the id is saved; onActivityCreated uses it to reload the full exhibitor.
        savedInstanceState.putInt("idExpositor", expositor.IdExpositor);
        
    }

    

}
