/*
 * Runs the app's main screen: it swaps fragments (map, chat list, user settings and the screens
 * opened from them) into one container and shows or hides action-bar items to match each one.
 * onCreate builds the first fragments and gives each a back-reference to this activity. It also
 * reads the current position into Global.currentUser and wires the three tab images and the GPS
 * service buttons. With a network it loads the chats, asks for pending messages and starts a Timer
 * that repeats that request; each tick can also restart the GPS service. Navigation goes through
 * replaceFragment, which names every back-stack entry after the fragment's class, and
 * popFragment/popFragment2 unwind that stack. Much shared state lives in the Global statics.
 */
package zenverio.apps.bubbling;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.services.ReceiverGPS;
import zenverio.apps.bubbling.services.ServiceGPS;
import zenverio.apps.bubbling.utilities.GPSTracker;
import zenverio.apps.bubbling.utilities.Preferencias;
import zenverio.apps.bubbling.webServices.DataManager;
import zenverio.apps.bubbling.webServices.GetChatsTask;
import zenverio.apps.bubbling.webServices.GetMensajesPendientesTask;

import org.ksoap2.serialization.SoapObject;

//actividad principal que muestra el mapa y la lista de chats
//es el nucleo de la aplicacion
public class TabPrincipalActivity extends Activity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, ActionBar.OnNavigationListener{
	/**
	 * Created only in onCreate when a network is present, so it can stay null; salir,
	 * salirSinResetearUsuario and onDestroy cancel it and set it back to null.
	 */
	Timer 				timerPendientes;										//timer para el polling
	/**
	 * A java.util.TimerTask can be scheduled only once, so this single instance must not be handed
	 * to a second schedule call.
	 */
	MyTimerTask 		myTimerTask 				= new MyTimerTask();		//tarea a realizar en bacground 

	/**
	 * crearBurbuja and listaBurbujas read its NOGPS flag, so it must be non-null before they run;
	 * mapa() swaps in a fresh instance on API levels above KitKat.
	 */
	MapaFragment					mapaFragment 	= null;						//mapa
	CrearBurbujaFragment 			crearBurbujaFragment = null;				//crear una burbuja (interior del mapa)
	ListaChatsFragment				listaChatsFragment = null;					//listado de chats
	ModificarUsuarioFragment 		modificarUsuarioFragment = null;	
	/**
	 * This class only reads the next fragments; the info and refresh menu handlers skip each one
	 * while it is null.
	 */
	ChatFragment 					chatFragment = null;
	DetalleBurbujaFragment 			detalleBurbujaFragment = null;
	DetalleUsuarioFragment 			detalleUsuarioFragment = null;
	ListaBurbujasFragment 			listaBurbujasFragment = null;
	DenunciarFragment 				denunciarFragment = null;

	/**
	 * All menu items stay null until onCreateOptionsMenu runs, which is why every visibility
	 * helper null-checks them.
	 */
	MenuItem 			itemActualizar 				= null;						//boton actualizar
	MenuItem 			itemCrear 					= null;						//boton crear burbuja
	MenuItem 			itemListar 					= null;						//boton listar burbuja
	MenuItem 			itemInfo 					= null;						//boton info
	MenuItem 			itemBuscar 					= null;						//boton buscar
	MenuItem 			itemMapa 					= null;						//boton mapa 

	ActionBar 			actionBar 					= null;
	SearchView 			searchView 					= null;						//buscador

	public GPSTracker 					gps;		//obtener las coordenadas

	/**
	 * Set by chats(lista, pantalla) to the screen it was called from; starts as "mapa".
	 */
	String 				anterior 					= "mapa";					//para saber la ultima pantalla

	int pulsacionVolver 							= 0;

	/**
	 * Values other than 1, 2 or 3 (including the initial 0) make the refresh item do nothing.
	 */
	public int actualizarBoton = 0;													//1, mapa; 2, lista de burbujas; 3, detalle de burbuja

	//controla el poling para ver si hay mensajes pendientes
	class MyTimerTask extends TimerTask {
		/**
		 * Must be set before the task is scheduled; onCreate assigns it just before calling
		 * schedule.
		 */
		TabPrincipalActivity pestanas;
		public void run() {
			// Timer ticks run on the Timer's own thread, so the work hops to the UI thread:
			// AsyncTask.execute must be called there, and so must the service and UI calls.
			TabPrincipalActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (!Global.isNetworkConnected(pestanas)){
						Global.muestraNoConexion(pestanas, false);
					}else{
						//si hay un tracking de burbuja en curso
						//hace una comprobacion para ver si ha psadoo mas de 30 segundos desde la actualizacion
						if(Global.currentBurbuja != null){
							// hoy becomes now minus 30 s. Example: last update at 12:00:00 and a
							// tick at 12:00:40 gives a cutoff of 12:00:10, which is after it, so
							// the service restarts; a tick at 12:00:20 gives 11:59:50 and only
							// logs.
							Calendar hoy = Calendar.getInstance();
							hoy.add(Calendar.SECOND, -30);
							
							// With no recorded update, the first tick stamps the current time and
							// launches, so the next relaunch waits at least 30 s.
							if(Global.fechaActualizacionGPS == null){
								Global.fechaActualizacionGPS = Calendar.getInstance();
								
								lanzarServicio();
							}else if(hoy.after(Global.fechaActualizacionGPS)){
								Log.d("Tiempos de actualizacion==>> ", " ANTES ");
								
								lanzarServicio();
							}else{
								Log.d("Tiempos de actualizacion==>>  ", " DESPUES ");
							}
						}

						// A new task is built on each tick because an AsyncTask instance can
						// execute only once.
						GetMensajesPendientesTask pendientesTask = new GetMensajesPendientesTask();
						pendientesTask.pestanas = pestanas;
		        		pendientesTask.execute((Void) null);
					}
				}
			});
		}
	};

	public void onResume(){
		super.onResume();
		try{
		System.gc();
		}catch(Exception e){}
		try{
			// Clears the title again on every resume; a failure is only logged so that resuming
			// goes on.
			actionBar.setTitle("");
		}catch(Exception e){
			String msg = e.getMessage();
			Log.d("TabPrincipal", "hubo excepcion: " + msg);
		}
	}
	
	/**
	 * Colon-separated trail of screen names that navega appends to; starts empty.
	 */
	String orden = "";
	
	//Start of the activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait.
        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tab_principal);

        //get the activity bar
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        //do not show text in activity bar
        actionBar.setTitle("");
        
        //instances of the fragments that interact with the activity
        mapaFragment = MapaFragment.newInstance("mapa", "mapa");
        // Each fragment gets this activity through pestanas so it can call back into the
        // navigation and dialog methods here.
        mapaFragment.pestanas = this;

		crearBurbujaFragment = CrearBurbujaFragment.newInstance("crear", "burbuja");
		crearBurbujaFragment.pestanas = this;

		listaChatsFragment = ListaChatsFragment.newInstance("lista", "chats");
		listaChatsFragment.pestanas = this;

        modificarUsuarioFragment = ModificarUsuarioFragment.newInstance("modificar", "usuario");
        modificarUsuarioFragment.pestanas = this;
        
        //start tracking
        comenzarLocalizacion();

		// The three tab images map to mapa(), chats() and ajustes().
		findViewById(R.id.imageViewTab1).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view)
		        {
		        	mapa();
		        }
		    });

		findViewById(R.id.imageViewTab2).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view)
		        {
		        	chats();
		        }
		    });

		findViewById(R.id.imageViewTab3).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view)
		        {
		        	ajustes();
		        }
		    });

		findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {	        	
		        	// Acts only when Global.serviceAlarm is true: it takes the same steps as
		        	// lanzarServicio and also schedules the ReceiverGPS alarm ServiceGPS.tiempo
		        	// seconds ahead.
		        	if(Global.serviceAlarm == true){
	        	    	Global.serviceParado = false;
	        	    	ServiceGPS.current = 0;
	        	    	startService(new Intent(getBaseContext(), ServiceGPS.class));
	        	 
	        	    	establecerAlarmaClick(ServiceGPS.tiempo);
		        	}
		        }
		    });

        findViewById(R.id.buttonStop).setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// Same steps as pararServicio.
        			if(Global.serviceAlarm == true){
        				Global.serviceParado = true;
        				stopService(new Intent(getBaseContext(), ServiceGPS.class));
        			}
        		}
        	});

		imagenUsuario = (ImageView) findViewById(R.id.imageViewIconoUsuario);
		
		// Target view handed to the drawable manager by actualizaImagenesChats.
		imageViewAuxiliar = (ImageView) findViewById(R.id.imageViewAuxiliar);

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		// The drawable manager gets this activity as context before any fetch below uses it.
		Global.drawableManager.context = this;

		//check if we have internet to continue
		if (!Global.isNetworkConnected(this)){
			Global.muestraNoConexion(this, true);
		}else{
			//fill the list of chats
			GetChatsTask chatsTask = new GetChatsTask();
    		chatsTask.execute((Void) null);
    		
    		//to obtain information about pending messages
    		GetMensajesPendientesTask pendientesTask = new GetMensajesPendientesTask();
    		pendientesTask.pestanas = this;
    		pendientesTask.execute((Void) null);
    		
    		//carga de datos de pedientes cada x segundos
    		timerPendientes=new Timer();
    		myTimerTask.pestanas = this;
    		// The first tick comes 5 s after this call and then one every 10 s (5, 15, 25, 35
    		// s...), so with the 30 s threshold a tracked bubble's service is relaunched about
    		// every 30 to 40 s.
    		timerPendientes.schedule(myTimerTask, 5000, 10000);

    		String identificador = null;

    		if(Global.currentBurbuja != null){
    			identificador = Global.currentBurbuja.identificador;
    		}

    		//obtenemos imagen de usuario
    		String foto = "http://app.example/servicios/datos/" + Global.currentUser.foto;

    		//if the image exists, get it
    		if(Global.currentUser.foto != null && !Global.currentUser.foto.equalsIgnoreCase("")){
    			// Fetched only when the user has a non-empty photo name.
    			Global.drawableManager.fetchDrawableOnThread(foto, imagenUsuario);
    		}
		}
    }

	/**
	 * usuarios must not be null. Every fetch targets the same imageViewAuxiliar rather than a view
	 * per chat row.
	 */
	public void actualizaImagenesChats(List<Usuario> usuarios){
		//carga en cache las imagenes de los chats; las imagenes por defecto se pintan en local
		for(Usuario u : usuarios){
			String f = u.foto;
			// Names are compared ignoring case, so "Bubble.JPG" is also skipped.
			if(f != null && !f.equalsIgnoreCase("") && !f.equalsIgnoreCase("no_img_bub.jpg") && !f.equalsIgnoreCase("bubble.jpg")
					&& !f.equalsIgnoreCase("bubble_default.png") && !f.equalsIgnoreCase("bubble_default.jpg")
					&& !f.equalsIgnoreCase("no_img_usr.jpg") && !f.equalsIgnoreCase("user_default.jpg")){
				Global.drawableManager.fetchDrawableOnThread("http://app.chatservice.example/servicios/datos/" + f, imageViewAuxiliar);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tab_principal, m);

		// The items are kept in fields so the screen-switching methods can show or hide them
		// later.
		itemActualizar 					= m.findItem(R.id.menu_actualizar);
		itemCrear 						= m.findItem(R.id.menu_crear);
		itemListar 						= m.findItem(R.id.menu_lista_burbujas);
		itemInfo 						= m.findItem(R.id.itemInfo);
		itemBuscar 						= m.findItem(R.id.menu_buscar);
		itemMapa 						= m.findItem(R.id.menu_mapa);

		// Text typed in this view reaches onQueryTextChange and onQueryTextSubmit, which filter
		// the chat list.
		searchView = (SearchView) MenuItemCompat.getActionView(itemBuscar);
		searchView.setOnQueryTextListener(this);

		if(itemInfo != null){
			itemInfo.setVisible(false);
		}

		if(itemBuscar != null){
			itemBuscar.setVisible(false);
		}

		if(searchView != null){
			searchView.setVisibility(View.INVISIBLE);
		}

		if(itemMapa != null){
			itemMapa.setVisible(false);
		}

		// Once the menu exists, chats() puts the chat list on screen with the search and map items
		// visible.
		chats();

		return true;
	}

	public void crearBurbuja(){
		
		// Above KitKat a fresh fragment is built on each call instead of reusing the one from
		// onCreate.
		if(android5()){
			crearBurbujaFragment = CrearBurbujaFragment.newInstance("crear", "burbuja");
			crearBurbujaFragment.pestanas = this;
		}
		
		if(crearBurbujaFragment != null){
			//no crear burbuja si no tenemos gps
			if (mapaFragment.NOGPS == false){
					replaceFragment(crearBurbujaFragment);
					// Runs even when replaceFragment returns early because this screen is already
					// on top, so the form is cleared on each call.
					crearBurbujaFragment.resetCampos();
			}
			else{
				String msj = getResources().getString(R.string.no_gps);
				Toast.makeText(this, msj, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void listaBurbujas(){
		//no mostrar si no tenemos gps
		if (mapaFragment.NOGPS == false){
			// A new instance is made on each call; it is not stored in listaBurbujasFragment.
			ListaBurbujasFragment listaBurbujas = new ListaBurbujasFragment();
			listaBurbujas.pestanas = this;
			addFragment(listaBurbujas);
		}
		else{
			String msj = getResources().getString(R.string.no_gps);
			Toast.makeText(this, msj, Toast.LENGTH_SHORT).show();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();

		// action_settings returns true without doing anything. Any other id is dispatched by the
		// checks below, and the return value then comes from super.
		if (id != R.id.action_settings){
			if (id == R.id.itemMapa || id == R.id.menu_mapa){ mapa(); }
			if (id == R.id.itemChats){ chats(); }
			if (id == R.id.itemSettings){ ajustes(); }
			//si clicamos la opcion de detalles
			if (id == R.id.itemInfo){
				if(chatFragment != null){
					chatFragment.clickOpciones();
				}
			}
			if (id == R.id.menu_actualizar){
				if(actualizarBoton == 1){
					if(mapaFragment != null){
						mapaFragment.actualizar();
					}
				}
				if(actualizarBoton == 2){
					if(listaBurbujasFragment != null){
						listaBurbujasFragment.actualizar();
					}
				}
				if(actualizarBoton == 3){
					if(detalleBurbujaFragment != null){
						detalleBurbujaFragment.actualizar();
					}
				}
			}
			// The mapaFragment check matters because crearBurbuja and listaBurbujas read
			// mapaFragment.NOGPS.
			if (id == R.id.menu_crear && mapaFragment != null){
				crearBurbuja();
			}
			if (id == R.id.menu_lista_burbujas && mapaFragment != null){
				listaBurbujas();
			}

			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	//si pulsamos el boton mapa
	public void mapa(){
		if(android5()){
			if(mapaFragment != null){
				mapaFragment = null;
			}	
			// Above KitKat a new map instance is made each time; if a map entry is already on the
			// back stack, replaceFragment returns to that entry and does not use the new instance.
			mapaFragment 	= MapaFragment.newInstance("mapa", "mapa");	
			mapaFragment.pestanas = this;
		}

		if(mapaFragment != null){
			replaceFragment(mapaFragment);
		}

		// The map screen shows refresh, create and list, and hides info, search and the map
		// shortcut.
		if(itemActualizar != null){
			itemActualizar.setVisible(true);
		}

		if(itemCrear != null){
			itemCrear.setVisible(true);
		}

		if(itemListar != null){
			itemListar.setVisible(true);
		}
		
		if(itemInfo != null){
			itemInfo.setVisible(false);
		}
		
		if(itemBuscar != null){
			itemBuscar.setVisible(false);
		}

		if(searchView != null){
			searchView.setVisibility(View.INVISIBLE);
		}

		if(itemMapa != null){
			itemMapa.setVisible(false);
		}

		actionBar.setTitle("");
	}

	//control de navegacion
	public void navega(String pantalla){
		// Appends pantalla only when it differs, ignoring case, from the last name. Example: orden
		// "" splits to [""], and navega("mapa") gives ":mapa"; repeating it changes nothing;
		// navega("chats") then gives ":mapa:chats".
		String[] aux = orden.split(":");

		if(aux.length >= 1){
			int n = aux.length -1;
			String cad = aux[n];
			if(!cad.equalsIgnoreCase(pantalla)){
				orden += ":" + pantalla;
			}
		}
	}

	public void chats(){
		// Opens the chat list in list mode, with search and map shown.
		chats(true);
	}
	
	public void chats(boolean lista, String pantalla){
		chats(lista);
		
		anterior = pantalla;
	}
	
	public void chats(boolean lista){
		// The chat-list fragment is always what gets shown; lista only decides which action items
		// are visible.
		if(listaChatsFragment != null){
			replaceFragment(listaChatsFragment);
		}

		if(itemActualizar != null){
			itemActualizar.setVisible(false);
		}

		if(itemCrear != null){
			itemCrear.setVisible(false);
		}

		if(itemListar != null){
			itemListar.setVisible(false);
		}
		
		if(itemInfo != null){
			itemInfo.setVisible(false);
		}

		
		//si lista de chats
		if(lista){
			if(itemBuscar != null){
				itemBuscar.setVisible(true);
			}
			
			if(searchView != null){
				searchView.setVisibility(View.VISIBLE);
			}

			if(itemMapa != null){
				itemMapa.setVisible(true);
			}
		}else{
			//se ha clickado un chat. No mostramos botones buscar y mapa
			if(itemBuscar != null){
				itemBuscar.setVisible(false);
			}
			
			if(searchView != null){
				searchView.setVisibility(View.INVISIBLE);
			}

			if(itemMapa != null){
				itemMapa.setVisible(false);
			}
		}
	}

	public void ajustes(){
		// The settings screen hides every action item.
		if(modificarUsuarioFragment != null){
			replaceFragment(modificarUsuarioFragment);
		}

		if(itemActualizar != null){
			itemActualizar.setVisible(false);
		}

		if(itemCrear != null){
			itemCrear.setVisible(false);
		}

		if(itemListar != null){
			itemListar.setVisible(false);
		}
		
		if(itemInfo != null){
			itemInfo.setVisible(false);
		}
		
		if(itemBuscar != null){
			itemBuscar.setVisible(false);
		}

		if(searchView != null){
			searchView.setVisibility(View.INVISIBLE);
		}

		if(itemMapa != null){
			itemMapa.setVisible(false);
		}
	}
	
	//si pulsamos otros menus escondemos los botones especificos del mapa
	public void escondeBotonesMapa(){
		// Hides the same items as ajustes() without changing the fragment.
		if(itemActualizar != null){
			itemActualizar.setVisible(false);
		}

		if(itemCrear != null){
			itemCrear.setVisible(false);
		}

		if(itemListar != null){
			itemListar.setVisible(false);
		}
		
		if(itemBuscar != null){
			itemBuscar.setVisible(false);
		}

		if(searchView != null){
			searchView.setVisibility(View.INVISIBLE);
		}

		if(itemMapa != null){
			itemMapa.setVisible(false);
		}
		
		if(itemInfo != null){
			itemInfo.setVisible(false);
		}
	}

	//lanza el tracking del dispositivo
	private void establecerAlarmaClick(int when) {
		// Sets a one-shot RTC_WAKEUP alarm that broadcasts to ReceiverGPS when seconds from now;
		// e.g. when = 60 fires at now + 60000 ms. when * 1000 is int arithmetic, so when must stay
		// below 2,147,484.
		AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(this,ReceiverGPS.class);
	    final int ALARM_REQUEST_CODE = 1;
	    // Request code 1 plus FLAG_UPDATE_CURRENT gives the same PendingIntent identity on each
	    // call, so a new alarm replaces any pending one.
	    PendingIntent pIntent = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, intent, 	PendingIntent.FLAG_UPDATE_CURRENT);
	    manager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + when * 1000,pIntent);
	}
	
	//paramos el tracking
	public void quitaAlarmasProgramadas(){
		AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this,ReceiverGPS.class);
        final int ALARM_REQUEST_CODE = 1;
        // The cancel only matches because this PendingIntent is built exactly as in
        // establecerAlarmaClick: same receiver class and request code 1.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, intent, 	PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pIntent);
	}

	//edita un mensaje flotante
	public void hazToast(String msj){
		Toast.makeText(getBaseContext(), msj, Toast.LENGTH_SHORT).show();
	}

	//si esta el servicio parado, lo lanza
	public void lanzarServicio(){
		// Resetting ServiceGPS.current to 0 and clearing serviceParado happens only when
		// Global.serviceAlarm is true; otherwise the call does nothing.
		if(Global.serviceAlarm == true){
			Global.serviceParado = false;
			ServiceGPS.current = 0;
			startService(new Intent(getBaseContext(), ServiceGPS.class));
		}	
	}
	
	//si esta el servicio lanzado, lo para
	public void pararServicio(){
		if(Global.serviceAlarm == true){
			Global.serviceParado = true;
			stopService(new Intent(getBaseContext(), ServiceGPS.class));
		}
	}

	//pendientes para le boton
	public void checkPendientes(){
		// The badge is pendientesBurbuja plus every value in the pendientes table;
		// Integer.parseInt throws on a null or non-numeric count. Example: "2" with table values
		// "1" and "3" gives 6 and a visible badge; 0 hides it.
		int total = 0;
		String pendientes = Global.mensajesPendientes.pendientesBurbuja;
		int aux = Integer.parseInt(pendientes);
		total += aux;

		// idBurbuja "0" while a bubble is being tracked ends the tracking: the current bubble is
		// cleared and the GPS service is stopped.
		if(Global.mensajesPendientes.idBurbuja.equalsIgnoreCase("0") && Global.currentBurbuja != null){
			//reseteamos la burbuja en curso y dejamos de hacer el tracking
			if(Global.currentBurbuja.identificador == null){
				Global.currentBurbuja = null;
			}else{
				Global.currentBurbuja = null;
			}

			pararServicio();
		}

		Enumeration<String> e = Global.mensajesPendientes.pendientes.keys();
		while (e.hasMoreElements()){
		    Object clave = e.nextElement();
		    Object valor = Global.mensajesPendientes.pendientes.get(clave);

		    if(valor != null){
		    	aux = Integer.parseInt(valor.toString());
			    total += aux;
		    }
		}

		// The chat list is refreshed on every check so that its rows can show the new counts.
		if(listaChatsFragment != null){
			listaChatsFragment.actualizaLista();
		}

		Log.d("Mensajes pendientes desde tabprincipal",total+"");

		TextView txtPending = (TextView)findViewById(R.id.textViewTabPendiente);

		if(total == 0){
			txtPending.setText(""+total);
			txtPending.setVisibility(View.INVISIBLE);
		}else{
			txtPending.setText(""+total);
			txtPending.setVisibility(View.VISIBLE);
		}
	}
	
	//al clickar en atras de android
	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so the activity closes only through the finish() in
		// popFragment.
		popFragment();
	    return;
	}

	//mediante el buscador en el list view
	@Override
	public boolean onQueryTextChange(String query) {
		if(listaChatsFragment != null){
			// Filters on every keystroke; returning false leaves the SearchView's default handling
			// in place.
			listaChatsFragment.actualizaBusqueda(query);
		}

		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if(listaChatsFragment != null){
			listaChatsFragment.actualizaBusqueda(query);
		}

		return false;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Returning true lets the item expand or collapse.
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returns false, so no navigation item is handled.
		return false;
	}

	@Override
	public boolean onNavigateUp() {
		//va el fragment por el que venimos
		FragmentManager fragmentManager = getFragmentManager();
		// Pops only while more than one entry exists, so Up never empties the stack or closes the
		// activity; it always returns false.
		if (fragmentManager.getBackStackEntryCount() > 1){
			popFragment();
		}

		return false;
	}

	public boolean comenzarLocalizacion() {
		// The tracker is created once and reused. With a location, the coordinates are written as
		// strings into Global.currentUser (which must be non-null) and true is returned; otherwise
		// they stay as they were and false is returned.
		boolean result = false;
		if(gps == null){ gps = new GPSTracker(this); }

		if(gps.canGetLocation()){
			double latitude = gps.getLatitude();
			double longitude = gps.getLongitude();
			Global.currentUser.latitud = String.valueOf(latitude);
			Global.currentUser.longitud = String.valueOf(longitude);
			result = true;
		}

		return result;
	}

	public void addFragment(Fragment frag) {
		// Same as replaceFragment, so the same rules for duplicate names apply.
		replaceFragment(frag);
	}

	public void popFragment() {
		try{
			final FragmentManager fragmentManager = getFragmentManager();
			// With one entry or none the activity finishes instead of leaving an empty container.
			if (fragmentManager.getBackStackEntryCount() > 1){
				//volvemos atrás
				fragmentManager.popBackStack();

				// popBackStack is asynchronous, so the stack read here still holds the entry being
				// left (count-1) and the one being returned to (count-2).
				FragmentManager.BackStackEntry backEntryActual = getFragmentManager().getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
				String strActual = backEntryActual.getName();
				Fragment fragmentActual = getFragmentManager().findFragmentByTag(strActual);
				
				FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2);

				// Example: [Mapa, Chat, DetalleBurbuja] with abandonaBurbuja set. The queued pop
				// is run, giving [Mapa, Chat], and the recursive call pops Chat too, so the user
				// lands on Mapa. The fragment is looked up by the entry's name as its tag, and the
				// check runs only when that lookup finds it.
				if(backEntry.getName().contains("ChatFragment") &&
						strActual.contains("DetalleBurbujaFragment") && fragmentActual != null){
					DetalleBurbujaFragment f = (DetalleBurbujaFragment)fragmentActual;
					
					if(f.abandonaBurbuja){
						// the queued pop is done first, so the chat is now the entry on top
						fragmentManager.executePendingTransactions();
						popFragment();
					}
				}
			}else{
				//si el tamaño de las pestañas es menor que 2, finalizamos
				finish();
			}
		}catch(Exception e){
			//reinstanciamos todo
			Intent intent = new Intent(this, FullscreenActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public void popFragment2() {
		try{
		final FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 1){
			// Both names are read before the pop, so strActual is the screen being left and str is
			// the one being shown next.
			FragmentManager.BackStackEntry backEntryActual = getFragmentManager().getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
			String strActual = backEntryActual.getName();
			Fragment fragmentActual = getFragmentManager().findFragmentByTag(strActual);

			FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2);
			String str = backEntry.getName();

			fragmentManager.popBackStack();

			// A map entry on top of another map entry closes the activity instead of showing the
			// map again.
			if(strActual.contains("MapaFragment") && str.contains("MapaFragment")){
				finish();
			}else{
	    		if(str.contains("MapaFragment")){
	    			mapa();
	    		}

				// Back into the chat list: if the list itself was on top it is only refreshed;
				// otherwise chats() also restores its action items.
				if(str.contains("ListaChatsFragment")){
					if(strActual.contains("ListaChatsFragment")){
						listaChatsFragment.actualizaLista();
					}else{
						chats();
						listaChatsFragment.actualizaLista();
					}
	    		}
	    		
	    		if(str.contains("ChatFragment") &&
						strActual.contains("DetalleBurbujaFragment") && fragmentActual != null){
					DetalleBurbujaFragment f = (DetalleBurbujaFragment)fragmentActual;
					
					if(f.abandonaBurbuja){
						// the queued pop is done first, so the chat is now the entry on top
						fragmentManager.executePendingTransactions();
						popFragment();
					}
				}

	    		// The destination list of bubbles, or the bubble detail, is looked up by its entry
	    		// name and its adapter is notified so that it redraws.
	    		if(str.contains("ListaBurbujasFragment")){
	    			ListaBurbujasFragment fragment = (ListaBurbujasFragment)getFragmentManager().findFragmentByTag(str);
	    			if(fragment != null && fragment.adapter != null){
	    				fragment.adapter.notifyDataSetChanged();
						//reload your data
	    			}
	    		}

	    		if(str.contains("DetalleBurbujaFragment")){
	    			DetalleBurbujaFragment fragment = (DetalleBurbujaFragment)getFragmentManager().findFragmentByTag(str);
	    			if(fragment != null && fragment.adapter != null){
						//reload your data
	    				fragment.adapter.notifyDataSetChanged();
	    			}
	    		}
			}
		}else{
			//si el tamaño de las pestañas es menor que 2, finalizamos
			finish();
		}
		}catch(Exception e){
			//reinstanciamos todo
			Intent intent = new Intent(this, FullscreenActivity.class);
			startActivity(intent);
			finish();
		}
	}

    	private void replaceFragment(Fragment fragment){
    		try{
	    		// The class name serves as the back-stack name, so each fragment class has at most
	    		// one entry that this method can reach.
	    		String backStateName =  fragment.getClass().getName();
	
	    		final FragmentManager manager = getFragmentManager();
	    		final int nfrag = manager.getBackStackEntryCount();
	
	    		// If that class is already on top nothing happens, so tapping the current tab
	    		// again neither reloads nor stacks it.
	    		if( nfrag >= 1){
	    			String strActual = manager.getBackStackEntryAt(nfrag-1).getName();
	    			if( strActual.equalsIgnoreCase(backStateName)){
	    				return;
	    			}
	    		}
	
	    		// If an entry with this name is deeper in the stack, everything above it is popped
	    		// and the existing instance is shown; the passed instance is then not used.
	    		// Example: [Mapa, ListaChats, ModificarUsuario] plus mapa() gives [Mapa].
	    		final boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
	
	    		if (!fragmentPopped) {
	    			final FragmentTransaction ft = manager.beginTransaction();
	    			ft.replace(R.id.frameLayoutContainer, fragment);
	    			// Only a screen not yet on the stack is pushed, under its class name.
	    			ft.addToBackStack(backStateName);
	    			ft.commit();
	    		}
    		}catch(Exception e){
    			//reinstanciamos todo
    			Intent intent = new Intent(this, FullscreenActivity.class);
    			startActivity(intent);
    			finish();
    		}
    	}

	/**
	 * Created on first use and then reused; cierraDialog hides it rather than dismissing it, so
	 * the same dialog shows again next time.
	 */
	public ProgressDialog loadingDialog = null;

	//cargando
	public void lanzaDialog(){
    		try{
	        	if(loadingDialog == null){
	        		loadingDialog = new ProgressDialog(this);
	        		// Not cancelable, so only cierraDialog can close it once shown.
	        		loadingDialog.setCancelable(false);
	        	}
	
	        	loadingDialog.setMessage("Cargando...");
	        	loadingDialog.show();
    		}catch(Exception e){}
    	}

	//ha cargado
	public void cierraDialog(){
		try{
			if(loadingDialog != null){
				loadingDialog.hide();
			}
		}catch(Exception e){}
	}
	
	//si pulsamos salir del menu
	public void salir(){
		try{
			// Clears the stored login and password so the login screen starts empty, then stops
			// polling before leaving; errors are swallowed.
			Preferencias.setUserLoginId(this, "");
			Preferencias.setPassword(this, "");
			if(Global.usuarios != null){
				Global.usuarios.clear();
			}

			if(timerPendientes != null){
				timerPendientes.cancel();
			}

			timerPendientes = null;
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}catch(Exception e){}
	}

	//para ir a la ventana de login
	public void salirSinResetearUsuario(){
		// Same exit as salir but the saved login and password are kept.
		if(Global.usuarios != null){
			Global.usuarios.clear();
		}

		if(timerPendientes != null){
			timerPendientes.cancel();
		}

		timerPendientes = null;

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	//si se cierra la app
	public void onDestroy(){
		super.onDestroy();

		// Cancelling here keeps the polling from outliving the activity.
		if(timerPendientes != null){
			timerPendientes.cancel();
		}

		timerPendientes = null;
	}

	//al crear o entrar en una burbuja hay que recargar la lista
	public void reseteaListadoChats(){
		
		// The list is cleared in place; the fragment keeps the same list object.
		if(listaChatsFragment != null && listaChatsFragment.usuarios != null){
			listaChatsFragment.usuarios.clear();
		}
	}
	
	public ImageView imagenUsuario 		= null;
	public ImageView imageViewAuxiliar = null;
	
	//obtiene las burbujas cercanas
	public class GetBurbujasCercanasTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			if(gps != null){
				if(gps.canGetLocation()){
					double latitude = gps.getLatitude();
					double longitude = gps.getLongitude();
					Global.currentUser.latitud = String.valueOf(latitude);
					Global.currentUser.longitud = String.valueOf(longitude);

					DataManager ws = new DataManager();
					SoapObject obj = ws.obtenerBurbujasCercanas(Global.currentUser.identificador, Global.currentUser.latitud, Global.currentUser.longitud);

					// The clear comes first so old bubbles never stay; a null response leaves the
					// list empty yet still returns true.
					Global.burbujas.clear();

					if(obj != null){
						Global.burbujas.parseBurbujas(obj);
					}

					return true;
				} else {
					return false;
				}
			}else{
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
		}

		@Override
		protected void onCancelled() {
		}
	}
	
    /**
     * True for API levels above 19 (KitKat), that is 20 and up.
     */
    public boolean android5() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }
}
