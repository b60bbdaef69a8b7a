/*
 * Lets the signed-in user edit profile fields and photo, clear the image cache, open location
 * settings or log out. onCreateView fills the form from Global.currentUser and wires the buttons.
 * Tapping the photo starts a gallery pick with request code 1, whose result goes to a crop with
 * PIC_CROP, and onActivityResult scales the cropped bitmap into the photo view and sets
 * foto_modificada. guardar validates the phone and email, copies the fields into
 * Global.currentUser and starts GuardarTask, which sends the photo only when foto_modificada is
 * set. salir clears stored credentials and shared lists, starts LogoutTask and returns to
 * LoginActivity.
 */
package zenverio.apps.bubbling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.utilities.GPSTracker;
import zenverio.apps.bubbling.utilities.Preferencias;
import zenverio.apps.bubbling.webServices.DataManager;
import zenverio.apps.bubbling.webServices.DrawableManager;

import org.ksoap2.serialization.SoapObject;

public class ModificarUsuarioFragment extends Fragment{
    private OnFragmentInteractionListener mListener;
    /**
     * Request code for the crop result; the gallery pick uses the literal 1, and onActivityResult
     * tells the two apart by these codes.
     */
    static final int PIC_CROP = 2;
    /**
     * Host activity whose action bar and menu items this fragment adjusts; outside onResume each
     * use checks it for null, and inside onResume a failure is caught and logged.
     */
    TabPrincipalActivity pestanas =  null;
    ImageView imagenBoton;
    /**
     * Becomes true only after a cropped image has been scaled and shown, and GuardarTask sends the
     * photo view's drawable only when it is set.
     */
    boolean foto_modificada=false;
	/**
	 * Off-screen view that only receives the refetched photo after the cache is cleared, so the
	 * image can be stored again without being shown.
	 */
	ImageView imagenAuxiliar;
   
    /**
     * Both parameters are ignored, so this is the same as calling the constructor.
     */
    public static ModificarUsuarioFragment newInstance(String param1, String param2) {
        ModificarUsuarioFragment fragment = new ModificarUsuarioFragment();
        return fragment;
    }

    public ModificarUsuarioFragment() {
        // Required empty public constructor
    }

    /**
     * Each visit sets the title, back icon and up navigation, and hides the list, create, search,
     * map and info actions so only this screen's controls remain.
     */
    public void onResume(){
    	super.onResume();
    	try
    	{
	    	pestanas.actionBar.setTitle("Ajustes");
	        pestanas.actionBar.setIcon(R.drawable.icon_back);
	        pestanas.actionBar.setDisplayHomeAsUpEnabled(true);
	    	if(pestanas.itemActualizar!=null)
	    		pestanas.itemActualizar.setVisible(false);
	    	if(pestanas.itemCrear!=null)
	    		pestanas.itemCrear.setVisible(false);
	    	if(pestanas.itemListar!=null)
	    		pestanas.itemListar.setVisible(false);
	    	if(pestanas.itemInfo!=null)
	    		pestanas.itemInfo.setVisible(false);
	    	if(pestanas.itemBuscar!=null)
	    		pestanas.itemBuscar.setVisible(false);
	    	if(pestanas.searchView!=null)
	    		pestanas.searchView.setVisibility(View.INVISIBLE);
	    	if(pestanas.itemMapa!=null)
	    		pestanas.itemMapa.setVisible(false);
	    	
	    	// Hides the keyboard for this fragment's window; if the view is not yet available, the
	    	// exception goes to the catch below.
	    	InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	im.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    	}
    	catch(Exception ex)
    	{
    		// Any failure in the action bar setup is only logged, so resuming never stops on it.
    		String msg = ex.getMessage();
    		Log.d("ModificarFragment","hubo excepcion: "+msg);
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	View view;
    	
    	try
    	{
	        Log.i("ModificarFragment","onCreateView <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	        // The layout is inflated without a parent and returned as the whole fragment view.
	        view = inflater.inflate(R.layout.modificarusuario_fragment, null);
        
	        View buttonGuardar = view.findViewById(R.id.buttonGuardar);
	        buttonGuardar.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		guardar();
	        	}
	        });
	        
		    View buttonSalir= view.findViewById(R.id.buttonSalir);
		    buttonSalir.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
		    		salir();
			    }
	        });
	        
	        //Rellenamos los datos iniciales
	        EditText login = (EditText) view.findViewById(R.id.editTextNickModificar);
	        EditText nombre = (EditText)view.findViewById(R.id.editTextNombreModificar);
		    EditText email = (EditText)view.findViewById(R.id.editTextEmailModificar);
	        EditText telefono = (EditText)view.findViewById(R.id.editTextTelefonoModificar);
	        
	        // The form starts from the values held in Global.currentUser, which guardar overwrites
	        // before saving.
	        login.setText(Global.currentUser.login);
	        nombre.setText(Global.currentUser.nombre);
	        email.setText(Global.currentUser.email);
	        telefono.setText(Global.currentUser.telefono);
	
	        
	        //Imagen y poder cambiarla 	        
	        imagenBoton = (ImageView) view.findViewById(R.id.imageButtonUsuario);        
	
			// The photo URL is the server data path plus the stored file name; GuardarTask and the
			// cache button build it the same way.
			String url ="http://app.host.example/servicios/datos/" + Global.currentUser.foto;
			// An empty photo name leaves whatever image the layout defines.
			if(!Global.currentUser.foto.equalsIgnoreCase(""))
			{
			    // The two default photo names are shown with a bundled drawable instead of being
			    // downloaded.
			    if(Global.currentUser.foto.equalsIgnoreCase("no_img_usr.jpg") ||
					Global.currentUser.foto.equalsIgnoreCase("user_default.jpg"))
				{
				 	imagenBoton.setImageResource(R.drawable.no_img_usr_modif);
				}
				else {
					// The cached entry for this URL is removed before fetching, so the view is
					// filled by a fresh load rather than by that entry.
					Global.drawableManager.deleteCacheUrl(url);
				 	Global.drawableManager.fetchDrawableOnThread(url, imagenBoton);			 	
				}
			}
			
			imagenBoton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					eligeFoto();
			    }
	        });
			
			
			// Opens the system location settings; no result comes back to this fragment.
			Button gpsB =   (Button ) view.findViewById(R.id.buttonGPS);
			gpsB.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			    }
			});

			Button btnCache =   (Button ) view.findViewById(R.id.buttonCache);
			btnCache.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String message = getResources().getString(R.string.borrando_cache);
			        Toast toast = Toast.makeText(getActivity(),message, Toast.LENGTH_SHORT);
			        toast.show();			        
					// The whole drawable cache is emptied, then only the current user's photo is
					// fetched again.
					Global.drawableManager.deleteCache();			    	
					imagenAuxiliar = new ImageView(getActivity()); //imagen auxiliar para ir guardando las imagenes en cache
					String url ="http://app.host.example/servicios/datos/" + Global.currentUser.foto;
					Global.drawableManager.fetchDrawableOnThread(url, imagenAuxiliar);
			    }
			});
			
			// Hides the map buttons and sets the title only when a host has been set.
			if(pestanas!=null)
			{
				pestanas.escondeBotonesMapa();
				pestanas.setTitle("Modificar datos de usuario");
			}
			
    	}
    	catch(Exception ex)
    	{
    		// Any failure while building the view makes the fragment return no view at all.
    		view = null;
    	}
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//user is returning from picking an image
		if(requestCode == 1 && data != null){
		    //get the Uri for the selected image
		    Uri selectedImage = data.getData();
		    // A picked image is never shown directly; it always passes through performCrop first.
		    performCrop(selectedImage);
		}
		// The crop returns its bitmap in the "data" extra because performCrop asks for
		// return-data.
		if(requestCode == PIC_CROP && data!=null && data.getExtras()!=null){
		    //get the returned data
		    Bundle extras = data.getExtras();
		    //get the cropped bitmap
		    Bitmap selectedBitmap = extras.getParcelable("data");
		    
		    try
		    {
			    //rota la imagen si es necesario
			    selectedBitmap = DrawableManager.rotateImageIfRequired(this.getActivity(), selectedBitmap, null);
			    
				// The bitmap is scaled to 256 by 256 whatever its size; for example, 512x384 gives
				// scales 0.5 and about 0.667, and both map to 256.
				int width = selectedBitmap.getWidth();
				int height = selectedBitmap.getHeight();
				double newWidth = 256;
				double newHeight = 256;
				double escalaAncho = newWidth/width;
				double escalaAlto = newHeight/height;
				
	
				// The scale factors are cast to float because Matrix.postScale takes floats.
				float scaleWidth = ((float) escalaAncho);
				float scaleHeight = ((float) escalaAlto);
	
				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(scaleWidth, scaleHeight);
				// recreate the new Bitmap
				Bitmap nuevaImagen = Bitmap.createBitmap(selectedBitmap, 0, 0, width, height, matrix,false);
	
			    
			    // The view is looked up again from the current fragment view instead of using the
			    // imagenBoton field.
			    ImageView boton = (ImageView )	getView().findViewById(R.id.imageButtonUsuario);		
			    boton.setImageBitmap(nuevaImagen);
			    // Set only after the bitmap is shown, so a failed load leaves the previous photo
			    // and flag unchanged.
			    foto_modificada = true;
		    }
		    catch(Exception ex)
		    {
		    	// A failed rotation or scaling only shows a toast and does not set
		    	// foto_modificada.
		    	Toast.makeText(getActivity(), "No se ha podido cargar la imagen", Toast.LENGTH_SHORT).show();
		    }
		    
		}
    }
    
    
    /**
     * Validates the form, writes it into Global.currentUser, and then starts GuardarTask to send
     * it.
     */
    public void guardar()//llama a la webService
    {	    	
    	Boolean error = false;
    	String errorMsg="";
    	View view = getView();
		EditText login = (EditText) view.findViewById(R.id.editTextNickModificar);
	    EditText nombre = (EditText)view.findViewById(R.id.editTextNombreModificar);
	    EditText email = (EditText)view.findViewById(R.id.editTextEmailModificar);
	    EditText telefono = (EditText)view.findViewById(R.id.editTextTelefonoModificar);
	    
	    // An empty phone is accepted; otherwise the length must be 9 to 12, so "12345678" (8) is
	    // too short and 13 digits are too long.
	    if(telefono.length()!=0)
	    {
		    if(telefono.length()<9)
		    {
		    	error = true;
		    	errorMsg += getResources().getString(R.string.telefono_corto)+"\n";
		    	telefono.setError(getResources().getString(R.string.telefono_corto));
		    }
		    else if(telefono.length()>12)
		    {
		    	error = true;
		    	errorMsg += getResources().getString(R.string.telefono_largo)+"\n";
		    	telefono.setError(getResources().getString(R.string.telefono_largo));
		    }	    	
	    }
	    
	    // Phone errors are shown first, and the email is checked only once the phone passes.
	    if(error)
	    {
	    	// The OK button has an empty handler, so it only dismisses the dialog.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setMessage(errorMsg).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
			    }
	        });

	    	AlertDialog dialog = builder.create();
	    	dialog.show();
	    }
	    else if(!Global.validateEmail(email.getText().toString().trim()))
	    {
	    	//email invalido
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	// An invalid trimmed email blocks saving with its own dialog, and no fields are
	    	// changed.
	    	builder.setMessage(getResources().getString(R.string.email_invalido))
	    	.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    }
	        });

	    	AlertDialog dialog = builder.create();
	    	dialog.show();	    	
	    }
	    else
	    {
	    			
			// The login is stored as typed, while the other fields are trimmed.
			Global.currentUser.login = login.getText().toString();	    
		    Global.currentUser.nombre = nombre.getText().toString().trim();
		    Global.currentUser.email = email.getText().toString().trim();
		    Global.currentUser.telefono = telefono.getText().toString().trim();
	    
		    // The trimmed email is written back so the field shows what was stored.
		    email.setText(Global.currentUser.email);
		    // The fields are already in Global.currentUser when the task starts, so doInBackground
		    // runs with them in place.
		    GuardarTask guardarTask = new GuardarTask();
		    guardarTask.execute((Void) null);
		    
	    }
	  
    }
    
    /**
     * Sends a logout for the current user's identifier in the background and keeps the parsed
     * reply.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

    	String valor;
    	
    	@Override
        protected Boolean doInBackground(Void... params) {
    		
    		DataManager ws = new DataManager();
    		    		
    		// The identifier is read when the task runs, after salir has cleared the other global
    		// lists.
    		SoapObject obj = ws.logoutUsuario(Global.currentUser.identificador);
			
    		if(obj!=null)
			{
				//tenemos que parsear
				valor = Global.parseValor(obj);
    		}	        
	            	        
            // Returns true whether or not a reply came back; the outcome is carried only in valor.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	
        	// A reply of "1" is checked here, but no further action follows in either case.
        	if(valor!=null)
        	{
        		if(valor.equalsIgnoreCase("1"))
        		{
        			//correcto
        		}
        	}
        }

        @Override
        protected void onCancelled() {
        }
    }
    
    
    /**
     * Sends the profile and the optional new photo, then refreshes the photo or reports an error
     * on the UI thread.
     */
    public class GuardarTask extends AsyncTask<Void, Void, Boolean> {

    	String valor;
    	
    	@Override
        protected Boolean doInBackground(Void... params) {
    		
    		DataManager ws = new DataManager();
    		
    		Drawable imagen = null;
			// Without a new photo the drawable stays null, so only a changed photo is passed to
			// modificarUsuario.
			if(foto_modificada)
			{
				imagen = imagenBoton.getDrawable();
			}
			// A null reply leaves valor null, which onPostExecute treats as a failure.
			SoapObject obj = ws.modificarUsuario(imagen);
			
    		if(obj!=null)
			{
				//tenemos que parsear
				valor = Global.parseValor(obj);
    		}
	            	        
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	
        	// The photo URL is built from the stored file name as it stands after the save, and
        	// its cache entry is dropped in every outcome.
        	String url =  "http://app.host.example/servicios/datos/" + Global.currentUser.foto;
        	Global.drawableManager.deleteCacheUrl(url);
        	
        	// Only a reply of exactly "1", ignoring case, counts as success.
        	if(valor!=null && valor.equalsIgnoreCase("1"))
        	{
        		//correcto
        		if(Global.currentUser.foto != null && !Global.currentUser.foto.equalsIgnoreCase("") && pestanas != null)
				{
        			Global.drawableManager.deleteCacheUrl(url);
				 	Global.drawableManager.fetchDrawableOnThread(url, pestanas.imagenUsuario);
				}
        		
        		// On success the fragment is popped off the host.
        		if(pestanas!=null)
    			{
    	        	//restore actionbar
    				pestanas.popFragment();    	
    			}
        		
        	}
        	else
        	{
        		// Uses the host as the dialog context when it exists and falls back to the
        		// fragment's activity otherwise.
        		AlertDialog.Builder builder = new AlertDialog.Builder(pestanas != null ? pestanas : getActivity());
        		builder.setMessage("Error al guardar los datos").setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        			}
        		});

        		AlertDialog dialog = builder.create();
        		dialog.show();
        	}
        }

        @Override
        protected void onCancelled() {
        }
    }
    
    
    public void eligeFoto()
    {
    	
        // Opens the gallery with request code 1, which onActivityResult passes on to performCrop.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
    }
    
    public void salir()
    {
    	// Stored login id and password are replaced with empty strings, so the next launch has no
    	// saved credentials.
    	Preferencias.setUserLoginId(getActivity(),"");
    	Preferencias.setPassword(getActivity(),"");
    	if(Global.usuarios!=null)
    		Global.usuarios.clear();
    	
    	if(pestanas!=null)
    	{
    		pestanas.reseteaListadoChats();
    	}
    	
    	// The selected bubble and the chat and user lists are cleared, so the next session starts
    	// with empty shared state.
    	if(Global.currentBurbuja!=null)
    	     Global.currentBurbuja=null;
    	if(Global.chats!=null)
    		Global.chats.clear();
    	
    	// Logout is started before the activities finish, and the background task runs on its own
    	// after that.
    	LogoutTask logoutTask = new LogoutTask();
    	logoutTask.execute();
    	
    	// Opens the login screen, then closes both the host and this activity so back navigation
    	// cannot return here.
    	Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);

		if(pestanas!=null)
			pestanas.finish();
    	getActivity().finish();
    }
    

    /**
     * Callback contract for the host; mListener is only ever cleared in this class.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    /**
     * Copies the GPS position into Global.currentUser as strings and returns true only when a
     * location can be read.
     */
    public boolean compruebaLocalizacion()
    {
    	boolean obtenido = false;
    	
    	// A new tracker is built on every call.
    	GPSTracker gps = new GPSTracker(getActivity());
    	
	   	// check if GPS enabled		
        if(gps.canGetLocation()){
             
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();
             
            // Coordinates are written as the default decimal text of the double values.
            Global.currentUser.latitud = String.valueOf(latitude);
            Global.currentUser.longitud = String.valueOf(longitude);
 
            obtenido = true;
        }
		
		// Returns false with the user's coordinates left unchanged when location is not available.
		return obtenido;
    }
    
    /**
     * this is where you call the cropping mechanism from
     * 
     * @param picUri
     */
    private void performCrop(Uri picUri){
        //take care of exceptions
        try 
        {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            // Asks for a 1:1 crop, which matches the square 256 by 256 output.
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            // Same 256 size that onActivityResult scales to, so a crop that honours it is scaled
            // by 1.0.
            cropIntent.putExtra("outputY", 256);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, PIC_CROP);
        }
        //respond to users whose devices do not support the crop action
        catch(ActivityNotFoundException anfe){
            //display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            // Shown when no activity handles the crop intent, and in that case the picked image is
            // dropped.
            Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
