/*
 * Uploads local match-making rows that have no appointment id yet, then writes back the ids the
 * server assigns. onPreExecute runs on the UI thread and serializes every row with idcita=0 and
 * fecha>0 into matchesJson. doInBackground posts that JSON with the configured credentials, parses
 * the reply as a JSON array of MatchMakingCheck and updates each local row by its fecha timestamp.
 * onPostExecute forwards to onSyncResult, an empty protected hook.
 */
package es.rentador.chemplast.networking;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import es.rentador.chemplast.Config;
import es.rentador.chemplast.HttpClient;
import es.rentador.chemplast.AppUtils;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.networking.MatchMakingCheck;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MatchMakingSync  extends AsyncTask<Void, Void, Void> {

	private ChemplastDatabase database;
	/**
	 * Written in onPreExecute and read in doInBackground; AsyncTask finishes onPreExecute before
	 * the background step starts, so the JSON is ready.
	 */
	private String matchesJson;	
	private Context context;
	public MatchMakingSync(Context context, ChemplastDatabase database) {
		super();		
		this.context = context;
		this.database = database;
	}
	
	protected Void syncMatchMaking(Void... values) {
		
		// Without a network the rows stay at idcita=0 and are picked up by the next run.
		if (!AppUtils.isNetworkAvailable(context))
			return null;
		
		String reply = HttpClient.post(
			"https://services.example/ivent/SubeMatchMakingCheck/YOUR_API_KEY?email="+Uri.encode(Config.email)+"&passext="+Uri.encode(Config.password), matchesJson);
		// An empty reply or one starting with "error" leaves the local rows untouched.
		if(!reply.equals("")){
			
			if(reply.startsWith("error")) return null;
			
			JSONArray jsonArray = null;
    		try {        		        	        	
    			jsonArray = new JSONArray(reply);
	    	} catch(JSONException e) {
	    		e.printStackTrace();    		
	    	}
	    	List<MatchMakingCheck> lista = ChemplastDatabase.jsonToList(MatchMakingCheck.class, jsonArray);
	    	try{
	    		for(MatchMakingCheck match: lista){
	    			 // Rows are matched by fecha in epoch milliseconds, e.g. a Fecha of 1000 ms
	    			 // updates the row where fecha=1000; an exception stops the loop, and updates
	    			 // already run stay applied.
	    			 database.getWritableDatabase().execSQL("update MatchMakingCheck set idcita="+match.IdCita+" where fecha="+Long.toString(match.Fecha.getTime()));
	    		}		    	       
	    	} catch(final Exception e) {
	    		
	    		e.printStackTrace();    		
	    	}
		}
		
		return null;
	}

	protected void onSyncResult(Void result) {			
		
    }
	
	@Override
	protected Void doInBackground(Void... values) {
		return syncMatchMaking(values);
	}

	@Override
    protected void onPostExecute(Void result) {
    	onSyncResult(result);
    } 
	
	@Override
	protected void onPreExecute(){
		List<MatchMakingCheck> items = new ArrayList<MatchMakingCheck>();			    	
		items = database.findRaw("Select * from matchmakingcheck where idcita=0 and fecha>0 ", MatchMakingCheck.class);
		matchesJson = database.toJsonArray(items).toString();
		
		super.onPreExecute();
	}


}
