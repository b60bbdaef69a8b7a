/*
 * Fetches the bubbles near the current user's stored coordinates from the web service on a
 * background thread, and fills both the task's own list and the shared Global.burbujas. Back on
 * the UI thread it pushes the task's list into the adapter, or the global list if the task's list
 * is null. It then refreshes the list view, tells the map the bubbles are ready and closes the tab
 * activity's dialog. Callers set the public fields for the views they want updated before
 * executing, and any field left null is skipped.
 */
package zenverio.apps.bubbling.webServices;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListView;

import zenverio.apps.bubbling.MapaFragment;
import zenverio.apps.bubbling.TabPrincipalActivity;
import zenverio.apps.bubbling.adapter.ChatBurbujaAdapter;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.ListaBurbujas;

import org.ksoap2.serialization.SoapObject;

public class GetBurbujasCercanasTask extends AsyncTask<Void, Void, Boolean> {
	
	public TabPrincipalActivity pestanas;
	public String latitudGPS, longitudGPS;
	public ChatBurbujaAdapter adapter;
	public MapaFragment mapa;
	public ListaBurbujas burbujas;
	public ListView lista;
	public Context c;
	
	public GetBurbujasCercanasTask(){
		burbujas = new ListaBurbujas();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		// When both coordinates are exactly "0.0" there is no location yet, so no request is made
		// and the result is false; onPostExecute still runs and refreshes the views with whatever
		// lists they already hold.
		if (Global.currentUser.latitud.equalsIgnoreCase("0.0") && Global.currentUser.longitud.equalsIgnoreCase("0.0")){
			
			return false;
		}
		else{
			DataManager ws = new DataManager();
			SoapObject obj = ws.obtenerBurbujasCercanas(Global.currentUser.identificador, Global.currentUser.latitud, Global.currentUser.longitud);
			
			// The global list is cleared before the null check, so a failed call leaves it empty.
			Global.burbujas.clear();
			
			if (this.burbujas!=null){		
				this.burbujas.clear(); //revisar
				if (obj!=null){
					this.burbujas.parseBurbujas(obj);
				}				
			}		
			
			if (obj!=null) Global.burbujas.parseBurbujas(obj);
	
			return true;
		}
	}
	
	@Override
    protected void onPostExecute(final Boolean success) {
		
		if (this.adapter!=null){
			try
			  {
				this.adapter.notifyDataSetInvalidated();
				if (this.burbujas!=null){						
					this.adapter.actualizaLista(this.burbujas);
				}
				else{
					this.adapter.actualizaLista(Global.burbujas);
				}
				
				this.adapter.notifyDataSetChanged();
			  }
			  catch(Exception e)
			  {}
		}
		
		if (this.lista!=null){
			
			((BaseAdapter) this.lista.getAdapter()).notifyDataSetChanged();
		}
		
		if (this.mapa!=null){
			this.mapa.bubblesReady();
		}
		
		if (this.pestanas!=null){
			this.pestanas.cierraDialog();
		}
	}
	
	@Override
	protected void onCancelled() {
		
		if (this.pestanas!=null){
			this.pestanas.cierraDialog();
		}
	}
	
}
