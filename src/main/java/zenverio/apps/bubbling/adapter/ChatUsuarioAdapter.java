/*
 * Backs a mixed list of chats in which each Usuario row is a bubble chat, a private chat or a
 * bubble member, told apart by its tipo string. A search text set with actualizaBusqueda filters
 * rows by a case-insensitive substring match on nombre, and getCount and getItem apply that same
 * filter so positions index the filtered view. getView binds recycled row_bubble rows, adds
 * section headers near the top, and refreshes each row's pending count from
 * Global.mensajesPendientes. Taps go to click, which builds a ChatFragment, or to infoClick, which
 * opens a detail fragment; pestanas must be set before any tap.
 */
package zenverio.apps.bubbling.adapter;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import zenverio.apps.bubbling.ChatFragment;
import zenverio.apps.bubbling.DetalleBurbujaFragment;
import zenverio.apps.bubbling.DetalleUsuarioFragment;
import zenverio.apps.bubbling.R;
import zenverio.apps.bubbling.TabPrincipalActivity;
import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.ChatPrivado;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;

/**
 * Adaptador de los datos de los chats en los listados
 *
 */
public class ChatUsuarioAdapter extends BaseAdapter {
	Context context;
	public List<Usuario> lista;
	public String buscar;
	public String tipo;
	/**
	 * When true, the list is shown inside a bubble's detail, so headers and pending badges are
	 * hidden and the badge text is left untouched.
	 */
	public boolean detalleBurbuja = false;
	public TabPrincipalActivity pestanas = null;
	FragmentManager manager;
	/**
	 * The items argument is not stored; the list only fills after actualizaLista is called.
	 */
	public ChatUsuarioAdapter(Context activity, FragmentManager mgr, List<Usuario> items) {				
		context = activity;
		manager = mgr;		
		
	}
	
	/**
	 * Actualiza el texto de búsqueda
	 * @param busqueda
	 */
	public void actualizaBusqueda(String busqueda)
	{
		buscar = busqueda;
		// Only a redraw is requested; the filter itself is applied on the fly in getCount and
		// getItem.
		this.notifyDataSetChanged();
	}
	
	/**
	 * Actualiza la lista de datos de chats
	 * @param l
	 */
	public void actualizaLista(List<Usuario> l)
	{
		
		lista = l;
		
		this.notifyDataSetChanged();
	}
	

	/**
	 * Devuelve la longitud del listado de datos
	 */
	public int getCount() {		
		// With a search text, only names containing it are counted, lowercased with
		// Locale.ENGLISH; for example, "an" against ["Ana", "Luis", "Juan"] gives 2.
		if(lista == null)
			return 0;
		else if(buscar!=null && buscar!="")
		{
			int total = 0;
			String aux1 = buscar.toLowerCase(Locale.ENGLISH);
			for(int i=0; i<lista.size(); i++)
			{
				String aux2 = lista.get(i).nombre.toLowerCase(Locale.ENGLISH);
				if(aux2.contains(aux1))
					total += 1;
			}
			return total;
		}
		else
			return lista.size();
		
	}

	/**
	 * Devuelve el item del chat
	 */
	public Object getItem(int i) {
		
		// getItem(i) returns the (i+1)-th matching element, counting matches from -1; for "an"
		// over ["Ana", "Luis", "Juan"], i=1 counts Ana as 0 and skips Luis, so Juan reaches 1 and
		// is returned.
		if(buscar!=null && buscar!="" && !buscar.equalsIgnoreCase(""))
		{
			int total = -1;
			String aux1 = buscar.toLowerCase(Locale.ENGLISH);
			for(int j=0; total <= i && j<lista.size(); j++)
			{
				String aux2 = lista.get(j).nombre.toLowerCase(Locale.ENGLISH);
				if(aux2.contains(aux1))
				{
					total += 1;
				}
				if(total >= i)
				{
					return lista.get(j);
				}
			}
			// When the list runs out before the i-th match, the element at index total is returned
			// if that index is in range; otherwise the result is null.
			if(lista!=null && lista.size()>total && total>=0)
			{
				Log.d("ChatUsuarioAdapter getItem i="+i, " total="+total);
				return lista.get(total);
			}
			else
			{
				Log.d("ChatUsuarioAdapter getItem i="+i, " total="+total + " !!!!!!!!");
				return null;
			}
		}
		else
		{
			if(lista!=null && lista.size()>i)
				return lista.get(i);
			else
				return null;
		}
	}

	public long getItemId(int i) {
		return i;
	}

	/**
	 * Genera una visualizacion del chat
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	    
		
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = convertView;
		ViewHolder holder;	
		
		final Usuario item = (Usuario) getItem(position);
		
		// A null item from getItem produces no row at all.
		if(item==null)
			return null;
		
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
	    
		
        // Bubble rows get a "Burbuja" header plus padding; the top two non-bubble rows get the
        // header logic below.
        if(item.tipo.equalsIgnoreCase("burbuja"))
        {
        	holder.titulo.setText("Burbuja");
        	holder.titulo.setVisibility(View.VISIBLE);
        	holder.relleno.setVisibility(View.VISIBLE);
        }
        else if(position == 0 || position == 1) // Chats o usuarios
        {
        	Usuario u0 = (Usuario) getItem(0);
        	Usuario u1 = null;
        	
        	if(getCount()>1)        	
        		u1 = (Usuario) getItem(1);
        	
        	// When row 0 is a bubble, the first non-bubble row (position 1) opens the "Chats
        	// privados" section.
        	if(u0!=null && u0.tipo.equalsIgnoreCase("burbuja"))
        	{
        		if(u1!=null)        		
	        	{
	        		holder.titulo.setText("Chats privados");
		        	holder.titulo.setVisibility(View.VISIBLE);
		        	holder.relleno.setVisibility(View.GONE);
	        	}        	
	        }
	        else if(position==1 && u1!=null)        	
	        {
	        	holder.titulo.setVisibility(View.GONE);
	        	holder.relleno.setVisibility(View.GONE);
	        }
        	else
        	{
        		holder.titulo.setText("Chats");
	        	holder.titulo.setVisibility(View.VISIBLE);
	        	holder.relleno.setVisibility(View.GONE);
        	}
	        
	        	
        }
        else
        {
        	holder.titulo.setVisibility(View.GONE);
        	holder.relleno.setVisibility(View.GONE);
        }
        holder.participantes.setVisibility(View.GONE);
        
        // A placeholder is set first so a recycled row never shows the previous image while the
        // real one loads.
        if(item.tipo.equalsIgnoreCase("burbuja"))
        	holder.imgB.setImageResource(R.drawable.no_img_bub);
        else
        	holder.imgB.setImageResource(R.drawable.no_img_usr);
        
        if(detalleBurbuja)
        {
        	holder.titulo.setVisibility(View.GONE);
        	holder.relleno.setVisibility(View.GONE);
        	holder.pendientes.setVisibility(View.GONE);
        	
        }
        
        // The info button is hidden but keeps its space.
        if(item.tipo.equalsIgnoreCase("usuarioBurbuja"))
        	holder.info.setVisibility(View.INVISIBLE);
        else        
        	holder.info.setVisibility(View.VISIBLE);
        
        
        
        // Known default image names map to bundled bubble or user placeholders; any other name is
        // fetched from the server directory off the UI thread.
        String url = "http://app.chatservice.example/servicios/datos/" + item.foto;
        if(item.foto.equalsIgnoreCase("no_img_bub.jpg") || item.foto.equalsIgnoreCase("bubble.jpg") 
        										|| item.foto.equalsIgnoreCase("bubble_default.png")
        										|| item.foto.equalsIgnoreCase("bubble_default.jpg"))
        	holder.imgB.setImageResource(R.drawable.no_img_bub);
        else if(item.foto.equalsIgnoreCase("no_img_usr.jpg") || item.foto.equalsIgnoreCase("user_default.jpg"))
        	holder.imgB.setImageResource(R.drawable.no_img_usr);
        else
        
        	Global.drawableManager.fetchDrawableOnThread(url, holder.imgB);
        
        
	        
        // The pending count is recomputed from the global counters on each bind and written back
        // into the item, so click passes the current count along: by bubble identifier for
        // bubbles, by idburbuja for the other rows.
        if(item.tipo.equalsIgnoreCase("burbuja"))
        {
        	if(item.identificador!=null)
	        	item.pendientes = ""+ Global.mensajesPendientes.getPendientesIdburbuja(item.identificador);
        	else
        		item.pendientes = "0";
        }
        else
        {
        	item.pendientes = ""+ Global.mensajesPendientes.getPendientesIdusuario(item.idburbuja);        	
        }
        
	        
        // The badge shows unless the count is "0"; in detail mode, neither branch runs, so the
        // earlier GONE stands.
        if(item.pendientes!=null && !item.pendientes.equalsIgnoreCase("0") && !detalleBurbuja)
        {
        	holder.pendientes.setText(item.pendientes);
        	holder.pendientes.setVisibility(View.VISIBLE);
        }
        else if(!detalleBurbuja)
        {
        	holder.pendientes.setText("");
        	holder.pendientes.setVisibility(View.INVISIBLE);
        }
        holder.nombre.setText(item.nombre);
	        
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
	        

	    return v;
		
	}
	
	/**
	 * Acción al hacer click en el elemento. Abre el chat privado o el chat de la burbuja
	 * dependiendo del tipo del chat 'usuario', 'usuarioBurbuja' o 'burbuja'
	 * @param u: Datos de la Burbuja, Chat Privado o usuario
	 */
	public void click(final Usuario u)
	{		
		// Bubble rows always open; other rows open only when they are not the current user, so the
		// user never opens a chat with themself.
		if(u.tipo.equalsIgnoreCase("burbuja") || !u.identificador.equalsIgnoreCase(Global.currentUser.identificador))
		{	
			boolean added = false;
			ChatFragment f = new ChatFragment();
			f.tipo = "listadoChats";
			f.pestanas = pestanas;
			// For private chats, idburbuja holds the chat's id and identificador holds the other
			// user's id.
			if(u.tipo.equalsIgnoreCase("usuario"))
			{
				ChatPrivado c = new ChatPrivado();
				c.nombre = u.nombre;
				c.identificador = u.idburbuja;
				c.usuario_id = u.identificador;
				c.usuario_nombre = u.nombre;
				c.file = u.file;
				c.pendientes = u.pendientes;
				c.foto = u.foto;
				f.chatPrivado = c;
			}
			else if(u.tipo.equalsIgnoreCase("burbuja"))
			{
				Burbuja c = new Burbuja();
				c.nombre = u.nombre;
				c.identificador = u.identificador;
				c.file = u.file;
				c.pendientes = u.pendientes;
				c.foto = u.foto;
				c.usuarioEnBurbuja = true;
				f.burbuja = c;
			}
			else if(u.tipo.equalsIgnoreCase("usuarioBurbuja"))
			{
				ChatPrivado c = new ChatPrivado();
				c.nombre = u.nombre;
				c.identificador = u.idburbuja;
				c.usuario_id = u.identificador;
				c.usuario_nombre = u.nombre;
				c.file = u.file;
				c.pendientes = u.pendientes;
				c.foto = u.foto;
				f.chatPrivado = c;
				
				// A bubble member without a known chat id borrows the id of an existing private
				// chat with the same user, found in Global.chats, when one exists.
				if(c.identificador==null)
				{
					//Comprobar si el chat existe
					List<ChatPrivado> chats = Global.chats;
					for(int i=0; i<chats.size(); i++)
					{
						ChatPrivado aux = chats.get(i);
						if(aux.usuario_id.equalsIgnoreCase(u.identificador))
						{
							c.identificador = aux.identificador;
							break;
						}
					}
				}
				
				FragmentManager fragmentManager = pestanas.getFragmentManager();
				// When the back stack holds more than one entry, the current fragment is replaced
				// and the change is pushed under the fragment's class name; otherwise the chat
				// goes through pestanas.addFragment.
				if (fragmentManager.getBackStackEntryCount() > 1) {	                
				        // Se sustituye el fragmento actual por el chat y se añade a la pila
				        String backStateName =  f.getClass().getName();
				        
				        FragmentTransaction ft = manager.beginTransaction();
				        ft.replace(R.id.frameLayoutContainer, f);
				        ft.addToBackStack(backStateName);
				        ft.commit();
				        
				        added = true;
				}
				
				
			}
			if(!added)
				pestanas.addFragment(f);
			
		}
	}
	
	
	/**
	 * Acción al hacer click en el botón de Info. Mostrará el detalle del chat dependiendo del tipo
	 * @param u: Datos de la burbuja
	 */
	public void infoClick(final Usuario u)
	{			
		// Uses the same self-exclusion rule as click; "usuarioBurbuja" rows match neither branch,
		// so their info tap does nothing, and getView hides that button for them.
		if(u.tipo.equalsIgnoreCase("burbuja") || !u.identificador.equalsIgnoreCase(Global.currentUser.identificador))
		{	
			if(u.tipo.equalsIgnoreCase("usuario"))
			{
				DetalleUsuarioFragment f = new DetalleUsuarioFragment();
				f.tipo = "listadoChats";
				f.pestanas = pestanas;
				f.usuario = u;
				pestanas.addFragment(f);
			}
			if(u.tipo.equalsIgnoreCase("burbuja"))
			{
				DetalleBurbujaFragment f = new DetalleBurbujaFragment();
				f.tipo = "listadoChats";
				f.pestanas = pestanas;
				// A Burbuja is rebuilt from the row's fields and marked as joined, since chat-list
				// bubbles are ones the user is already in.
				Burbuja c = new Burbuja();
				c.nombre = u.nombre;
				c.identificador = u.identificador;
				c.file = u.file;
				c.pendientes = u.pendientes;
				c.foto = u.foto;
				c.usuarioEnBurbuja = true;
				f.burbuja = c;
				pestanas.addFragment(f);
			}
		}
	}
	
	
	/**
	 * Caches the row's child views for recycling; it matches the holder in the bubble list because
	 * both adapters inflate row_bubble.
	 */
	public class ViewHolder {
	    public ImageView imgB;	   
	    public TextView nombre;
	    public ImageView info;
	    public TextView pendientes;
	    public TextView participantes;
	    public TextView titulo;
	    public TextView relleno;
	}
}
