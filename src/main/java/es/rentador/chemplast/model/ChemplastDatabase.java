/*
 * Maps Tabla subclasses onto SQLite tables by reflection, where the class's simple name is the
 * table and the fields that getFields keeps are the columns. A single static SQLiteDatabase is
 * shared by all instances; getWritableDb sets it, and insert, update, findRawWhere and syncAll
 * read it directly, so getWritableDb must run before any of them. prepareDatabase either copies a
 * prebuilt "db2" file from the assets or runs pendingSql on the existing file.
 * createTableExcluding builds create, insert and update SQL from the fields and loads JSON rows
 * into the table. syncAll downloads that JSON for each SyncConfig and passes it to
 * createTableExcluding, while jsonToObject and toJsonObject convert single objects in each
 * direction.
 */
package es.rentador.chemplast.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import es.rentador.chemplast.Config;
import es.rentador.chemplast.HttpClient;
import es.rentador.chemplast.AppUtils;
import es.rentador.chemplast.ResourceUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChemplastDatabase extends SQLiteOpenHelper {

	private Context context;
	/**
	 * Shared by every instance and assigned only in getWritableDb; the overridden close() leaves
	 * it open.
	 */
	public static SQLiteDatabase database;
	/**
	 * When false, onCreate builds and fills a table for every registered sync task.
	 */
	public static boolean schemaReady = true;
	/**
	 * Picks the default id column name: "Id"+Table when true, Table+"Id" when false. A non-empty
	 * SyncConfig.idColumn overrides both.
	 */
	public static boolean useIdPrefix = true;
	/**
	 * Executed by prepareDatabase only when the database file already exists and this is
	 * non-empty; any exception it raises is ignored.
	 */
	public static String pendingSql = "";
	
	private static String databasesDir = "/databases/";
	/**
	 * Used only by copyFromAssets, to make SQLite create the file and report its path; its
	 * onCreate and onUpgrade do nothing because the asset bytes then overwrite the file.
	 */
	class FallbackDatabaseHelper extends SQLiteOpenHelper{
		FallbackDatabaseHelper(Context context, String name, int version) {
			super(
					context, 
					name,
					null, 
					version
			);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
						
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
	
	/**
	 * Elements that are not JSON objects are skipped after a stack trace, so the list can be
	 * shorter than the array.
	 */
	public static <T extends Tabla> List<T> jsonToList(Class<T> tabla, JSONArray data){
		List<T> datos = new ArrayList<T>();
		for (int i = 0; i < data.length(); i++) {
			try {
				datos.add(jsonToObject(tabla, data.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return datos;			
	}	
	
	/**
	 * Builds an instance with the no-argument constructor and fills every field except _id whose
	 * name is a key in the JSON. Keys that are absent leave the field at its default.
	 */
	public static <T extends Tabla> T jsonToObject(Class<T> tabla,
			JSONObject json) {
		List<Field> fields = getFields(tabla);		
		T obj = null;
		try {
			obj = tabla.newInstance();
		} catch (final InstantiationException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		}
		
		for (final Field field : fields) {
			if (!field.getName().equals("_id")
					&& json.has(field.getName())) {
				try {
					// A JSON null sets the field to null; on a primitive field that set throws,
					// the exception is caught, and the default remains.
					if (json.isNull(field.getName())) {
						field.set(obj, null);
					} else {
						// The conversion is chosen by the exact field type: int uses getInt,
						// Boolean or boolean uses getBoolean, Date uses AppUtils.parseJsonDate,
						// double uses getDouble, and every other type gets the string.
						field.set(
								obj,
								field.getType().isAssignableFrom(int.class) ? json
										.getInt(field.getName())
										: (field.getType().isAssignableFrom(
												Boolean.class) || field
												.getType().isAssignableFrom(
														boolean.class)) ? (Boolean) json.getBoolean(field.getName())
												: (field.getType()
														.isAssignableFrom(
																Date.class) ? new Date(
														AppUtils.parseJsonDate(json.getString(field.getName())))
														: (field.getType()
																.isAssignableFrom(
																		double.class) ? json
																.getDouble(field.getName())
																: json.getString(field.getName()))));
					}
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}		
		return obj;
	}

	/**
	 * Opens the database file "db2" at schema version 2.
	 */
	public ChemplastDatabase( Context context) {
		super(context, "db2", null, 2);
		this.context = context;
	}
	
	/**
	 * Tries a read-only open of dataDir + "/databases/db2"; a failure to open means the file does
	 * not exist. A handle that does open is closed at once.
	 */
	private boolean databaseExists() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(AppUtils.getDataDir(this.context)+
					ChemplastDatabase.databasesDir+"db2", null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {}
		if(db!=null){
			db.close();
		}

		return db != null;
	}
	
	/**
	 * Lets the fallback helper create the file and report its path, closes it, then overwrites it
	 * with the asset "db2" in 1024-byte chunks.
	 */
	private void copyFromAssets() throws IOException {
		InputStream is;
		is = context.getAssets().open("db2");
		FallbackDatabaseHelper dbh = new FallbackDatabaseHelper(
				this.context, "db2", 2);
		SQLiteDatabase db = dbh.getReadableDatabase();
		String dbPath = db.getPath();
		db.close();
		OutputStream os = new FileOutputStream(dbPath);
		byte[] buffer = new byte[1024];
		int length;		
		while ((length = is.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}
		os.flush();
		os.close();
		is.close();		
	}
	
	/**
	 * Every field except _id becomes a column value, keyed by the field name. Null values are
	 * stored as NULL, a Date as epoch milliseconds, a Boolean as is, and any other value as its
	 * toString().
	 */
	public int insert(Tabla table) {
		List<Field> fields = getFields(table.getClass());
		String tableName = table.getClass().getSimpleName();
		ContentValues values = new ContentValues();    
		for (int i = 0; i < fields.size(); i++) {	
			if (!fields.get(i).getName().equals("_id")) {
				Field f = fields.get(i);
				try {
					if (f.get(table) == null) {
						values.putNull(f.getName());
					} else if (f.getType().isAssignableFrom(Date.class)) {						
						values.put(
								f.getName(),
								((Date) f.get(table)).getTime());
					} else if (fields.get(i).getType()
							.isAssignableFrom(Boolean.class) || fields.get(i).getType()
							.isAssignableFrom(boolean.class)) {
						Boolean valor = (Boolean) f.get(table);
						values.put(f.getName(),valor);
					} else {
						values.put(f.getName(), f.get(table).toString());
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}		
		// SQLiteDatabase.insert returns the new row id, or -1 on failure; the result is narrowed
		// to int.
		return (int) database.insert(tableName, null, values);
	}		
	
	/**
	 * Upserts on a business key rather than on _id. For example, an idfield IdProducto holding 7
	 * looks up " where IdProducto=7". If a row matches, its local _id is copied into the object,
	 * the row is updated, and that _id is returned; otherwise the object is inserted and the new
	 * row id is returned. The method returns -1 if the field cannot be read.
	 */
	public int save(Tabla table, Field idfield){
		int idx = -1;
		int id = 0;
		try {
			id = idfield.getInt(table);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return idx;
		}
		// The value is an int, so it is concatenated without quoting; the leading " where " is
		// needed because findRawWhere appends the text verbatim.
		String where = " where " + idfield.getName() + "=" + id;
		List<? extends Tabla> tableElements = findWhere(table.getClass(), where, "");
		if(tableElements.size() > 0){
			table._id = tableElements.get(0)._id;
			idx = table._id;
			update(table);
		}else{
			idx = insert(table);
		}

		return idx;
	}
	
	/**
	 * Joins the first column of every row, with no separator after the last. For example, rows "a"
	 * and "b" with "," give "a,b"; an empty result gives "".
	 */
	public String queryConcatenated(String sql,String separator){
		String response = "";
		getWritableDb();
		Cursor r = database.rawQuery(sql, null);		
		if(r.moveToFirst()){
			do{
				response += r.getString(0) + (r.isLast() ? "" : separator);				
			}while(r.moveToNext());
		}
		r.close();
		return response;
	}
	/**
	 * Reads column 0 as an int for Integer, as a long for Long, and as a string otherwise. For any
	 * other class, clase.cast then throws ClassCastException unless that class accepts a String.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> queryValues(Class<T> clase,String sql){
		List<T> items = new ArrayList<T>();
		getWritableDb();
		Cursor r = database.rawQuery(sql, null);		
		if(r.moveToFirst()){
			do{
				items.add(clase.cast(clase.isAssignableFrom(Integer.class) ? r.getInt(0) : (clase.isAssignableFrom(Long.class) ? r.getLong(0) : r.getString(0))));			
			}while(r.moveToNext());
		}
		r.close();
		return items;

	}
	/**
	 * The where and order arguments are appended verbatim, so they must carry their own "where"
	 * and "order by" keywords.
	 */
	public <T extends Tabla> List<T> findWhere(Class<T> clase, String where, String order){
		return findRawWhere(null, clase, where, order);
	}	
	/**
	 * The query's result columns must be named like the class's fields, because each field is read
	 * by getColumnIndex(fieldName).
	 */
	public <T extends Tabla> List<T> findRaw(String sql,Class<T> clase){
		return findRawWhere(sql, clase, "", "");
	}
	/**
	 * Without sql, this selects exactly the mapped fields from the class's table. With sql, that
	 * text is used instead, followed by where and order. Each row becomes a new instance.
	 */
	public <T extends Tabla> List<T> findRawWhere(String sql,Class<T> clase, String where, String order) {
		
		String tableName = clase.getSimpleName();
		List<Field> camposBd = null;		
		List<Field> camposDisponibles = getFields(clase);
		camposBd = new ArrayList<Field>();
		String sqlInner = "";
		for (int i = 0; i < camposDisponibles.size(); i++) {
				if (!camposDisponibles.get(i).getType()
						.isAssignableFrom(List.class)) {
					sqlInner += camposDisponibles.get(i).getName()
							+ (i == camposDisponibles.size() - 1 ? ""
									: ",");
					camposBd.add(camposDisponibles.get(i));
				}			
		}
		Cursor r = null;
		if(sql == null){
			r = database.rawQuery("select " + sqlInner + " from "
					+ tableName + " " + where + " " + order, null);
		}else{
			r = database.rawQuery(sql + " " + where + " " + order, null);
		}
		
		List<T> tabla = new ArrayList<T>();
		if (r.moveToFirst()) {
			do {
				T o = null;			
				try {
					o = clase.newInstance();
				} catch (final InstantiationException e) {
					e.printStackTrace();
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
				}
				// Conversion by field type: int uses getInt, Date uses new Date(getLong), Boolean
				// or boolean is true only when the integer is 1, double uses getDouble, and any
				// other type gets the string.
				for (int i = 0; i < camposBd.size(); i++) {
					try {
						if (camposBd.get(i).getType()
								.isAssignableFrom(int.class)) {
							camposBd.get(i)
									.set(o,
											r.getInt(r.getColumnIndex(camposBd
													.get(i).getName())));
						} else if (camposBd.get(i).getType()
								.isAssignableFrom(Date.class)) {
							camposBd
									.get(i)
									.set(o,
											new Date(
													r.getLong(r.getColumnIndex(camposBd
															.get(i).getName()))));
						} else if (camposBd.get(i).getType().isAssignableFrom(Boolean.class) || camposBd.get(i).getType()
								.isAssignableFrom(boolean.class)) {
							camposBd.get(i).set(
									o,
									r.getInt(r.getColumnIndex(camposBd
											.get(i).getName())) == 1);
						} else if (camposBd.get(i).getType()
								.isAssignableFrom(double.class)) {
							camposBd
									.get(i)
									.set(o,
											r.getDouble(r.getColumnIndex(camposBd
													.get(i).getName())));
						} else {
							camposBd
									.get(i)
									.set(o,
											r.getString(r.getColumnIndex(camposBd
													.get(i).getName())));
							o.getClass().getSimpleName().contains("Producto");
						}
					} catch (final IllegalArgumentException e) {
						e.printStackTrace();
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
					}
				}

				tabla.add(o);
			} while (r.moveToNext());
		}
		r.close();
		return tabla;
	}
	
	/**
	 * On first run, opens the helper so the file exists, then replaces it with the asset copy; an
	 * IOException becomes an Error. On later runs, only pendingSql is applied.
	 */
	public void prepareDatabase() {
		if (!databaseExists()) {
			this.getReadableDatabase();
			this.getReadableDatabase().close();
			try {
				copyFromAssets();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		} else {
			if(!pendingSql.equals("")){
				try{
					this.getWritableDatabase().execSQL(pendingSql);
				}catch(Exception e){
				}
					
			}
		}
	}
	
	/**
	 * force is true here, so every row from the raw resources is inserted without an id lookup. A
	 * JSONException in one task is printed, and the next task is still processed.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (!schemaReady) {
			for (final SyncConfig task : syncTasks) {
		        try {
					createTable(db, task.table, true, true, "",true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	/**
	 * A no-op, so the helper's database, and the static handle taken from it, stays usable after
	 * callers close the helper.
	 */
	@Override
	public void close() {
		// The shared database is kept open.
	}	

	/**
	 * Drops fields whose declared type is List or one of its supertypes (Collection, Iterable or
	 * Object), names starting with "$change", and serialVersionUID. Inherited fields are appended
	 * after the class's own fields, recursing up to Object. This is why an _id declared higher up
	 * ends up last.
	 */
	public static List<Field> getFields(Class clase){
		Field[] arr = clase.getDeclaredFields();
	    Field[] campos = new Field[arr.length];
	    System.arraycopy(arr, 0, campos, 0, arr.length);
		List<Field> camposValidos = new ArrayList<Field>();
		for (int i = 0; i < campos.length; i++) {
			if (!campos[i].getType()
					.isAssignableFrom(List.class)
					&& campos[i] != null
					&& !campos[i].getName().startsWith(
							"$change")
					&& !campos[i].getName().equals(
							"serialVersionUID")) {
				camposValidos.add(campos[i]);
			}
		}
		if(clase.getSuperclass() != null && !clase.getSuperclass().getSimpleName().equals("Object")){
			camposValidos.addAll(getFields(clase.getSuperclass()));
		}
		return camposValidos;
	}
	
	public void createTable(SQLiteDatabase db, Tabla tabla,
			Boolean structure, Boolean raw, String jsonText,boolean force) throws JSONException {
		createTableExcluding(db, tabla, structure, raw, jsonText, force, null);
	}
	/**
	 * structure runs the CREATE TABLE statement. raw loads rows from raw resources instead of
	 * jsonText. force inserts every row without checking ids. Columns listed in excluir get no
	 * insert or update entry, but they still appear in the CREATE TABLE statement.
	 */
	public void createTableExcluding(SQLiteDatabase db, Tabla tabla,
			Boolean structure, Boolean raw, String jsonText,boolean force, List<String> excluir) throws JSONException {
		String tableName = tabla.getClass().getSimpleName();
		Log.i("tabla",tableName);
		String createSQL = "create table " + tableName + " (";
		String insertSQL = "insert into " + tableName + "("; 
		String updateSQL = "update " + tableName + " set ";
		List<String> bindColumns = new ArrayList<String>();
		List<String> columnsType = new ArrayList<String>();
		String constraint = "";
		String paramsSQL = "";

		// The id column is only used when force is false, to match incoming rows against existing
		// ones. For a task registered with a non-empty idColumn, that column wins; the last
		// matching task applies.
		String idField = tableName+"Id";
		if(useIdPrefix){
			idField = "Id"+tableName;
		}
		for(SyncConfig tsk:syncTasks){
			if(tsk.table.getClass().getSimpleName().equals(tableName)){
				if(!tsk.idColumn.equals("")){
					idField = tsk.idColumn;
				}
			}
		}
		List<Field> fields = getFields(tabla.getClass());
		// For example, fields [Nombre String, Precio double, _id int] in class Producto give
		// "create table Producto (Nombre text,Precio real,_id integer primary key autoincrement
		// );".
		for (int i = 0; i < fields.size(); i++) {
			if (!fields.get(i).getType()
					.isAssignableFrom(List.class)) {
				String tipo = (fields.get(i).getType()
						.isAssignableFrom(int.class)
						|| fields.get(i).getType()
						.isAssignableFrom(Boolean.class) || fields.get(i).getType()
						.isAssignableFrom(boolean.class) || fields
						.get(i).getType()
						.isAssignableFrom(Date.class)) ? "integer"
						: "text";
				// The stored column type is integer for int, Boolean, boolean and Date, real for
				// double, and text for everything else, including Integer and Long fields.
				if(fields.get(i).getType().isAssignableFrom(double.class)){
					tipo = "real";					
				}
				String name = fields.get(i).getName();
				if (!name.equals("_id")
						&& (excluir == null || !excluir.contains(fields.get(i).getName()))) {
					// columnsType picks the binding conversion and gets one entry per bound
					// column, in the same order as bindColumns, so both lists are indexed by col
					// below.
					if (fields.get(i).getType()
							.isAssignableFrom(Date.class)) {
						columnsType.add("date");
					} else if (fields.get(i).getType()
							.isAssignableFrom(Boolean.class) || fields.get(i).getType()
								.isAssignableFrom(boolean.class)) {
							columnsType.add("boolean");
					} else if (fields.get(i).getType()
								.isAssignableFrom(double.class)) {
							columnsType.add("double");
					} else {
						columnsType.add(tipo);
					}
					
				}
				constraint = fields.get(i).getName()
						.equals("_id") ? " primary key autoincrement " : "";
				// A column counts as last when only _id or excluded columns follow it, because they
				// get no insert or update entry; e.g. fields [Nombre, Precio, _id] give "insert into
				// T(Nombre,Precio)" and "Nombre=?,Precio=?", and so does excluding a Stock after Precio.
				Boolean isLast = true;
				for (int k = i + 1; k < fields.size(); k++) {
					isLast &= fields.get(k).getName().equals("_id") || (excluir != null && excluir.contains(fields.get(k).getName()));
				}
				
				if(!fields.get(i).getName().equals("_id")){
					if (excluir == null || !excluir.contains(fields.get(i).getName())){
						bindColumns.add(fields.get(i).getName());
						insertSQL += fields.get(i).getName() + (isLast ? ")":",");
						updateSQL += fields.get(i).getName() + "=?" + (isLast ? "":",");
						paramsSQL += "?" + (isLast ? "" : ",");
					}					
				}
				
				// Unlike isLast, this counts _id and excluded fields, because every field appears
				// in the CREATE TABLE statement.
				Boolean isLastField = i == fields.size() - 1;
				createSQL += fields.get(i).getName() + " " + tipo + constraint + (isLastField ? ");" : ",");
				
			}
		}
			
		// A CREATE TABLE error, such as when the table already exists, is printed and the load
		// continues.
		if(structure){
			try{
				db.execSQL(createSQL);
			}catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		String value = "";
		List<Integer> rawIds = new ArrayList<Integer>();
		if(raw){
			int rawId = 0;
			int n = 0;
			int nmax = 10;
			
			String pName = context.getPackageName();			
			while(n < nmax){
				// Looks up raw resources named after the lowercased table name, with suffix none
				// or 1 to 9. For example, producto, producto1, ..., producto9. Resources that are
				// not found return 0 and are skipped.
				rawId = context.getResources().getIdentifier(tableName.toLowerCase()+ (n == 0 ? "" : Integer.toString(n)), "raw", pName);
				if(rawId != 0){
					rawIds.add(rawId);
				}
				n++;
			}
		}else{
			// A placeholder entry makes the loop run once for jsonText.
			rawIds.add(0);
		}
		for(int resId:rawIds){
			if(raw){
				try {
					value = ResourceUtils.readRaw(context, resId);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}else{
				value = jsonText;
			}
			if(value.equals("")){
				continue;
			}
			JSONArray rows;
			try {
				// A lone JSON object is wrapped into a one-element array, so both input shapes go
				// through the same loop.
				if(value.trim().startsWith("[")){
					rows = new JSONArray(value);
				}else{
					rows = new JSONArray();
					rows.put(new JSONObject(value));
				}
				for (int i = 0; i < rows.length(); i++) {
					JSONObject obj = rows.getJSONObject(i);
					SQLiteStatement statement = null;
					int id = 0;
					List<String> dateFieldsValues = new ArrayList<String>();
					boolean fresh = true;
					// A row missing the id key throws JSONException here. The existing ids are
					// queried again for each row, through the shared static database rather than
					// the db argument.
					if(!force){
						id = obj.getInt(idField);
						// An id that is not yet present becomes an INSERT; an existing id becomes
						// an UPDATE keyed on the id column, with the same column order and
						// bindings.
						List<Integer> ids = queryValues(Integer.class,"select " + idField + " from  "+tableName);
						fresh = (!ids.contains(id));					
					}
					String query = fresh ?
							insertSQL + " values("+paramsSQL+")" :
							updateSQL + " where " + idField + "=" + Integer.toString(id);				
					statement = db.compileStatement(query);
					statement.clearBindings();
					// Parameter col+1 follows bindColumns, which has the same order as the ? marks
					// in insertSQL and updateSQL.
					for (int col = 0; col < bindColumns.size(); col++) {
						// getString returns "null" for a JSON null, which is bound as 0. Number
						// strings must parse as int, or parsing throws.
						if (columnsType.get(col).equals("integer")) {
							statement.bindLong(
									col + 1,
									Integer.parseInt( obj.getString( bindColumns.get(col)).equals("null") ? "0" : obj.getString(bindColumns.get(col))));
						}
						if (columnsType.get(col).equals("double")) {
							statement.bindDouble(
									col + 1,
									Double.parseDouble( obj.getString( bindColumns.get(col)).equals("null") ? "0" : obj.getString(bindColumns.get(col))));
						}
						if (columnsType.get(col).equals("date")) {
							statement.bindLong(
									col + 1,
									AppUtils.parseJsonDate( obj.getString( bindColumns.get(col)).equals("null") ? "0" : obj.getString(bindColumns.get(col))));
						}

						// Bound as 1 only when the text equals "true" ignoring case; null and any
						// other text give 0.
						if (columnsType.get(col).equals("boolean")) {
							statement.bindLong(
									col + 1,
									 (obj.getString( bindColumns.get(col)).equals("null") ? "false" : obj.getString(bindColumns.get(col))).toLowerCase().equals("true") ? 1L : 0L);
						}
						// A JSON null, or the literal text "null", is stored as an empty string.
						if (columnsType.get(col).equals("text")) {
							statement.bindString(
									col + 1,
									obj.getString( bindColumns.get(col)).equals("null") ? "" : obj.getString(bindColumns.get(col)));
						}
					}
					statement.execute();
					statement.close();
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Rethrowing stops this resource and any resources that follow; under syncAll, a
				// transactional task is then rolled back.
				throw e;
			}
		}
	}
	
	/**
	 * Describes one table to download. table is an instance whose class selects the table and
	 * columns. An empty timestampColumn means a full reload, an empty url means the WS_<TABLE>
	 * constant in Config is used, and excludedColumns is passed on to createTableExcluding.
	 */
	public static class SyncConfig {
		public Tabla table;
		public String timestampColumn;
		public String url;
		public String filter;
		public List<String> excludedColumns;
		public SyncConfig(Tabla table, String timestampColumn, String url,
				String filter, Boolean enabled) {
			super();
			this.table = table;
			this.timestampColumn = timestampColumn;
			this.url = url;
			this.filter = filter;
			this.enabled = enabled;
			this.excludedColumns = null;
		}
		public SyncConfig(Tabla table, String timestampColumn, String url,
				String filter, Boolean enabled, String idColumn) {
			super();
			this.table = table;
			this.timestampColumn = timestampColumn;
			this.url = url;
			this.filter = filter;
			this.enabled = enabled;
			this.excludedColumns = null;
			this.idColumn = idColumn;
		}
		/**
		 * Tasks whose enabled is false are skipped by syncAll.
		 */
		public Boolean enabled;
		/**
		 * Overrides the computed id column name when non-empty, in both syncAll and
		 * createTableExcluding.
		 */
		public String idColumn = "";
		/**
		 * When true, syncAll wraps the delete and load in one transaction.
		 */
		public Boolean transactional = true;
	}
	
	/**
	 * The registry read by onCreate, by the id-column lookup in createTableExcluding, and by
	 * syncRegistered.
	 */
	public static List<SyncConfig> syncTasks = new ArrayList<SyncConfig>();

	public void syncAll(List<SyncConfig> toSync) {
		for (SyncConfig task: toSync){
			if(!task.enabled){
				continue;
			}
			// The net result is "Id"+Table with useIdPrefix and Table+"Id" without it, as in
			// createTableExcluding.
			String id = task.table.getClass().getSimpleName() + (useIdPrefix ? "":"Id");
			if(useIdPrefix){
				id = "Id"+task.table.getClass().getSimpleName();
			}
			if(!task.idColumn.equals("")){
				id = task.idColumn;
			}
			String table = task.table.getClass().getSimpleName();
			String localIdColumnName = id;
			String localTsColumnName = task.timestampColumn.equals("") ? "0" : task.timestampColumn;
			String sql = "Select max(" + localIdColumnName + "),max(" + localTsColumnName + ") from " + table;
			long localTimestampValue = 0;
			Cursor r;
			
			// Without an explicit URL, the Config constant WS_<TABLE> is used
			String url = task.url;
			// For example, table Producto reads the static field Config.WS_PRODUCTO. If that field
			// is missing, the URL stays "".
			if(url.equals("")){
				try {
					Field field = Config.class.getField("WS_"+table.toUpperCase());
					url = (String) field.get(url);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
			
			boolean forceInsert = true;
			// The aggregate query always returns one row, so a timestamp column always turns
			// forceInsert off. Incoming rows are then inserted or updated by id.
			if(!task.timestampColumn.equals("")){
				r = database.rawQuery(sql, null);					
				if(r.moveToFirst()){
					r.getInt(0);
					localTimestampValue = r.getLong(1);
					forceInsert = false;
				}
				r.close();
			}
			if(!task.timestampColumn.equals("")){
				// Asks only for rows newer than the local maximum. For example, a maximum of 1500
				// appends "?f=1500"; an empty table sends 0.
				url += "?f=" + Long.toString(localTimestampValue);
			}
				
			String value = HttpClient.get(url); 
			try {
				if(!value.trim().equals("")){
					if(task.transactional){
						database.beginTransaction();
					}
					// Without a timestamp column, all rows are deleted and the table is fully
					// reloaded with force on.
					if(task.timestampColumn.equals("")){
						database.execSQL("delete from " + table);				
					}
					// Any exception here skips setTransactionSuccessful, so endTransaction rolls
					// back the delete as well as any rows already written.
					createTableExcluding(database, task.table,false, false, value, forceInsert,task.excludedColumns);
				
					if(task.transactional){
						database.setTransactionSuccessful();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Repeats the condition under which beginTransaction ran, so begin and end stay
				// paired.
				if(!value.trim().equals("") && task.transactional){
					database.endTransaction();
				}
				
			}			
		}
	}
	
	/**
	 * Syncs every task in the static registry.
	 */
	public void syncRegistered() {
		syncAll(syncTasks);
	}
	
	/**
	 * Lazily sets the shared handle; after that, every instance uses the same database.
	 */
	public SQLiteDatabase getWritableDb() {
		if (database == null) {
			database = this.getWritableDatabase();
		}
		return database;
	}
	
	/**
	 * Returns false for a null object, for an _id of 0 (never inserted), or on any reflection
	 * error. For example, [Nombre, Precio, _id=5] gives "update Producto set Nombre=?,Precio=?
	 * where _id=5".
	 */
	public Boolean update(Tabla table) {
		if (table == null) {
			return false;
		}
		List<Field> fields = getFields(table.getClass());
		
		String sql = "update " + table.getClass().getSimpleName() + " set ";
		int idx = 0;		
		for (int i = 0; i < fields.size(); i++) {
			// isLast treats a field as last when _id follows it at the end of the list. Together
			// with the i+1 binding below, this expects _id to be the final field.
			if (!fields.get(i).getName().equals("_id")) {
				Boolean isLast = i == fields.size() - 1
						|| (fields.get(
								fields.size() - 1)
								.getName()
								.equals("_id") && i == fields
								.size() - 2);
				Field f = fields.get(i);
				sql += f.getName()+ "=?" + (isLast ? "" : ",");
				
			} else {
				try {
					idx = fields.get(i).getInt(table);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		sql = sql + " where _id=" + Integer.toString(idx);		
		if(idx == 0){			
			return false;
		}
		SQLiteStatement st = database.compileStatement(sql);
		st.clearBindings();
		// Parameter positions use the field index i+1, which matches the ? order only when _id
		// comes after every bound field.
		for (int i = 0; i < fields.size(); i++) {
			try {
				if(!fields.get(i).getName().equals("_id")){
					Field f = fields.get(i);
					// Null binds NULL, Boolean binds 1 or 0, Date binds epoch milliseconds, and
					// any other value binds its toString().
					if (f.get(table) == null) {
						st.bindNull(i+1);
					} else if (fields.get(i).getType()
							.isAssignableFrom(Boolean.class) || fields.get(i).getType()
							.isAssignableFrom(boolean.class)) {
						Boolean bool = (Boolean) fields.get(i).get(table);
						st.bindLong(i+1, bool ?  1 : 0);
					} else if (fields.get(i).getType()
							.isAssignableFrom(Date.class)) {
						st.bindLong(i+1,
								((Date) f.get(table)).getTime());
					} else {
						st.bindString(i+1,
								fields.get(i).get(table).toString());
					}
				}
				
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return false;
			}
		}		
		st.execute();
		st.close();
		
		return true;
	}
	
	public JSONArray toJsonArray(List<? extends Tabla> model) {
		JSONArray jsonArray = new JSONArray();
		for (Tabla t : model) {
			jsonArray.put(toJsonObject(t));
		}
		return jsonArray;
	}
	
	/**
	 * Writes every field that getFields keeps, _id included, keyed by field name. A null model
	 * gives null.
	 */
	public JSONObject toJsonObject(Tabla model) {
		if (model == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		List<Field> campos = getFields(model.getClass());

		for (final Field campo : campos) {
			try {
				if (campo.getType().isAssignableFrom(Date.class)) {
					// Dates are written as "/Date(ms)/", e.g. 1000 gives "/Date(1000)/"; no date as JSON
					// null, which jsonToObject reads back as null and the sync load as 0.
					json.put(campo.getName(), campo.get(model) == null ? JSONObject.NULL : "/Date("+((Date) campo.get(model)).getTime()+")/");
				} else {
					// Non-date values are put as they are; in org.json, putting null removes the
					// key, so those fields are simply absent from the output.
					json.put(campo.getName(), campo.get(model));
				}
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (final JSONException e) {
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
