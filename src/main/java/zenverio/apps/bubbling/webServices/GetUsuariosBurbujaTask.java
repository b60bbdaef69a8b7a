/*
 * Loads the members of the bubble given by idburbuja on a background thread into the caller's
 * usuarios list. On the UI thread it hands that list to the adapter and refreshes the list view.
 * It then marks the detail fragment's users as loaded so the fragment can check them, and closes
 * the dialog. Callers set idburbuja and usuarios before executing; if usuarios is null, the
 * response is discarded and the adapter keeps its old list.
 */
package zenverio.apps.bubbling.webServices;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

import zenverio.apps.bubbling.DetalleBurbujaFragment;
import zenverio.apps.bubbling.TabPrincipalActivity;
import zenverio.apps.bubbling.adapter.ChatUsuarioAdapter;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;

import org.ksoap2.serialization.SoapObject;

public class GetUsuariosBurbujaTask extends AsyncTask<Void, Void, Boolean> {
	
	public TabPrincipalActivity pestanas;
	public ChatUsuarioAdapter adapter;
	public DetalleBurbujaFragment detalleBurbuja;
	public List<Usuario> usuarios;
	public String idburbuja;
	public ListView lista;
	public Context c;
	
	public GetUsuariosBurbujaTask(){
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		DataManager ws = new DataManager();
		SoapObject obj = ws.obtenerUsuariosBurbuja(this.idburbuja);

		// The list is cleared and refilled in place, so every holder of the same reference gets
		// the new members; on a null response it stays empty.
		if (this.usuarios!=null){		
			this.usuarios.clear();
			if (obj!=null){
				
				Global.parseUsuariosLista(obj,this.usuarios);
			}
		}		
		return true;
	}
	
	@Override
    protected void onPostExecute(final Boolean success) {
		
		if (this.adapter!=null){
			
			this.adapter.notifyDataSetInvalidated();
			if (this.usuarios!=null){						
				this.adapter.actualizaLista(this.usuarios);
			}
			
			this.adapter.notifyDataSetChanged();
		}
		
		if (this.lista!=null){
			
			((BaseAdapter) this.lista.getAdapter()).notifyDataSetChanged();
		}
		
		if (this.detalleBurbuja!=null){
			// The flag is set before compruebaUsuarios runs, so the check sees the users as
			// loaded.
			this.detalleBurbuja.usuariosInicializados=true;
			this.detalleBurbuja.compruebaUsuarios();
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
