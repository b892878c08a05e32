/*
 * Runs trip uploads as a started service and shows their progress in one notification. onCreate
 * builds a Notification with a custom RemoteViews layout holding a progress bar and a percent
 * text, plus a PendingIntent that opens MainActivity. onStart hands that same Notification and the
 * NotificationManager to one UploadTrack per trip, and each task updates and cancels it under id
 * 18. startSync separately runs a timer thread that raises a shared progress value by 10 each
 * second and posts it to the handler, which redraws the notification and stops at 100.
 */
package com.quademex.tripshow.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.db.TripDataService;
import com.quademex.tripshow.task.UploadTrack;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncTripService extends Service {

	public static final String TAG = SyncTripService.class.getSimpleName();
	private AppContext mContext;
	private TripDataService dbService;
	private Notification notification = null;
	private NotificationManager manager = null;
	/**
	 * Matches the id in UploadTrack, so the service and every upload task write to and cancel the
	 * same notification entry.
	 */
	private static final int NOTIFICATION_ID = 18;

	/**
	 * Percent for the timer path: ProgressThread raises it, and the handler resets it to 0 once it
	 * reaches 100.
	 */
	private int _progress = 0;
	/**
	 * Loop condition for ProgressThread; startSync sets it, and onDestroy or the handler's 100
	 * case clears it.
	 */
	private boolean isRunning = false;

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not offered, so the service is only driven through start requests.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.mContext = (AppContext) getApplication();
		this.dbService = new TripDataService(mContext);
		this.notification = new Notification(R.drawable.ic_launcher, mContext
				.getResources().getString(R.string.notifi_syncing),
				System.currentTimeMillis());
		this.notification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.syncing_notification);
		this.notification.contentView
				.setProgressBar(R.id.pbSync, 100, 0, false);
		notification.contentView.setTextViewText(R.id.tvSyncing, mContext
				.getResources().getString(R.string.progress_text)
				+ this._progress + "%");
		// Tapping the notification opens MainActivity.
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);
		this.notification.contentIntent = pendIntent;
		this.manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A TripId extra other than 0 uploads only that trip; a null intent, a missing extra or 0
		// starts one UploadTrack for each trip returned by getTriplist.
		int oId = 0;
		if (intent != null)
			oId = intent.getIntExtra("TripId", 0);
		if (oId != 0) {
			new UploadTrack(mContext, oId).execute(mContext, notification,
					manager);
		} else {
			ArrayList<Trips> triplist = dbService.getTriplist();
			Iterator<Trips> iterator = triplist.iterator();
			while (iterator.hasNext()) {
				Trips trip = iterator.next();
				new UploadTrack(mContext, trip.getTripId()).execute(mContext,
						notification, manager);
			}

		}
	}

	@Override
	public void onDestroy() {
		// Clearing isRunning ends the ProgressThread loop after its current sleep.
		isRunning = false;
		this.manager.cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	public void startSync() {
		isRunning = true;
		// The notification is posted before the thread starts, so each tick replaces an entry that
		// is already shown.
		this.manager.notify(NOTIFICATION_ID, notification);
		new ProgressThread().start();
	}

	private class ProgressThread extends Thread {
		@Override
		public void run() {
			while (SyncTripService.this.isRunning) {
				// Steps of 10 each second give 10, 20, … 100, so the handler's stop case is
				// reached after ten ticks.
				SyncTripService.this._progress += 10;
				Message msg = handler.obtainMessage();
				msg.arg1 = SyncTripService.this._progress;
				msg.sendToTarget();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Built when the service is constructed, so handleMessage runs on that thread rather than on
	 * ProgressThread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SyncTripService.this.notification.contentView
					.setProgressBar(R.id.pbSync, 100, msg.arg1, false);
			SyncTripService.this.notification.contentView.setTextViewText(
					R.id.textView1,
					mContext.getResources().getString(R.string.progress_text)
							+ msg.arg1 + "%");
			SyncTripService.this.manager.notify(NOTIFICATION_ID,
					SyncTripService.this.notification);
			// Only an exact 100 ends the run: it resets the count, removes the notification and
			// clears the flag, so the loop exits after its current sleep.
			if (msg.arg1 == 100) {
				SyncTripService.this._progress = 0;
				SyncTripService.this.manager.cancel(NOTIFICATION_ID);
				SyncTripService.this.isRunning = false;
				Toast.makeText(
						SyncTripService.this,
						mContext.getResources().getString(
								R.string.progress_text), 1000).show();
			}
		};
	};
}
