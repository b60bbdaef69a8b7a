/*
 * Shows a form for reporting either a user or a bubble, sends the report to a web service on a
 * background task, and reports the outcome in a dialog. Before the view is built, the caller must
 * set the host activity pestanas and one target, usuario or burbuja. Whichever target is non-null
 * decides the title and which task the report button starts. The consumiendoServicio flag blocks
 * repeat sends: a tap sets it, and it is cleared when the device is offline or when the task
 * finishes or is cancelled. A server reply of "1" counts as success and pops this fragment.
 */
package zenverio.apps.bubbling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.webServices.DataManager;

import org.ksoap2.serialization.SoapObject;

/**
 * Fragment for reporting a user or a bubble.
 */
public class DenunciarFragment extends Fragment {
    /**
     * Only cleared in onDetach and read in onButtonPressed; nothing in this class assigns it.
     */
    private OnFragmentInteractionListener mListener;

    public  String tipo;
    /**
     * Target when reporting a user; set by the caller before onCreateView runs, since that method
     * reads it to pick the button's action.
     */
    public  Usuario usuario;
    /**
     * Target when reporting a bubble; read in onCreateView after usuario, so it takes over when
     * both are set.
     */
    public  Burbuja burbuja;

    /**
     * Contact address sent with the report, prefilled with the current user's email.
     */
    EditText mail;
    /**
     * Free-text reason sent with the report; it gets focus and the keyboard in onResume.
     */
    EditText motivo;

    /**
     * Host activity used for the action bar, navigation and progress dialog; onResume and
     * onCreateView dereference it without a null check, so it must be set first.
     */
    TabPrincipalActivity pestanas = null;
    // Prevents sending the same report twice while a request is running
    boolean  consumiendoServicio = false;

    /**
     * Creates a new instance of this fragment. The parameters are ignored.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DenunciarFragment.
     */
    public static DenunciarFragment newInstance(String param1, String param2) {
        // Both parameters are ignored, so the caller still has to assign pestanas and a target on
        // the returned fragment.
        DenunciarFragment fragment = new DenunciarFragment();
        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Turns the action bar into this screen's header with a back icon and hides the host's
        // other menu items; each item is null-checked so any that do not exist yet are skipped.
        pestanas.actionBar.setTitle("Denunciar");
        pestanas.actionBar.setIcon(R.drawable.icon_back);
        pestanas.actionBar.setDisplayHomeAsUpEnabled(true);
        if (pestanas.itemActualizar != null) pestanas.itemActualizar.setVisible(false);
        if (pestanas.itemCrear != null) pestanas.itemCrear.setVisible(false);
        if (pestanas.itemListar != null) pestanas.itemListar.setVisible(false);
        if (pestanas.itemInfo != null) pestanas.itemInfo.setVisible(false);
        if (pestanas.itemBuscar != null) pestanas.itemBuscar.setVisible(false);
        if (pestanas.searchView != null) pestanas.searchView.setVisibility(View.INVISIBLE);
        if (pestanas.itemMapa != null) pestanas.itemMapa.setVisible(false);
        // motivo was bound in onCreateView, which runs before onResume, so it is available here.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        motivo.requestFocus();
        // Forces the keyboard up so the user can type the reason at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    public DenunciarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_denunciar, container, false);

        v.findViewById(R.id.buttonDenunciaCancela).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends nothing and just returns to the previous screen.
                back();
            }
        });


        // Stays empty when neither target is set, and the report button then gets no listener at
        // all.
        String titulo = "";

        if (usuario != null) {
            titulo = "Denunciar a " + usuario.nombre;
            v.findViewById(R.id.buttonDenuncia).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is cleared in the task's onPostExecute or onCancelled, or at once
                    // when there is no connection. Any new path must reach one of them, or the
                    // button stays dead.
                    if (!consumiendoServicio) {
                        consumiendoServicio = true;
                        denunciarUsuario();
                    }
                }
            });
        }


        if (burbuja != null) {
            // If usuario was also set, this overwrites both the title and the button listener, so
            // the bubble report wins.
            titulo = "Denunciar a " + burbuja.nombre;
            v.findViewById(R.id.buttonDenuncia).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!consumiendoServicio) {
                        consumiendoServicio = true;
                        denunciarBurbuja();
                    }
                }
            });
        }

        TextView nombre = (TextView)v.findViewById(R.id.textViewDenunciar);

        mail = (EditText)v.findViewById(R.id.editTextMailContacto);
        motivo = (EditText)v.findViewById(R.id.editTextDenunciaMotivo);

        // Tells the host which screen is now showing before the view is returned.
        pestanas.navega("denunciar");

        nombre.setText(titulo);
        // Global.currentUser must be non-null here, or this throws.
        mail.setText(Global.currentUser.email);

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

    /**
     * Pops this fragment off the host's stack; used by the cancel button and the success dialog.
     */
    public void back() {
        pestanas.popFragment();
    }


    /**
     * Copies the form into a new task and runs it, so the web call stays off the UI thread while
     * the fields are read on it.
     */
    public void denunciarUsuario() {
        // Checked before the progress dialog opens, so an offline tap only shows the no-connection
        // notice and frees the button for the next tap.
        if (!Global.isNetworkConnected(pestanas)) {
            Global.muestraNoConexion(pestanas,true);
            consumiendoServicio = false;
        } else {
            // The progress dialog opened here is closed again in the task's onPostExecute or
            // onCancelled.
            if (pestanas != null) pestanas.lanzaDialog();
            DenunciarUsuarioTask tarea = new DenunciarUsuarioTask();

            // Field values are captured now because doInBackground runs on a worker thread and
            // must not touch views.
            tarea.m = motivo.getEditableText().toString();
            tarea.iddenunciado = usuario.identificador;
            tarea.iddenunciador = Global.currentUser.identificador;
            tarea.mail = mail.getEditableText().toString();
            tarea.execute();
        }
    }

    /**
     * Same flow as denunciarUsuario, but the task carries the bubble's identifier instead of a
     * user's.
     */
    public void denunciarBurbuja() {
        if (!Global.isNetworkConnected(pestanas)) {
            Global.muestraNoConexion(pestanas,true);
            consumiendoServicio = false;
        } else {
            if (pestanas != null) pestanas.lanzaDialog();
            DenunciarBurbujaTask tarea = new DenunciarBurbujaTask();

            tarea.m = motivo.getEditableText().toString();
            tarea.idburbuja = burbuja.identificador;
            tarea.iddenunciador = Global.currentUser.identificador;
            tarea.mail = mail.getEditableText().toString();
            tarea.execute();
        }
    }


    /**
     * Background task for a user report; it holds the request values and stores the server's
     * parsed reply in valor for onPostExecute.
     */
    public class DenunciarUsuarioTask extends AsyncTask<Void, Void, Boolean> {

        String iddenunciador;
        String iddenunciado;
        String m;
        String mail;
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {
            DataManager ws = new DataManager();

            // Blocking web-service call with the reporter, the reported user, the reason and the
            // contact mail.
            SoapObject obj = ws.denunciarUsuario(iddenunciador,iddenunciado,m,mail);

            // A null reply leaves valor null, which onPostExecute treats as an error.
            if (obj != null) valor = Global.parseValor(obj);

            // Always returns true, so the outcome is decided by valor rather than by this result.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (pestanas != null) pestanas.cierraDialog();
            // Only the text "1", compared ignoring case, is a success; null, "0" or any other
            // reply shows the error dialog.
            if (valor != null && valor.equalsIgnoreCase("1")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(pestanas);
                builder.setMessage("Se ha enviado la denuncia del usuario")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After a successful send, confirming the dialog leaves the report
                                // screen.
                                back();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(pestanas);
                builder.setMessage("Ha habido un error, no se ha podido enviar la denuncia")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            // The error dialog only closes itself and keeps the form, so the user
                            // can edit and try again.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            // Cleared after the dialog is shown so the report button accepts a new tap.
            consumiendoServicio = false;
        }

        @Override
        protected void onCancelled() {
            // Closes the progress dialog and frees the button without telling the user anything.
            if (pestanas != null) pestanas.cierraDialog();

            consumiendoServicio = false;
        }
    }


    /**
     * Background task for a bubble report; it mirrors DenunciarUsuarioTask but calls the bubble
     * service with the bubble's identifier.
     */
    public class DenunciarBurbujaTask extends AsyncTask<Void, Void, Boolean> {

        String iddenunciador;
        String idburbuja;
        String m;
        String mail;
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {
            DataManager ws = new DataManager();

            SoapObject obj = ws.denunciarBurbuja(iddenunciador,idburbuja,m,mail);

            // As in the user task, a null reply leaves valor null and leads to the error dialog.
            if (obj != null) valor = Global.parseValor(obj);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (pestanas != null) pestanas.cierraDialog();
            // Success is decided the same way as for a user report: only a reply of "1", ignoring
            // case.
            if (valor != null && valor.equalsIgnoreCase("1")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(pestanas);
                builder.setMessage("Se ha enviado la denuncia de la burbuja")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                back();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(pestanas);
                builder.setMessage("Ha habido un error, no se ha podido enviar la denuncia")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            // Every end of this task clears the flag, either here or in onCancelled; otherwise the
            // report button would ignore later taps.
            consumiendoServicio = false;
        }
        @Override
        protected void onCancelled() {
            if (pestanas != null) pestanas.cierraDialog();

            consumiendoServicio = false;
        }
    }
}
