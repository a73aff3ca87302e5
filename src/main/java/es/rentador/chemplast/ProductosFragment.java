/*
 * Lists the fair's products with their exhibitor's commercial name. Three things narrow the list:
 * an SQL fragment passed as the "filtro" argument, a type filter cycled from the menu, and text
 * typed in a SearchView. cargarProductos and the search listener each build a query from these and
 * replace the list's adapter. The adapter reads textoBusqueda to decide whether to highlight
 * matches, and Config.idioma to choose Spanish or English fields. onCreateView must set up the
 * list and database before onActivityCreated reads the argument and loads the first list. A first
 * tap on a row expands its description and a second tap opens that product's exhibitor.
 */
package es.rentador.chemplast;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.ProductoExpositor;

import java.util.List;

/**
 * Fragmento con el listado de productos de los expositores de la feria
 */
public class ProductosFragment extends Fragment {
    private ListView listaProductos;
    /**
     * Replaced on every reload; the click listener indexes it by position, so it must stay the
     * same list the current adapter holds.
     */
    private List<ProductoExpositor> productos;
    private ImageLoader imageLoader;
    private ChemplastDatabase database;
    /**
     * Appended verbatim after the WHERE conditions, so a non-empty value must begin with a
     * connector such as " and ".
     */
    private String filtro = "";
    /**
     * Current search text as typed. When it is empty, the adapter shows plain text instead of
     * highlighted matches.
     */
    private String textoBusqueda = "";
    private String textoVacio = "";
    String tipoFiltro = "todos";

    /**
     * Builds the query from filtro, tipoFiltro and idSector and swaps in a new adapter; search
     * text is not applied here. idSector 0 means no sector condition, while 12 appends " and
     * idsector=12 ". Products whose exhibitor has tipo 4, or whose eliminada is 1, are left out.
     * Results are sorted by the description in the current language, and at most 1000 rows load.
     */
    void cargarProductos(int idSector){
        String condicionTipo = "";
        String condicionSector = "";
        // tipoFiltro holds one value, so at most one of the two type conditions is added.
        if(tipoFiltro.equals("eco")){
            condicionTipo = " and esecologico=1 ";
        }
        if(tipoFiltro.equals("nuevo")){
            condicionTipo = " and esnuevo=1 ";
        }
        String orden = "producto.descripcion";
        if(Config.idioma.equals("en")){
            orden = "producto.descripcionen";
        }
        if(idSector!=0) {

            condicionSector = " and idsector="+idSector+" ";

        }
        String consulta = "select  producto.*,Expositor.NombreComercial as NombreExpositor  from producto " +
                "inner join expositor on producto.idexpositor=expositor.idexpositor " +
                " where expositor.tipo<>4 and producto.eliminada<>1 " +filtro+ condicionTipo + condicionSector +" order by " + orden + " limit 1000 ";
        productos = database.findRawWhere(consulta, ProductoExpositor.class, " ", " ");
        // A new adapter is needed because productos now refers to a different list object.
        ProductoAdapter productoAdapter = new ProductoAdapter(getActivity(), R.layout.row_producto, productos);
        listaProductos.setAdapter(productoAdapter);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle params = getArguments();
        // Read before the first load so the initial list already honours the argument filter.
        if(params!=null && params.containsKey("filtro")){

            this.filtro = params.getString("filtro");

        }

        cargarProductos(0);

        // Built in code, centred at 24sp in the main colour and hidden, then added to the list's
        // parent so setEmptyView can show it when no product matches.
        TextView textoVacio = new TextView(getActivity());
        textoVacio.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textoVacio.setGravity(Gravity.CENTER);
        textoVacio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        textoVacio.setTextColor(getResources().getColor(R.color.Principal));
        textoVacio.setText(getString(R.string.noHayDatos));
        textoVacio.setVisibility(View.GONE);
        ((ViewGroup) listaProductos.getParent()).addView(textoVacio);
        listaProductos.setEmptyView(textoVacio);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Drops items left by other fragments before inflating this screen's menu.
        menu.clear();
        inflater.inflate(R.menu.productos,menu);

        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_productos));

        MenuItem itemSearch = menu.findItem(R.id.producto_action_search);
        MenuItem itemTipo = menu.findItem(R.id.productos_tipo);
        // The type filter item only appears when Config enables it.
        itemTipo.setVisible(Config.TIENE_FILTRO_TIPO_PRODUCTO);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; the list has
                // already been updated on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs a new query on each keystroke. It keeps the argument and type filters but
                // applies no sector condition.
                String condicionTipo = "";
                if(tipoFiltro.equals("eco")){
                    condicionTipo = " and esecologico=1 ";
                }
                if(tipoFiltro.equals("nuevo")){
                    condicionTipo = " and esnuevo=1 ";
                }
                // Single quotes are doubled so the text stays inside the SQL literal; for example,
                // O'Neil becomes O''Neil. The field keeps the text as typed and is set before the
                // adapter is built because getView reads it for highlighting.
                textoBusqueda = newText;
                String texto = newText.replace("'", "''");
                String campoDescripcion = "producto.Descripcion";
                String campoTextoWeb = "producto.TextoWeb";
                String orden = "producto.descripcion";
                if(Config.idioma.equals("en")){
                    campoDescripcion = "producto.DescripcionEn";
                    campoTextoWeb = "producto.TextoWebEn";
                    orden = "producto.descripcionEN";
                }


                // LIKE '%text%' matches the text anywhere in the exhibitor name, the description
                // or the web text; typing pvc gives like '%pvc%'. SQLite LIKE ignores case for
                // ASCII letters, and a typed % or _ acts as a wildcard.
                String consulta = "select producto.*,Expositor.NombreComercial as NombreExpositor  from producto " +
                        "inner join expositor on producto.idexpositor=expositor.idexpositor " +
                        " where expositor.tipo<>4 and producto.eliminada<>1 " +filtro+ condicionTipo + " and (Expositor.NombreComercial like '%" + texto + "%' " +
                        " or " + campoDescripcion + " like '%" + texto + "%' " +
                        " or " + campoTextoWeb + " like '%" + texto + "%') " +
                        " order by " + orden + " limit 1000 ";
                productos = database.findRawWhere(consulta, ProductoExpositor.class, " ", " ");
                ProductoAdapter productoAdapter = new ProductoAdapter(getActivity(), R.layout.row_producto, productos);
                listaProductos.setAdapter(productoAdapter);


                // True marks the text change as handled.
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            // Clears the search text so rows render without highlighting, then reloads with the
            // argument filter and the type filter. Returning false lets the SearchView carry out
            // its default close behaviour.
            @Override
            public boolean onClose() {
                textoBusqueda = "";
                cargarProductos(0);
                return false;
            }
        });
		
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_listado_productos, null);

        listaProductos = (ListView) root.findViewById(R.id.lvProductos);

        // Created here because onActivityCreated loads products right after this method returns.
        imageLoader = new ImageLoader(getActivity());
        database = new ChemplastDatabase(getActivity());

        listaProductos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Because getView hides the description on each bind, the first tap on a row only
                // reveals it; a tap while it is already visible goes on to the exhibitor.
                TextView lblDescripcion = (TextView) view.findViewById(R.id.lblProductoDescripcion);
                if(lblDescripcion.getVisibility()== View.GONE){
                    lblDescripcion.setVisibility(View.VISIBLE);
                }else{
                    android.support.v4.app.Fragment fragmentoPadre = getParentFragment();
                    // When the parent fragment's class is ExpositorViewPagerFragment or a
                    // supertype of it, the tap does nothing further.
                    if(fragmentoPadre!= null && fragmentoPadre.getClass().isAssignableFrom(ExpositorViewPagerFragment.class)) {

                    }else{
                        ((MainActivity) getActivity()).lockDrawer();

                        // The drawer is locked first, then the exhibitor is taken from productos
                        // at position i, the same list the current adapter draws.
                        Fragment fragment = ExpositorViewPagerFragment.newInstance(getActivity(), productos.get(i).IdExpositor);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // Added over this list and put on the back stack under "expositor", so
                        // Back returns to the products.
                        transaction
                                .add(R.id.container, fragment, "expositor")
                                .addToBackStack("expositor")
                                .commit();
                    }
                }
            }
        });
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cycles the title from all to ecological to new and back to all, setting tipoFiltro to
        // match; any title other than the first two resets to all. The search text is cleared and
        // the list reloads with the new type.
        if(item.getItemId() == R.id.productos_tipo){
            if(item.getTitle().equals(getString(R.string.todos))){
                item.setTitle(getString(R.string.ecologico));
                tipoFiltro = "eco";
            }else{
                if(item.getTitle().equals(getString(R.string.ecologico))){
                    item.setTitle(getString(R.string.nuevo));
                    tipoFiltro = "nuevo";
                }else{
                    item.setTitle(getString(R.string.todos));
                    tipoFiltro = "todos";
                }
            }
            textoBusqueda = "";
            cargarProductos(0);


        }
        return super.onOptionsItemSelected(item);
    }



    class ProductoAdapter extends ArrayAdapter<ProductoExpositor>{
        private Context contexto;
        private List<ProductoExpositor> productos;
        public ProductoAdapter(Context context, int resource, List<ProductoExpositor> productos) {
            super(context, resource, productos);
            this.productos = productos;
            this.contexto = context;
        }
        /**
         * Chooses Spanish or English fields from Config.idioma, reuses or creates the row and its
         * holder, and resets per-row state before filling it.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ProductoViewHolder holder;
            View row = convertView;
            ProductoExpositor productoExpositor = productos.get(position);
            String campoDescripcion = productoExpositor.Descripcion;
            String campoTextoWeb = productoExpositor.TextoWeb;
            if(Config.idioma.equals("en")){
                campoDescripcion = productoExpositor.DescripcionEn;
                campoTextoWeb = productoExpositor.TextoWebEn;
            }
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_producto, parent, false);
                holder = new ProductoViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ProductoViewHolder) row.getTag();
            }
            // Set visible on every bind so a recycled row never keeps a different visibility for
            // the exhibitor name.
            holder.getExpositor().setVisibility(View.VISIBLE);
            // A recycled row may have been expanded by a tap; each product starts folded.
            holder.getDescripcion().setVisibility(View.GONE);

            // The web text is HTML and is rendered through Html.fromHtml, whether or not a search
            // is active.
            holder.getTextoWeb().setText(Html.fromHtml(campoTextoWeb));
            if(textoBusqueda.equals("")) {
                holder.getDescripcion().setText(campoDescripcion);
                holder.getMarca().setText(productoExpositor.Marca.toString());
                holder.getExpositor().setText(productoExpositor.NombreExpositor);
            }else {
                // The same tags are passed for all three fields; Html.fromHtml then renders them,
                // so the wrapped text shows bold and blue.
                String DescripcionConCoincidencias = AppUtils.wrapMatches(campoDescripcion, textoBusqueda, "<b><font color='blue'>", "</font></b>");
                String MarcaConCoincidencias = AppUtils.wrapMatches(productoExpositor.Marca, textoBusqueda, "<b><font color='blue'>", "</font></b>");
                String NombreExpositorConCoincidencias = AppUtils.wrapMatches(productoExpositor.NombreExpositor, textoBusqueda, "<b><font color='blue'>", "</font></b>");
                holder.getDescripcion().setText(Html.fromHtml(DescripcionConCoincidencias));
                holder.getMarca().setText(Html.fromHtml(MarcaConCoincidencias));
                holder.getExpositor().setText(Html.fromHtml(NombreExpositorConCoincidencias));
            }

            // Products with a logo load it from an address ending in the product id. Others show
            // the Config placeholder, which also replaces a logo left by a recycled row.
            if(productoExpositor.TieneLogo){
                String url = "http://services.example/ivent/DameLogoProducto/YOUR_API_KEY/"+Integer.toString(productoExpositor.IdProducto);
                imageLoader.displayImage(url,holder.getLogo());

            }else{
                holder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
            }

            // Both badges are set in both directions so a recycled row never keeps another
            // product's flags.
            if(productoExpositor.EsNuevo){
                holder.getNuevo().setVisibility(View.VISIBLE);
            }else{
                holder.getNuevo().setVisibility(View.GONE);
            }
            if(productoExpositor.EsEcologico){
                holder.getEcologico().setVisibility(View.VISIBLE);
            }else{
                holder.getEcologico().setVisibility(View.GONE);
            }

            return (row);
        }

        /**
         * Each getter looks its view up once and keeps it for later binds of the same row.
         */
        class ProductoViewHolder {
            View root;

            TextView descripcion=null;
            TextView marca=null;
            TextView expositor=null;
            ImageView logo = null;
            LinearLayout contenedorMarca=null;
            LinearLayout contenedorNuevo = null;
            LinearLayout contenedorEcologico = null;
            TextView textoWeb = null;
            ProductoViewHolder(View root){
                this.root = root;
            }
            TextView getDescripcion(){
                if(descripcion==null){
                    descripcion = (TextView) root.findViewById(R.id.lblProductoDescripcion);
                }
                return descripcion;
            }
            TextView getMarca(){
                if(marca==null){
                    marca = (TextView) root.findViewById(R.id.lblProductoMarca);
                }
                return marca;
            }
            TextView getExpositor(){
                if(expositor==null){
                    expositor = (TextView) root.findViewById(R.id.lblProductoExpositor);
                }
                return expositor;
            }
            TextView getTextoWeb(){
                if(textoWeb==null){
                    textoWeb = (TextView) root.findViewById(R.id.lblProductoTextoWeb);
                }
                return textoWeb ;
            }
            ImageView getLogo(){
                if(logo==null){
                    logo = (ImageView) root.findViewById(R.id.imgProductoLogo);
                }
                return  logo;
            }
            LinearLayout getNuevo(){
                if(contenedorNuevo==null){
                    contenedorNuevo= (LinearLayout) root.findViewById(R.id.llProductoNuevo);
                }
                return  contenedorNuevo;
            }
            LinearLayout getEcologico(){
                if(contenedorEcologico==null){
                    contenedorEcologico= (LinearLayout) root.findViewById(R.id.llProductoEcologico);
                }
                return  contenedorEcologico;
            }
        }
    }

}
