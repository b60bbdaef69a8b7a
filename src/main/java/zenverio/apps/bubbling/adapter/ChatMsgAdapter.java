package zenverio.apps.bubbling.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import zenverio.apps.bubbling.R;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Mensaje;

/**
 * Adaptador de los mensajes de un chat: los mios a la derecha, los de los demas a la izquierda
 */
public class ChatMsgAdapter extends BaseAdapter {
	Context context;
	FragmentManager manager;
	public List<Mensaje> lista = new ArrayList<Mensaje>();
	// posiciones en las que cambia el dia y se muestra la fecha
	List<Boolean> muestraFecha = new ArrayList<Boolean>();

	public ChatMsgAdapter(Context activity, FragmentManager mgr) {
		context = activity;
		manager = mgr;
	}

	public int getCount() {
		return lista == null ? 0 : lista.size();
	}

	public Object getItem(int i) {
		return lista.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	/**
	 * Recorre la lista y marca los mensajes en los que cambia el dia
	 */
	public void repasaFechas() {
		muestraFecha.clear();
		String anterior = null;
		for (int i = 0; i < getCount(); i++) {
			String dia = dia(lista.get(i).fecha);
			muestraFecha.add(!dia.equals(anterior));
			anterior = dia;
		}
	}

	// "yyyy-MM-dd" de la fecha; un mensaje recien enviado ("ahora") es de hoy
	private String dia(String fecha) {
		if (fecha != null && fecha.length() >= 10 && Character.isDigit(fecha.charAt(0))) return fecha.substring(0, 10);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) v = LayoutInflater.from(context).inflate(R.layout.row_msg, parent, false);
		Mensaje m = lista.get(position);

		TextView fecha = (TextView) v.findViewById(R.id.textViewFechaMsg);
		fecha.setText(dia(m.fecha));
		boolean cambiaDia = position < muestraFecha.size() && muestraFecha.get(position);
		fecha.setVisibility(cambiaDia ? View.VISIBLE : View.GONE);
		((TextView) v.findViewById(R.id.textViewUsuarioMsg)).setText(m.usuario);
		((TextView) v.findViewById(R.id.textViewTextoMsg)).setText(m.msg);

		// un mensaje leido del fichero no trae izquierda: se compara el remitente con el login
		boolean mio = m.izquierda != null ? !m.izquierda : m.usuario != null && m.usuario.equals(Global.currentUser.login);
		((LinearLayout) v.findViewById(R.id.linearLayoutFilaMsg)).setGravity(mio ? Gravity.RIGHT : Gravity.LEFT);
		v.findViewById(R.id.linearLayoutMsg).setBackgroundResource(mio ? R.color.msg_mio : R.color.msg_otro);
		return v;
	}
}
