/*
 * Keeps open ADB shell connections alive in a bound service, keyed by "host:port", and posts an
 * ongoing notification for each one while it is connected. The service is itself a
 * ConnectionListener: onConnected stores the connection and shows its notification, while
 * onConnectionFailed, onError and onClosed all go through removeConnection. removeConnection drops
 * the map entry, cancels the notification and clears the connection's foreground flag. The nested
 * Listeners class fans each callback out to the listeners registered for that connection with
 * addListener. ShellBinder hands a bound screen the service itself and a way to detach its
 * listener from such a list.
 */
package com.dramerix.lmu.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import lib.adb.app.connection.ConnectionListener;
import lib.adb.app.connection.ShellConnection;
import lib.adb.app.output.ShellOutput;
import lib.adb.core.AdbKeys;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Started and bound by AdbShell: keeps the open shell connections under "host:port" beyond the
 * screen that opened them, with a notification for each.
 */
public class ShellService extends Service implements ConnectionListener {

	/**
	 * Keyed by getConnectionString, so a later connection to the same host and port replaces the
	 * earlier one in this map.
	 */
	public final ConcurrentHashMap<String, ShellConnection> connections = new ConcurrentHashMap<String, ShellConnection>();
	/**
	 * One instance per service, so every binder handed out by onBind reaches the same
	 * per-connection listener lists.
	 */
	public final Listeners listeners = new Listeners();

	public class ShellBinder extends Binder {
		public final ShellService service = ShellService.this;

		public void removeListener(ShellConnection client, ConnectionListener listener) {
			// Expects addListener to have run for client first; otherwise map.get gives null here
			// and the call throws.
			listeners.map.get(client).remove(listener);
		}
	}

	/**
	 * The listener of every connection: passes each callback on to the listeners added for it.
	 */
	public static class Listeners implements ConnectionListener {
		public final ConcurrentHashMap<ShellConnection, CopyOnWriteArrayList<ConnectionListener>> map = new ConcurrentHashMap<ShellConnection, CopyOnWriteArrayList<ConnectionListener>>();

		public void addListener(ShellConnection client, ConnectionListener listener) {
			// putIfAbsent keeps an existing list, so listeners added earlier for client stay. The
			// list is copy-on-write, so the loops below can iterate while another thread adds or
			// removes a listener.
			map.putIfAbsent(client, new CopyOnWriteArrayList<ConnectionListener>());
			map.get(client).add(listener);
		}

		@Override
		public void onConnected(ShellConnection client) {
			// Like every callback here, this needs at least one addListener call for client, or
			// map.get gives null.
			for (ConnectionListener listener : map.get(client)) {
				listener.onConnected(client);
			}
		}

		@Override
		public void onConnectionFailed(ShellConnection client) {
			for (ConnectionListener listener : map.get(client)) {
				listener.onConnectionFailed(client);
			}
		}

		// The screens it hands on to are interactive.
		@Override
		public boolean isInteractive() {
			return true;
		}

		/**
		 * The keys of the first listener that has them.
		 */
		@Override
		public AdbKeys getKeys(ShellConnection client) {
			// Listeners are asked in the order they were added. When every listener returns null,
			// or none is left in the list, the loop ends and null is returned.
			for (ConnectionListener listener : map.get(client)) {
				AdbKeys keys = listener.getKeys(client);
				if (keys != null) {
					return keys;
				}
			}
			return null;
		}

		@Override
		public void onError(ShellConnection client, Exception e) {
			for (ConnectionListener listener : map.get(client)) {
				listener.onError(client, e);
			}
		}

		@Override
		public void onClosed(ShellConnection client) {
			for (ConnectionListener listener : map.get(client)) {
				listener.onClosed(client);
			}
		}

		@Override
		public void onOutputUpdated(ShellConnection client, ShellOutput result) {
			for (ConnectionListener listener : map.get(client)) {
				listener.onOutputUpdated(client, result);
			}
		}

		@Override
		public void onDataReceived(ShellConnection client, byte[] bytes, int offset, int length) {
			for (ConnectionListener listener : map.get(client)) {
				listener.onDataReceived(client, bytes, offset, length);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ShellBinder();
	}

	public String getConnectionString(ShellConnection client) {
		return client.host + ":" + client.port;
	}

	public int getNotificationId(ShellConnection client) {
		return getConnectionString(client).hashCode() + 12111;
	}

	@Override
	public void onConnected(ShellConnection client) {
		connections.put(getConnectionString(client), client);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		// Notification channels exist only from Android 8.0 (API 26). Creating a channel whose id
		// already exists keeps the existing one, so this can run on every connect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel("shell", "ADB Shell", NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId("shell");
		}
		// Ongoing keeps the user from swiping the notification away while the shell stays open.
		builder.setSmallIcon(android.R.drawable.stat_sys_upload_done) //
				.setContentTitle("Launcher Manager - Ultimate") //
				.setContentText("Shell open on " + getConnectionString(client)) //
				.setOngoing(true);
		notificationManager.notify(getNotificationId(client), builder.build());
		// Set only after the notification is posted; removeConnection clears it again.
		client.foreground = true;
	}

	/**
	 * Drops an ended connection and its notification.
	 */
	public void removeConnection(ShellConnection client) {
		connections.remove(getConnectionString(client));
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(getNotificationId(client));
		client.foreground = false;
	}

	@Override
	public void onConnectionFailed(ShellConnection client) {
		removeConnection(client);
	}

	@Override
	public boolean isInteractive() {
		// The service shows no shell output itself, unlike the Listeners fan-out, which reports
		// true for the screens behind it.
		return false;
	}

	// The screens hold the keys.
	@Override
	public AdbKeys getKeys(ShellConnection client) {
		// Since this returns null, keys for a connection come only from listeners that can supply
		// them.
		return null;
	}

	@Override
	public void onError(ShellConnection client, Exception e) {
		removeConnection(client);
	}

	@Override
	public void onClosed(ShellConnection client) {
		removeConnection(client);
	}

	@Override
	public void onOutputUpdated(ShellConnection client, ShellOutput result) {
	}

	@Override
	public void onDataReceived(ShellConnection client, byte[] bytes, int offset, int length) {
	}

}
