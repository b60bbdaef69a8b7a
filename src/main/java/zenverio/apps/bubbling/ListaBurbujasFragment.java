/*
 * Shows the bubbles near the current user's position, loaded by a background task from the
 * coordinates stored on Global.currentUser. onCreateView binds a ChatBurbujaAdapter to the
 * fragment's ListaBurbujas. onResume then sets up the host activity's action bar and menu items,
 * empties that list and starts a GetBurbujasCercanasTask. actualizar repeats the same fetch on
 * demand once a network check passes. The fragment, its adapter and every task it starts all
 * receive the same burbujas object and the same host reference (pestanas), so they work on shared
 * state.
 */
package zenverio.apps.bubbling;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import zenverio.apps.bubbling.adapter.ChatBurbujaAdapter;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.ListaBurbujas;
import zenverio.apps.bubbling.webServices.GetBurbujasCercanasTask;

public class ListaBurbujasFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private ListView listaBurbujas;

    ChatBurbujaAdapter adapter = null;
    TabPrincipalActivity pestanas = null;

    ListaBurbujas burbujas = new ListaBurbujas();

    public static ListaBurbujasFragment newInstance(String param1, String param2) {
        ListaBurbujasFragment fragment = new ListaBurbujasFragment();
        return fragment;
    }

    public ListaBurbujasFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            // Every host access below sits inside the try, so a null pestanas or a missing view
            // throws, skips the fetch, and is only logged by the catch.
            pestanas.actionBar.setTitle(this.getResources().getString(R.string.burbujas_en_mi_ubicacion));
            pestanas.actionBar.setIcon(R.drawable.icon_back);
            pestanas.actionBar.setDisplayHomeAsUpEnabled(true);
            pestanas.actualizarBoton = 2;
            // Stores this instance on the host so the host holds a reference to the currently
            // shown list fragment.
            pestanas.listaBurbujasFragment = this;

            // Each menu item is checked separately because any of them may still be null when this
            // runs; in this screen only refresh stays visible.
            if (pestanas.itemActualizar != null) { pestanas.itemActualizar.setVisible(true); }
            if (pestanas.itemCrear != null) { pestanas.itemCrear.setVisible(false); }
            if (pestanas.itemListar != null) { pestanas.itemListar.setVisible(false); }
            if (pestanas.itemInfo != null) { pestanas.itemInfo.setVisible(false); }
            if (pestanas.itemBuscar != null) { pestanas.itemBuscar.setVisible(false); }
            if (pestanas.searchView != null) { pestanas.searchView.setVisibility(View.INVISIBLE); }

            if (pestanas.itemMapa != null) { pestanas.itemMapa.setVisible(false); }

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

            // Clearing keeps the same ListaBurbujas object that the adapter and earlier tasks
            // already hold; a new one is created only if the field was null.
            if (burbujas != null) {
                burbujas.clear();
            } else {
                burbujas = new ListaBurbujas();
            }

            // Rows from the previous load disappear before the new fetch starts; if onCreateView
            // has not run, adapter is null and the task gets null too.
            if (adapter != null) {
                adapter.listaBurbujas = burbujas;
                adapter.notifyDataSetChanged();
            }

            // A new task instance is built on each resume and given the shared list, adapter and
            // host, together with the user's last stored coordinates.
            GetBurbujasCercanasTask task = new GetBurbujasCercanasTask();
            task.c = getActivity();
            task.latitudGPS = Global.currentUser.latitud;
            task.longitudGPS = Global.currentUser.longitud;
            task.adapter = adapter;
            task.pestanas = pestanas;
            task.burbujas = burbujas;
            task.execute();

        } catch (Exception e) {
            String message = e.getMessage();

            Log.d("ListaBurbujasFragment","hubo excepcion: "+message);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {

        // Tells observers that the data changed and then that it is invalid while the fragment
        // leaves the screen.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_lista_burbujas, container, false);
        v.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        listaBurbujas = (ListView) v.findViewById(R.id.listViewListaBurbujas);
        // The adapter is built over burbujas.lista, the inner collection of the shared list
        // object, before any fetch has filled it.
        adapter = new ChatBurbujaAdapter(getActivity(), getFragmentManager(), burbujas.lista);
        adapter.tipo = "listadoBurbujas";
        adapter.pestanas = pestanas;
        listaBurbujas.setAdapter(adapter);
        adapter.actualizaLista(burbujas);

        // pestanas may still be null here; when set, the host records navigation to
        // "listaBurbujas" and hides its map buttons.
        if (pestanas != null) {
            pestanas.navega("listaBurbujas");
            pestanas.escondeBotonesMapa();
            pestanas.setTitle(this.getResources().getString(R.string.burbujas_en_mi_ubicacion));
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

    /**
     * Leaves this list by asking the host to show its map; does nothing without a host.
     */
    public void back() {

        if (pestanas != null) {
            pestanas.mapa();
        }
    }

    /**
     * Unlike onResume, this refresh does not clear burbujas first. With no connection it only
     * shows the host's no-connection notice and starts no task.
     */
    public void actualizar() {

        //MUESTRA DIALOG DE CARGANDO
        if (! Global.isNetworkConnected(pestanas)) {
            Global.muestraNoConexion(pestanas, true);
        } else {

            if (pestanas != null) {
                pestanas.lanzaDialog();
            }

            GetBurbujasCercanasTask task = new GetBurbujasCercanasTask();
            task.latitudGPS = Global.currentUser.latitud;
            task.longitudGPS = Global.currentUser.longitud;
            task.c = getActivity();
            task.pestanas = pestanas;
            task.adapter = adapter;
            task.burbujas = burbujas;
            task.execute();
        }

    }

}
