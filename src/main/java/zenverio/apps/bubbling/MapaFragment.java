/*
 * Shows a map centred on the user's position with the user's own marker and, for each nearby
 * bubble, a marker and a filled circle; tapping a bubble's info window opens its detail screen.
 * actualizar stores fresh coordinates in Global.currentUser, sets NOGPS, and then either starts
 * GetBurbujasCercanasTask, handing it this fragment, or empties Global.burbujas and redraws at
 * once. bubblesReady rebuilds the whole map from Global.burbujas and closes the progress dialog.
 * pestanas is never assigned in this class and is read as the hosting activity almost everywhere.
 * onCreateView must run first, because it creates bubbleMarker and sets inicializado, which
 * actualizar needs before it touches the map.
 */
package zenverio.apps.bubbling;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.services.ReceiverGPS;
import zenverio.apps.bubbling.utilities.GPSTracker;
import zenverio.apps.bubbling.webServices.GetBurbujasCercanasTask;

public class MapaFragment extends Fragment implements
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

	private OnFragmentInteractionListener mListener;

	/**
	 * Cached by getMapFragment once a lookup finds it; later lookups reuse it.
	 */
	MapFragment mapFragment;	
	/**
	 * Null until setUpMapIfNeeded obtains a map; onDetach clears it and sets it back to null.
	 */
	GoogleMap mapa;
	/**
	 * Current camera target, overwritten by bubblesReady with the user's coordinates, by each
	 * my-location change, and by addCameraOption's fallback point when NOGPS is set.
	 */
	LatLng MY_POINT = new LatLng(43.000000, -5.000000);
	TabPrincipalActivity pestanas = null;
	CrearBurbujaFragment crearBurbujaFragment = null;
	/**
	 * Set at the end of onCreateView; actualizar only sets up the map and fetches bubbles after
	 * that.
	 */
	boolean inicializado = false;
	/**
	 * When true, all map setup and drawing is skipped.
	 */
	boolean noMapa = false;
	/**
	 * True when the stored coordinates are missing or both zero; it blocks the list and create
	 * actions and selects the fallback camera view.
	 */
	boolean NOGPS = false;
	View vista = null;
	List<Burbuja> lista;
	/**
	 * Links each drawn bubble marker to its bubble so onInfoWindowClick can find it.
	 */
	HashMap<Marker, Burbuja> bubbleMarker;
	BitmapDescriptor iconoUsuario = null;

    public static MapaFragment newInstance(String param1, String param2) {
    	MapaFragment fragment = new MapaFragment();
        return fragment;
    }
    
    public MapaFragment() {
        // Required empty public constructor
    }
    
	@Override
	public void onResume() {   
		super.onResume();
		
		// Refreshes position and bubbles before the action bar is adjusted.
		actualizar();		
		pestanas.actualizarBoton = 1;
		
		// Any exception here, such as a missing action bar or view, silently skips the remaining
		// steps of this block.
		try {
			pestanas.actionBar.setTitle("");
			pestanas.actionBar.setIcon(R.drawable.icon_back);
			pestanas.actionBar.setDisplayHomeAsUpEnabled(true);
			if (pestanas.itemActualizar != null) pestanas.itemActualizar.setVisible(true);
			if (pestanas.itemCrear != null) pestanas.itemCrear.setVisible(true);
			if (pestanas.itemListar != null) pestanas.itemListar.setVisible(true);
			if (pestanas.itemInfo != null) pestanas.itemInfo.setVisible(false);
			if (pestanas.itemBuscar != null) pestanas.itemBuscar.setVisible(false);
			if (pestanas.searchView != null) pestanas.searchView.setVisibility(View.INVISIBLE);
			if (pestanas.itemMapa != null) pestanas.itemMapa.setVisible(false);
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			
			pestanas.itemMapa.setVisible(false);
		} 
		catch (Exception e) {}
		
		// Hides the keyboard again using the cached view, which still runs if the block above
		// stopped early.
		if (vista != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(vista.getWindowToken(), 0);
		}

		// Retries obtaining the map when earlier attempts found none.
		if (mapa == null) setUpMapIfNeeded(); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// The layout is inflated only on the first call; later calls return the same view and set
		// its button listeners again.
		if (vista == null) {
			vista = inflater.inflate(R.layout.mapa_fragment, container, false);
		}
        		
		vista.findViewById(R.id.imageButtonActualizar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actualizar();
			}
		});		

		vista.findViewById(R.id.imageButtonListaBurbujas).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listaBurbujas();
			}
		});		

		vista.findViewById(R.id.imageButtonCrearBurbuja).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				crearBurbuja();
			}
		});		

		// A fresh marker map each time the view is created; bubblesReady also clears it before
		// every redraw.
		bubbleMarker = new HashMap<Marker, Burbuja>();
		
		if (!noMapa) setUpMapIfNeeded();
		         
        inicializado = true;

		return vista;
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
        
        // Removes all markers and circles before dropping the map reference.
        if (!noMapa && mapa != null)
        	mapa.clear();
        mapa = null;
    }
        
	public void actualizar() {
		// Without network it shows the notice and stops, leaving the stored coordinates and the
		// map unchanged.
		if (!Global.isNetworkConnected(pestanas)) {		
			Global.muestraNoConexion(pestanas, true);
			return;
		}
		
		// When the tracker cannot get a location, the previously stored coordinates, for example
		// from buscaCoordenadas, are kept.
		GPSTracker gps = new GPSTracker(getActivity());
		if (gps != null) { 
	         if(gps.canGetLocation()){
	        	 
	             double latitude = gps.getLatitude(); // returns latitude
	             double longitude = gps.getLongitude(); // returns longitude
	             Global.currentUser.latitud = String.valueOf(latitude);
	             Global.currentUser.longitud = String.valueOf(longitude);
	         }
		}
		
		String latitud = Global.currentUser.latitud;
		String longitud = Global.currentUser.longitud;
		
		// For example "0.0","0.0" sets NOGPS, while "43.1","0.0" does not, because both values
		// must be zero.
		if ((latitud == null && longitud == null) || 
			(latitud.equalsIgnoreCase("0") && longitud.equalsIgnoreCase("0")) ||
			(latitud.equalsIgnoreCase("0.0") && longitud.equalsIgnoreCase("0.0")) ) 
		{
			NOGPS = true;
		} else {
			NOGPS = false;
		}
		
		if (!noMapa && inicializado) {
			setUpMapIfNeeded();

			// With coordinates, a dialog is shown and the nearby-bubble task receives the
			// activity, this fragment and the coordinate strings.
			if (!NOGPS) {
				if (pestanas != null) pestanas.lanzaDialog();
				
				GetBurbujasCercanasTask task = new GetBurbujasCercanasTask();
				task.c = getActivity();
				task.mapa = this;
				task.latitudGPS =latitud;  
				task.longitudGPS = longitud;
				task.pestanas = pestanas;	
				task.execute();	
			} else {
				String msj = getResources().getString(R.string.gps_tarda);
				Toast toast = Toast.makeText(getActivity(), msj, Toast.LENGTH_SHORT);
				toast.show();
				
				Global.burbujas.clear();
				
				bubblesReady();
			}
			
			// The camera is repositioned right away in both branches, without waiting for the
			// task.
			addCameraOption();        
		}
	}
	
	public void bubblesReady() 
	{
		try {			
			if (!noMapa && mapa != null) {
			
			// Clearing first stops repeated refreshes from stacking old markers and circles.
			mapa.clear();
			
			// This early return leaves the method before cierraDialog is reached.
			if (Global.currentUser.latitud == null || Global.currentUser.longitud == null) {
				return;
			}			
			
			// Stored coordinates may use a comma as decimal separator, so "43,25" becomes "43.25"
			// and parses to 43.25 before being narrowed to float.
			float latU = Double.valueOf(Global.currentUser.latitud.replace(',','.')).floatValue();		
			float lonU = Double.valueOf(Global.currentUser.longitud.replace(',','.')).floatValue();
			
			MY_POINT = new LatLng(latU, lonU);
			
			Bitmap bmp = null;
			// Uses the activity's user photo as the marker icon; any failure leaves bmp null,
			// which selects the default icon below.
			if (pestanas.imagenUsuario != null) {
				try {
					bmp = ((BitmapDrawable) pestanas.imagenUsuario.getDrawable()).getBitmap();
				} catch (Exception e){}
			}
			
    		BitmapDescriptor icon;
    		if (bmp != null) {
	            // Resize
	            final DisplayMetrics metrics = getResources().getDisplayMetrics();
	            // 30 dp in pixels: on a screen with density 2.0 the icon becomes 60 by 60.
	            final int size = (int) (30f * metrics.density);
	            bmp = Global.drawableManager.getResizedBitmap(bmp, size, size);
	            icon = BitmapDescriptorFactory.fromBitmap(bmp);
    		} else {
    			icon = BitmapDescriptorFactory.fromResource(R.drawable.iconmap);
    		}
			
			mapa.addMarker(new MarkerOptions().
							position(MY_POINT).
							title(Global.currentUser.login).
	    					icon(icon));
			
			// The old keys belong to markers that mapa.clear already removed.
			bubbleMarker.clear();
			
			if (Global.burbujas != null && Global.burbujas.lista != null) {
		
	    		int i=0;
	    		// Each bubble gets a marker titled with its name, with its active users followed
	    		// by " participantes" as the snippet, and a circle whose radius is taken in
	    		// meters.
	    		while (i < Global.burbujas.lista.size()) {
	    			Burbuja b = Global.burbujas.lista.get(i);
	    			i++;
	    			// a bubble whose position or radius can't be read is skipped, not the rest
	    			try {
		    		float lat = Double.valueOf(b.latitud.replace(',','.')).floatValue();
					float lon = Double.valueOf(b.longitud.replace(',','.')).floatValue();
					float radio = Double.valueOf(b.radio.replace(',','.')).floatValue();		

					LatLng posicion = new LatLng(lat,lon);
					
				
					BitmapDescriptor iconB = BitmapDescriptorFactory.fromResource(R.drawable.iconmap);			
					Marker my_marker = mapa.addMarker(new MarkerOptions().
							  position(posicion).
							  title(b.nombre).
							  snippet(b.usuariosActivos + " participantes").
							  icon(iconB));
					
					// Keyed by the Marker object returned by the map, which is what
					// onInfoWindowClick receives.
					bubbleMarker.put(my_marker, b);

					CircleOptions opcionesCirculo = new CircleOptions()
			                .center(new LatLng(lat,lon)) //set center
			                .radius(radio); //set radius in meters
						
					Circle circulo = mapa.addCircle(opcionesCirculo);
			
					int color = getResources().getColor(R.color.color_azul_burbuja);
					
					circulo.setFillColor(color);		
					
					int colorStroke = getResources().getColor(R.color.color_azul);
					circulo.setStrokeColor(colorStroke);
					circulo.setStrokeWidth(2f);
	    			} catch (Exception e) {}
	    		}		
	    		
	    		// Centres on the user after drawing, keeping the current zoom.
	    		CameraUpdate cam = CameraUpdateFactory.newLatLng(MY_POINT);
	    		mapa.moveCamera(cam);
			}
			}
		} catch (Exception e) {}
			
		// Runs even when drawing throws, so the dialog opened by actualizar is dismissed.
		pestanas.cierraDialog();
	}		
	
    /* 
     * Lista de burbujas
     */
	public void listaBurbujas() {
		// The list screen opens only when a location is known; otherwise the tap does nothing.
		if (!NOGPS) {
			
			ListaBurbujasFragment listaBurbujas = new ListaBurbujasFragment();
			listaBurbujas.pestanas = pestanas;
			pestanas.addFragment(listaBurbujas);	    			
		}
	}
	
	/*
	 * crear una burbuja
	 */
	public void crearBurbuja() {
		// Creation is likewise ignored while no location is known.
		if (!NOGPS) {
			pestanas.crearBurbuja();
		}
	}
		
    private void setUpMapIfNeeded() {
    	// First tries the cached or newly looked-up map fragment.
    	if (mapa == null && getMapFragment() != null) {
    		if(mapFragment != null) mapa = mapFragment.getMap();
    		else mapa = getMapFragment().getMap();
            // Check if we were successful in obtaining the map.
            if (mapa != null) {
            	addCameraOption();
            }
        }
        
        // Falls back to looking up R.id.map in the parent fragment manager.
        if (mapa == null && getFragmentManager() != null &&
        	getFragmentManager().findFragmentById(R.id.map) != null) 
        {
     		mapa = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mapa != null) {
            	addCameraOption();
            }        	
        }
            
        if (mapa != null) {
    		// Listeners are set on every call that has a map, each replacing the previous one.
    		mapa.setOnInfoWindowClickListener(this);
    		mapa.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
    			
    			@Override
    			public void onMyLocationChange(android.location.Location pos) {

    		        double lat = pos.getLatitude();
    		        double lon = pos.getLongitude();

    		        // Each location fix updates MY_POINT and recentres the camera without changing
    		        // zoom.
    		        MY_POINT = new LatLng(lat, lon);
    		        
    		        CameraUpdate cam = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
    		        mapa.moveCamera(cam);
    			}
    		});
        }
    }
        
	private void addCameraOption() {
		if (mapa != null) {
			// Without a location the camera shows a fixed fallback point at zoom 6; otherwise
			// MY_POINT at zoom 17.
			if (NOGPS) {
				MY_POINT = new LatLng(40.3949592, -3.7461413);			
				mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(MY_POINT, 6));
				// The final animation targets the same point and zoom as the jump, so the view
				// ends at zoom 6 or 17.
				mapa.animateCamera(CameraUpdateFactory.zoomIn());									
				
				CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(MY_POINT).zoom(6) 
				.build(); 
			
				mapa.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
								
			} else {
				mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(MY_POINT, 17));
				mapa.animateCamera(CameraUpdateFactory.zoomIn());									
				
				
				CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(MY_POINT).zoom(17) 
				.build(); 
			
				mapa.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The user's own marker is not in bubbleMarker, so tapping its info window gives null and
		// does nothing.
		Burbuja b = bubbleMarker.get(marker);
		if (b != null && pestanas != null) {
			DetalleBurbujaFragment f = new DetalleBurbujaFragment();
			f.tipo = "detalleBurbuja";
			f.burbuja = b;
			f.pestanas = pestanas;
			pestanas.addFragment(f);
		}
	}
	
	public void buscaCoordenadas() {
    	// use LocationManager to get GPS/Network coordinates:
    	LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    	PendingIntent pIntent = null;
    	Intent intent = new Intent(getActivity(), ReceiverGPS.class);
    	final int flags = PendingIntent.FLAG_CANCEL_CURRENT;
    	// Request code 2 with FLAG_CANCEL_CURRENT replaces any earlier pending broadcast to
    	// ReceiverGPS that has the same request code.
    	pIntent = PendingIntent.getBroadcast(getActivity(), 2, intent, flags );
    	    	
    	// Asks for one GPS fix, delivered later to ReceiverGPS, while the last known fix is read
    	// right away below.
    	locManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, pIntent);
    	
    	String lat = "0";
		String lon = "0";
		    		 
    	Location loc = locManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
	    if (loc != null) {
	    	lat = String.valueOf(loc.getLatitude());  
	    	lon = String.valueOf(loc.getLongitude());	    		
	    }
	    // When GPS has no last fix, the network provider's last fix is tried instead.
	    if (lat.equalsIgnoreCase("0") && lon.equalsIgnoreCase("0")) {
	    	 Location locAux = locManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
		     if (locAux != null) {
		    	 lat = String.valueOf(locAux.getLatitude());  
		    	 lon = String.valueOf(locAux.getLongitude());	    		
		    }
	    }	    	    
    	
		// Even "0" values are stored, and actualizar treats them as no location.
		Global.currentUser.latitud = lat;
		Global.currentUser.longitud = lon;
		// Refreshes only when a real position was found.
		if (!lat.equalsIgnoreCase("0") && !lon.equalsIgnoreCase("0")) {
			actualizar();
		}
    }
    
    private MapFragment getMapFragment()
    {
    	String TAG = "mapa adapter";
	    Log.d(TAG, "sdk: " + Build.VERSION.SDK_INT);
	    Log.d(TAG, "release: " + Build.VERSION.RELEASE);
	
	    FragmentManager fm = null;
	
	    // Up to KitKat the map is looked up in the parent fragment manager, and on newer releases
	    // in the child fragment manager.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
	        Log.d(TAG, "using getFragmentManager");
	        fm = this.getFragmentManager();
	    } else {
	        Log.d(TAG, "using getChildFragmentManager");
	        fm = this.getChildFragmentManager();
	    }
	
	    // The lookup repeats only while no fragment has been found.
	    if (mapFragment == null) {
		    mapFragment = (MapFragment) fm.findFragmentById(R.id.map);
	    }
	    
	    return mapFragment;
    }
    
    /**
     * onButtonPressed forwards a Uri to this listener only when mListener is non-null.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
