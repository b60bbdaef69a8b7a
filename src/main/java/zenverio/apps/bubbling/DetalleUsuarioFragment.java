/*
 * Shows the details of one other user inside TabPrincipalActivity. The caller must assign both
 * usuario and pestanas before the view is created, because onCreateView and onResume dereference
 * them. When the device is online, onCreateView starts CompruebaChatPrivadoTask, and its result
 * string goes through actualizaEstado to relabel or disable the buttons. Blocking, unblocking and
 * deleting the contact each open the host's progress dialog and run an AsyncTask. That task calls
 * DataManager off the UI thread, then on the UI thread shows a toast, reruns the status check or
 * pops fragments, and closes the dialog. Deleting the conversation is local only, through
 * FileManager.
 */
package zenverio.apps.bubbling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import zenverio.apps.bubbling.clases.ChatPrivado;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.utilities.FileManager;
import zenverio.apps.bubbling.webServices.DataManager;

import org.ksoap2.serialization.SoapObject;

public class DetalleUsuarioFragment extends Fragment {

	Button botonBloquear;
	Button botonDenunciar;
	Button botonDesbloquear;
	Button botonEliminarConversacion;
	Button botonEliminarContacto;
	
	public String 					tipo;
	/**
	 * The user whose details are shown. Its identificador is read on background threads by every
	 * task in this class.
	 */
	public Usuario 					usuario;
	
	private OnFragmentInteractionListener mListener;
	/**
	 * Host activity, assigned by the caller. It supplies the action bar, the network check, the
	 * progress dialog and the fragment stack.
	 */
	public TabPrincipalActivity pestanas = null;

	
	/**
	 * Neither parameter is used. The returned fragment still needs usuario and pestanas assigned
	 * before it is shown.
	 */
	public static DetalleUsuarioFragment newInstance(String param1, String param2) {
		DetalleUsuarioFragment fragment = new DetalleUsuarioFragment();
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// ACTUALIZAR ACTION BAR
		pestanas.actionBar.setTitle("Info. Usuario");
		// Each menu item is hidden only when the host holds one; a null item is skipped.
		pestanas.actionBar.setIcon(R.drawable.icon_back);
		pestanas.actionBar.setDisplayHomeAsUpEnabled(true);
		if (pestanas.itemActualizar != null)		pestanas.itemActualizar.setVisible(false);
		if (pestanas.itemCrear != null) 			pestanas.itemCrear.setVisible(false);
		if (pestanas.itemListar != null) 			pestanas.itemListar.setVisible(false);
		if (pestanas.itemInfo != null) 				pestanas.itemInfo.setVisible(false);
		if (pestanas.itemBuscar != null) 			pestanas.itemBuscar.setVisible(false);
		if (pestanas.searchView != null) 			pestanas.searchView.setVisibility(View.INVISIBLE);
		if (pestanas.itemMapa != null)				pestanas.itemMapa.setVisible(false);
		
		// getView() is non-null here because onResume runs after onCreateView has returned the
		// view.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_detalle_usuario, container, false);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		// The back button pops this fragment from the host's stack.
		v.findViewById(R.id.buttonDetalleUsuarioBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}}
		);	
		
		botonDenunciar = (Button)v.findViewById(R.id.buttonDenunciarUsuario);
		botonDenunciar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				denunciar();
			}}
		);	
		
		botonBloquear = (Button)v.findViewById(R.id.buttonBloquear);
		botonBloquear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bloquear();
			}}
		);	
		
		botonDesbloquear = (Button)v.findViewById(R.id.buttonDesbloquear);
		botonDesbloquear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				desbloquear();
			}}
		);	
		
		botonEliminarConversacion = (Button)v.findViewById(R.id.buttonEliminarConversacion);
		botonEliminarConversacion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				eliminarConversacion();
			}}
		);	
		
		botonEliminarContacto = (Button)v.findViewById(R.id.buttonEliminarContacto);
		botonEliminarContacto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				eliminarContacto();
			}}
		);
		
		// Datos --------
		ImageView image = (ImageView)v.findViewById(R.id.imageViewUsuario);
		TextView nombre = (TextView)v.findViewById(R.id.textViewNombreUsuario);
		TextView titulo = (TextView)v.findViewById(R.id.textViewDetalleUsuarioTitulo);
		
		nombre.setText(usuario.nombre);
		titulo.setText("Opciones "+ usuario.nombre);
		
		String url = "http://app.sample-host.example/servicios/datos/" + usuario.foto;
		// A null or empty foto leaves the image from the layout. The two default file names,
		// compared case-insensitively, load the bundled drawable without touching the network. Any
		// other name, for example "abc.jpg", is fetched into the view by drawableManager on
		// another thread.
		if (usuario.foto != null && ! usuario.foto.equalsIgnoreCase("")) {
			
			if ((usuario.foto.equalsIgnoreCase("no_img_usr.jpg"))||
				(usuario.foto.equalsIgnoreCase("user_default.jpg"))) {
					image.setImageResource(R.drawable.no_img_usr);
			} else {
					Global.drawableManager.fetchDrawableOnThread(url, image);
			}
		}

		// Offline, the status check is skipped, so the block button keeps the label and state the
		// layout gives it.
		if (! Global.isNetworkConnected(pestanas)) {
			Global.muestraNoConexion(pestanas, false);
		} else {
			CompruebaChatPrivadoTask tarea = new CompruebaChatPrivadoTask();
			tarea.execute((Void)null);
		}
		
		// Registers "detalleUsuario" as the host's current screen, hides its map buttons and sets
		// the window title.
		if (pestanas != null) {
			pestanas.navega("detalleUsuario");
			pestanas.escondeBotonesMapa();
			pestanas.setTitle("Info. usuario "+ usuario.nombre);
		}	
		return v;
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	public void back() {
		pestanas.popFragment();
	}
	
	/**
	 * Opens DenunciarFragment, passing on the same usuario and host; the report itself is handled
	 * there.
	 */
	public void denunciar() {
		if (! Global.isNetworkConnected(pestanas)) {
			Global.muestraNoConexion(pestanas, true);
		} else {
			DenunciarFragment f = new DenunciarFragment();
			f.usuario = this.usuario;
			f.pestanas = pestanas;
			f.pestanas.addFragment(f);
		}
	}
	
	public void bloquear() {
		if (! Global.isNetworkConnected(pestanas)) {
			Global.muestraNoConexion(pestanas, true);
		} else {
			// The current label decides the action. "Bloquear Usuario", which actualizaEstado
			// writes for state "0", blocks. Any other label, such as "Desbloquear Usuario" for
			// states "1" to "3", goes to desbloquear. Changing the text in actualizaEstado breaks
			// this test unless it is changed here too.
			if (botonBloquear.getText().toString().equalsIgnoreCase("Bloquear Usuario")) { 
				// The dialog opened here is closed by the task in onPostExecute or onCancelled.
				pestanas.lanzaDialog();
				BloqueaChatPrivadoTask tarea = new BloqueaChatPrivadoTask();
				tarea.execute((Void)null);			
			} else {
				desbloquear();
			}
		}
	}
	
	/**
	 * Reached directly from botonDesbloquear or through bloquear; in the second case the network
	 * check simply runs twice.
	 */
	public void desbloquear() {
		if (! Global.isNetworkConnected(pestanas)) {
			Global.muestraNoConexion(pestanas, true);
		} else {
			pestanas.lanzaDialog();
			DesbloqueaChatPrivadoTask tarea = new DesbloqueaChatPrivadoTask();
			tarea.execute((Void)null);
		}
	}
	
	
	/**
	 * The ChatPrivado is built only to derive the file name that is deleted below; nothing is sent
	 * to the server.
	 */
	public void eliminarConversacion() {
		
		// Crear el chat
		ChatPrivado c = new ChatPrivado();
		
		//datos de la burbuja
		c.nombre  					= usuario.nombre;
		c.identificador				= usuario.idburbuja;
		
		// datos del usuario
		c.usuario_id				= usuario.identificador;
		c.usuario_nombre			= usuario.nombre;

		c.file						= usuario.file;
		c.pendientes				= usuario.pendientes;
		c.foto						= usuario.foto;
		
		// archivo con conversación
		if (c.file == null) {
			// With no stored file name, the name is rebuilt from the two ids: current user 7 and
			// bubble 42 give chat_7_42.xml.
			c.file =  "chat_" + Global.currentUser.identificador + "_" + c.identificador + ".xml";
		}
		
		FileManager.borraConversacion(getActivity(), c.file);
		String msj = getResources().getString(R.string.se_borra_conversacion_local);
		// The toast is shown right after borraConversacion, without checking any result from it.
		Toast.makeText(getActivity(), msj, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Runs only from the Aceptar button of the dialog built in eliminarContacto. The task
	 * identifies the contact by usuario.identificador.
	 */
	public void eliminarContactoConfirmado() {
		
		// Crear el chat
		ChatPrivado c = new ChatPrivado();
		
		//datos de la burbuja
		c.nombre  					= usuario.nombre;
		c.identificador				= usuario.idburbuja;
		
		// datos del usuario
		c.usuario_id				= usuario.identificador;
		c.usuario_nombre			= usuario.nombre;

		c.file						= usuario.file;
		c.pendientes				= usuario.pendientes;
		c.foto						= usuario.foto;
		
		// Elimina contacto
		pestanas.lanzaDialog();
		EliminarContactoTask tarea = new EliminarContactoTask();
		tarea.execute((Void)null);
	}
	
	/**
	 * Asks for confirmation first. Cancelar does nothing beyond the dismissal AlertDialog performs
	 * on any button.
	 */
	public void eliminarContacto() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.confirmar_borrar_contacto))
			.setPositiveButton("Aceptar",  new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   eliminarContactoConfirmado();
               }
            })
            .setNegativeButton("Cancelar",  new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               }
            });
		AlertDialog dialog = builder.create();
        dialog.show();
		
	}
	
	public void actualizaEstado(String valor) {
				
		try {
			
			// An empty value means the server sent nothing, because every task resets valor to ""
			// before calling it. In that case the buttons are left as they are.
			if (! valor.equalsIgnoreCase("")) {
				
				if (valor.equalsIgnoreCase("0")) {
					// desbloqueado
					actualizaBoton(botonBloquear, true);
					botonBloquear.setText("Bloquear Usuario");
				} else if (valor.equalsIgnoreCase("1")) {
					// bloqueado por yo
					actualizaBoton(botonBloquear, true);
					botonBloquear.setText("Desbloquear Usuario");
				} else if (valor.equalsIgnoreCase("2")) {
					// bloqueado por el/ella
					actualizaBoton(botonBloquear, true);
					botonBloquear.setText("Desbloquear Usuario"); // TODO: examinar
				} else if (valor.equalsIgnoreCase("3")) {
					// bloqueado por los dos
					actualizaBoton(botonBloquear, true);
					botonBloquear.setText("Desbloquear Usuario");  // TODO: examinar
				} else {
					// An unknown state such as "9" disables and greys the block, report and
					// delete-conversation buttons. botonEliminarContacto and botonDesbloquear stay
					// as they are.
					actualizaBoton(botonBloquear, false);
					actualizaBoton(botonDenunciar, false);
					actualizaBoton(botonEliminarConversacion, false);
				}
				
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			Log.d ("DetalleUsuarioFragment", "hubo excepcion: "+ msg);
		}
	}
	
	@SuppressLint("NewApi")
	public void actualizaBoton(Button boton, Boolean enabled) {
		
		try {
			boton.setEnabled(enabled);
			if (enabled) {
				boton.setBackgroundColor(getResources().getColor(R.color.blanco_texto));	
			} else {
				boton.setBackgroundColor(getResources().getColor(R.color.gris));	
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			Log.d ("DetalleUsuario", "hubo excepcion: "+ msg);
		}
		
	}
	
	// Bloquea chat privado ---------------------------------------------------------------------------
	public class BloqueaChatPrivadoTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the first before the
		 * second.
		 */
		String valor;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			DataManager ws = new DataManager();
			valor = "";
			SoapObject obj = ws.bloqueaChatPrivado(Global.currentUser.identificador, usuario.identificador, null);

			if (obj != null) { 
				valor = Global.parseValor(obj);
			}
			
			// Always returns true; the outcome travels in valor instead of in the Boolean.
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			
			// "1" means the server accepted the block. The status check then reruns so the button
			// label follows the server's state. Any other value only closes the dialog.
			if (valor.equalsIgnoreCase("1")) {
				String msj = "Se ha bloqueado al usuario";
				Toast.makeText(pestanas, msj, Toast.LENGTH_SHORT).show();
				CompruebaChatPrivadoTask tarea = new CompruebaChatPrivadoTask();
				tarea.execute((Void)null);

			}
			
			if (pestanas != null) { pestanas.cierraDialog(); }
		}

		@Override
		protected void onCancelled() {
			if (pestanas != null) { pestanas.cierraDialog(); }
		}
	}
	
	// Desloquea chat privado ---------------------------------------------------------------------------
	public class DesbloqueaChatPrivadoTask extends AsyncTask<Void, Void, Boolean> {

		String valor;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			DataManager ws = new DataManager();
			valor = "";
			// Sends the current user's id and the shown user's id, the same pair the block call
			// uses.
			SoapObject obj = ws.desbloqueaChatPrivado(Global.currentUser.identificador, usuario.identificador, null);

			if (obj != null) { 
				valor = Global.parseValor(obj);
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			
			// On "1" the unblock is confirmed and the label is refreshed by a new status check;
			// otherwise nothing is shown.
			if (valor.equalsIgnoreCase("1")) {
				String msj = "Se ha desbloqueado al usuario";
				Toast.makeText(pestanas, msj, Toast.LENGTH_SHORT).show();
				CompruebaChatPrivadoTask tarea = new CompruebaChatPrivadoTask();
				tarea.execute((Void)null);

			}
			
			if (pestanas != null) { pestanas.cierraDialog(); }
		}

		@Override
		protected void onCancelled() {
			if (pestanas != null) { pestanas.cierraDialog(); }
		}
	}
	
	// comprueba chat privado ---------------------------------------------------------------------------
	public class CompruebaChatPrivadoTask extends AsyncTask<Void, Void, Boolean> {

		String valor;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			DataManager ws = new DataManager();
			valor = "";
			
			// Asks the server for the block state between the two users, which actualizaEstado
			// then maps to button labels.
			SoapObject obj = ws.compruebaChatPrivado(Global.currentUser.identificador, usuario.identificador);

			if (obj != null) { 
				valor = Global.parseValor(obj);
			}

			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {

			actualizaEstado(valor);
			// cierraDialog also runs after the first check from onCreateView, when this fragment
			// has opened no dialog.
			pestanas.cierraDialog();
			
		}

		@Override
		protected void onCancelled() {
			pestanas.cierraDialog();
		}
	}
	
	// Denunciar usuario --------------------------------------------------------------------------------
	public class DenunciarUsuarioTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			
			DataManager ws = new DataManager();

			SoapObject obj = ws.denunciarUsuario(Global.currentUser.identificador, usuario.identificador, "");
			// The shared Global.burbujas list is cleared before parsing, so a null response leaves
			// it empty.
			Global.burbujas.clear();
			if (obj != null) { Global.burbujas.parseBurbujas(obj); }
			
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			
		}

		@Override
		protected void onCancelled() {

		}
	}
	
	// Borra contacto ---------------------------------------------------------------------------
	public class EliminarContactoTask extends AsyncTask<Void, Void, Boolean> {

		String valor;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			DataManager ws = new DataManager();
			valor = "";

			// Removes the chat between the current user and the shown user on the server.
			SoapObject obj = ws.eliminarChatUsuario(Global.currentUser.identificador, usuario.identificador, null);

			if (obj != null) { 
				valor = Global.parseValor(obj);
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			
			if (valor.equalsIgnoreCase("1")) {
				String msj = "Se ha eliminado el contacto";
				Toast.makeText(pestanas, msj, Toast.LENGTH_SHORT).show();
				// On success popFragment runs twice, unwinding two levels of the host's stack, and
				// then chats() is called. Any other value keeps this screen open.
				pestanas.popFragment();
				pestanas.popFragment();
				pestanas.chats();
			}
			pestanas.cierraDialog();

		}

		@Override
		protected void onCancelled() {
			pestanas.cierraDialog();
		}
	}
	
	
}
