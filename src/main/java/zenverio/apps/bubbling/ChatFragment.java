/*
 * Shows and sends messages for one chat screen, either a bubble group chat (burbuja) or a private
 * chat (chatPrivado), whichever the caller set before the view is built. onCreateView loads the
 * history cached in a local XML file into the list adapter and starts AsyncTasks that call the
 * SOAP DataManager. Fetched messages are appended to that file and the list is then reloaded from
 * the file, so the file is the single source the list is drawn from. A Timer started in onResume
 * and stopped in onPause checks the global pending-message counters every five seconds on the UI
 * thread and triggers a fetch when something is waiting. The Chat object msgs is shared by the
 * load methods and every task.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zenverio.apps.bubbling.adapter.ChatMsgAdapter;
import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Chat;
import zenverio.apps.bubbling.clases.ChatPrivado;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Mensaje;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.utilities.FileManager;
import zenverio.apps.bubbling.webServices.DataManager;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * The hosting code creates the fragment and assigns pestanas, tipo and one of burbuja or
 * chatPrivado before adding it, because onCreateView reads them straight away.
 */
public class ChatFragment extends Fragment {
    /**
     * Host activity that supplies navigation (addFragment, navega, chats), menu items, the action
     * bar and the progress dialog closed by CompruebaChatPrivadoTask.
     */
    public TabPrincipalActivity pestanas = null;
    /**
     * Names the screen that opened this chat ("detalleUsuario", "detalleBurbuja", "listadoChats"
     * or "listadoBurbujas"), which back() returns to and which decides how the options button
     * behaves.
     */
    public String tipo;
    /**
     * Whichever of these two is non-null selects the chat mode. If both are set, both code paths
     * run and the private chat's name wins the title.
     */
    public Burbuja burbuja;
    public ChatPrivado chatPrivado;

    private OnFragmentInteractionListener mListener;

    private ListView listaMsg;
    /**
     * Model shared by the load methods and the tasks; the adapter's lista is pointed at msgs.msgs
     * after every reload.
     */
    public Chat msgs;
    List<Chat> lista;
    TextView textViewBloqueado = null;

    LinearLayout enviarLayout = null;
    EditText textoMsg;
    Timer timerPendientes;

    /**
     * Moment the bubble chat was opened. checkPendientes holds back the out-of-range alert for the
     * first 5000 ms after it.
     */
    Date auxBurbujaDate = null;
    /**
     * Set when the out-of-range alert is shown, so that later timer ticks do not stack more
     * dialogs.
     */
    Boolean fueraDeRangoMostrandose = false;

    /**
     * Both parameters are ignored and the fragment comes back bare; callers fill its public fields
     * afterwards.
     */
    public static ChatFragment newInstance(String param1, String param2) {
        ChatFragment fragment = new ChatFragment();
        return fragment;
    }

    public ChatFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        v.findViewById(R.id.buttonBackChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        // Coming from the bubble detail, the options button is hidden, since back() already leads
        // there. From the bubble list it always opens bubble options. Otherwise it opens the
        // options for whichever chat is set.
        if (tipo != null && tipo.equalsIgnoreCase("detalleBurbuja")) v.findViewById(R.id.imageButtonOpciones).setVisibility(View.INVISIBLE);
        else if (tipo != null && tipo.equalsIgnoreCase("listadoBurbujas")) v.findViewById(R.id.imageButtonOpciones).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opcionesBurbuja();
            }
        });
        else {
            v.findViewById(R.id.imageButtonOpciones).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (burbuja != null) {
                        opcionesBurbuja();
                    }
                    if (chatPrivado != null) {
                        opcionesUsuario();
                    }
                }
            });
        }
        v.findViewById(R.id.buttonEnviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviar();
            }
        });


        textoMsg = (EditText) v.findViewById(R.id.editTextMensaje);
        listaMsg = (ListView) v.findViewById(R.id.listViewMsg);
        // The adapter starts empty; loadChatBurbuja and loadChatPrivado later swap in msgs.msgs.
        listaMsg.setAdapter(new ChatMsgAdapter(getActivity(),getFragmentManager()));
        TextView titulo = (TextView) v.findViewById(R.id.textViewTituloChat);
        String title = "Chat";
        if (burbuja != null ) title = burbuja.nombre;
        if (chatPrivado != null) title = chatPrivado.nombre;
        titulo.setText(title);

        enviarLayout = (LinearLayout) v.findViewById(R.id.linearLayoutEnviarMensaje);
        textViewBloqueado = (TextView) v.findViewById(R.id.textViewBloqueado);

        // Tells the host that the chat screen is now active and adjusts its menu. The info item is
        // shown unless the chat was opened from the bubble detail.
        if (pestanas != null) {
            pestanas.navega("chat");
            pestanas.chatFragment = this;
            pestanas.setTitle(title);
            if (pestanas.itemInfo != null && tipo != null && !tipo.equalsIgnoreCase("detalleBurbuja")) pestanas.itemInfo.setVisible(true);
            if (pestanas.itemBuscar != null ) pestanas.itemBuscar.setVisible(false);
            if (pestanas.searchView != null) pestanas.searchView.setVisibility(View.INVISIBLE);
        }

        if (burbuja != null) {

            // Derives the per-user cache file name when none is set. For example, bubble "Playa"
            // with id "7" and user id "3" gives "burbuja_Playa_7_3.xml".
            if (burbuja.file == null || burbuja.file.equalsIgnoreCase("")) {
                burbuja.file = "burbuja_"+burbuja.nombre+"_"+burbuja.identificador+"_"+Global.currentUser.identificador+".xml";
            }
        }
        if (chatPrivado != null) {
            // A null identificador means no private chat exists on the server yet. Online, only
            // the block check runs and no history is loaded; offline, the cache is read and the
            // view returns early.
            if (chatPrivado.identificador == null) {
                if (Global.isNetworkConnected(getActivity()) == false) {
                    Global.muestraNoConexion(getActivity(),true);
                    loadChatPrivado();
                    return v;
                }
                // The result decides whether the send area or the blocked notice is visible.
                CompruebaChatPrivadoTask taskC = new CompruebaChatPrivadoTask();
                taskC.execute();
            } else {
                if (Global.isNetworkConnected(getActivity()) == false) {
                    Global.muestraNoConexion(getActivity(),true);
                    loadChatPrivado();
                    return v;
                }
                CompruebaChatPrivadoTask taskC = new CompruebaChatPrivadoTask();
                taskC.execute();
                // File name example: user id "3" and chat id "12" give "chat_3_12.xml".
                if (chatPrivado.file == null || chatPrivado.file.equalsIgnoreCase("")) {
                    chatPrivado.file = "chat_"+Global.currentUser.identificador+"_"+chatPrivado.identificador+".xml";
                }
                // Cached history is shown first; GetChatPrivadoTask then appends whatever the
                // server has and reloads from the file.
                loadChatPrivado();
                GetChatPrivadoTask task2 = new GetChatPrivadoTask();
                task2.execute();
            }
        }
        if (burbuja != null) {
            // Timestamp taken before loading, so the grace period in checkPendientes counts from
            // the moment the chat opened.
            auxBurbujaDate = new Date();
            loadChatBurbuja();
            // Offline, the cached messages stay on screen and no fetch is started.
            if (Global.isNetworkConnected(getActivity()) == false) {
                Global.muestraNoConexion(getActivity(),true);
                return v;
            } else {
                GetChatBurbujaTask task1 = new GetChatBurbujaTask();
                task1.execute();
            }
        }


        // Cancels any running timer here; polling only begins when onResume calls reseteaTimer,
        // which the fragment lifecycle runs after onCreateView.
        paraTimer();

        return v;

    }

    /**
     * Forwards only when a listener has been set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Entry point for the host's menu. It mirrors the options button, except that a
     * "detalleBurbuja" origin is not excluded here.
     */
    public void clickOpciones() {
        if (tipo != null && tipo.equalsIgnoreCase("listadoBurbujas")) opcionesBurbuja();
        else {
            if (burbuja != null) opcionesBurbuja();
            if (chatPrivado != null) opcionesUsuario();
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
     * Stops polling while the fragment is not visible, so no fetches or dialogs fire in the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();
        paraTimer();
    }

    @Override
    public void onResume() {
        // Any exception, including one from a null pestanas, is only logged. Because reseteaTimer
        // is the last step in the try block, an earlier failure leaves polling off.
        super.onResume();
        try {
            pestanas.itemMapa.setVisible(false);
            pestanas.actionBar.setIcon(R.drawable.icon_back);
            pestanas.actionBar.setDisplayHomeAsUpEnabled(true);
            if (burbuja != null) pestanas.actionBar.setTitle("Chat burbuja "+burbuja.nombre);
            if (chatPrivado != null) pestanas.actionBar.setTitle("Chat "+chatPrivado.nombre);
            if (pestanas.itemActualizar != null) pestanas.itemActualizar.setVisible(false);
            if (pestanas.itemCrear != null) pestanas.itemCrear.setVisible(false);
            if (pestanas.itemListar != null) pestanas.itemListar.setVisible(false);
            if (pestanas.itemInfo != null) pestanas.itemInfo.setVisible(true);
            if (pestanas.itemBuscar != null) pestanas.itemBuscar.setVisible(false);
            if (pestanas.searchView != null) pestanas.searchView.setVisibility(View.INVISIBLE);
            if (pestanas.itemMapa != null) pestanas.itemMapa.setVisible(false);

            // Hides the soft keyboard that may still be open from typing in the message field.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textoMsg.getWindowToken(), 0);

            reseteaTimer();

        } catch (Exception e) {
            String msg = e.getMessage();
            Log.d("ChatFragment", "hubo excepcion: " + msg);
        }
    }


    /**
     * With a null tipo nothing happens. With an unrecognised value the timer is still stopped but
     * no screen is opened.
     */
    public void back() {
        if (tipo != null) {

            paraTimer();

            if (tipo.equalsIgnoreCase("detalleUsuario")) {
                DetalleUsuarioFragment f = new DetalleUsuarioFragment();
                f.pestanas = pestanas;
                f.pestanas.addFragment(f);
            }
            if (tipo.equalsIgnoreCase("detalleBurbuja")) {
                DetalleBurbujaFragment f = new DetalleBurbujaFragment();
                f.pestanas = pestanas;
                f.tipo = "detalleBurbuja";
                f.pestanas.addFragment(f);
            }
            if (tipo.equalsIgnoreCase("listadoChats")) {
                ListaChatsFragment f = new ListaChatsFragment();
                f.pestanas = pestanas;
                f.pestanas.addFragment(f);
            }
            if (tipo.equalsIgnoreCase("listadoBurbujas")) {
                ListaBurbujasFragment f = new ListaBurbujasFragment();
                f.pestanas = pestanas;
                f.pestanas.addFragment(f);
            }
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why reseteaTimer always builds a fresh
     * Timer and TimerTask after calling this.
     */
    public void paraTimer() {
        if (timerPendientes != null) timerPendientes.cancel();
        if (timerTask != null) timerTask.cancel();
    }

    /**
     * Restarts polling from scratch so that only one timer is ever running for this fragment.
     */
    public void reseteaTimer() {
        paraTimer();

        timerTask = new TimerTask() {
            @Override
                        public void run() {
                            // Timer callbacks run on a background thread. checkPendientes touches
                            // views, shows dialogs and starts AsyncTasks, so it is posted to the
                            // UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    checkPendientes();
                                }
                            });
                        }
                    };

//2000 = espera antes de la primera toma - 5000 = tiempo entre una toma y la siguiente
        timerPendientes = new Timer();
        // First check after 2 s, then another every 5 s after the previous one (fixed-delay
        // scheduling).
        timerPendientes.schedule(timerTask,2000,5000);
    }




    /**
     * Builds a Usuario for the user detail screen out of the private chat's fields. The chat's own
     * identificador goes into idburbuja.
     */
    public void opcionesUsuario() {

        paraTimer();

        DetalleUsuarioFragment f = new DetalleUsuarioFragment();
        f.pestanas = pestanas;

        Usuario u = new Usuario();
        u.nombre = chatPrivado.usuario_nombre;
        u.identificador = chatPrivado.usuario_id;
        u.idburbuja = chatPrivado.identificador;
        u.file = chatPrivado.file;
        u.pendientes = chatPrivado.pendientes;
        u.foto = chatPrivado.foto;

        f.usuario = u;

        pestanas.addFragment(f);
    }

    /**
     * tipo "chat" tells the detail screen it was opened from here.
     */
    public void opcionesBurbuja() {
        paraTimer();
        DetalleBurbujaFragment f = new DetalleBurbujaFragment();
        f.pestanas = pestanas;
        f.tipo = "chat";
        f.burbuja = burbuja;
        pestanas.addFragment(f);
    }



    /**
     * The cache file holds a run of <msg> elements with no root element, so it is wrapped in
     * <chat> to parse as one document. A null or literal "null" read gives "<chat></chat>".
     * prepara is called before each parse. The scroll is posted so that it runs after the list has
     * laid out the new rows, landing on the last message.
     */
    public void loadChatBurbuja() {

        String guardados = FileManager.leeMensajes(burbuja.file,getActivity());
        if (guardados == null || guardados.equalsIgnoreCase("null")) guardados = "";
        String otro = "<chat>"+guardados+"</chat>";

        if (msgs == null) msgs = new Chat();
        msgs.prepara();
        msgs.esBurbuja = true;
        msgs.parseaXMLBurbuja(otro);

        ChatMsgAdapter adapter = (ChatMsgAdapter) listaMsg.getAdapter();
        adapter.lista = msgs.msgs;
        adapter.repasaFechas();
        adapter.notifyDataSetChanged();
        listaMsg.post(new Runnable() {
            public void run() {
                listaMsg.setSelection(listaMsg.getAdapter().getCount() - 1);
            }
        });

    }

    /**
     * Same flow as loadChatBurbuja, but esBurbuja is false and the private-chat parser is used.
     */
    public void loadChatPrivado() {

        String guardados = FileManager.leeMensajes(chatPrivado.file,getActivity());
        if (guardados == null || guardados.equalsIgnoreCase("null")) guardados = "";
        String otro = "<chat>"+guardados+"</chat>";

        if (msgs == null) msgs = new Chat();
        msgs.prepara();
        msgs.esBurbuja = false;
        msgs.parseaXMLChatPrivado(otro);

        ChatMsgAdapter adapter = (ChatMsgAdapter) listaMsg.getAdapter();
        adapter.lista = msgs.msgs;
        adapter.repasaFechas();
        adapter.notifyDataSetChanged();
        listaMsg.post(new Runnable() {
            public void run() {
                listaMsg.setSelection(listaMsg.getAdapter().getCount() - 1);
            }
        });

    }

    /**
     * Line breaks are stripped and the text trimmed only to test for blankness; the text sent
     * keeps its original form. For example, "  \n " strips to "", so the field is cleared and
     * nothing is sent.
     */
    public void enviar() {

        boolean tratado = true;


        String texto = textoMsg.getText().toString();
        String sinReturns = texto.replace("\n","").replace("\r","").trim();

        if (sinReturns == null || sinReturns.equalsIgnoreCase("") || sinReturns.equalsIgnoreCase(" ")) {
            textoMsg.setText("");
            return;
        }
        if (texto == null || texto.equalsIgnoreCase("") || texto.equalsIgnoreCase(" ")) {
            textoMsg.setText("");
            return;
        }
        if (burbuja != null) {
            EnviarMsgChatBurbujaTask task = new EnviarMsgChatBurbujaTask();

            task.texto = texto;
            // "##" fills idmsg and fecha in the outgoing XML. Every attribute value and the body
            // go through xmlEscape so that quotes or angle brackets cannot break the markup.
            task.msg = "<msg tipo=\"usuario\" sender=\""+ xmlEscape(Global.currentUser.login) +"\" burbuja=\""+xmlEscape(burbuja.nombre)+"\" id1=\""+xmlEscape(Global.currentUser.identificador)+"\" idburbuja=\""+xmlEscape(burbuja.identificador)+"\" idmsg=\"##\" fecha=\"##\" >"+xmlEscape(texto)+"</msg>\n";
            task.execute();
        }
        if (chatPrivado != null) {
            // No server chat yet. IniciarChatPrivadoTask creates it and calls enviar() again once
            // an id arrives; tratado is false so the typed text survives for that second call.
            if (chatPrivado.identificador == null) {
                // primero se inicia el chat; al terminar se vuelve a llamar a enviar()
                IniciarChatPrivadoTask task = new IniciarChatPrivadoTask();

                task.execute();

                tratado = false;
            } else {
                    EnviarMsgChatPrivadoTask task = new EnviarMsgChatPrivadoTask();
                    task.texto = texto;
                    task.msg = "<msg tipo=\"usuario\" idsender=\"" + xmlEscape(Global.currentUser.login) + "\" idreceiver=\"" + xmlEscape(chatPrivado.usuario_nombre) + "\" id1=\"" + xmlEscape(Global.currentUser.identificador) + "\" id2=\"" + xmlEscape(chatPrivado.usuario_id) + "\" idmsg=\"##\" fecha=\"##\" >" + xmlEscape(texto) + "</msg>\n";
                    task.execute();
                tratado = true;
            }
        }
        // The field is cleared as soon as the send task is queued, not when the server confirms
        // it.
        if (tratado) {
            textoMsg.setText("");
        }


    }

    /**
     * TextUtils.htmlEncode replaces <, >, &, " and ' with entities; for example, a<b becomes
     * a&lt;b. Null passes through as null.
     */
    private static String xmlEscape(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }
    /**
     * Reads counters kept in Global.mensajesPendientes and decides from them whether a fetch is
     * needed.
     */
    public void checkPendientes() {
                /* chequeando si tiene mensajes pendientes */
        if (burbuja != null) {
            String pendientes = Global.mensajesPendientes.pendientesBurbuja;
            String idb = Global.mensajesPendientes.idBurbuja;

            boolean acabaDeEntrar = false;

            Date aux = new Date();

            if (auxBurbujaDate != null) {
                // For example, the first tick comes 2000 ms after opening, which is under 5000, so
                // a "0" bubble id is ignored then. The tick at 7000 ms would raise the alert if
                // the id is still "0".
                if (aux.getTime()-auxBurbujaDate.getTime() < 5000) acabaDeEntrar = true;
            }

            if (idb.equalsIgnoreCase("0") && !acabaDeEntrar) {
                //si se me re-activo fuera de rango
                if (!fueraDeRangoMostrandose) {
                    fueraDeRangoMostrandose = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(pestanas);
                    builder.setMessage("Fuera de rango de burbuja")
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Accepting the alert leaves the chat for the host's chats
                                    // screen.
                                    pestanas.chats();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            } else {
                // Fetches only when the pending counter refers to this bubble and is not "0".
                if (idb.equalsIgnoreCase(burbuja.identificador) && !pendientes.equalsIgnoreCase("0")) {
                    GetChatBurbujaTask task = new GetChatBurbujaTask();
                    task.execute();
                }
            }
        }
        if (chatPrivado != null) {
            // Fetches only when the counter for this chat's identificador is above zero.
            int aux = Global.mensajesPendientes.getPendientesIdusuario(chatPrivado.identificador);
            if (aux > 0) {
                GetChatPrivadoTask task2 = new GetChatPrivadoTask();
                task2.execute();
            }

        }
    }

    /**
     * Initial task that paraTimer can cancel before any reset. reseteaTimer replaces it with a new
     * instance each time.
     */
    TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    checkPendientes();
                }
            });
        }
    };

    /*
    *  tasks
    * */

    public class CompruebaChatPrivadoTask extends AsyncTask<Void, Void, Boolean> {
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {

            DataManager ws = new DataManager();
            valor = "";
            SoapObject obj = ws.compruebaChatPrivado(Global.currentUser.identificador,chatPrivado.usuario_id);
            if (obj != null) {
                valor = Global.parseValor(obj);
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Only "0" enables sending. Any other reply, including "" from a failed call, shows
            // the blocked notice.
            if (valor.equalsIgnoreCase("0")) {
                enviarLayout.setVisibility(View.VISIBLE);
                textViewBloqueado.setVisibility(View.INVISIBLE);
            } else {
                enviarLayout.setVisibility(View.INVISIBLE);
                textViewBloqueado.setVisibility(View.VISIBLE);
            }
            // Closes the host's progress dialog in both outcomes and also on cancel.
            pestanas.cierraDialog();
        }

        @Override
        protected void onCancelled() {
            pestanas.cierraDialog();
        }
    }

    public class EnviarMsgChatBurbujaTask extends AsyncTask<Void, Void, Boolean> {
        String msg;
        String texto;
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {

            DataManager ws = new DataManager();
            valor = "";

            if (msg != null && burbuja.identificador != null && !burbuja.identificador.equalsIgnoreCase("")) {
                SoapObject obj = ws.enviarMsgChatBurbuja(burbuja.identificador,burbuja.nombre,Global.currentUser.login,msg);
                if (obj != null) {
                    valor = Global.parseValor(obj);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // A reply of "1" adds a local copy at once: idmensaje "0", fecha "ahora" and izquierda
            // false for the user's own side. A fetch then follows to bring in the server's copies.
            if (valor.equalsIgnoreCase("1")) {
                Mensaje m = new Mensaje();
                m.idmensaje = "0";
                m.izquierda = false;
                m.msg = texto;
                m.fecha = "ahora";
                m.usuario = Global.currentUser.login;
                msgs.msgs.add(m);
                ChatMsgAdapter adapter = (ChatMsgAdapter) listaMsg.getAdapter();
                adapter.lista = msgs.msgs;
                adapter.repasaFechas();
                adapter.notifyDataSetChanged();
                listaMsg.post(new Runnable() {
                    public void run() {
                        listaMsg.setSelection(listaMsg.getAdapter().getCount() - 1);
                    }
                });
                GetChatBurbujaTask task = new GetChatBurbujaTask();
                task.execute();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Replaces msgs' contents with the server reply. parseMsgs fills msgs.nuevos, which
     * onPostExecute writes to the cache.
     */
    public class GetChatBurbujaTask extends AsyncTask<Void, Void, Boolean> {
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {

            DataManager ws = new DataManager();
            valor = "";

            if (burbuja.identificador != null && !burbuja.identificador.equalsIgnoreCase("")) {
                SoapObject obj = ws.getChatBurbuja(burbuja.identificador,burbuja.nombre, Global.currentUser.login);
                if (msgs == null) msgs = new Chat();
                msgs.prepara();
                msgs.esBurbuja = true;
                if (obj != null) {
                    msgs.parseMsgs(obj);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Each new message is rewritten as a <msg> element carrying idmsg, sender and fecha,
            // then appended to the cache file. A message lacking an attribute throws inside its
            // own try, is skipped, and the loop carries on. The list is then rebuilt from the
            // file.
            for (int i = 0; i < msgs.nuevos.size(); i++) {
                Mensaje m = msgs.nuevos.get(i);

                SoapPrimitive s;

                try {
                    s = m.tramaSoap;
                    String idmsg = s.getAttribute("idmsg").toString();
                    String sender = s.getAttribute("sender").toString();
                    String fecha = s.getAttribute("fecha").toString();

                    String xml = "<msg idmsg=\""+xmlEscape(idmsg)+"\" sender=\""+xmlEscape(sender)+"\" fecha=\""+xmlEscape(fecha)+"\" >"+xmlEscape(m.msg)+"</msg>";
                    // Same file-name rule as onCreateView, in case this task runs before the name
                    // was set.
                    if (burbuja.file == null || burbuja.file.equalsIgnoreCase("")) {
                        burbuja.file = "burbuja_"+burbuja.nombre+"_"+burbuja.identificador+"_"+Global.currentUser.identificador+".xml";
                    }
                    FileManager fm = new FileManager();
                    fm.guardaMsg(getActivity(),burbuja.file,xml);
                } catch (Exception e) {
                }
            }
            loadChatBurbuja();
        }

        @Override
        protected void onCancelled() {

        }
    }

    public class EnviarMsgChatPrivadoTask extends AsyncTask<Void, Void, Boolean> {
        String msg;
        String texto;
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {

            DataManager ws = new DataManager();
            valor = "";

            // The server call uses the login and usuario_nombre rather than the numeric ids. A
            // missing chat id skips it, so valor stays "".
            if (msg != null && chatPrivado.identificador != null && !chatPrivado.identificador.equalsIgnoreCase("")) {
                SoapObject obj = ws.enviarMsgChatPrivado(Global.currentUser.login,chatPrivado.usuario_nombre,msg);
                if (obj != null) {
                    valor = Global.parseValor(obj);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (valor.equalsIgnoreCase("1")) {
                Mensaje m = new Mensaje();
                m.idmensaje = "0";
                m.izquierda = false;
                m.msg = texto;
                m.fecha = "ahora";
                m.usuario = Global.currentUser.login;
                // msgs is null when no load has happened yet, for example when the first message
                // was sent right after the chat was created.
                if (msgs == null) {
                    msgs = new Chat();
                    msgs.prepara();
                    msgs.esBurbuja = false;
                }
                msgs.msgs.add(m);
                ChatMsgAdapter adapter = (ChatMsgAdapter) listaMsg.getAdapter();
                adapter.lista = msgs.msgs;
                adapter.notifyDataSetChanged();
                listaMsg.post(new Runnable() {
                    public void run() {
                        listaMsg.setSelection(listaMsg.getAdapter().getCount() - 1);
                    }
                });
                // Refetch so the cache file gains the server's stored copy of the message.
                GetChatPrivadoTask task = new GetChatPrivadoTask();
                task.execute();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
    /**
     * Fetches the private conversation by login and usuario_nombre. esBurbuja is left alone here;
     * loadChatPrivado sets it to false afterwards.
     */
    public class GetChatPrivadoTask extends AsyncTask<Void, Void, Boolean> {
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {

            DataManager ws = new DataManager();
            valor = "";

            if (chatPrivado.identificador != null && !chatPrivado.identificador.equalsIgnoreCase("")) {
                SoapObject obj = ws.getChatPrivado(Global.currentUser.login,chatPrivado.usuario_nombre);
                if (msgs == null) msgs = new Chat();
                msgs.prepara();
                if (obj != null) {
                    msgs.parseMsgs(obj);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            for (int i = 0; i < msgs.nuevos.size(); i++) {
                Mensaje m = msgs.nuevos.get(i);

                SoapPrimitive s;

                try {
                    s = m.tramaSoap;
                    String idmsg = s.getAttribute("idmsg").toString();
                    // Private replies carry the author in "idsender", but it is stored as "sender"
                    // so both chat types share one cache format.
                    String sender = s.getAttribute("idsender").toString();
                    String fecha = s.getAttribute("fecha").toString();

                    String xml = "<msg idmsg=\""+xmlEscape(idmsg)+"\" sender=\""+xmlEscape(sender)+"\" fecha=\""+xmlEscape(fecha)+"\" >"+xmlEscape(m.msg)+"</msg>";
                    if (chatPrivado.file == null || chatPrivado.file.equalsIgnoreCase("")) {
                        chatPrivado.file = "chat_"+Global.currentUser.identificador+"_"+chatPrivado.identificador+".xml";
                    }
                    FileManager fm = new FileManager();
                    fm.guardaMsg(getActivity(),chatPrivado.file,xml);
                } catch (Exception e) {
                }
            }
            loadChatPrivado();
        }

        @Override
        protected void onCancelled() {

        }
    }

    public class IniciarChatPrivadoTask extends AsyncTask<Void, Void, Boolean> {
        String msg;
        String texto;
        String valor;

        @Override
        protected Boolean doInBackground(Void... params) {

            DataManager ws = new DataManager();
            valor = "";

            SoapObject obj = ws.iniciarChatPrivado(Global.currentUser.identificador,chatPrivado.usuario_id);
            if (obj != null) {
                valor = Global.parseValor(obj);
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // An empty reply does nothing, so the text stays in the field. An identifier is
            // adopted, and the text sent, only when the reply is a number above zero.
            if (valor != "" && !valor.equalsIgnoreCase("")) {
                // For example, "12" is adopted, while "0", "-1" or "abc" are not. The nine-digit
                // limit keeps Integer.parseInt within int range.
                if (valor.matches("[0-9]{1,9}") && Integer.parseInt(valor) > 0) {
                    chatPrivado.identificador = valor;
                    loadChatPrivado();
                    // With identificador now set, enviar takes the sending branch, posts the text
                    // still in the field and clears it.
                    enviar();
                }
            }

        }

        @Override
        protected void onCancelled() {

        }
    }


    /**
     * Callback the host may implement to receive a Uri from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
