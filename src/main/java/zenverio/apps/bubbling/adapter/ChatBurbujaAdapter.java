/*
 * Backs a list of bubbles. actualizaLista swaps in a ListaBurbujas and warns when it arrives
 * empty, getView binds each Burbuja to a recycled row_bubble row, and taps on a row go to click or
 * infoClick. click scans the whole list to see whether the user is already in a bubble, asks for
 * confirmation when it is a different one, checks the distance with compruebaPosicion and then
 * runs EntrarEnBurbujaTask. That task joins through DataManager on a background thread and opens a
 * ChatFragment on success. pestanas must be set before any list update or tap, because dialogs,
 * the progress dialog and fragment navigation all go through it.
 */
package zenverio.apps.bubbling.adapter;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import zenverio.apps.bubbling.ChatFragment;
import zenverio.apps.bubbling.DetalleBurbujaFragment;
import zenverio.apps.bubbling.R;
import zenverio.apps.bubbling.TabPrincipalActivity;
import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.ListaBurbujas;
import zenverio.apps.bubbling.webServices.DataManager;

import org.ksoap2.serialization.SoapObject;

/**
 * Adaptador de los datos de las burbujas en los listados
 *
 */
public class ChatBurbujaAdapter extends BaseAdapter {
	Context context;
	public String buscar;
	public String tipo;
	/**
	 * Host activity used for dialogs, fragment navigation and the progress dialog; it stays null
	 * until a caller assigns it.
	 */
	public TabPrincipalActivity pestanas = null;
	FragmentManager manager;
	/**
	 * Source of every row; when it is null or has a null lista, getCount reports zero.
	 */
	public ListaBurbujas listaBurbujas;
	
	// Dialog is its own member
	AlertDialog dialog;
	
	/**
	 * The items argument is not stored; rows only appear after actualizaLista is called.
	 */
	public ChatBurbujaAdapter(Context activity, FragmentManager mgr, List<Burbuja> items) {				
		context = activity;
		manager = mgr;		
	}
	
	/**
	 * Establece la lista de datos de burbujas
	 * @param lBurbujas
	 */
	public void actualizaLista(ListaBurbujas lBurbujas) {
		// The list is invalidated before the field is swapped and changed after it, so the
		// ListView rebinds against the new data.
		this.notifyDataSetInvalidated();
		this.listaBurbujas = lBurbujas;
		this.notifyDataSetChanged();
		
		
		// A null list shows nothing, but a non-null empty list tells the user that no bubbles were
		// found; this dereferences pestanas, so it must be set first.
		if(listaBurbujas!= null && listaBurbujas.lista!=null && listaBurbujas.lista.size()==0)
		{			
			AlertDialog.Builder builder = new AlertDialog.Builder(pestanas);
		    builder.setMessage(pestanas.getResources().getString(R.string.no_burbujas_en_mi_ubicacion))
		           .setPositiveButton("Aceptar",  new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                 
		               }
		           });
		    AlertDialog dialog = builder.create();
			
			dialog.show();
		}
	}

	/**
	 * Devuelve la longitud del listado de datos
	 */
	public int getCount() {		
		if(listaBurbujas == null || listaBurbujas.lista==null)
			return 0;
		else
			return listaBurbujas.lista.size();
		
	}

	/**
	 * Devuelve el item de la burbuja
	 */
	public Object getItem(int i) {
		// Indexes listaBurbujas directly, so callers only reach it after a non-null list has been
		// set; an index past the end yields null.
		if(listaBurbujas.lista.size()>i)
			return listaBurbujas.lista.get(i);
		else
			return null;
		
	}

	public long getItemId(int i) {
		return i;
	}

	/**
	 * Genera una visualizacion de la burbuja
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	    
		
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = convertView;
		ViewHolder holder;	
		
		// Any exception while binding is swallowed, and the view is returned as it stood, possibly
		// half-filled or still showing a recycled row.
		try
		{
				
			// Rows are recycled, and the ViewHolder tag keeps the findViewById lookups to the
			// first inflation of each row.
			if (v == null) {
				v = inflater.inflate(R.layout.row_bubble, parent, false);
		
				//Objeto holder
				holder = new ViewHolder();
		        
		        holder.imgB = (ImageView) v.findViewById(R.id.imageViewFoto);
		        holder.pendientes = (TextView) v.findViewById(R.id.textViewPendiente);
		        holder.nombre = (TextView) v.findViewById(R.id.textViewNombre);
		        holder.info = (ImageView) v.findViewById(R.id.imageViewInfo);
		        holder.participantes = (TextView) v.findViewById(R.id.textViewParticipantesBurbuja);
		        holder.titulo = (TextView) v.findViewById(R.id.textViewSeccionBurbuja);
		        holder.relleno = (TextView) v.findViewById(R.id.textViewRelleno);
		        
		        
		        v.setTag(holder);
		
		        
		        
			} else {				
				holder = (ViewHolder) v.getTag();
			}
		    
			final Burbuja item = (Burbuja) getItem(position);
	
	        holder.pendientes.setText(item.pendientes);   
	
	        // The badge shows only for a real count: null, "" or "0" hide it, while INVISIBLE
	        // keeps its layout space.
	        if(item.pendientes!=null && !item.pendientes.equalsIgnoreCase("") && !item.pendientes.equalsIgnoreCase("0"))
	        	holder.pendientes.setVisibility(View.VISIBLE);
	        else
	        	holder.pendientes.setVisibility(View.INVISIBLE);
	        	
	        String uActivos = item.usuariosActivos;
	        int nUsuarios = 0;
			try
	        {
				// A null or non-numeric usuariosActivos leaves nUsuarios at 0, so the participant
				// text is blanked; for example "3" shows " (3 participantes)".
				nUsuarios = Integer.parseInt(uActivos);
	        }
	        catch(Exception e)
	        {
	        }
			
			if(nUsuarios>0)
				holder.participantes.setText(" ("+nUsuarios+" participantes)");
			else
				holder.participantes.setText("");
				
	        
	        holder.nombre.setText(item.nombre);
	        holder.pendientes.setText(item.pendientes);	        
	        
	        // Section headers are never used in this list, and hiding them here clears whatever a
	        // recycled row had shown.
	        holder.titulo.setVisibility(View.GONE);
	        holder.relleno.setVisibility(View.GONE);
	        
	        // The listeners are rebound on each bind, so a recycled row always acts on its current
	        // item.
	        v.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					click(item);				
				}		
			});
	        holder.info.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					infoClick(item);				
				}		
			});
	        
	        String url = "http://app.chatservice.example/servicios/datos/" + item.foto;
	       // The two default image names map to the bundled placeholder; any other name is fetched
	       // from the server directory off the UI thread.
	       if(item.foto.equalsIgnoreCase("no_img_bub.jpg") 
					  || item.foto.equalsIgnoreCase("bubble_default.jpg"))
	        	holder.imgB.setImageResource(R.drawable.no_img_bub);
	        else
	        	Global.drawableManager.fetchDrawableOnThread(url, holder.imgB);
	        
	        
		}
		catch(Exception e)
		{
			
		}
        
	    return v;
	}
	
	/**
	 * Acción al hacer click en el elemento. Pedirá confirmación y entrará en la Burbuja al confirmar
	 * @param u: Datos de la burbuja
	 */
	public void click(final Burbuja u)
	{
		// Both flags are filled from the whole list, not just the tapped item; nombreBurbuja keeps
		// the name of the last bubble flagged as joined.
		Boolean estaEnBurbuja = false;
		Boolean esLaMisma = false;
		String nombreBurbuja = "";
		for(int i=0; i<listaBurbujas.lista.size(); i++)
		{
			Burbuja bur = listaBurbujas.lista.get(i);
			if(bur.usuarioEnBurbuja!=null && bur.usuarioEnBurbuja==true)
			{			
				estaEnBurbuja = true;
				nombreBurbuja = bur.nombre;
				if(bur.identificador.equalsIgnoreCase(u.identificador))
				{
					esLaMisma  = true;
				}
			}
		}
		// The user is already inside the tapped bubble, so the chat opens directly, with no
		// distance check and no server call.
		if(esLaMisma)
		{
			//El chat de la Burbuja ya está abierto.
			ChatFragment f = new ChatFragment();
			f.burbuja = u;
			f.tipo = "listadoBurbujas";
			f.pestanas = pestanas;
			pestanas.addFragment(f);
			
		}
		else 
		{
			final Burbuja laBurbuja = u;
			// The user is in some other bubble, so joining waits for confirmation; the range check
			// runs at the moment "Entrar" is pressed.
			if(estaEnBurbuja)
			{				
			    AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setMessage("Ya estas en una burbuja: "+ nombreBurbuja)
			           .setPositiveButton("Entrar", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   if(compruebaPosicion(laBurbuja))
		            		   {
			            		   	// The progress dialog opened here is closed by the task in
			            		   	// onPostExecute or onCancelled.
			            		   	pestanas.lanzaDialog();
			   	    				EntrarEnBurbujaTask task = new EntrarEnBurbujaTask();
			   	    				task.burbuja= laBurbuja;
			   	    				task.pestanas = pestanas;
			   	    				task.execute();
		            		   }
		            		   else
		            		   {
		            			   String msj = "No estas en el alcance de la burbuja";
		            			   Toast toast = Toast.makeText(context, msj, Toast.LENGTH_SHORT);
		            			   toast.show();
		            		   }
			               }
			           })
			           .setNegativeButton("Cancelar",  new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                 
		               }
			           });
			    dialog = builder.create();
				
				dialog.show();
		
		
			}		
			else
			{
				// The user is in no bubble yet, so the distance check runs at once and the join
				// request follows only when the user is in range.
				if(compruebaPosicion(u))
	    		{
	    				//Entrar en la burbuja seleccionada
		    			pestanas.lanzaDialog();
	    				EntrarEnBurbujaTask task = new EntrarEnBurbujaTask();
	    				task.burbuja= u;
	    				task.pestanas = pestanas;
	    				task.execute();
	    		}
				else
				{
					String msj = "No estas en el alcance de la burbuja";
					Toast toast = Toast.makeText(context, msj, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}
	/**
	 * Tarea para entrar en la burbuja
	 *
	 */
	public class EntrarEnBurbujaTask extends AsyncTask<Void, Void, Boolean> {
    	
    	Burbuja burbuja;
    	String valor;
    	public TabPrincipalActivity pestanas = null;
    	@Override
    	protected Boolean doInBackground(Void... arg) {
    	
    		DataManager ws = new DataManager();

    		// Blocking SOAP call with the current user's and the bubble's identifiers; valor holds
    		// the parsed reply for onPostExecute.
    		SoapObject obj = ws.unirseABurbuja(Global.currentUser.identificador, burbuja.identificador);
    		valor = Global.parseValor(obj);

    		// Always true; the outcome is carried by valor, not by the returned flag.
    		return true;

    	}
    	
    	/**
    	 * A reply of "1" joins the bubble, "-4" shows the out-of-range dialog, and any other value
    	 * shows a failure toast.
    	 */
    	@Override
    	protected void onPostExecute(final Boolean success) {
    		
    		//Si entra en la burbuja se muestra la ventana de chat de la burbuja
    		if(valor.equalsIgnoreCase("1"))
    		{
    			// The joined bubble becomes the global current bubble, and its pending count is
    			// reset before the chat opens.
    			Global.currentBurbuja = burbuja;   		
        		Global.mensajesPendientes.pendientesBurbuja = "0";
        		Global.mensajesPendientes.idBurbuja = burbuja.identificador;
 
    			ChatFragment f = new ChatFragment();
    			f.burbuja = burbuja;
    			f.pestanas = pestanas;
    			f.tipo = "listadoBurbujas";
    			pestanas.addFragment(f);
    			
    			// Runs only after a successful join.
    			pestanas.lanzarServicio();
    			
    			
    		}
    		//Si ha cambiado de posición y está fuera de rango se muestra un mensaje
    		if(valor.equalsIgnoreCase("-4"))
    		{
    			fueraDeRango();
    		}
    		else if(!valor.equalsIgnoreCase("1"))
    			Toast.makeText(context, "No se ha podido entrar en la burbuja", Toast.LENGTH_SHORT).show();

    		// Runs for every reply value, so the dialog opened before execute() is always
    		// dismissed when pestanas is set.
    		if(pestanas!=null)
    			pestanas.cierraDialog();
    	
    	}
    	
    	/**
    	 * Without this, a cancelled task would leave the progress dialog showing.
    	 */
    	@Override
    	protected void onCancelled() {    		
    		
    		if(pestanas!=null)
    			pestanas.cierraDialog();
    	}
    }
	
	
	/**
	 * Acción al hacer click en el botón de Info. Mostrará el detalle de la Burbuja
	 * @param u: Datos de la burbuja
	 */
	public void infoClick(final Burbuja u)
	{
		DetalleBurbujaFragment f = new DetalleBurbujaFragment();
		f.tipo = "detalleBurbuja";
		f.burbuja = u;
		f.pestanas = pestanas;
		// Opens the detail fragment without any range check or server call.
		pestanas.addFragment(f);
	}
	
	
	/**
	 * Comprueba si la burbuja seleccionada está en el alcance 
	 * @param burbuja
	 * @return
	 */
	public boolean compruebaPosicion(Burbuja burbuja)
	{
		// Coordinates arrive as strings that may use a decimal comma: "40,4168" becomes "40.4168"
		// before parsing, and a null or unparsable value throws here.
		float latU = Double.valueOf(Global.currentUser.latitud.replace(',', '.')).floatValue();
		float lonU = Double.valueOf(Global.currentUser.longitud.replace(',', '.')).floatValue();
		float latB = Double.valueOf(burbuja.latitud.replace(',', '.')).floatValue();
		float lonB = Double.valueOf(burbuja.longitud.replace(',', '.')).floatValue();
		
		float resultado[] = new float[1];
		// distanceBetween writes the distance in metres into resultado[0].
		Location.distanceBetween(latU, lonU, latB, lonB, resultado);
		float r = Float.parseFloat(burbuja.radio);
		// The edge is inclusive: with radio "500", a distance of 499.9 or 500.0 counts as in
		// range, while 500.1 does not.
		if(r >= resultado[0])
			return true;
		else
			return false;		
	}
	
	/**
	 * Muestra el mensaje de que el usuario a salido del radio de la burbuja. Llevará al usuario a la lista de burbujas
	 */
	public void fueraDeRango()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(pestanas);
	    builder.setMessage("Fuera de rango de burbuja")
	           .setPositiveButton("Aceptar",  new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                 // Accepting sends the user back through pestanas.chats(); the dialog has no
	                 // other button.
	                 pestanas.chats();	            	   
	               }
	           });
	    AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	/**
	 * Caches the row's child views; the same layout ids are looked up in getView on the first
	 * inflation of each row.
	 */
	public class ViewHolder {
	    public ImageView imgB;	   
	    public ImageView info;
	    public TextView nombre;
	    public TextView pendientes;
	    public TextView participantes;
	    public TextView titulo;
	    public TextView relleno;
	    
	}
}
