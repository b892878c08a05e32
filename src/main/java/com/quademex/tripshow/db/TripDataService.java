/*
 * Reads trips, their actions and their images from the local SQLite database through
 * DatabaseHelper, and turns each cursor row into bean objects. Each trip loaded by getTrips or
 * getTriplist gets two more queries, getActions and getMediaImageById, keyed on that trip's id.
 * Loading a list therefore costs one trip query plus two per trip. Columns are found by the name
 * constants in TripShow rather than by position, so the beans stay correct if the column order of
 * a table changes. The one helper is created in the constructor and closed by clear.
 */
package com.quademex.tripshow.db;

import android.content.Context;
import android.database.Cursor;

import com.quademex.tripshow.bean.Actions;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.bean.PlayAction;
import com.quademex.tripshow.bean.Trips;

import java.util.ArrayList;

/**
 * 方便查询数据库，获得指定数据、
 *
 *        <B>类名称：</B>TripDataService
 */
public class TripDataService {
    private Context mContext;
    /**
     * Every query method in this service reads through this one helper, which is created once per
     * service instance.
     */
    private DatabaseHelper dbHelper;

    public TripDataService(Context mContext) {

        this.mContext = mContext;
        dbHelper = new DatabaseHelper(mContext);

    }

    /**
     * Closes the helper's database; call this when the service is no longer needed, since every
     * read here goes through that same helper.
     */
    public void clear() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * When no row matches, this returns a fresh Trips with no fields set, not null, so callers
     * cannot detect a missing trip with a null check.
     */
    public Trips getTrips(int id) {
        Cursor cursor = dbHelper.queryTrip(id);
        Trips trip = new Trips();
        if (cursor.getCount() > 0) {
            // Only the first row is read, even if the query returned more than one.
            cursor.moveToFirst();
            trip.setCreatetime(cursor.getLong(cursor
                    .getColumnIndex(TripShow.Trip.CREATION_TIME)));
            trip.setName(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.NAME)));
            trip.setCover(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.COVER)));
            trip.setTripId(cursor.getInt(cursor
                    .getColumnIndex(TripShow.Trip._ID)));
            trip.setSync(cursor.getInt(cursor
                    .getColumnIndex(TripShow.Trip.SYNC)));
            trip.setSyncKey(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.SYNC_KEY)));
            trip.setUserId(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.USER_ID)));
            trip.setVoice(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.VOICE)));
            trip.setIsPublic(cursor.getInt(cursor
                    .getColumnIndex(TripShow.Trip.PUBLIC)));
            trip.setDurationTime(cursor.getInt(cursor
                    .getColumnIndex(TripShow.Trip.DURATION)));

            trip.setSync(cursor.getInt(cursor
                    .getColumnIndex(TripShow.Trip.SYNC)));
            // Both child lists are keyed on the id argument, and each opens and closes its own
            // cursor while the trip cursor is still open.
            trip.setActions(getActions(id));
            trip.setImages(getMediaImageById(id));
        }

        // Reached on both paths, so the cursor is also closed when the result is empty.
        cursor.close();
        return trip;
    }

    /**
     * Loads every row that queryTrips returns, in cursor order, each with its actions and images;
     * for example, three trips cost one trip query plus six child queries.
     */
    public ArrayList<Trips> getTriplist() {
        Cursor cursor = dbHelper.queryTrips();
        ArrayList<Trips> tripsList = new ArrayList<Trips>();
        // The cursor starts before the first row, so moveToNext visits each row once; on an empty
        // cursor it returns false at once and the list stays empty.
        while (cursor.moveToNext()) {
            Trips trip = new Trips();
            // The id is read first because it is needed both for the bean and as the key of the
            // two child queries below.
            int tripId = cursor.getInt(cursor
                    .getColumnIndex(TripShow.Trip._ID));
            trip.setCreatetime(cursor.getLong(cursor
                    .getColumnIndex(TripShow.Trip.CREATION_TIME)));
            trip.setName(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.NAME)));
            trip.setCover(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.COVER)));
            trip.setTripId(tripId);
            trip.setSync(cursor.getInt(cursor
                    .getColumnIndex(TripShow.Trip.SYNC)));
            trip.setSyncKey(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.SYNC_KEY)));
            trip.setUserId(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.USER_ID)));
            trip.setVoice(cursor.getString(cursor
                    .getColumnIndex(TripShow.Trip.VOICE)));
            trip.setIsPublic(cursor.getInt(cursor
                    .getColumnIndex(TripShow.Trip.PUBLIC)));
            trip.setDurationTime(cursor.getInt(cursor
                    .getColumnIndex(TripShow.Trip.DURATION)));
            trip.setActions(getActions(tripId));

            trip.setImages(getMediaImageById(tripId));
            tripsList.add(trip);
        }
        cursor.close();
        return tripsList;
    }

    /**
     * Each element is built as an Actions but stored in a PlayAction list, which compiles only
     * because Actions is a PlayAction subtype.
     */
    public ArrayList<PlayAction> getActions(int tripId) {
        Cursor cursor = dbHelper.queryActions(tripId, "");
        ArrayList<PlayAction> actionList = new ArrayList<PlayAction>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Actions action = new Actions();
                action.setIsSync(cursor.getInt(cursor
                        .getColumnIndex(TripShow.ActionColumns.SYNC)));
                action.setSyncKey(cursor.getString(cursor
                        .getColumnIndex(TripShow.ActionColumns.SYNC_KEY)));
                action.setTripId(cursor.getInt(cursor
                        .getColumnIndex(TripShow.ActionColumns.TRIP_ID)));
                action.setType(cursor.getString(cursor
                        .getColumnIndex(TripShow.ActionColumns.TYPE)));
                action.setValue(cursor.getString(cursor
                        .getColumnIndex(TripShow.ActionColumns.VALUE)));
                action.setTime(cursor.getLong(cursor
                        .getColumnIndex(TripShow.ActionColumns.CREATION_TIME)));
                action.setOrderId(cursor.getInt(cursor
                        .getColumnIndex(TripShow.ActionColumns.ORDER_ID)));
                // _ID comes from Action, which inherits BaseColumns, while the other names come
                // from ActionColumns; all of them name columns of the same action row.
                action.setId(cursor.getInt(cursor
                        .getColumnIndex(TripShow.Action._ID)));
                action.setX(cursor.getFloat(cursor
                        .getColumnIndex(TripShow.ActionColumns.X)));
                action.setY(cursor.getFloat(cursor
                        .getColumnIndex(TripShow.ActionColumns.Y)));

                actionList.add(action);
            }
        }
        cursor.close();
        return actionList;
    }

    /**
     * Builds one Image per media row of the trip; the url column feeds sourcePath, and the
     * altitude and source columns are not read into the bean.
     */
    public ArrayList<Image> getMediaImageById(int trip_id) {
        Cursor cursor = dbHelper.queryImage(trip_id, "");

        ArrayList<Image> images = new ArrayList<Image>();

        while (cursor.moveToNext()) {

            Image image = new Image();
            float lat = cursor.getFloat(cursor
                    .getColumnIndex(TripShow.Media.LATTITUDE));
            float lng = cursor.getFloat(cursor
                    .getColumnIndex(TripShow.Media.LONGITUDE));
            int isSync = cursor.getInt(cursor
                    .getColumnIndex(TripShow.Media.SYNC));
            String synckey = cursor.getString(cursor
                    .getColumnIndex(TripShow.Media.SYNC_KEY));
            int w = cursor.getInt(cursor
                    .getColumnIndex(TripShow.Media.WIDTH));
            int h = cursor.getInt(cursor
                    .getColumnIndex(TripShow.Media.HEIGHT));
            long time = cursor.getLong(cursor
                    .getColumnIndex(TripShow.Media.CREATE_TIME));
            String url = cursor.getString(cursor
                    .getColumnIndex(TripShow.Media.URL));
            int id = cursor
                    .getInt(cursor.getColumnIndex(TripShow.Media._ID));
            int orderId = cursor.getInt(cursor
                    .getColumnIndex(TripShow.Media.ORDER_ID));

            image.setId(id);
            image.setIsSync(isSync);
            image.setSyncKey(synckey);
            image.setCreateTime(time);
            image.setHeight(h);
            image.setWidth(w);
            image.setLat(lat);
            image.setLng(lng);
            image.setSourcePath(url);
            // The trip id comes from the argument, not from a column, so every image in the list
            // carries exactly the id the caller asked for.
            image.setTripId(trip_id);
            image.setOrderId(orderId);

            images.add(image);
        }
        // Closed after the loop, so an empty result still releases the cursor.
        cursor.close();
        return images;
    }

}
