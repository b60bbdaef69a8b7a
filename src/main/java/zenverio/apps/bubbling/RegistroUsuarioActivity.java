/*
 * Handles registration of a new user. The activity locks the screen to portrait and hosts a
 * fragment that holds the form. Both the up button and the back key lead to the login screen. The
 * fragment checks the fields once the user accepts a privacy notice. It lets the user pick a
 * gallery image, crop it with an external crop activity and shrink it onto a button. An AsyncTask
 * then sends the data to a web service. A positive numeric reply stores the credentials and
 * returns to login; any other reply shows an error dialog. aceptar() fills the shared fields that
 * the task reads later, so it must run before the task starts.
 */
package zenverio.apps.bubbling;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.utilities.Preferencias;
import zenverio.apps.bubbling.webServices.DataManager;
import zenverio.apps.bubbling.webServices.DrawableManager;

import org.ksoap2.serialization.SoapObject;

public class RegistroUsuarioActivity extends Activity {
	
	/**
	 * Request code for the crop result, kept apart from the gallery pick, which uses the literal
	 * 1.
	 */
	final static int PIC_CROP = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//bloqueo la orientación portrait
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_registro_usuario);
		// When the activity is recreated, the FragmentManager restores the fragment from saved
		// state, so adding it again would stack a second form.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
		ActionBar bar = getActionBar();
		bar.setIcon(R.drawable.icon_back);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle("Registro");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registro_usuario, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigateUp() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
		return false;
	}

	@Override
	public void onBackPressed() {
		// The back key takes the same path as the up button, so both leave through LoginActivity.
		onNavigateUp();
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		// datos
		String login, password, nombre_completo, email, telefono;
		/**
		 * Device fields are filled in aceptar() and sent together with the user data in the
		 * registration call.
		 */
		String identificador_dispositivo, key_dispositivo, tipo_dispositivo;
		String foto;
		ImageButton imagenBoton;
		/**
		 * Becomes true only after a cropped image is scaled and shown on the button, so the task
		 * sends the button's image only in that case.
		 */
		boolean foto_seleccionada = false;
		

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_registro_usuario, container, false);
			
			Button bCancelar = (Button)rootView.findViewById(R.id.buttonCancelar);
			if(bCancelar!=null)
				bCancelar.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View arg0) {
						cancelar();
					}
				});
			
			Button bAceptar = (Button)rootView.findViewById(R.id.buttonAceptar);
			if(bAceptar!=null)
				bAceptar.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						//mostramos alerta política de privacidad
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			 
						// Setting Dialog Title
						alertDialog.setTitle("¡Aviso!");
			 
						// Setting Dialog Message
						alertDialog.setMessage("Al registrarte aceptas nuestra política de privacidad");
						
			            alertDialog.setPositiveButton("Acepto", new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog,int which) {
			            		// Validation and sending run only after the privacy notice is
			            		// accepted; "Cancelar" just closes the dialog.
			            		aceptar();
			            	}
			            });
			            alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {
			            		dialog.cancel();
			            	}
			            });	
			            alertDialog.show();
					}
				});
			
			imagenBoton = (ImageButton)rootView.findViewById(R.id.imageButtonActualizar);
			imagenBoton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					eligeFoto();
				}
			});
			return rootView;
		}

		public void cancelar() {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
		}

		/**
		 * Runs every check instead of stopping at the first failure, so each bad field gets its
		 * own setError marker. For example, login "ab" with password "123" flags both fields, and
		 * the task does not start.
		 */
		public void aceptar() {
			Boolean error = false;
			String errorMsg = "";
			
			View v = getView();
			EditText nickET = (EditText)v.findViewById(R.id.editTextNick);
			EditText passwordET = (EditText)v.findViewById(R.id.editTextPassword);
			EditText confirmPassword = (EditText)v.findViewById(R.id.editTextConfirmarPassword);
			EditText emailET = (EditText)v.findViewById(R.id.editTextEmail);
			EditText telefonoET = (EditText)v.findViewById(R.id.editTextTelefono);
			EditText nombreET = (EditText)v.findViewById(R.id.editTextNombre);
			
			login = nickET.getText().toString().trim();
			nombre_completo = nombreET.getText().toString().trim();
			// The password is not trimmed, unlike the other fields, so spaces count toward its
			// length and must match the confirmation exactly.
			password = passwordET.getText().toString();
			email = emailET.getText().toString().trim();
			telefono = telefonoET.getText().toString().trim();
			
			tipo_dispositivo = "android";
			identificador_dispositivo = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
			// The push registration key is read from LoginActivity's private preferences and falls
			// back to an empty string when none is stored.
			key_dispositivo = getActivity().getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE).getString("registration_id", "");
			
			//COMPROBAMOS CORRECCIÓN DE LOS DATOS INTRODUCIDOS
			
			//nick correcto entre 3 y 20 caracteres
			if (login.length()<3){
				error = true;
				errorMsg+="Login demasiado corto (entre 3 y 20 caracteres)\n";
				nickET.setError("Login demasiado corto (entre 3 y 20 caracteres)");
			}
			if (login.length()>20){
				error = true;
				errorMsg+="Login demasiado largo (entre 3 y 20 caracteres)\n";
				nickET.setError("Login demasiado largo (entre 3 y 20 caracteres)");
			}
			if (login.contains(" ")){
				error = true;
				errorMsg+="El Login no puede contener espacios en blanco\n";
				nickET.setError("El Login no puede contener espacios en blanco");
			}
			//el password tiene un tamaño mínimo de 6 caracteres y máximo de 12
			if (password.length()<6){
				error = true;
				errorMsg+=getResources().getString(R.string.password_corto)+"\n";
				passwordET.setError(getResources().getString(R.string.password_corto)+" (entre 6 y 12 caracteres)");
			}
			if (password.length()>12){
				error = true;
				errorMsg+=getResources().getString(R.string.password_largo)+"\n";
				passwordET.setError(getResources().getString(R.string.password_largo)+" (entre 6 y 12 caracteres)");
			}
			//comprobamos password coincida con su confirmación
			if (!password.equals(confirmPassword.getText().toString())){
				error = true;
				errorMsg+=getResources().getString(R.string.password_distintos)+"\n";
				confirmPassword.setError(getResources().getString(R.string.password_distintos));
			}
			//teléfono correcto
			if (telefono.length()!=0){
				if (telefono.length()<9){
					error = true;
					errorMsg+=getResources().getString(R.string.telefono_corto)+"\n";
					telefonoET.setError(getResources().getString(R.string.telefono_corto));
				}else if (telefono.length()>12){
					error = true;
					errorMsg+=getResources().getString(R.string.telefono_largo)+"\n";
					telefonoET.setError(getResources().getString(R.string.telefono_largo));
				}
			}
			//email
			if (!Global.validateEmail(email)){
				error = true;
				errorMsg+=getResources().getString(R.string.email_invalido)+"\n";
				emailET.setError(getResources().getString(R.string.email_invalido));
			}
			if (!error){
				//realizamos el registro 
				RegistrarTask guardarTask = new RegistrarTask();
				guardarTask.execute((Void) null);
			}
			// The joined messages are only logged; when every check passes, errorMsg is empty.
			Log.d("Registro",errorMsg);
		}

		public void eligeFoto() {
			Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 1);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A pick result with request code 1 and non-null data goes straight to cropping; the
			// crop result comes back later in a separate call.
			if (requestCode == 1 && data != null) {
				Uri selectedImage = data.getData();
				performCrop(selectedImage);
			}
			if (requestCode == PIC_CROP && data != null && data.getExtras() != null) {
				Bitmap selectedBitmap = data.getExtras().getParcelable("data");
				// tomamos la imagen recortada y la escalamos a 200x200
				try {
					selectedBitmap = DrawableManager.rotateImageIfRequired(getActivity(), selectedBitmap, null);
					// Example: the requested 256x256 crop gives a scale of 200/256 = 0.78125 on
					// both axes, so the result is 200x200. A 256x300 bitmap scales its height by
					// 0.667 and also ends up 200x200, stretched.
					int width = selectedBitmap.getWidth();
					int height = selectedBitmap.getHeight();
				    int newWidth = 200;
				    int newHeight = 200;
				    // calculate the scale
				    float scaleWidth =  (newWidth*1f) / (width*1f);
				    float scaleHeight =  (newHeight*1f) / (height*1f);
				    // create a matrix for the manipulation
				    Matrix matrix = new Matrix();
				    // resize the bit map
				    matrix.postScale(scaleWidth, scaleHeight);
				    // recreate the new Bitmap
				    Bitmap bm = Bitmap.createBitmap(selectedBitmap, 0, 0, width, height, matrix, false);
				    ImageButton boton = ((ImageButton)getView().findViewById(R.id.imageButtonActualizar));
				    boton.setImageBitmap(bm);
				    // Reached only if scaling succeeded. An exception shows a toast and leaves the
				    // flag unchanged, so an earlier choice still counts.
				    foto_seleccionada = true;
				}catch(Exception e){
					Toast.makeText(getActivity(), "No se ha podido cargar la imagen", Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Asks an external crop activity for a square (aspect 1:1) 256x256 crop returned inline as
		 * the "data" extra, which onActivityResult reads under PIC_CROP. If no app handles the
		 * action, a toast is shown.
		 */
		private void performCrop(Uri picUri) {
			try {
				//llamamos a la acción de recorte
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				// indicamos el tipo de archivo
				cropIntent.setDataAndType(picUri, "image/*");
				// configuramos los atributos del recorte
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				cropIntent.putExtra("outputX", 256);
				cropIntent.putExtra("outputY", 256);
				// retornar dato
				cropIntent.putExtra("return-data", true);
				// el código de inicio para PIC_CROP
				startActivityForResult(cropIntent, PIC_CROP);
			} catch (ActivityNotFoundException anfe) {
				// sale un mensaje si el terminal no es compatible
				String errorMessage = "Whoops - your device doesn't support the crop action!";
				Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		/**
		 * Compresses to JPEG at quality 100 and returns it as Base64 text; the DEFAULT flag
		 * inserts line breaks into the output.
		 */
		public String codificaImagen(Bitmap bm){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); // bm is the bitmap object
			byte[] byteArrayImage = baos.toByteArray();
			return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
		}
		

		/**
		 * Sends the registration off the UI thread, and onPostExecute turns the server's numeric
		 * reply into either a stored login or an error dialog.
		 */
		public class RegistrarTask extends AsyncTask<Void, Void, Boolean> {
			/**
			 * correcto is never changed in this class, so only valor decides the outcome; valor
			 * stays "" until a reply is parsed.
			 */
			Boolean correcto = true;
			String valor = "";
			
			@Override
			protected Boolean doInBackground(Void... params) {
				DataManager ws = new DataManager();
				Drawable d = null;
				// Without a successful crop, null is passed instead of the default button image.
				if (foto_seleccionada)
					d = imagenBoton.getDrawable();
				SoapObject obj = ws.registroUsuario(login, password, nombre_completo, d, email, telefono, identificador_dispositivo, key_dispositivo, tipo_dispositivo);
			    // A null reply leaves valor empty, which onPostExecute treats as the generic
			    // error.
			    if(obj!=null) valor = Global.parseValor(obj);
				// Always returns true; success is decided only from valor.
				return true;
			}

			@Override
			protected void onPostExecute(final Boolean success){
				int v=0;

				// An empty reply keeps v at 0, which counts as failure.
				if (valor!=null && !valor.equalsIgnoreCase("") && correcto){
					v = Integer.parseInt(valor);
				}
				
				// Examples: a reply of "12" counts as success; "-6" means the login is taken, "-5"
				// means the email is taken, and "0" or any other non-positive value shows "Error
				// en el registro".
				if (v > 0){
					// only an accepted registration is kept as the stored login
					Preferencias.setPassword(getActivity(), password);
					Preferencias.setUserLoginId(getActivity(), login);
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().finish();
				}else{
					String cad = "Error en el registro";
					if (v == -6){
						cad = "Ya existe un usuario con este login";
					}else if (v == -5){
						cad = "Ya existe un usuario con este mail";
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(cad)
					       .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					               // el diálogo se cierra sin más acción
					           }
					       });
					// Create the AlertDialog object and show it
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			

			@Override
			protected void onCancelled(){
				
			}
		}
		
	}

}
