/*
 * Uploads one stored trip to the remote API in the background and marks each uploaded part as
 * synced in the local database. doInBackground reads the trip and counts its work as actions plus
 * images plus one for the trip record. It then uploads the unsynced images, the unsynced actions
 * and finally the trip itself. Each request answered with SUCCESS true sets is_sync to 1 and
 * publishes a new percentage, which onProgressUpdate draws into the caller's notification.
 * onPostExecute closes the database, removes the notification and shows a toast only when every
 * counted item was uploaded in this run.
 */
package com.quademex.tripshow.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.Actions;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.bean.PlayAction;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.db.DatabaseHelper;
import com.quademex.tripshow.db.TripDataService;
import com.quademex.tripshow.util.FileUtils;
import com.quademex.tripshow.util.StringUtils;
import com.quademex.tripshow.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UploadTrack extends AsyncTask<Object, Integer, Object> {
	private static final String TAG = UploadTrack.class.getSimpleName();
	private AppContext mContext;
	private TripDataService dbService;
	private DatabaseHelper dbHelper;
	private int mTripId;
	private ProgressBar progressBar;
	private Notification notification;
	private int progress = 0;
	private NotificationManager nm;
	private HttpHandler httpHandler;
	private Trips mTrip;
	private String mTripSyncKey;

	private int imgCount;
	private int segCount;
	/**
	 * Denominator of the percentage: number of actions, plus number of images, plus one for the
	 * trip record.
	 */
	private int totalProgress;

	private static final int NOTIFICATION_ID = 18;

	public UploadTrack(AppContext context, int nTripId) {
		this.mContext = context;
		this.dbService = new TripDataService(mContext);
		this.dbHelper = new DatabaseHelper(mContext);
		this.mTripId = nTripId;
	}

	@Override
	protected Void doInBackground(Object... params) {
		// Callers must pass (context, Notification, NotificationManager); only indexes 1 and 2 are
		// read, and the context comes from the constructor.
		this.notification = (Notification) params[1];
		this.nm = (NotificationManager) params[2];
		this.mTrip = dbService.getTrips(mTripId);
		// For example, 3 actions and 2 images give 6.
		totalProgress = this.mTrip.getActions().size() + 1
				+ this.mTrip.getImages().size();
		this.notification.contentView
				.setProgressBar(R.id.pbSync, 100, 0, false);
		this.nm.notify(NOTIFICATION_ID, notification);
		// Images first, then actions, and the trip record last.
		this.uploadImage(this.mTripId);
		this.syncActions(this.mTripId);
		this.syncTrip();
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		dbHelper.close();
		dbService.clear();
		this.nm.cancel(NOTIFICATION_ID);
		// Already-synced items and failed posts add nothing to progress, so this toast appears
		// only when every image, every action and the trip were uploaded by this task; with 5 of 6
		// done, no toast is shown.
		if (this.totalProgress == this.progress) {
			Toast.makeText(
					mContext,
					mContext.getResources()
							.getString(R.string.sync_success_text),
					Toast.LENGTH_SHORT).show();
			this.progress = 0;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		this.notification.contentView.setProgressBar(R.id.pbSync, 100,
				values[0], false);
		this.notification.contentView.setTextViewText(
				R.id.tvSyncing,
				mContext.getResources().getString(R.string.progress_text)
						+ values[0] + "%");
		this.nm.notify(NOTIFICATION_ID, this.notification);
	}

	/**
	 * Returns true without sending anything when the trip is already marked synced. Otherwise it
	 * posts the trip fields with the voice file and the optional cover, and returns true only on a
	 * SUCCESS true reply.
	 */
	public boolean syncTrip() {
		boolean bFlg = true;
		String url = "";
		if (mTrip.isSync() != 1) {
			this.mTripSyncKey = mTrip.getSyncKey();
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("tripid", mTrip.getSyncKey());
			data.put("userid", mTrip.getUserId());
			data.put("name", mTrip.getName());
			data.put("ispublic", mTrip.getIsPublic());
			// Milliseconds are sent as seconds, e.g. 90500 becomes 90.5.
			data.put("duration", ((float) mTrip.getDurationTime()) / 1000);
			// The voice file name must contain ".amr"; the text before its first occurrence is
			// sent, e.g. "trip1.amr" gives "trip1". A trip without such a voice file fails.
			int end = FileUtils.getFileName(mTrip.getVoice()).toString()
					.indexOf(".amr");
			if (end < 0) {
				return false;
			}
			String strVoice = FileUtils.getFileName(mTrip.getVoice())
					.toString().subSequence(0, end).toString();
			data.put("voice", strVoice);
			data.put("created", StringUtils.toFormatDate(
					mTrip.getCreatetime(), "yyyy-MM-dd HH:mm:ss"));

			Map<String, File> files = new HashMap<String, File>();
			// A null or empty cover path sends the trip without a cover part.
			if (null != mTrip.getCover()
					&& !"".equals(mTrip.getCover())) {
				files.put("coverimg", new File(mTrip.getCover()));
			}
			files.put("voiceamr", new File(mTrip.getVoice()));

			url = "http://api.example/trips.cfc?method=addTrip";
			bFlg = false;
			try {
				String result = HttpHandler._post(mContext, url, data, files);
				JSONObject json = new JSONObject(result);
				if (null != json) {
					// A reply that lacks SUCCESS or holds a non-Boolean value throws, and the
					// catch below leaves the trip unsynced.
					Boolean isSuccess = (Boolean) json.get("SUCCESS");
					if (isSuccess) {
						ContentValues cv = new ContentValues();
						cv.put("is_sync", 1);
						dbHelper.updateTrip(mTripId, cv);
						bFlg = true;
						this.progress += 1;
						// Integer division: with 1 of 6 items done, 1*100/6 gives 16.
						int progressBarStatus = progress * 100 / totalProgress;
						publishProgress(progressBarStatus);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.dbService.clear();
		}
		return bFlg;
	}

	/**
	 * Posts each action whose flag is 0 in its own request, with time in seconds and an empty tag.
	 * A failed or empty reply leaves that action at 0 so a later run retries it, and the loop
	 * moves on to the next action.
	 */
	public void syncActions(int tripId) {
		ArrayList<PlayAction> actionlist = mTrip.getActions();
		String url = "http://api.example/trips.cfc?method=addAction";
		Iterator<PlayAction> iterator = actionlist.iterator();
		while (iterator.hasNext()) {
			Actions action = (Actions) iterator.next();
			if (action.getIsSync() == 0) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("tripid", mTrip.getSyncKey());
				data.put("type", action.getType());
				data.put("time", action.getTime() / (float) 1000);
				data.put("tag", "");
				data.put("value", action.getValue());
				data.put("x", action.getX());
				data.put("y", action.getY());
				data.put("orders", action.getOrderId());
				try {
					String result = HttpHandler._post(mContext, url, data, null);
					// An empty reply counts as a failure and is not parsed.
					if (!"".equals(result)) {
						JSONObject json = new JSONObject(result);
						if (null != json) {
							Boolean isSuccess = (Boolean) json.get("SUCCESS");
							if (isSuccess) {
								ContentValues cv = new ContentValues();
								cv.put("is_sync", 1);
								dbHelper.updateAction(action.getId(), cv);
								this.progress += 1;
								int progressBarStatus = progress * 100
										/ totalProgress;
								publishProgress(progressBarStatus);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts every image whose flag is not 1 with its position, size, order and creation date, each
	 * in its own request.
	 */
	public void uploadImage(int id) {
		ArrayList<Image> imagelist = mTrip.getImages();
		Iterator<Image> iterator = imagelist.iterator();
		String url = "http://api.example/trips.cfc?method=addImage";
		while (iterator.hasNext()) {
			Image image = iterator.next();
			if (1 != image.getIsSync()) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("tripid", mTrip.getSyncKey());
				data.put("altitude", image.getAltitude());
				data.put("latitude", image.getLat());
				data.put("longitude", image.getLng());
				data.put("width", image.getWidth());
				// Device id followed by the current milliseconds, so each request carries a new
				// value.
				data.put("uuid", Tools.getUDID(mContext)
						+ System.currentTimeMillis());
				data.put("height", image.getHeight());
				data.put("orders", image.getOrderId());
				data.put("created", StringUtils.toFormatDate(
						(int) image.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
				Map<String, File> files = new HashMap<String, File>();
				File sourceFile = new File(image.getSourcePath());
				// When the file is gone from disk, the metadata is still posted, just without a
				// source part.
				if (sourceFile.exists()) {
					files.put("source", sourceFile);
				}
				try {
					String result = HttpHandler._post(mContext, url, data, files);
					if (!"".equals(result)) {
						JSONObject json = new JSONObject(result);
						if (null != json) {
							Boolean isSuccess = (Boolean) json.get("SUCCESS");
							if (isSuccess) {
								ContentValues cv = new ContentValues();
								cv.put("is_sync", 1);
								dbHelper.updateMedia(image.getId(), cv);
								this.progress += 1;
								int progressBarStatus = progress * 100
										/ totalProgress;
								publishProgress(progressBarStatus);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
