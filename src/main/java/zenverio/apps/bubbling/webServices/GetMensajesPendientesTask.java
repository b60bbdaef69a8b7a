/*
 * Polls the service for the current user's unread messages, identifying the device by its Android
 * ID, and refills the shared Global.mensajesPendientes. It also reads a status code into valor. On
 * the UI thread, "-5" makes the tab activity exit and "-4" makes it exit without resetting the
 * user. In every case the activity and the chat fragment are then asked to recheck pending
 * messages. pestanas must be set before execution, because the device lookup uses its content
 * resolver.
 */
package zenverio.apps.bubbling.webServices;

import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import zenverio.apps.bubbling.ChatFragment;
import zenverio.apps.bubbling.TabPrincipalActivity;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.MensajesPendientes;

import org.ksoap2.serialization.SoapObject;

public class GetMensajesPendientesTask extends AsyncTask<Void, Void, Boolean> {
	
	public TabPrincipalActivity pestanas; 
	ChatFragment chatFragment; 
	/**
	 * Defaults to "1", so when parsing the status fails neither exit branch is taken.
	 */
	String valor = "1";
	
	public GetMensajesPendientesTask(){
		
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		DataManager ws = new DataManager();
		String iddispositivo = Settings.Secure.getString(pestanas.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		SoapObject obj = ws.obtenerMensajesPendientes(Global.currentUser.identificador,iddispositivo);
		
		// The existing object is cleared rather than replaced, so code holding a reference to it
		// sees the refreshed data; it is created only on the first run.
		if (Global.mensajesPendientes!=null)
			Global.mensajesPendientes.clear();
		else
			Global.mensajesPendientes = new MensajesPendientes();
		
		try {
			this.valor = Global.parseValor(obj);
		} catch (Exception e) {
			String m = e.getMessage();
			Log.d("mensajespendientes",m);
		}
		
		if (obj!=null)
			Global.mensajesPendientes.parsePendientes(obj);
		
		return true;
	}
	
	@Override
    protected void onPostExecute(final Boolean success) {
	
		String pendientes ="Burbuja: "+Global.mensajesPendientes.nombreBurbuja+":"+Global.mensajesPendientes.pendientesBurbuja;
		
		// Both checks run in sequence, but any one valor can match at most one of them.
		if (this.valor.equalsIgnoreCase("-5")){
			
			if (pestanas!=null)
				this.pestanas.salir();
		}
		if (this.valor.equalsIgnoreCase("-4")){
			
			if (pestanas!=null)
				this.pestanas.salirSinResetearUsuario();
		}
		
		if (pestanas!=null){
			this.pestanas.checkPendientes();
		}
		
		Log.d("mensajes pendientes:",pendientes);
		
		if (this.chatFragment !=null){
			this.chatFragment.checkPendientes(); 
		}
	}
	
	@Override
	protected void onCancelled() {
		
	}
	
}
