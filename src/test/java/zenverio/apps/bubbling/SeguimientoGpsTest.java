/*
 * Tests the GPS tracking under Robolectric. The start and stop buttons of the tab activity start
 * ServiceGPS with an alarm and then stop it. Each run of the service reports the position to the
 * server and stops itself. When the alarm fires, ReceiverGPS relaunches the service, and the
 * polling timer relaunches it only when the last fix is over 30 s old. The tests set the shared
 * static state (ServiceGPS.current, Global.serviceParado, Global.fechaActualizacionGPS) directly
 * before each step and read it back afterwards.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.services.ReceiverGPS;
import zenverio.apps.bubbling.services.ServiceGPS;

/** Seguimiento GPS (botones, servicio, alarma y regla de los 30 s del sondeo). */
public class SeguimientoGpsTest extends PruebaBase {

	/**
	 * Shadow of the app's AlarmManager, through which the tests read the alarms the code
	 * scheduled.
	 */
	private static ShadowAlarmManager alarmas() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	// siguiente servicio arrancado, o null
	private static String servicioArrancado() {
		// getNextStartedService takes the intent off the shadow's list, so a service already
		// checked is not seen again; that is why a later null means no new start.
		Intent i = shadowOf(app()).getNextStartedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * Registers a new nick and logs in with it, returning the logged-in user.
	 */
	private Usuario usuario() {
		String n = nick("gus");
		registra(n);
		return entra(n);
	}

	/**
	 * The alarm is scheduled from the clock at some moment between antes and now, so its trigger
	 * must lie in [antes, now] shifted by tiempo seconds. For example, with antes = 1000 ms and
	 * tiempo = 30, the trigger is at least 31000 ms. The 1000L keeps the product in long
	 * arithmetic.
	 */
	private static void compruebaAlarma(long antes) {
		ShadowAlarmManager.ScheduledAlarm al = alarmas().getNextScheduledAlarm();
		assertNotNull(al);
		long previsto = antes + ServiceGPS.tiempo * 1000L;
		assertTrue(al.getTriggerAtMs() >= previsto && al.getTriggerAtMs() <= System.currentTimeMillis() + ServiceGPS.tiempo * 1000L);
	}

	@Test
	public void botonesArrancanElServicioConSuAlarmaYLoParan() {
		usuario();
		TabPrincipalActivity a = pestanas();
		// Non-zero on purpose, so the check after the click shows that the start button reset the
		// counter to 0.
		ServiceGPS.current = 5;
		long antes = System.currentTimeMillis();
		a.findViewById(R.id.buttonStart).performClick();
		assertEquals(ServiceGPS.class.getName(), servicioArrancado());
		assertEquals(0, ServiceGPS.current);
		compruebaAlarma(antes);

		a.findViewById(R.id.buttonStop).performClick();
		// Stopping has to leave the flag set, which the receiver and the service check before
		// doing anything.
		assertTrue(Global.serviceParado);
		assertEquals(ServiceGPS.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void cadaEjecucionInformaLaPosicionYSeParaSalvoSiEstaParado() {
		Usuario u = usuario();
		// A bubble of radius 100 m at the user's spot; the position is then moved 0.01° north
		// (about 1.1 km), well outside it.
		String id = Global.parseValor(ws.crearBurbuja(u.identificador, String.valueOf(lat), String.valueOf(lon), "100", "Casa", null));
		posicion(lat + 0.01, lon);
		ServiceGPS.current = 0;

		// While stopped, a run changes nothing: the server still counts the user as a member, no
		// fix time is recorded and the counter stays at 0.
		Global.serviceParado = true;
		ServiceController<ServiceGPS> s = Robolectric.buildService(ServiceGPS.class).create().startCommand(0, 1);
		espera();
		assertTrue(esMiembro(u.identificador, id));
		assertNull(Global.fechaActualizacionGPS);
		assertEquals(0, ServiceGPS.current);

		Global.serviceParado = false;
		// A fresh controller, so this second run goes through create and startCommand again with
		// the flag cleared.
		s = Robolectric.buildService(ServiceGPS.class).create().startCommand(0, 1);
		espera();
		assertEquals(String.valueOf(lat + 0.01), Global.currentUser.latitud);
		// el servidor tiene la nueva posicion: fuera de la burbuja, ya no es miembro
		assertFalse(esMiembro(u.identificador, id));
		// The bubble list is refreshed from the server reply: the one bubble is still listed, but
		// the user is no longer in it.
		assertEquals(1, Global.burbujas.lista.size());
		assertNull(Global.burbujas.lista.get(0).usuarioEnBurbuja);
		assertNotNull(Global.fechaActualizacionGPS);
		// The counter goes from 0 to 1 for the one run that reported.
		assertEquals(1, ServiceGPS.current);
		assertTrue(shadowOf(s.get()).isStoppedBySelf());
	}

	@Test
	public void laAlarmaRelanzaElServicioYSeReprogramaHastaQueSePara() {
		// onReceive is called directly, standing in for the alarm firing.
		ReceiverGPS r = new ReceiverGPS();
		long antes = System.currentTimeMillis();
		r.onReceive(app(), new Intent(app(), ReceiverGPS.class));
		assertEquals(ServiceGPS.class.getName(), servicioArrancado());
		compruebaAlarma(antes);

		// Once stopped, the receiver neither starts the service nor schedules the next alarm,
		// which ends the cycle.
		Global.serviceParado = true;
		r.onReceive(app(), new Intent(app(), ReceiverGPS.class));
		assertNull(servicioArrancado());
		assertNull(alarmas().getNextScheduledAlarm());
	}

	@Test
	public void elSondeoRelanzaElGpsSoloSiLaUltimaPosicionTieneMasDe30s() {
		// Creating an own bubble makes it the current one once the tabs open, which the poll
		// needs.
		Usuario u = usuario();
		ws.crearBurbuja(u.identificador, String.valueOf(lat), String.valueOf(lon), "100", "Casa", null);
		TabPrincipalActivity a = pestanas();
		assertEquals("Casa", Global.currentBurbuja.nombre);

		a.myTimerTask.run();
		espera();
		assertEquals(ServiceGPS.class.getName(), servicioArrancado());
		assertNotNull(Global.fechaActualizacionGPS);

		// A fix 10 s old is under the 30 s limit, so the poll must not start the service.
		Global.fechaActualizacionGPS = Calendar.getInstance();
		Global.fechaActualizacionGPS.add(Calendar.SECOND, -10);
		a.myTimerTask.run();
		espera();
		assertNull(servicioArrancado());

		// Going 35 s further back makes the fix 45 s old, over the limit, so the service starts
		// again.
		Global.fechaActualizacionGPS.add(Calendar.SECOND, -35);
		a.myTimerTask.run();
		espera();
		assertEquals(ServiceGPS.class.getName(), servicioArrancado());
	}
}
