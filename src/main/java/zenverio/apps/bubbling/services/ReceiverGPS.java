package zenverio.apps.bubbling.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zenverio.apps.bubbling.clases.Global;

/**
 * Alarma del seguimiento GPS (y actualizacion unica del GPS): lanza ServiceGPS y programa la
 * siguiente alarma ServiceGPS.tiempo segundos despues, salvo que el seguimiento este parado.
 */
public class ReceiverGPS extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Global.serviceParado) return;
		context.startService(new Intent(context, ServiceGPS.class));

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// mismo codigo que TabPrincipalActivity, para que quitaAlarmasProgramadas la cancele
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, ReceiverGPS.class), PendingIntent.FLAG_UPDATE_CURRENT);
		manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ServiceGPS.tiempo * 1000, pIntent);
	}
}
