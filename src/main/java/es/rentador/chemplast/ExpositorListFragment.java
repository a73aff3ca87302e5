/*
 * Shows a list of one of three kinds of rows (exhibitors, news items or activities) read from the
 * local SQLite database through ChemplastDatabase. onCreateView picks the kind from the fragment
 * tag and its arguments, and onActivityCreated runs a first search with empty text. Every later
 * change (typing in the search box, the favourites and visited menu toggles, a chosen sector) goes
 * through searchFilteredBySector. It builds one SQL query, refills the shared lists in place and
 * creates or refreshes the adapter for that kind. Row clicks either push a detail pager fragment
 * or, in tablet mode, refresh the detail pane beside the list, and exhibitor rows write favourite
 * and visited marks straight to the database.
 */
package es.rentador.chemplast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ActividadExpositor;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Expositor;
import es.rentador.chemplast.model.ExpositorExtendido;
import es.rentador.chemplast.model.NoticiaExpositor;
import es.rentador.chemplast.model.Sector;
import es.rentador.chemplast.model.networking.Valores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ExpositorListFragment extends ListFragment {
    /**
     * Backing lists handed to the adapters; searches clear and refill them in place, so each
     * adapter keeps the same list reference it was built with.
     */
    List<ExpositorExtendido> expositores = new ArrayList<ExpositorExtendido>();
    List<NoticiaExpositor> noticias = new ArrayList<NoticiaExpositor>();
    List<ActividadExpositor> actividades = new ArrayList<ActividadExpositor>();
    ExpositorAdapter expositorAdapter;
    NoticiaAdapter noticiaAdapter;
    ActividadAdapter actividadAdapter;
    ChemplastDatabase db;
    ImageLoader imageLoader;
    TextView emptyView;
    ListView listView;
    /**
     * One of "expositor", "noticia" or "actividad", set in onCreateView from the tag; it selects
     * the query, the adapter and the click handling.
     */
    public String tipo = "expositor";
    /**
     * Besides being menu items, their titles act as toggle state that onOptionsItemSelected reads
     * to combine the two filters.
     */
    MenuItem menuFavoritas, menuVisitados;
    private SearchView searchView;
    String title;
    /**
     * Raw SQL fragment from the "filtro" argument, appended after the sector condition and before
     * "order by", so it has to be a valid continuation of each query's where clause.
     */
    String extraFilter = "";
    /**
     * When true, onCreateOptionsMenu switches the action bar to list navigation and lets
     * MainActivity fill it with sectors.
     */
    boolean filtroSector = true;
    /**
     * When true, sector choices come from the Valores lists and are matched as text against
     * expositor.sector instead of through the Sector table.
     */
    boolean sectorIdiomaMode = false;

    boolean noticiasOficiales = false;
    boolean actividadesOficiales = false;

    /**
     * A non-empty value forces the exhibitor kind, turns off this fragment's options menu and adds
     * a LIKE condition on expositor.sector to every exhibitor search.
     */
    String sectorFilter = "";


    /**
     * Returns an instance of ExpositorListFragment
     *
     * @param sectorFilter sector text used to filter the exhibitors
     */
    public static ExpositorListFragment newInstance(String sectorFilter) {
        ExpositorListFragment fragment = new ExpositorListFragment();
        fragment.sectorFilter = sectorFilter;

        return fragment;
    }

	/**
	 * Renders news rows, bolding matches of searchText in blue; items is the fragment's noticias
	 * list.
	 */
	class NoticiaAdapter extends ArrayAdapter<NoticiaExpositor> {
		private List<NoticiaExpositor> items;
		public String searchText="";
		public NoticiaAdapter(Context context, int textViewResourceId, List<NoticiaExpositor> objects, String searchText) {
			super(context, textViewResourceId, objects);
			this.items=objects;
            this.searchText=searchText;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View holder pattern: a new row is inflated only when no recycled view is offered,
			// and the holder travels in the view's tag.
			NoticiaViewHolder holder = null;
			NoticiaExpositor noticia=items.get(position);
			if (convertView==null) {
				LayoutInflater inflater=getActivity().getLayoutInflater();
				convertView=inflater.inflate(R.layout.row_noticia, parent, false);
				holder = new NoticiaViewHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (NoticiaViewHolder) convertView.getTag();
			}
		

            String descripcion=noticia.Descripcion;
            String titulo=noticia.Titulo;
            // With the English language setting, the En columns replace the Spanish title and
            // description.
            if (Config.idioma.equals("en")) {
                descripcion=noticia.DescripcionEn;
                titulo=noticia.TituloEn;
            }
            // With no search text, only the description is parsed as HTML; with search text, all
            // three fields pass through wrapMatches and Html.fromHtml so the inserted font tags
            // render.
            if (searchText.equals("")) {
                holder.getTitulo().setText(titulo);
                holder.getDescripcion().setText(Html.fromHtml(descripcion));
                holder.getNombreExpositor().setText(noticia.NombreExpositor.toString());
            } else {
                holder.getTitulo().setText(Html.fromHtml(AppUtils.wrapMatches(titulo, searchText, "<b><font color='blue'>", "</font></b>")));
                holder.getDescripcion().setText(Html.fromHtml(AppUtils.wrapMatches(descripcion, searchText, "<b><font color='blue'>", "</font></b>")));
                holder.getNombreExpositor().setText(Html.fromHtml(AppUtils.wrapMatches(noticia.NombreExpositor.toString(), searchText, "<b><font color='blue'>", "</font></b>")));

            }
            holder.getNombreExpositor().setVisibility(View.VISIBLE);

			// The else branch sets the placeholder icon so a recycled row never keeps the previous
			// item's logo.
			if (noticia.TieneImagen1) {
                // Logo URL is the service method name followed by the news id.
                String url="http://services.eventhost.example/ivent/"+ "DameLogoNoticia"+"/"+"YOUR_ACCESS_KEY"+"/"+Integer.toString(noticia.IdNoticia);
				imageLoader.displayImage(url, holder.getLogo());
			}
			else {
				holder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
			}

			
			return convertView;
		}

        /**
         * Looks up each child view on first use and caches it, so a recycled row avoids repeated
         * findViewById calls.
         */
        class NoticiaViewHolder {
            View row;
            TextView	titulo=null;
            TextView	descripcion=null;
            TextView    nombreExpositor =null;
            ImageView	logo=null;

            NoticiaViewHolder(View row) {
                this.row=row;
            }

            TextView getTitulo() {
                if (titulo==null) {
                    titulo=(TextView)row.findViewById(R.id.lblNoticiaTitulo);
                }

                return titulo;
            }

            TextView getDescripcion() {
                if (descripcion==null) {
                    descripcion=(TextView)row.findViewById(R.id.lblNoticiaDescripcion);
                }

                return descripcion;
            }

            ImageView getLogo() {
                if (logo==null) {
                    logo=(ImageView)row.findViewById(R.id.imgNoticiaLogo);
                }

                return logo;
            }

            TextView getNombreExpositor() {
                if (nombreExpositor ==null) {
                    nombreExpositor =(TextView)row.findViewById(R.id.lblNoticiaNombreExpositor);
                }

                return nombreExpositor;
            }
        }
	}

    /**
     * Same rendering as NoticiaAdapter, plus the activity's schedule, for the fragment's
     * actividades list.
     */
    class ActividadAdapter extends ArrayAdapter<ActividadExpositor> {
        private List<ActividadExpositor> items;
        public String searchText="";
        public ActividadAdapter(Context context, int textViewResourceId, List<ActividadExpositor> objects, String searchText) {
            super(context, textViewResourceId, objects);
            this.items=objects;
            this.searchText=searchText;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActividadViewHolder holder = null;
            ActividadExpositor actividad=items.get(position);
            if (convertView==null) {
                LayoutInflater inflater=getActivity().getLayoutInflater();
                convertView=inflater.inflate(R.layout.row_actividad, parent, false);
                holder = new ActividadViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ActividadViewHolder) convertView.getTag();
            }


            String descripcion=actividad.Descripcion;
            String titulo=actividad.Titulo;
            if (Config.idioma.equals("en")) {
                descripcion=actividad.DescripcionEn;
                titulo=actividad.TituloEn;
            }
            if (searchText.equals("")) {
                holder.getTitulo().setText(titulo);
                holder.getDescripcion().setText(Html.fromHtml(descripcion));
                holder.getNombreExpositor().setText(actividad.NombreExpositor.toString());
            } else {
                holder.getTitulo().setText(Html.fromHtml(AppUtils.wrapMatches(titulo, searchText, "<b><font color='blue'>", "</font></b>")));
                holder.getDescripcion().setText(Html.fromHtml(AppUtils.wrapMatches(descripcion, searchText, "<b><font color='blue'>", "</font></b>")));
                holder.getNombreExpositor().setText(Html.fromHtml(AppUtils.wrapMatches(actividad.NombreExpositor.toString(), searchText, "<b><font color='blue'>", "</font></b>")));

            }
            holder.getNombreExpositor().setVisibility(View.VISIBLE);
            // Horario is passed as a string to AppUtils.formatDateTime for display.
            holder.getHorario().setText(AppUtils.formatDateTime(actividad.Horario.toString()));

            if (actividad.TieneImagen1) {
				String url="http://services.eventhost.example/ivent/"+ "DameLogoActividad"+"/"+"YOUR_ACCESS_KEY"+"/"+Integer.toString(actividad.IdActividad);
				imageLoader.displayImage(url, holder.getLogo());
            } else {
                holder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
            }


            return convertView;
        }

        class ActividadViewHolder {
            View row;
            TextView titulo=null;
            TextView descripcion=null;
            TextView nombreExpositor =null;
            TextView horario =null;
            ImageView	logo=null;

            ActividadViewHolder(View row) {
                this.row=row;
            }

            TextView getTitulo() {
                if (titulo==null) {
                    titulo=(TextView)row.findViewById(R.id.lblActividadTitulo);
                }

                return titulo;
            }

            TextView getDescripcion() {
                if (descripcion==null) {
                    descripcion=(TextView)row.findViewById(R.id.lblActividadDescripcion);
                }

                return descripcion;
            }

            ImageView getLogo() {
                if (logo==null) {
                    logo=(ImageView)row.findViewById(R.id.imgActividadLogo);
                }

                return logo;
            }

            TextView getNombreExpositor() {
                if (nombreExpositor ==null) {
                    nombreExpositor =(TextView)row.findViewById(R.id.lblActividadNombreExpositor);
                }

                return nombreExpositor;
            }

            TextView getHorario() {
                if (horario ==null) {
                    horario =(TextView)row.findViewById(R.id.lblActividadHorario);
                }

                return horario;
            }
        }
    }

    /**
     * Renders exhibitor rows and, as a SectionIndexer, supplies first-letter sections to the
     * list's fast scroller.
     */
    class ExpositorAdapter extends ArrayAdapter<ExpositorExtendido> implements SectionIndexer {
		private List<ExpositorExtendido> items;
		public String searchText="";
        /**
         * Maps each uppercase, accent-stripped first letter to the position of the first exhibitor
         * starting with it.
         */
        private HashMap<String, Integer> sectionIndex;
        private Context context;

		/**
		 * The keys of sectionIndex in sorted order; a section number is an index into this array.
		 */
		private String[] sectionTitles;

		public ExpositorAdapter(Context context, int textViewResourceId, List<ExpositorExtendido> objects, String searchText) {
			super(context, textViewResourceId, objects);
			this.items=objects;
            this.context=context;
			this.searchText=searchText;
			// Built in the constructor so the fast scroller has sections before the first layout.
			buildSectionIndex();
		}

		/**
		 * Example: names "Ácido", "agua", "Bolsa" at positions 0, 1, 2 give "A"→0 and "B"→2, and
		 * sectionTitles ["A","B"]. An empty name yields the key "", which sorts first. Positions
		 * follow the query order, which puts featured exhibitors first, so a letter points at its
		 * first occurrence in that order and not at an alphabetical run.
		 */
		private void buildSectionIndex() {
			sectionIndex = new HashMap<String, Integer>();
			sectionIndex.clear();
            int size=items.size();

            for (int i = 0; i < size; i++) {
                Expositor expositor = items.get(i);
                String indice="";
                if (expositor.NombreComercial.length()>0) {
                    indice=expositor.NombreComercial.substring(0, 1);
                }
                indice= AppUtils.removeAccents(indice).toUpperCase();
                // Only the first position seen for a letter is stored; later ones are skipped.
                if (!sectionIndex.containsKey(indice)) {
                    sectionIndex.put(indice, i);
                }
            }
			Set<String> sectionLetters = sectionIndex.keySet();

			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			Collections.sort(sectionList);
			sectionTitles = new String[sectionList.size()];
			sectionList.toArray(sectionTitles);

		}

		@Override
		public int getPositionForSection(int section) {
			// A section number past the end maps to position 0.
			return (section < sectionTitles.length) ? sectionIndex.get(sectionTitles[section]) : 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			return sectionTitles;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ExpositorViewHolder holder = null;
			final ExpositorExtendido expositor=items.get(position);
			if (convertView==null) {
				LayoutInflater inflater=getActivity().getLayoutInflater();
				convertView=inflater.inflate(R.layout.row_expositor, parent, false);
				holder = new ExpositorViewHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (ExpositorViewHolder) convertView.getTag();
			}

			// The search text highlights the name and the stand; the pavilion is never
			// highlighted.
			if (searchText.equals("")) {
				holder.getNombre().setText(expositor.NombreComercial.toString());

				holder.getStand().setText("" + getString(R.string.textoStand) + expositor.Stand.toString());
				holder.getPabellon().setText("" + getString(R.string.textoPabellon) + expositor.Pabellon.toString());
			} else {
				holder.getNombre().setText(Html.fromHtml(AppUtils.wrapMatches(expositor.NombreComercial, searchText, "<b><font color='blue'>", "</font></b>")));
				// TextUtils.concat keeps the spans that Html.fromHtml produced on the stand value
				// while prefixing the plain label.
				holder.getStand().setText(android.text.TextUtils.concat("" + getString(R.string.textoStand) + " ", Html.fromHtml(AppUtils.wrapMatches(expositor.Stand, searchText, "<b><font color='blue'>", "</font></b>"))));
				holder.getPabellon().setText("" + getString(R.string.textoPabellon) +" "+ expositor.Pabellon);

			}
			// A blank stand hides the label. Otherwise it is made visible only when MOSTRAR_STAND
			// is set, and it keeps the INVISIBLE state getStand gives it when the setting is off.
			if (expositor.Stand.trim().equals("")) {
				holder.getStand().setVisibility(View.INVISIBLE);
			}
			else {
                if (Config.MOSTRAR_STAND) {
                    holder.getStand().setVisibility(View.VISIBLE);
                }
			}

			// Rows show either the downloaded logo or a coloured letter badge, never both.
			if (expositor.TieneLogo) {
				holder.getLogo().setVisibility(View.VISIBLE);
				holder.getLetra().setVisibility(View.GONE);
				String url="http://services.eventhost.example/ivent/"+ "DameLogoExpositor"+"/"+"YOUR_ACCESS_KEY"+"/"+Integer.toString(expositor.IdExpositor);
				imageLoader.displayImage(url, holder.getLogo());
			}
			else {
				holder.getLogo().setVisibility(View.GONE);
				holder.getLetra().setVisibility(View.VISIBLE);
				if (expositor.NombreComercial.length()>0) {
					holder.getLetra().setText(expositor.NombreComercial.substring(0,1));
				}

				// cambiar color de fondo
				int [] colores=context.getResources().getIntArray(R.array.colorLetras);
				int color=colores[position%colores.length];
				holder.getLetra().getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			}

			// The listener is re-set on every getView and captures this position's expositor, so a
			// recycled row writes the mark of the exhibitor it currently shows.
			holder.getFavoritoBox().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					// Updating the in-memory record keeps the checkbox right when the row is drawn
					// again without a new query.
					expositor.EsFavorito=cb.isChecked();
					
					SQLiteDatabase sdb=db.getWritableDb();
					// Deleting first and inserting only when checked leaves at most one row per
					// exhibitor, and none when unchecked.
					sdb.execSQL("delete from expositorfavorito where idexpositor="+Integer.toString(expositor.IdExpositor));

					if (cb.isChecked()) {
						sdb.execSQL("insert into expositorfavorito (idexpositor) values ("+Integer.toString(expositor.IdExpositor)+")");
					}

					db.close();
				}
			});			
			// setChecked runs after the listener is attached but does not fire OnClickListener, so
			// drawing a row writes nothing to the database.
			holder.getFavoritoBox().setChecked(expositor.EsFavorito);

			holder.getVisitadoBox().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					expositor.EsVisitado=cb.isChecked();

					SQLiteDatabase sdb=db.getWritableDb();
					sdb.execSQL("delete from expositorvisitado where idexpositor="+Integer.toString(expositor.IdExpositor));

					if (cb.isChecked()) {
						sdb.execSQL("insert into expositorvisitado (idexpositor) values ("+Integer.toString(expositor.IdExpositor)+")");
					}

					db.close();
				}
			});
			holder.getVisitadoBox().setChecked(expositor.EsVisitado);

			// Featured exhibitors, either in the chosen sector or in any sector, get the highlight
			// colour and bold name. The else branch resets both for recycled rows.
			if (expositor.EsDestacado || expositor.TieneDestacados) {
				holder.getLayout().setBackgroundColor(getResources().getColor(R.color.ExpositorDestacado));
                holder.getNombre().setTypeface(Typeface.DEFAULT_BOLD);
			}
			else {
                holder.getLayout().setBackgroundColor(getResources().getColor(android.R.color.transparent));
                holder.getNombre().setTypeface(Typeface.DEFAULT);
			}

			return convertView;
		}

		/**
		 * The list is refilled in place before this call, so the section index is rebuilt to match
		 * the new rows.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			buildSectionIndex();
		}

        /**
         * Caches the exhibitor row's child views on first lookup.
         */
        class ExpositorViewHolder {
            View row;
            TextView	nombre=null;
            TextView	pabellon=null;
            TextView	letra=null;
            TextView	stand=null;
            ImageView	logo=null;
            CheckBox	favoritoBox=null;
            CheckBox	visitadoBox=null;
            LinearLayout layout=null;

            ExpositorViewHolder(View row) {
                this.row=row;
            }

            TextView getNombre() {
                if (nombre==null) {
                    nombre=(TextView)row.findViewById(R.id.lblExpositorRowNombre);
                }

                return nombre;
            }

            /**
             * Pavilion visibility is applied once, when the view is first looked up, from
             * MOSTRAR_PABELLON.
             */
            TextView getPabellon() {
                if (pabellon==null) {
                    pabellon= (TextView)row.findViewById(R.id.lblExpositorRowPabellon);
                    if (!Config.MOSTRAR_PABELLON) {
                        pabellon.setVisibility(View.GONE);
                    }
                }

                return pabellon;
            }

            /**
             * With MOSTRAR_STAND off, the stand is made INVISIBLE rather than GONE, so it still
             * takes up its space in the row.
             */
            TextView getStand() {
                if (stand==null) {
                    stand= (TextView)row.findViewById(R.id.lblExpositorRowStand);
                    if (!Config.MOSTRAR_STAND) {
                        stand.setVisibility(View.INVISIBLE);
                    }
                }

                return stand;
            }

            ImageView getLogo() {
                if (logo==null) {
                    logo=(ImageView)row.findViewById(R.id.imgExpositorLogo);
                }

                return logo;
            }

            TextView getLetra() {
                if (letra==null) {
                    letra=(TextView)row.findViewById(R.id.lblLetraExpositor);
                }

                return letra;
            }

            CheckBox getFavoritoBox() {
                if (favoritoBox==null) {
                    favoritoBox =(CheckBox)row.findViewById(R.id.chkExpositorFavorito);
                }

                return favoritoBox;
            }


            CheckBox getVisitadoBox() {
                if (visitadoBox==null) {
                    visitadoBox=(CheckBox)row.findViewById(R.id.chkExpositorVisitado);
                }

                return visitadoBox;
            }

            LinearLayout getLayout() {
                if (layout==null) {
                    layout=(LinearLayout)row.findViewById(R.id.llRowExpositor);
                }

                return layout;
            }
        }
	}

	/**
	 * Sector 0 means no chosen sector, so only sectorFilter and extraFilter restrict by sector.
	 */
	public void searchFiltered(String query,boolean soloFavoritas, boolean soloVisitados) {

		searchFilteredBySector(query, soloFavoritas, soloVisitados, 0);
	}

    /**
     * Builds the query for the current tipo from the text, the favourite and visited flags and the
     * chosen sector id, then refills the list. When nothing matches, it keeps the previous rows
     * and shows a toast instead.
     */
    public void searchFilteredBySector(String query,boolean soloFavoritas, boolean soloVisitados,int sectorElegido) {
        // escape single quotes for the SQL literals; the adapters highlight the text as typed
        String texto=query;
        query=query.replace("'", "''");

        // Empty strings mean no condition; each is appended after the text match in the where
        // clause.
        String filtroPorFavoritos="";
        String filtroPorVisitados="";
        String filtroSectores="";

        if (soloFavoritas) {
            // Both tables are left joined, so a non-null id means the exhibitor has a mark row.
            filtroPorFavoritos=" and expositorfavorito.idexpositor is not null ";
        }

        if (soloVisitados) {
            filtroPorVisitados=" and expositorvisitado.idexpositor is not null ";
        }


        if (!sectorFilter.equals("")) {
            filtroSectores= " and expositor.sector like '%"+sectorFilter+"%' ";
        }


        // In this mode sectorElegido is an index into LISTA_VALORES_SECTOR_ESP (3 takes the fourth
        // entry), and its text replaces any sectorFilter condition.
        if (sectorIdiomaMode) {
            if (sectorElegido!=0) {
                String sector = Valores.LISTA_VALORES_SECTOR_ESP.get(sectorElegido);
                filtroSectores=" and expositor.sector like '%"+sector+"%' ";

            }
        } else {
            // Matches exhibitors with a product whose sector code starts with the sector's Codigo,
            // exhibitors featured in that sector, or exhibitors whose comma list holds the id. For
            // example, "4,12,7" becomes ",4,12,7,", which matches '%,12,%' for sector 12 but not
            // for 1 or 2.
            if (sectorElegido!=0) {

                // Requires a Sector row with this id; get(0) fails on an empty result.
                String codigoSector=db.findWhere(Sector.class, " where idsector="+Integer.toString(sectorElegido), " ").get(0).Codigo;

            filtroSectores=" and (expositor.idexpositor " + " in (select idexpositor from producto where codigosector " + " like '"+codigoSector+"%')"+
                " or expositordestacado.idexpositordestacado is not null " + " or ',' || expositor.sector || ',' like " + " '%,"+sectorElegido+",%'   "+
                    ") " ;

            }

        }

        List<ExpositorExtendido> filasExpositores=null;
        List<NoticiaExpositor> filasNoticias=null;
        List<ActividadExpositor> filasActividades=null;
        // Exhibitor query: EsFavorito, EsVisitado and EsDestacado come back as 0 or 1 from the
        // left joins. TieneDestacados is 1 when the exhibitor's featured rows have a positive sum
        // of idsector.
        if (tipo.equals("expositor")) {
            String sql="select expositor.*, case when expositorfavorito.idexpositor is null then 0 else 1 end as EsFavorito, "+
                    " case when expositorVisitado.idexpositor is null then 0 else 1 end as EsVisitado, "+
                    " case when expositordestacado.idexpositordestacado is null then 0 else 1 end as EsDestacado, "+
                    " (select case when sum(expositordestacado.idsector)>0 then 1 else 0 end "+
                    " from expositordestacado where idexpositordestacado=expositor.idexpositor) as TieneDestacados "+
                    " from expositor "+
                    " left join expositorfavorito on expositor.idexpositor=expositorfavorito.idexpositor "+
                    " left join expositorvisitado on expositor.idexpositor=expositorvisitado.idexpositor "+
                    " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and ";

                // The featured join only matches rows for the chosen sector, so with sector 0 only
                // featured rows stored with idsector 0 join.
                sql=sql+ " expositordestacado.idsector= "+Integer.toString(sectorElegido);


            // Excludes exhibitors of tipo 4 and matches the text against name, description, stand,
            // product description and product brand. It sorts featured exhibitors first, then by
            // orden, then by name with localized collation. With empty text, '%%' matches every
            // row.
            sql=sql+ " where expositor.tipo<>4 " +
                    " and ( expositor.NombreComercial like '%" + query + "%' " +
                    " or expositor.descripcion like '%" + query + "%' " +
                    " or expositor.stand like '%" + query + "%' " +

                    " or expositor.idexpositor in (select idexpositor from producto where producto.descripcion like  '%" + query + "%' or producto.marca like '%"+query+"%') " +

                    ") " + filtroPorFavoritos +
                    filtroPorVisitados +
                    filtroSectores +
                    extraFilter +
                    " order by " + " " +
                    " case when expositordestacado.idexpositordestacado is null then 0 else 1 end desc " + "" +
                    "  " +
                    ",orden" +
                    ",nombrecomercial collate localized ";

            // findRaw maps the result columns, including the computed ones, onto
            // ExpositorExtendido fields.
            filasExpositores=db.findRaw(sql, ExpositorExtendido.class);
            if (filasExpositores.size()>0) {
                expositores.clear();
                expositores.addAll(filasExpositores);
                // The first successful search creates and installs the adapter. Later ones update
                // its search text and notify, which also rebuilds the section index.
                if (expositorAdapter==null) {
                    expositorAdapter = new ExpositorAdapter(getActivity(), R.layout.row_expositor, expositores,texto);
                    setListAdapter(expositorAdapter);
                }
                else {
                    expositorAdapter.searchText=texto;
                    expositorAdapter.notifyDataSetChanged();
                }

                // In tablet mode, the first row is selected and the detail pane is reset and
                // refreshed to follow the new results.
                if (((ModulesActivity)getActivity()).tabletMode) {
                    listView.setItemChecked(0, true);
                        ((ExpositorViewPagerFragment)getFragmentManager().findFragmentById(R.id.fragmentFicha)).reset();
                    ((ExpositorViewPagerFragment)getFragmentManager().findFragmentById(R.id.fragmentFicha)).refresh();
                }
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.noSehanEncontradoExpositores), Toast.LENGTH_LONG).show();
            }
        }
        else if (tipo.equals("noticia")) {
            // News query: only validated news of exhibitors with tipo 2, matched on title or
            // exhibitor name, newest first.
            String sql= "select noticia.*,expositor.nombrecomercial as NombreExpositor " +
                    " from noticia " +
                    " inner join expositor on noticia.idexpositor=expositor.idexpositor and expositor.tipo=2 "+
                    " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and ";

            // Joined only so filtroSectores and extraFilter can refer to featured rows for the
            // chosen sector.
            sql=sql+ " expositordestacado.idsector= "+Integer.toString(sectorElegido);


                    sql=sql + " where noticia.validada=1 " +
                    " and (noticia.titulo like '%" + query + "%' " +
                    "  or expositor.nombrecomercial like '%" + query + "%') " +
                    filtroSectores +
                    extraFilter +
                    " order by idnoticia desc ";


            // This query fully replaces the one above. It lists only news of the exhibitor
            // Config.app.IdAgendaOficial, and NombreExpositor comes back as an empty string. Its
            // exhibitor is joined for filtroSectores, which names expositor and its featured rows.
            if (noticiasOficiales) {
                sql="select noticia.*,'' as NombreExpositor " +
                        " from noticia " +
                        " left join expositor on noticia.idexpositor=expositor.idexpositor " +
                        " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and expositordestacado.idsector= "+Integer.toString(sectorElegido) +
                        " where noticia.validada=1 " +
                        " and noticia.idexpositor="+Integer.toString(Config.app.IdAgendaOficial)+" "+
                        " and (noticia.titulo like '%" + query + "%' or" +
                        " noticia.descripcion like '%" + query + "%') " +
                        filtroSectores +
                        extraFilter +
                        " order by idnoticia desc ";
            }

            // Same refill and adapter handling as the exhibitor branch, but tablet mode refreshes
            // the detail pane without resetting it.
            filasNoticias=db.findRaw(sql, NoticiaExpositor.class);
            if (filasNoticias.size()>0) {
                noticias.clear();
                noticias.addAll(filasNoticias);
                if (noticiaAdapter==null) {
                    noticiaAdapter = new NoticiaAdapter(getActivity(), R.layout.row_noticia, noticias,texto);
                    setListAdapter(noticiaAdapter);
                }
                else {
                    noticiaAdapter.searchText=texto;
                    noticiaAdapter.notifyDataSetChanged();
                }

                if (((ModulesActivity)getActivity()).tabletMode) {
                    listView.setItemChecked(0, true);
                    ((ExpositorViewPagerFragment)getFragmentManager().findFragmentById(R.id.fragmentFicha)).refresh();
                }
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.noSehanEncontradoNoticias), Toast.LENGTH_LONG).show();
            }
        }
        else if (tipo.equals("actividad")) {
            // Activity query: validated activities of exhibitors with tipo 2, matched on title,
            // description or exhibitor name, ordered by schedule.
            String sql= "select actividad.*,expositor.nombrecomercial as NombreExpositor " +
                    " from actividad " +
                    " inner join expositor on actividad.idexpositor=expositor.idexpositor and expositor.tipo=2 "+
                    " left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and ";

            sql=sql+ " expositordestacado.idsector= "+Integer.toString(sectorElegido);

            sql=sql + " where actividad.validada=1 " +
                    " and (actividad.titulo like '%" + query + "%' " +
                    " or actividad.descripcion like '%" + query + "%' " +
                    " or expositor.nombrecomercial like '%" + query + "%') " +
                    filtroSectores +
                    extraFilter +
                    " order by horario ";

            // Replaces the whole query, so the sector condition is dropped; extraFilter is still
            // appended and can only name actividad columns here.
            if (actividadesOficiales) {
                sql="select actividad.*,'' as NombreExpositor " +
                        " from actividad " +
                        " where actividad.validada=1 " +
                        " and (actividad.titulo like '%" + query + "%' or" +
                        " actividad.descripcion like '%" + query + "%') " +
                        extraFilter +
                        " order by horario ";
            }

            // Same refill and adapter handling as the news branch.
            filasActividades=db.findRaw(sql, ActividadExpositor.class);
            if (filasActividades.size()>0) {
                actividades.clear();
                actividades.addAll(filasActividades);
                if (actividadAdapter==null) {
                    actividadAdapter = new ActividadAdapter(getActivity(), R.layout.row_actividad, actividades,texto);
                    setListAdapter(actividadAdapter);
                }
                else {
                    actividadAdapter.searchText=texto;
                    actividadAdapter.notifyDataSetChanged();
                }

                if (((ModulesActivity)getActivity()).tabletMode) {
                    listView.setItemChecked(0, true);
                    ((ExpositorViewPagerFragment)getFragmentManager().findFragmentById(R.id.fragmentFicha)).refresh();
                }
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.noSehanEncontradoActividades), Toast.LENGTH_LONG).show();
            }

        }

	}

    /**
     * A plain text search clears the favourites, visited and sector choices (sector 0).
     */
    public void searchQuery(String query) {
        searchFiltered(query,false,false);
    }


    /**
     * Runs after onCreateView, so emptyView and db exist when the list is wired up and the first
     * search runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lists filtered by a fixed sector add no items of their own to the action bar.
		if (sectorFilter.equals("")) {
			setHasOptionsMenu(true);
		}

		listView= getListView();
		listView.setEmptyView(emptyView);
		// Fast scroll reads its letters from ExpositorAdapter's sections.
		listView.setFastScrollEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            listView.setFastScrollAlwaysVisible(true);
        }

		// The first search loads every row; it must run after listView is assigned, because the
		// tablet branch of the search uses it.
		searchQuery("");
		// Single-choice mode makes the selected row stay highlighted while its details show in the
		// side pane.
		if (((ModulesActivity)getActivity()).tabletMode) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemChecked(0, true);
		}
	}

	
	/**
	 * Only RESULT_CANCELED is handled. The extras carry idChild, an index among the visible child
	 * views, and the favourite state. That index is mapped back to a list position; with the first
	 * visible row at 10, child 2 and no headers, record 12 is updated.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==Activity.RESULT_CANCELED) {
			// Expects data and its extras to be present whenever the result is RESULT_CANCELED.
			int idChild=data.getExtras().getInt(Config.PACKAGE+".idChild");
			Boolean esFav=data.getExtras().getBoolean(Config.PACKAGE+".favorito");
			View vChild=listView.getChildAt(idChild);

			// The checkbox is set only if that child view still exists; the record itself is
			// always updated.
			if (vChild!=null) {
				CheckBox cFav = (CheckBox)vChild.findViewById(R.id.chkExpositorFavorito);
				cFav.setChecked(esFav);
			}		
			expositores.get(idChild+listView.getFirstVisiblePosition()+listView.getHeaderViewsCount()).EsFavorito=esFav;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first stops items added by other fragments from stacking up with this menu.
		menu.clear();
		inflater.inflate(R.menu.listado, menu);


		// List navigation replaces the title with a dropdown, so the title display is turned off
		// with it.
		if (filtroSector) {
            ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

		} else {
            ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		}


        // The dropdown lists LISTA_VALORES_SECTOR_IDIOMA, and MainActivity receives its selection
        // callbacks.
        if (sectorIdiomaMode) {
            Context con;
            ArrayAdapter<String> datos;
            con=((MainActivity)getActivity()).getSupportActionBar().getThemedContext();
            datos =new ArrayAdapter<String>(con, R.layout.simple_dropdown_item_1line, Valores.LISTA_VALORES_SECTOR_IDIOMA);
            ((MainActivity)getActivity()).getSupportActionBar().setListNavigationCallbacks(datos , (MainActivity)getActivity());
        }
        else {
            if (filtroSector) {
                ((MainActivity)getActivity()).loadSectors();
            }
        }

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);


        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.expo_action_search));

        menuFavoritas=menu.findItem(R.id.lisexpo_favoritas);
        menuVisitados=menu.findItem(R.id.lisexpo_visitados);
        // The favourites and visited toggles apply only to exhibitors.
        if (!tipo.equals("expositor")) {
            menuFavoritas.setVisible(false);
            menuVisitados.setVisible(false);
        }

        // Every change to the text reruns the query; returning false on submit leaves the
        // SearchView's default submit handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery(newText);
                return true;
            }
        });

        // Closing the search view reloads all rows.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchQuery("");
                return false;
            }
        });
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Decides tipo and title from the tag and arguments before any query runs; tipo stays
	 * "expositor" when no prefix matches.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        String postTAG = "expositor";
        // Tags are compared in lower case by prefix, for example "Noticias_1" selects news.
        if (getTag() != null) {
            postTAG = getTag().toLowerCase();
        }

        // A fixed sector filter forces the exhibitor kind whatever the tag says.
        if (!sectorFilter.equals("")) {
            postTAG="expositor";
        }

        title=getString(R.string.opcion_expositores);
        if (postTAG.startsWith("expositor")) {
            tipo="expositor";
            title=getString(R.string.opcion_expositores);
        }
        // An "agenda" tag also shows activities.
        if (postTAG.startsWith("actividad") || postTAG.startsWith("agenda") ) {
            tipo="actividad";
            title=getString(R.string.opcion_actividades);
        }
        if (postTAG.startsWith("noticia")) {
            tipo="noticia";
            title=getString(R.string.opcion_noticias);
        }

        // Each argument overrides its default only when its key is present; "titulo" replaces the
        // title chosen from the tag.
        Bundle extras=getArguments();
        if(extras != null)
        {
            if (extras.containsKey("filtro")) {
                extraFilter=  extras.getString("filtro");
            }
            if (extras.containsKey("filtro_sector")) {
                filtroSector= extras.getBoolean("filtro_sector");
            }
            if (extras.containsKey("filtro_sector_texto")) {
                sectorIdiomaMode= extras.getBoolean("filtro_sector_texto");
            }
            if (extras.containsKey("noticias_oficial")) {
                noticiasOficiales= extras.getBoolean("noticias_oficial");
            }
            if (extras.containsKey("actividades_oficial")) {
                actividadesOficiales= extras.getBoolean("actividades_oficial");
            }
            if (extras.containsKey("titulo")) {
                title= extras.getString("titulo");
            }
        }

		// The empty-state label is built in code and appended to the inflated root;
		// onActivityCreated registers it with the ListView, which toggles its visibility.
		View v=inflater.inflate(R.layout.listado_expositor, null);
		
		emptyView=new TextView(getActivity());
		ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		emptyView.setLayoutParams(lp);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		emptyView.setTextColor(getResources().getColor(R.color.Principal));
		emptyView.setText(getString(R.string.noHayDatos));
		emptyView.setVisibility(View.GONE);
		
		((ViewGroup)v).addView(emptyView);
		
		imageLoader = new ImageLoader(getActivity());

		// This database object serves every query here and the checkbox listeners.
		db=new ChemplastDatabase(getActivity());
		db.getWritableDb();

		return v;
	}

	/**
	 * Puts the action bar back to standard mode with a visible title, undoing the list navigation
	 * set for the sector dropdown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Resolves the exhibitor id behind the clicked row from the list that matches tipo.
		int idExpositor=0;
		if (tipo.equals("expositor")) {
			idExpositor=expositores.get(position).IdExpositor;
		}
		else if (tipo.equals("noticia")) {
			idExpositor=noticias.get(position).IdExpositor;
            // Official news rows open AmpliarNoticia in a viewer when it is non-empty. Any failure
            // to start it is ignored, and no detail screen opens either way.
            if (noticiasOficiales) {
                if (!noticias.get(position).AmpliarNoticia.equals("")) {
                    String url=noticias.get(position).AmpliarNoticia;
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                    }

                }
                return;
            }
		}
        else if (tipo.equals("actividad")) {
            idExpositor=actividades.get(position).IdExpositor;
            // Official activities have no detail screen.
            if (actividadesOficiales) {
                return;
            }
        }

		// In tablet mode, the exhibitor record comes from the list or, for news and activity rows,
		// from a lookup by id with EsDestacado and TieneDestacados fixed to 0. The side pane is
		// then reset and refreshed.
		if (((ModulesActivity)getActivity()).tabletMode) {
			ChemplastDatabase cdb =new ChemplastDatabase(getActivity());
			cdb.getWritableDb();

            ExpositorExtendido expositor;
            if (tipo.equals("expositor")) {
                expositor=expositores.get(position);
            }
            else {
			String sqlDetalles= "select expositor.*, case when expositorfavorito.idexpositor is null then 0 else 1 end as EsFavorito,  0 as EsDestacado," +
					" case when expositorVisitado.idexpositor is null then 0 else 1 end as EsVisitado, " +
					" 0 as TieneDestacados " +
					" from expositor "+
					" left join expositorfavorito on expositor.idexpositor=expositorfavorito.idexpositor "+
					" left join expositorvisitado on expositor.idexpositor=expositorvisitado.idexpositor "+
					" where expositor.idexpositor="+Integer.toString(idExpositor);
			
			// Requires the exhibitor id to exist in the expositor table; get(0) fails otherwise.
			List<ExpositorExtendido> filas=cdb.findRawWhere(sqlDetalles, ExpositorExtendido.class,  "", "");
            expositor = filas.get(0);
            }

                ((ExpositorViewPagerFragment)getFragmentManager().findFragmentById(R.id.fragmentFicha)).reset();
            ((ExpositorViewPagerFragment)getFragmentManager().findFragmentById(R.id.fragmentFicha)).refresh();
		}
		else {

            ExpositorViewPagerFragment f;

            // On phones, news and activity rows open the detail by id. Exhibitor rows pass the
            // record and the row's two checkboxes to the detail fragment.
            if (!tipo.equals("expositor")) {
                f = ExpositorViewPagerFragment.newInstance(getActivity(),idExpositor);
            } else {
                ExpositorExtendido expositor;
                expositor=expositores.get(position);
                CheckBox chkFavorito=(CheckBox)v.findViewById(R.id.chkExpositorFavorito);
                CheckBox chkVisitado=(CheckBox)v.findViewById(R.id.chkExpositorVisitado);

                f = ExpositorViewPagerFragment.newInstance(getActivity(),expositor,chkFavorito,chkVisitado);
            }

                // Adding with a back stack entry keeps the list underneath, so Back returns to it.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, f, "expositor")
                        .addToBackStack("expositor")
                        .commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Ignores menu events unless this fragment is the one shown in the container, so a list
        // hidden under a detail fragment does not react.
        if (!this.equals(getFragmentManager().findFragmentById(R.id.container))) {
            return false;
        }

		switch (item.getItemId()) {
            case R.id.expo_action_search:
                return super.onOptionsItemSelected(item);
            case R.id.lisexpo_favoritas:
                // Titles hold the toggle state: favourites uses "desmarcado"/"marcado" and visited
                // uses "No visitados"/"Visitados". Each branch reads the other item's title, so
                // with favourites on, a tap that turns visited to "Visitados" runs
                // searchFiltered("", true, true). Each toggle also clears the search text.
                boolean soloVisitados=false;

                if (menuVisitados.getTitle().toString().equals("Visitados")) {
                    soloVisitados = true;
                }

                if (tipo.equals("expositor")) {
                    menuFavoritas=item;
                    if (item.getTitle().toString().equals("desmarcado")) {
                        item.setIcon(R.drawable.btn_on_favoritas);
                        item.setTitle("marcado");
                        searchFiltered("",true, soloVisitados);
                    }
                    else {
                        item.setIcon(R.drawable.btn_off_favoritas_white);
                        item.setTitle("desmarcado");
                        searchFiltered("",false, soloVisitados);
                    }
                }

                return super.onOptionsItemSelected(item);
            case R.id.lisexpo_visitados:
                boolean soloFavoritas=false;
                if (menuFavoritas.getTitle().toString().equals("marcado")) {
                    soloFavoritas = true;
                }

                if (tipo.equals("expositor")) {
                    menuVisitados=item;
                    // no visitados
                    if (item.getTitle().toString().equals("No visitados")) {
                        item.setIcon(R.drawable.btn_check_buttonless_on);
                        item.setTitle("Visitados");
                        searchFiltered("",soloFavoritas, true);
                    }
                    else {
                        item.setIcon(R.drawable.btn_check_buttonless_off_white);
                        item.setTitle("No visitados");
                        searchFiltered("",soloFavoritas, false);
                    }
                }

                return super.onOptionsItemSelected(item);

			default:
				return super.onOptionsItemSelected(item);
		}
		

	}

    /**
     * Calls through so the base class saves its state; the extra entry is never read in this
     * class.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("test","test");
    }



}
