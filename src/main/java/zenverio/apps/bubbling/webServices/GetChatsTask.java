/*
 * Downloads the current user's chats on a background thread into Global.chats and
 * Global.currentBurbuja. On the UI thread it flattens them into the usuarios list that the tab
 * activity and the list adapters display. The bubble the user is in, if any, comes first with tipo
 * "burbuja", followed by one entry of tipo "usuario" for each private chat. The list is rebuilt
 * only when lista is set, but the dialog is closed either way.
 */
package zenverio.apps.bubbling.webServices;

import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import zenverio.apps.bubbling.MapaFragment;
import zenverio.apps.bubbling.TabPrincipalActivity;
import zenverio.apps.bubbling.adapter.ChatBurbujaAdapter;
import zenverio.apps.bubbling.adapter.ChatUsuarioAdapter;
import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.ChatPrivado;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.ListaChats;
import zenverio.apps.bubbling.clases.Usuario;

import org.ksoap2.serialization.SoapObject;

public class GetChatsTask extends AsyncTask<Void, Void, Boolean> {
	
	public TabPrincipalActivity pestanas;
	public ChatUsuarioAdapter adapter;
	public List<Usuario> usuarios;
	public MapaFragment mapa;
	public ListView lista;
	
	public GetChatsTask(){
		usuarios = new ArrayList<Usuario>();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		DataManager ws = new DataManager();
		SoapObject obj = ws.getChats(Global.currentUser.identificador);
			
		ListaChats chats = new ListaChats();
		// The parsed result replaces both globals even when obj is null.
		chats.parseBurbuja(obj);
		
		Global.chats = chats.lista;		
		Global.currentBurbuja = chats.burbuja;

		return true;
	}
	
	@Override
    protected void onPostExecute(final Boolean success){
		
		if (this.lista!=null){
			
			if (this.usuarios!=null)
				this.usuarios.clear();
			
			// A bubble entry is added only when the bubble has an identifier, and that identifier
			// fills both idburbuja and identificador.
			if (Global.currentBurbuja!=null && Global.currentBurbuja.identificador!=null){
				Usuario u = new Usuario();
				Burbuja b = Global.currentBurbuja;
				
				u.nombre = b.nombre;
				u.idburbuja = b.identificador;
				u.identificador = b.identificador;
				// Pending counts start at "0" for every entry built here, for bubbles and private
				// chats alike.
				u.pendientes = "0";
				u.foto = b.foto;
				u.tipo = "burbuja";
				
				if (this.usuarios!=null)
					this.usuarios.add(u);
			
			}
			for (int i=0; i<Global.chats.size(); i++){
				
				ChatPrivado c = Global.chats.get(i);
				Usuario u = new Usuario();
				u.nombre = c.nombre;
				// For a private chat, the chat's own identifier goes into idburbuja and
				// identificador holds the other user's id.
				u.idburbuja = c.identificador;
				u.identificador = c.usuario_id;
				u.pendientes = "0";
				u.foto = c.foto;
				u.tipo = "usuario";
				
				if (this.usuarios!=null)
					this.usuarios.add(u);
			}
			
			if (this.pestanas!=null)
				this.pestanas.actualizaImagenesChats(this.usuarios);
			
			if (this.adapter != null) {
				
				this.adapter.notifyDataSetChanged();
			}
			// The view's own adapter is notified according to its actual type, because the adapter
			// field may be null or may not be the adapter the view holds.
			ListAdapter obj = this.lista.getAdapter();
			if (obj instanceof ChatUsuarioAdapter)
					((ChatUsuarioAdapter) obj).notifyDataSetChanged();
			if (obj instanceof ChatBurbujaAdapter) 
				((ChatBurbujaAdapter) obj).notifyDataSetChanged();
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
