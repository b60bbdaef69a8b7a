/*
 * Shows the user's chats as a list, with a text filter and an image for when there are none.
 * onCreateView clears the usuarios list and binds a ChatUsuarioAdapter to it. It also wires the
 * search box and its clear button to the adapter's filter. onResume configures the host activity's
 * action bar and menu with search visible, then opens a loading dialog. If the network is up, it
 * starts a GetChatsTask that gets the list view, adapter and the same usuarios list; if not, it
 * closes the dialog. onPause hides the search again, and actualizaLista switches between the list
 * and the empty-state image.
 */
package zenverio.apps.bubbling;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import zenverio.apps.bubbling.adapter.ChatUsuarioAdapter;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.webServices.GetChatsTask;

/**
 * A simple {@link Fragment} subclass.
 */
public class ListaChatsFragment extends Fragment
{
    private OnFragmentInteractionListener mListener = null;
    private ListView chatList;
    private ImageView noChatsImage;
    ChatUsuarioAdapter adapter = null;
    TabPrincipalActivity pestanas = null;
    /**
     * Stays false until the first actualizaLista call, so that call never shows the empty-state
     * image.
     */
    public Boolean inicializado = false;
    /**
     * The single list shared by the adapter and every GetChatsTask; lista is only another
     * reference to it.
     */
    public List<Usuario> usuarios = new ArrayList<Usuario>();
    List<Usuario> lista;

    public static ListaChatsFragment newInstance(String param1, String param2) {
        ListaChatsFragment fragment = new ListaChatsFragment();
        return fragment;
    }

    public ListaChatsFragment() {
        // Required empty public constructor
        mListener = null;
    }

    Button btnBuscar;
    EditText busqueda;

    @Override
    public void onResume() {
        super.onResume();
        try {

            // The dialog opens before the network check; the offline branch and the catch both
            // close it again.
            if (pestanas != null) {
                pestanas.lanzaDialog();
            }

            // Any null host throws here, and the catch below closes the dialog and shows an error
            // toast.
            pestanas.actionBar.setTitle("Listado de chats");
            pestanas.actionBar.setDisplayHomeAsUpEnabled(false);
            pestanas.actionBar.setDisplayOptions(
                    pestanas.actionBar.DISPLAY_USE_LOGO
                            | pestanas.actionBar.DISPLAY_SHOW_HOME
                            | pestanas.actionBar.DISPLAY_SHOW_TITLE);

            if (pestanas.itemActualizar != null) { pestanas.itemActualizar.setVisible(false); }
            if (pestanas.itemCrear != null) { pestanas.itemCrear.setVisible(false); }
            if (pestanas.itemListar != null) { pestanas.itemListar.setVisible(false); }
            if (pestanas.itemInfo != null) { pestanas.itemInfo.setVisible(false); }
            if (pestanas.itemBuscar != null) { pestanas.itemBuscar.setVisible(true); }
            if (pestanas.searchView != null) { pestanas.searchView.setVisibility(View.VISIBLE); }

            if (pestanas.itemMapa != null) { pestanas.itemMapa.setVisible(true); }

            // With no connection, the host's no-connection notice is shown with false, and no task
            // starts.
            if (! Global.isNetworkConnected(pestanas)) {
                Global.muestraNoConexion(pestanas, false);
                if (pestanas != null) {
                    pestanas.cierraDialog();
                }

            } else {
            // A fresh task is created each time and given the view, adapter and shared usuarios
            // list to work with.
            GetChatsTask task = new GetChatsTask();
            task.lista = chatList;
            task.pestanas = pestanas;
            task.adapter = adapter;
            task.usuarios = usuarios;

            task.execute();
            }
        } catch (Exception e) {
            String message = e.getMessage();

            Log.d("ListaChatFragment","hubo excepcion: "+message);
            if (pestanas != null) {
                pestanas.cierraDialog();
            }

            String messageText = this.getResources().getString(R.string.error_al_cargar);
            Toast toast = Toast.makeText(this.getActivity(), messageText, Toast.LENGTH_SHORT );
            toast.show();
        }

        // Runs after the try whatever its outcome; the keyboard is hidden using both the fragment
        // view's window token and, once it exists, the list's.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        if (chatList != null) {
            InputMethodManager imm2 = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm2.hideSoftInputFromWindow(chatList.getWindowToken(), 0);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Collapses and hides the search item and view when the screen is left; any exception,
        // such as a null host, is ignored.
        try {

            if (pestanas.itemBuscar != null) {
                pestanas.itemBuscar.collapseActionView();
                pestanas.itemBuscar.setVisible(false);
            }
            if (pestanas.searchView != null) {
                pestanas.searchView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {}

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
        Log.i("ListaChatFragment", "onCreateView <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        // Inflated with a null parent, so any layout parameters on the layout's root element are
        // not applied.
        View view = inflater.inflate(R.layout.listachats_fragment, null);
        // Each new view starts with an empty list, but the list object stays the same, so
        // references held elsewhere stay valid.
        usuarios.clear();
        lista =  usuarios;
        chatList = (ListView) view.findViewById(R.id.listViewListaChats);
        adapter = new ChatUsuarioAdapter(getActivity(), getFragmentManager(), lista);
        adapter.pestanas = pestanas;
        chatList.setAdapter(adapter);
        adapter.actualizaLista(usuarios);
        adapter.notifyDataSetChanged();

        btnBuscar = (Button) view.findViewById(R.id.buttonBuscar);
        busqueda = (EditText) view.findViewById(R.id.editTextBuscar);

        noChatsImage = (ImageView) view.findViewById(R.id.imageViewNoChats);

        // Setting the text to "" also fires afterTextChanged below, so the filter is reset twice,
        // once by the watcher and once by this explicit call.
        btnBuscar.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
                ChatUsuarioAdapter adap = (ChatUsuarioAdapter) chatList.getAdapter();
                busqueda.setText("");
                adap.actualizaBusqueda("");
            }

        });

        // The filter is applied again after every edit, using the full current text of the box.
        busqueda.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                    adapter.actualizaBusqueda(busqueda.getEditableText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        // Without a host, navigation is not recorded and anterior keeps its previous value.
        if (pestanas != null) {
            pestanas.navega("listaChats");
            pestanas.setTitle("");
            pestanas.anterior = "listaChats";
        }

        return view;
    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void actualizaBusqueda(String txt) {
        if (adapter != null) {
            adapter.actualizaBusqueda(txt);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Trace with an empty list: the first call only sets inicializado to true, and the second
     * hides the list and shows the no-chats image. Any later call with users shows the list again,
     * hides the image, and refreshes the adapter.
     */
    public void actualizaLista() {
        if (chatList == null || usuarios == null || usuarios.size() == 0) {
            if (inicializado) {
                if (chatList != null) {
                    chatList.setVisibility(View.GONE);
                }
                if (noChatsImage != null) {
                    noChatsImage.setVisibility(View.VISIBLE);
                }
            }
            inicializado = true;
        } else {
            chatList.setVisibility(View.VISIBLE);
            noChatsImage.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

}
