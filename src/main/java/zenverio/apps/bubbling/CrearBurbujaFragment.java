/*
 * Lets the user create a bubble: a named circle with a radius and an optional photo, placed on a
 * map near the user's own position and sent to a web service. onCreateView builds the form once
 * and reads the user's coordinates from Global.currentUser. Moving the seek bar or dragging the
 * bubble marker goes through compruebaPosicion and then dibujaBurbuja, which redraws the whole
 * map. crearBurbuja checks the name and starts CrearBurbujaTask, which calls
 * DataManager.crearBurbuja off the UI thread. Picking a photo takes two activity results, pick
 * then crop, and editandoFoto stops onResume from clearing the form between them.
 */
package zenverio.apps.bubbling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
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

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.webServices.DataManager;
import zenverio.apps.bubbling.webServices.DrawableManager;

import org.ksoap2.serialization.SoapObject;

public class CrearBurbujaFragment extends Fragment implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener {

	private OnFragmentInteractionListener mListener;
	ImageButton imagenBurbuja;
	EditText nombreBurbuja;
	SeekBar seekBarRadio;
	/**
	 * Set to true when the picker or the crop screen is launched, and back to false by
	 * onCreateView; while it is true, onResume leaves the name, radius and chosen photo as they
	 * are.
	 */
	boolean editandoFoto = false;

	/**
	 * Both parameters are ignored and no arguments are stored; all state is built in onCreateView.
	 */
	public static CrearBurbujaFragment newInstance(String param1, String param2) {
		CrearBurbujaFragment fragment = new CrearBurbujaFragment();
		return fragment;
	}

	// google maps
	GoogleMap mapa;
	/**
	 * Starting camera centre for addCameraOption; compruebaPosicion and dibujaBurbuja replace it
	 * with the user's current position.
	 */
	LatLng MY_POINT = new LatLng(43, -5);
	/**
	 * Centre of the bubble that is sent to the service; compruebaPosicion sets it either to a
	 * point inside the radius or back to the user's own position.
	 */
	float latitud = 0;
	float longitud = 0;
	/**
	 * Radius in metres, used both as the distance limit in compruebaPosicion and as the circle
	 * radius; actualizaRadio keeps it between 100 and 500.
	 */
	float radio = 100;
	TabPrincipalActivity pestanas = null;
	View vista = null;
	/**
	 * Prevents a second submission while a CrearBurbujaTask is still running.
	 */
	boolean creando = false;
	/**
	 * Becomes true only after a cropped image has been scaled and shown, and resetCampos clears
	 * it; doInBackground sends a photo only when it is true.
	 */
	boolean foto_elegida = false;

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			// pestanas is not assigned in this class, so the activity has to set it before the
			// fragment resumes; any exception here, including a null pestanas, is only logged.
			pestanas.actionBar.setTitle("Crear Burbuja");
			pestanas.actionBar.setIcon(R.drawable.icon_back);
			pestanas.actionBar.setDisplayHomeAsUpEnabled(true);
			if(pestanas.itemActualizar != null)
			{
				pestanas.itemActualizar.setVisible( false );
			}
			if(pestanas.itemCrear != null)
			{
				pestanas.itemCrear.setVisible( false );
			}
			if(pestanas.itemListar != null)
			{
				pestanas.itemListar.setVisible( false );
			}
			if(pestanas.itemInfo != null)
			{
				pestanas.itemInfo.setVisible( false);
			}
			if(pestanas.itemBuscar != null)
			{
				pestanas.itemBuscar.setVisible( false);
			}
			if(pestanas.searchView != null)
			{
				pestanas.searchView.setVisibility( View.INVISIBLE);
			}
			if(pestanas.itemMapa != null)
			{
				pestanas.itemMapa.setVisible( false );
			}
			// The form is cleared on an ordinary resume but not when returning from the picker or
			// the crop screen.
			if(!editandoFoto) resetCampos();
		}
		catch(Exception e)
		{
			String msg = e.getMessage();
			Log.d("CrearBurbujaFragment", "hubo excepcion: "+msg);
		}			
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		editandoFoto= false;
		
		// The view is inflated only on the first call and then reused, so listeners and widget
		// fields are attached to the same view again, and the fields are reset each time.
		if(vista==null)
		{
			vista = inflater.inflate(R.layout.fragment_crear_burbuja,container, false);
		}

		vista.findViewById(R.id.buttonCrearBurbuja).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				crearBurbuja();				
			}
		});
		
		imagenBurbuja = (ImageButton)vista.findViewById(R.id.imageButtonBurbuja);
		nombreBurbuja = (EditText)vista.findViewById(R.id.editTextNombreBurbuja);
		seekBarRadio = (SeekBar)vista.findViewById(R.id.seekBarRadio);

		imagenBurbuja.setImageResource(R.drawable.nofoto_us);
		nombreBurbuja.setText("");
		seekBarRadio.setProgress(0);
		
		imagenBurbuja.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				eligeFoto();
			}
		});
		
		// A maximum of 400 plus the offset of 100 in actualizaRadio gives radii from 100 to 500
		// metres.
		seekBarRadio.setMax(400);
		seekBarRadio.setProgress(0);
		seekBarRadio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// The radius is recomputed only when the finger lifts, so the map is redrawn once per
			// gesture rather than on every progress step.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				actualizaRadio();
			}
			
		});
		
		//google maps
		bubbleMarker = new HashMap<Marker,Burbuja>();
		//posicion inicial por defecto es la posicion del usuario
		latitud = Double.valueOf(Global.currentUser.latitud.replace(',', '.')).floatValue();
		// Coordinates are stored as text, and a decimal comma becomes a point, so "43,5" parses as
		// 43.5 before it is narrowed to float.
		longitud = Double.valueOf(Global.currentUser.longitud.replace(',', '.')).floatValue();
		// actualizaRadio overwrites this zero straight away: with progress 0 it sets 100, and
		// since the centre is the user's own position (distance 0), the centre is kept.
		radio = 0;
		// The map has to be obtained before actualizaRadio; if mapa is still null, dibujaBurbuja
		// draws nothing.
		setUpMapIfNeeded();	
		actualizaRadio();
		return vista;
	}
	
	/**
	 * Progress 250 gives radius 350. The current centre is checked again against the new radius,
	 * so shrinking the radius below the centre's distance from the user puts the bubble back on
	 * the user.
	 */
	public void actualizaRadio()
	{
		int valor = seekBarRadio.getProgress();
		valor += 100;
		radio = valor;
		LatLng posicion = new LatLng(latitud,longitud);
		compruebaPosicion(posicion);
		dibujaBurbuja();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the map reference makes setUpMapIfNeeded fetch the map again the next time the
		// view is created.
		mListener = null;
		if(mapa != null)
		mapa.clear();
		mapa = null;
	}
	
	AlertDialog dialog;
	
	public void crearBurbuja()
	{
		// Checks run in this order: connectivity, then an in-flight task, then an empty name, then
		// its length, then membership in an existing bubble.
		if(!Global.isNetworkConnected(pestanas))
		{
			Global.muestraNoConexion(pestanas,true);
		}
		else if(!creando)
		{
			String nombre = nombreBurbuja.getText().toString();
			
			// Only an empty name is caught here; a name of spaces passes to the length check,
			// where for example "ab" (2) or a 31-character name is rejected.
			if(nombre.equalsIgnoreCase("")){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getResources().getString(R.string.error_nombre_vacio))
				       .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				               
				           }
				       });
				dialog = builder.create();
				dialog.show();				
			}
			else if(nombre.length() < 3 || nombre.length() > 30){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Nombre entre 3 y 30 caracteres")
				       .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				               
				           }
				       });
				dialog = builder.create();
				dialog.show();				
			}
			else 
			{
				// The cached bubble list is scanned; if the user is inside several, the name shown
				// is the last one found. Creation then waits for the "Crear" button.
				Boolean estaEnBurbuja = false;
				// This local variable hides the EditText field of the same name until the end of
				// the block.
				String nombreBurbuja = "";
				if(Global.burbujas != null && Global.burbujas.lista != null)
				for(int i = 0; i < Global.burbujas.lista.size(); i++)
				{
					Burbuja bur = Global.burbujas.lista.get(i);
					if(bur.usuarioEnBurbuja != null && bur.usuarioEnBurbuja)
					{
						estaEnBurbuja = true;
						nombreBurbuja = bur.nombre;
					}
				}
				if(estaEnBurbuja)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Ya estas en una burbuja: " +
							nombreBurbuja)
					       .setPositiveButton("Crear", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   pestanas.lanzaDialog();
									CrearBurbujaTask guardarTask = new CrearBurbujaTask();
									guardarTask.execute((Void) null);
					           }
					       })
					       .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					               
					           }
					       });
					dialog = builder.create();
					dialog.show();
				}
				else
				{
					// The progress dialog opened here is closed in onPostExecute or onCancelled.
					pestanas.lanzaDialog();
					CrearBurbujaTask guardarTask = new CrearBurbujaTask();
					guardarTask.execute((Void) null);
				}
			}
		}
	}
	
	public class CrearBurbujaTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute() {
			// creando stops crearBurbuja from starting a second task. It is set on the UI thread
			// as the task starts, and onPostExecute and onCancelled reset it.
			creando = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread but reads the image button's drawable and the name field's
			// text directly.
			DataManager ws = new DataManager();
			Bitmap bitmap = null;
			try
			{				
				if(foto_elegida)
				{
					if(imagenBurbuja != null)
					bitmap = ((BitmapDrawable) imagenBurbuja.getDrawable()).getBitmap();
					else
					{
						bitmap = ((BitmapDrawable)imagenBurbuja.getBackground()).getBitmap();
					}
				}
			}
			catch(Exception ex)
			{
				// If reading the drawable fails, a default image is loaded, but it is still
				// encoded only when foto_elegida is true.
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nofoto);
			}
			// Stays null when no photo was chosen, so the service receives no image.
			String cod64 = null;
			if(bitmap != null && foto_elegida)
				cod64 = codificaImagen(bitmap);
			// Float fields become text through concatenation, for example radius 350 is sent as
			// "350.0".
			SoapObject obj = ws.crearBurbuja(Global.currentUser.identificador, 
					latitud+"", longitud+"", radio+"", nombreBurbuja.getEditableText().toString(), cod64);
			// Any non-null SOAP response counts as success; its content is not inspected.
			if(obj == null)
				return false;
			else
				return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			creando = false;
			pestanas.cierraDialog();
			if(success)
			{
				// On success the keyboard is hidden and the fragment popped. On failure the dialog
				// closes and the filled form remains.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				pestanas.popFragment();
			}
		}

		@Override
		protected void onCancelled() {
			creando = false;
			pestanas.cierraDialog();
		}
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	
	public void dibujaBurbuja()
	{
		// Everything is cleared and redrawn on each call: the user marker, the draggable bubble
		// marker, the circle, and then the camera centred on the user rather than on the bubble.
		if(mapa != null)
		{
			mapa.clear();
			float latU = Double.valueOf(Global.currentUser.latitud.replace(',', '.')).floatValue();
			float lonU = Double.valueOf(Global.currentUser.longitud.replace(',', '.')).floatValue();
			MY_POINT = new LatLng(latU,lonU);
			LatLng posicion = new LatLng(latitud,longitud);

	        Bitmap bmp = null;
	        try
	        {
	        	if(pestanas.imagenUsuario!= null)
	        		bmp = ((BitmapDrawable)pestanas.imagenUsuario.getDrawable()).getBitmap();
	        }
	        catch(Exception ex){}
	        BitmapDescriptor icon;
	        if(bmp != null)
	        {
	        	final DisplayMetrics metrics = getResources().getDisplayMetrics();
		        final int MARKER_DP_SIZE = 30;
		        // The user's photo is scaled to a 30 dp square, for example 60×60 pixels at
		        // density 2.0; without a photo a bundled resource is used.
		        final int MARKER_PIXEL_SIZE = (int)(metrics.density * MARKER_DP_SIZE);
	        	icon = BitmapDescriptorFactory.fromBitmap(
	        			Global.drawableManager.getResizedBitmap(bmp, MARKER_PIXEL_SIZE, MARKER_PIXEL_SIZE));
	        }
	        else
	        	icon = BitmapDescriptorFactory.fromResource(R.drawable.back);
			// Only the bubble marker below is draggable, so drag callbacks come from it.
			mapa.addMarker(new MarkerOptions().position(MY_POINT).title(Global.currentUser.login).icon(icon));
			//añade la burbuja donde el usuario hizo dragg
			mapa.addMarker(new MarkerOptions().position(posicion).title("Burbuja").draggable(true)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.iconmap)));
			
			//dibuja el circulo de la burbuja
			CircleOptions opcionesCirculo =
	          new CircleOptions().center(new LatLng(latitud,longitud)).radius(radio);
	      	Circle circulo = mapa.addCircle(opcionesCirculo);
  	        int color = getResources().getColor(R.color.color_azul_burbuja);
  	        circulo.setFillColor(color);
  	        int colorStroke = getResources().getColor(R.color.color_azul);
  	        circulo.setStrokeColor(colorStroke);
  	        circulo.setStrokeWidth(2);
			
			CameraUpdate cam = CameraUpdateFactory.newLatLng(MY_POINT);
		    mapa.moveCamera(cam);
		}
	}
	
	/**
	 * Runs only once the view exists, because the widget fields are assigned with it.
	 * setProgress(0) does not call onStopTrackingTouch, so radio is not recomputed here.
	 */
	public void resetCampos()
	{
		if(vista != null)
		{
			imagenBurbuja.setImageResource(R.drawable.nofoto_us);
			nombreBurbuja.setText("");
			seekBarRadio.setProgress(0);
			foto_elegida = false;
		}
	}

	HashMap<Marker,Burbuja> bubbleMarker;
	
	/**
	 * getMapFragment is tried first and then the plain fragment manager. Each time a map is found,
	 * the camera and the drag listener are set. If getMap returns null, mapa stays null and
	 * drawing is skipped.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if(mapa == null)
		{
	        if(getMapFragment() != null)
	        {
	        	mapa = getMapFragment().getMap();
	        	if (mapa != null) {
	        		addCameraOption();
		    		mapa.setOnMarkerDragListener(this);
				}
	        }
		}
		if(mapa == null && getFragmentManager() != null &&
				getFragmentManager().findFragmentById(R.id.mapBurbuja) != null){
			mapa = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapBurbuja))
            .getMap();        	
			if (mapa != null) {
				addCameraOption();
	    		mapa.setOnMarkerDragListener(this);
			}
		}
	}
	
	private void addCameraOption()
	{
		if(mapa != null)
		{
			// The camera jumps to MY_POINT at zoom 15 and then animates a zoom in; the last
			// animation leaves it centred on MY_POINT at zoom 15 again.
			mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(MY_POINT, 15f));
			mapa.animateCamera(CameraUpdateFactory.zoomIn());

			// vuelve a centrar en el usuario con zoom 15
			CameraPosition cameraPosition = new CameraPosition.Builder().target(MY_POINT).zoom(15f).build();
			mapa.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	
	/**
	 * Distances are in metres and the limit is inclusive. With radius 100, a point 80 m from the
	 * user is kept; one 150 m away is replaced by the user's own coordinates.
	 */
	public void compruebaPosicion(LatLng posicion)
	{
		//compruebo que el punto donde hago el drop no esta fuera del circulo del usuario
  		//si la haces fuera, pones la burbuja arriba del usuario
  		float latU = Double.valueOf(Global.currentUser.latitud.replace(',', '.')).floatValue();
		float lonU = Double.valueOf(Global.currentUser.longitud.replace(',', '.')).floatValue();
		MY_POINT = new LatLng(latU,lonU);
  		float[] results = new float[1];
  		Location.distanceBetween(latU, lonU, posicion.latitude,posicion.longitude, results);
	    if(radio >= results[0])
	    {
	    	latitud = (float)posicion.latitude;
	    	longitud = (float)posicion.longitude;
	    }
	    else
	    {
	    	latitud = latU;
	    	longitud = lonU;
	    }
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Dragging is not constrained while in progress; the position is checked only on release,
		// and the redraw puts the marker at the accepted centre.
		Log.d("soltando drag",marker.getPosition().toString());
		compruebaPosicion(marker.getPosition());
		dibujaBurbuja();
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		Log.d("empezando drag",marker.getPosition().toString());
	}
	
	// fin google maps	
	// imagenes	
	
	
    final static int PIC_CROP = 2;
    
    /**
     * Request code 1 marks the picker; its result reaches onActivityResult, which passes the
     * chosen Uri to performCrop.
     */
    public void eligeFoto(){
        // we will handle the returned data in onActivityResult
    	editandoFoto = true;
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(intent, 1);
    }

    /**
     * Handle the action to perform when the activity returns (after choosing or cropping a picture)
     * @param   requestCode the code defined in this class when launching it (the type of request)
     * @param   resultCode the request status
     * @param   data the intent to read data from
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the picker and PIC_CROP is the crop. When the user cancels, data (or the
        // crop's extras) is null and nothing changes.
        if (requestCode == 1) {
            //user is returning from picking an image
            if (data != null){
               // get the Uri for the selected image
            	Uri selectedImage = data.getData();
            	//carry out the crop operation
        		performCrop(selectedImage);
            }
        }
        if (requestCode == PIC_CROP) {

        	if(data != null && data.getExtras() != null)
        	{
            //get the returned data
            Bitmap selectedBitmap = data.getExtras().getParcelable("data");
            try{
            	//rota la imagen si hace falta
            	selectedBitmap = DrawableManager.rotateImageIfRequired(getActivity(), selectedBitmap, null);

            	// Each side is scaled independently to exactly 200 pixels, so a 256×256 crop is
            	// scaled by 0.78125 both ways, and a non-square bitmap is stretched.
            	int width = selectedBitmap.getWidth();
             	int height = selectedBitmap.getHeight();
             	float scaleWidth = ((float) 200) / width;
             	float scaleHeight = ((float) 200) / height;
             	Matrix matrix = new Matrix();
             	matrix.postScale(scaleWidth, scaleHeight);
             	Bitmap bm = Bitmap.createBitmap(selectedBitmap, 0, 0, width,height, matrix, false); 
            
            // The button is found again through getView; it is the same view as imagenBurbuja
            // because vista is reused.
            ImageButton boton = (ImageButton) getView().findViewById(R.id.imageButtonBurbuja);
            boton.setImageBitmap(bm);
            // Reached only when rotation and scaling succeed; an exception is logged and leaves
            // the previous photo and flag unchanged.
            foto_elegida = true;
            } catch(Exception ex){
               Log.d("CrearBurbuja", ex.toString());
            }
        	}
        }

    }
    
    
    /**
     * The bitmap is compressed as JPEG at quality 100, and Base64.DEFAULT wraps the text into
     * lines.
     */
    public String codificaImagen(Bitmap bm)
    {

    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
    	byte[] byteArrayImage = baos.toByteArray();

    	return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }
    
    /**
     * Perform the crop action on specified image
     * @param   picUri the image to crop
     */
    private void performCrop(Uri picUri){
        // A square 256×256 crop is requested and returned inline in the "data" extra, which
        // onActivityResult reads under PIC_CROP. If no activity handles the action, a toast is
        // shown and the current photo stays.
        try {
        	editandoFoto = true;
            //call the standard crop action intent 
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri of image
            cropIntent.setDataAndType(picUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, PIC_CROP);
        }
        //respond to users whose devices do not support the crop action
        catch(ActivityNotFoundException anfe){
           String errorMessage = "Whoops - your device doesn't support the crop action!";
           Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
           toast.show();
        }
    }
    //fin sacar imagenes
	
	@SuppressLint("NewApi")
	private MapFragment getMapFragment() {
		String TAG = "mapa adapter";
		  Log.d(TAG, "sdk: " + Build.VERSION.SDK_INT);
		  Log.d(TAG, "release: " + Build.VERSION.RELEASE);
		  FragmentManager fm = null;
		  // Up to KitKat the map fragment is looked up in the activity's fragment manager, on
		  // later versions in this fragment's child manager; the result is null when no fragment
		  // with that id is found.
		  if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				  Log.d(TAG, "using getFragmentManager");
				  fm = getFragmentManager();

		  } else {
				  Log.d(TAG, "using getChildFragmentManager");
				  fm = getChildFragmentManager();
		  }
		  return (MapFragment) fm.findFragmentById(R.id.mapBurbuja);
	}
}
