/*
 * Shows the details of one bubble: its name, the list of its users, and buttons to join, leave or
 * report it. The caller must set the host tab activity (pestanas), the bubble and, if wanted, tipo
 * before the fragment is shown. Both onCreateView and onResume start a GetUsuariosBurbujaTask. It
 * is handed the shared usuarios list, the adapter and this fragment. Joining checks the distance
 * to the bubble and any bubble the user is already in, then calls the web service in
 * EntrarEnBurbujaTask; leaving runs AbandonarBurbujaTask and then pops the back stack. Global
 * holds the current user, current bubble and bubble list shared with other screens.
 */
package zenverio.apps.bubbling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import zenverio.apps.bubbling.adapter.ChatUsuarioAdapter;
import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.webServices.DataManager;
import zenverio.apps.bubbling.webServices.GetUsuariosBurbujaTask;

import org.ksoap2.serialization.SoapObject;

public class DetalleBurbujaFragment extends Fragment {

    /**
     * Cleared in onDetach; onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * When equal to "chat", ignoring case, the join button is hidden; null or any other value
     * wires the button to unirse.
     */
    public String tipo;

    /**
     * Must be set before onCreateView: its name, identifier, coordinates and radius are read
     * without null checks.
     */
    public Burbuja burbuja;
    /**
     * The same list instance goes to the adapter and to every users task, so reloading fills what
     * the list view shows; compruebaUsuarios scans it for the current user.
     */
    public List<Usuario> usuarios = new ArrayList<Usuario>();
    /**
     * Host activity set by the caller; action bar, dialogs and navigation all go through it, and
     * several methods use it without a null check.
     */
    public TabPrincipalActivity pestanas = null;
    ListView lista;
    ChatUsuarioAdapter adapter = null;
    /**
     * Set only after a successful leave; it makes salirBurbuja pop twice when the screen below is
     * a chat.
     */
    public boolean abandonaBurbuja = false;
    /**
     * Reset to false before each users load; when true and the list is empty, compruebaUsuarios
     * treats the user as out of range.
     */
    public boolean usuariosInicializados = false;
    /**
     * Once true, fueraDeRango shows no further dialog; nothing in this class sets it back to
     * false.
     */
    public boolean fueraRango = false;

    /**
     * Creates a new instance of this fragment; the parameters are not used.
     */
    public static DetalleBurbujaFragment newInstance(String param1, String param2) {
        DetalleBurbujaFragment fragment = new DetalleBurbujaFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        // Registers this fragment with the activity, empties the user list, resets the action bar
        // and menu items, hides the keyboard and reloads the users. Any exception, such as a null
        // pestanas or burbuja, is only logged and ends the method early.
        super.onResume();
        try {
            pestanas.actualizarBoton = 3;
            pestanas.detalleBurbujaFragment = this;
            if (usuarios == null) {
                usuarios = new ArrayList<Usuario>();
            }
            // Clearing the shared list first means the view is empty until the task refills it, so
            // users from an earlier visit are not shown.
            usuarios.clear();
            if (adapter != null) {
                adapter.actualizaLista(usuarios);
            }
            pestanas.actionBar.setTitle("Info. Burbuja");
            pestanas.actionBar.setIcon(R.drawable.icon_back);
            pestanas.actionBar.setDisplayHomeAsUpEnabled(true);


            if (pestanas.itemActualizar != null) {
                pestanas.itemActualizar.setVisible(true);
            }

            if (pestanas.itemCrear != null) {
                pestanas.itemCrear.setVisible(false);
            }
            if (pestanas.itemListar != null) {
                pestanas.itemListar.setVisible(false);
            }
            if (pestanas.itemInfo != null) {
                pestanas.itemInfo.setVisible(false);
            }
            if (pestanas.itemBuscar != null) {
                pestanas.itemBuscar.setVisible(false);
            }
            if (pestanas.searchView != null) {
                pestanas.searchView.setVisibility(View.INVISIBLE);
            }

            if (pestanas.itemMapa != null) {
                pestanas.itemMapa.setVisible(false);
            }


            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);


            if (adapter != null) {
                adapter.actualizaLista(usuarios);
            }
            // The same load block appears in onCreateView and actualizar; on first display
            // onCreateView and onResume each start a task on the same list.
            if (!Global.isNetworkConnected(pestanas)) {
                Global.muestraNoConexion(pestanas, false);
            } else {
                if (pestanas != null) {
                    pestanas.lanzaDialog();
                }
                usuariosInicializados = false;
                GetUsuariosBurbujaTask task = new GetUsuariosBurbujaTask();
                task.c = getActivity();
                task.adapter = adapter;
                task.detalleBurbuja = this;
                task.idburbuja = burbuja.identificador;
                task.usuarios = usuarios;
                task.pestanas = pestanas;
                task.execute();
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.d("DetalleBurbujaFragment", "hubo excepcion: " + msg);

        }

    }


    @Override
    public void onPause() {
        // Refreshes the list view's observers before the fragment pauses.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
        }
        super.onPause();
    }

    public DetalleBurbujaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, wires the buttons, creates the adapter over the shared usuarios list,
     * starts the first users load and tells the activity which screen is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_detalle_burbuja, container, false);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // In chat mode the user is taken to be already in this bubble, so joining is hidden rather
        // than wired.
        if (tipo != null && tipo.equalsIgnoreCase("chat")) {
            v.findViewById(R.id.imageButtonUnirse).setVisibility(View.INVISIBLE);
        } else {
            v.findViewById(R.id.imageButtonUnirse).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unirse();
                }
            });
        }


        View buttonAbandonar = v.findViewById(R.id.buttonAbandonarBurbuja);
        buttonAbandonar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abandonar();
            }
        });

        View buttonDenunciar = v.findViewById(R.id.buttonDenunciarBurbuja);
        buttonDenunciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                denunciar();

            }
        });

        TextView titulo = (TextView) v.findViewById(R.id.textViewTituloBurbuja);
        titulo.setText(burbuja.nombre);

        lista = (ListView) v.findViewById(R.id.listViewUsuariosBurbuja);
        // The adapter is flagged as used by the details screen and given the activity, so its rows
        // can act through the tabs.
        adapter = new ChatUsuarioAdapter(getActivity(), getFragmentManager(), null);
        adapter.actualizaLista(usuarios);
        adapter.detalleBurbuja = true;
        adapter.pestanas = pestanas;
        lista.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        if (!Global.isNetworkConnected(pestanas)) {
            Global.muestraNoConexion(pestanas, false);
        } else {
            if (pestanas != null) {
                pestanas.lanzaDialog();
            }
            usuariosInicializados = false;
            GetUsuariosBurbujaTask task = new GetUsuariosBurbujaTask();
            task.c = getActivity();
            task.adapter = adapter;
            task.detalleBurbuja = this;
            task.idburbuja = burbuja.identificador;
            task.usuarios = usuarios;
            task.pestanas = pestanas;
            task.execute();
        }

        // navega records "detalleBurbuja" as the current screen, and the map buttons are hidden,
        // since this screen shows no map.
        if (pestanas != null) {
            pestanas.navega("detalleBurbuja");
            pestanas.escondeBotonesMapa();
            pestanas.setTitle("Info. de la burbuja");

        }
        return v;
    }

    /**
     * Forwards the URI to the listener only if one has been set.
     */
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

    /**
     * Returns to the previous screen through the activity's own fragment stack.
     */
    public void back() {
        pestanas.popFragment();
    }

    /**
     * Join button handler; it runs the same path as choosing this bubble from a list.
     */
    public void unirse() {
        click(burbuja);
    }

    /**
     * Decides between opening the chat and joining. If the chosen bubble is Global.currentBurbuja,
     * the chat opens directly. If Global.burbujas is null nothing happens. Otherwise the list is
     * scanned: a flagged match opens the chat. A flag on another bubble asks for confirmation
     * first, and no flag joins at once. Every join first needs compruebaPosicion to pass.
     */
    public void click(Burbuja burbujaElegida) {
        if (!Global.isNetworkConnected(pestanas)) {
            Global.muestraNoConexion(pestanas, true);
        } else {

            Boolean estaEnBurbuja = false;
            Boolean esLaMisma = false;
            String nombreBurbuja = "";
            if (Global.currentBurbuja != null && burbujaElegida.identificador.equalsIgnoreCase(Global.currentBurbuja.identificador)) {

                ChatFragment chat = new ChatFragment();
                chat.burbuja = burbujaElegida;
                chat.tipo = "listadoBurbujas";
                chat.pestanas = pestanas;
                chat.pestanas.addFragment(chat);
            } else if (Global.burbujas != null) {
                // nombreBurbuja keeps the name of the last flagged bubble in list order, and
                // esLaMisma is set if any flagged bubble matches the chosen one.
                for (int i = 0; i < Global.burbujas.lista.size(); i++) {
                    Burbuja bur = Global.burbujas.lista.get(i);
                    if (bur.usuarioEnBurbuja != null && bur.usuarioEnBurbuja) {
                        estaEnBurbuja = true;
                        nombreBurbuja = bur.nombre;
                        if (bur.identificador.equalsIgnoreCase(burbujaElegida.identificador)) {
                            esLaMisma = true;
                        }
                    }
                }

                if (esLaMisma) {
                    ChatFragment chat = new ChatFragment();
                    chat.burbuja = burbujaElegida;
                    chat.tipo = "listadoBurbujas";
                    chat.pestanas = pestanas;
                    chat.pestanas.addFragment(chat);
                    return;
                }
                // Example: user flagged in bubble "A", chooses "B": the dialog names "A", and only
                // "Entrar" plus a passing position check starts the join.
                if (estaEnBurbuja) {
                    final Burbuja bur = burbujaElegida;
                    AlertDialog.Builder builder = new AlertDialog.Builder(pestanas);
                    builder.setMessage("Ya estas en una burbuja: " + nombreBurbuja).setPositiveButton("Entrar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (compruebaPosicion()) {
                                EntrarEnBurbujaTask task = new EntrarEnBurbujaTask();
                                task.burbuja = bur;
                                task.execute();
                            } else {
                                String msj = "No estas en el alcance de la burbuja";
                                Toast.makeText(getActivity(), msj, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    if (compruebaPosicion()) {
                        pestanas.lanzaDialog();
                        EntrarEnBurbujaTask task = new EntrarEnBurbujaTask();
                        task.burbuja = burbujaElegida;
                        task.execute();
                    } else {
                        String msj = "No estas en el alcance de la burbuja";
                        Toast.makeText(getActivity(), msj, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Joins the bubble through the web service in the background and reacts to the parsed reply on
     * the UI thread. doInBackground always returns true, so only valor decides the outcome.
     */
    public class EntrarEnBurbujaTask extends AsyncTask<Void, Void, Boolean> {

        Burbuja burbuja;
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {
            DataManager ws = new DataManager();
            SoapObject respuesta = ws.unirseABurbuja(Global.currentUser.identificador, burbuja.identificador);
            valor = Global.parseValor(respuesta);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // "1" (joined) and "-4" (handled as out of range) are acted on here; any other reply
            // closes the dialog and says the join failed.
            if (valor.equalsIgnoreCase("1")) {
                // Recording the joined bubble globally makes the next click on it open the chat
                // directly.
                Global.currentBurbuja = burbuja;
                if (pestanas != null) {
                    pestanas.cierraDialog();
                }
                String msj = "Entrando a la burbuja";
                Toast.makeText(getActivity(), msj, Toast.LENGTH_SHORT).show();

                ChatFragment chat = new ChatFragment();
                chat.burbuja = burbuja;
                chat.tipo = "listadoBurbujas";
                chat.pestanas = pestanas;
                chat.pestanas.addFragment(chat);
            } else if (valor.equalsIgnoreCase("-4")) {
                if (pestanas != null) {
                    pestanas.cierraDialog();
                }
                // A "-4" reply shows the out-of-range dialog, but only if it has not been shown
                // before for this fragment.
                usuariosInicializados = false;
                fueraDeRango();
            } else {
                if (pestanas != null) {
                    pestanas.cierraDialog();
                }
                Toast.makeText(getActivity(), "No se ha podido entrar en la burbuja", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Closes the progress dialog if the task is cancelled, since onPostExecute will not run.
         */
        @Override
        protected void onCancelled() {
            if (pestanas != null) {
                pestanas.cierraDialog();
            }
        }
    }

    /**
     * Opens the report screen for this bubble on top of the activity's stack; pestanas must be
     * set.
     */
    public void denunciar() {
        DenunciarFragment denuncia = new DenunciarFragment();
        denuncia.burbuja = burbuja;
        denuncia.pestanas = pestanas;
        denuncia.pestanas.addFragment(denuncia);
    }

    /**
     * Leaves this screen based on the back stack entry directly below the top one. Example: with
     * three entries whose middle one is named with "ChatFragment", a finished leave pops twice,
     * removing this screen and that chat. Without the leave flag nothing is popped. Any other name
     * pops once, and with one entry or fewer nothing happens.
     */
    public void salirBurbuja() {
        if (!Global.isNetworkConnected(pestanas)) {
            Global.muestraNoConexion(pestanas, true);
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                // Index count - 2 is the entry under the top one; the check relies on the name
                // given when that entry was added.
                FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2);
                String str = backEntry.getName();

                if (str.contains("ChatFragment")) {
                    if (abandonaBurbuja) {
                        //hace 2 POP
                        fragmentManager.popBackStack();
                        fragmentManager.popBackStack();
                    }
                } else {
                    fragmentManager.popBackStack();
                }
            }
        }
    }

    /**
     * Callback for interactions from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }


    /**
     * Leaves only if the last loaded user list contains the current user; otherwise a message says
     * the user is not in the bubble.
     */
    public void abandonar() {
        if (!Global.isNetworkConnected(pestanas)) {
            Global.muestraNoConexion(pestanas, true);
        } else {
            // Recomputes burbuja.usuarioEnBurbuja from usuarios; it can also show the out-of-range
            // dialog if the loaded list is empty.
            compruebaUsuarios();
            if (burbuja.usuarioEnBurbuja != null && burbuja.usuarioEnBurbuja) {
                pestanas.lanzaDialog();
                AbandonarBurbujaTask task = new AbandonarBurbujaTask();
                task.execute();
            } else {
                String msj = getResources().getString(R.string.usuario_no_burbuja);
                Toast.makeText(getActivity(), msj, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Calls the leave web service in the background; the progress dialog is closed on every reply
     * before valor is checked.
     */
    public class AbandonarBurbujaTask extends AsyncTask<Void, Void, Boolean> {
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {
            DataManager ws = new DataManager();
            SoapObject respuesta = ws.abandonarBurbuja(Global.currentUser.identificador, burbuja.identificador);
            valor = Global.parseValor(respuesta);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (pestanas != null) {
                pestanas.cierraDialog();
            }
            // The local state is cleared and the screen exits only when the server says "1".
            if (!valor.equalsIgnoreCase("1")) {
                Toast.makeText(getActivity(), "No se ha podido abandonar la burbuja", Toast.LENGTH_SHORT).show();
                return;
            }
            // The flag must be set before salirBurbuja so the chat below is popped too.
            Global.currentBurbuja = null;
            abandonaBurbuja = true;
            salirBurbuja();
            String msj = "Se abandona la burbuja";
            Toast.makeText(getActivity(), msj, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onCancelled() {
            if (pestanas != null) {
                pestanas.cierraDialog();
            }
        }
    }

    /**
     * Sets burbuja.usuarioEnBurbuja by looking for the current user's identifier, ignoring case,
     * in the loaded list, then refreshes the adapter. Example: after a load, usuariosInicializados
     * is true, and a list of zero users triggers fueraDeRango.
     */
    public void compruebaUsuarios() {
        boolean esta = false;
        for (int i = 0; i < usuarios.size(); i++) {
            Usuario usuarioActual = usuarios.get(i);
            if (Global.currentUser.identificador.equalsIgnoreCase(usuarioActual.identificador)) {
                esta = true;
            }

        }

        burbuja.usuarioEnBurbuja = esta;
        if (usuariosInicializados && usuarios.size() == 0) {
            fueraDeRango();
        }
        if (adapter != null) {
            adapter.actualizaLista(usuarios);
        }
    }

    /**
     * Returns true when the user is within the bubble's radius. Commas are replaced so "40,4168"
     * parses as 40.4168. Values are narrowed to float before distanceBetween computes metres, so
     * radius "100" with a distance of 80.5 gives true. A malformed number throws
     * NumberFormatException, which this method does not catch.
     */
    public boolean compruebaPosicion() {
        float latU = Double.valueOf(Global.currentUser.latitud.replace(',', '.')).floatValue();
        float lonU = Double.valueOf(Global.currentUser.longitud.replace(',', '.')).floatValue();
        float latB = Double.valueOf(burbuja.latitud.replace(',', '.')).floatValue();
        float lonB = Double.valueOf(burbuja.longitud.replace(',', '.')).floatValue();
        float[] results = new float[1];
        android.location.Location.distanceBetween(latU, lonU, latB, lonB, results);
        float r = Float.parseFloat(burbuja.radio);
        return (r >= results[0]);
    }

    /**
     * Shows the out-of-range dialog at most once per fragment instance; "Aceptar" shows a short
     * message and sends the user to the chats screen.
     */
    public void fueraDeRango() {
        if (!fueraRango) {
            fueraRango = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(pestanas);
            builder.setMessage("Fuera de rango de burbuja").setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String msj = "Fuera de rango de la burbuja";
                    Toast.makeText(pestanas, msj, Toast.LENGTH_SHORT).show();
                    pestanas.chats();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Reloads the users from the refresh action. Unlike onResume, it does not clear the list
     * before the task runs, and the no-connection notice gets true instead of false.
     */
    public void actualizar() {
        if (!Global.isNetworkConnected(pestanas)) {
            Global.muestraNoConexion(pestanas, true);
        } else {
            if (pestanas != null) {
                pestanas.lanzaDialog();
            }
            usuariosInicializados = false;
            GetUsuariosBurbujaTask task = new GetUsuariosBurbujaTask();
            task.c = getActivity();
            task.detalleBurbuja = this;
            task.adapter = adapter;
            task.idburbuja = burbuja.identificador;
            task.usuarios = usuarios;
            task.pestanas = pestanas;
            task.execute();
        }
    }
}
