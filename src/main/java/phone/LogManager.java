/*
 * Keeps an in-memory stack of cell observation records, mirrors each record into a local SQLite
 * table, and keeps detection statistics next to it. The constructor loads every stored history row
 * into the stack and feeds each stored tower dump into the statistics. Each update() call then
 * does one of three things: it refreshes the end time of a recently seen cell, extends the top
 * record, or pushes a new one. Each change is written through onUpdate, which inserts unsaved
 * records (pk -1) and updates saved ones. Statistic keeps its counters in a one-row table and runs
 * two timers that send towers and the last location to a server API, taking replies through Future
 * callbacks.
 */
package phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.format.Time;

import com.crashlytics.android.Crashlytics;

import core.AntiSpyApplication;
import core.Api;
import core.Future;
import core.Tower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    /**
     * update() trims while the size is at least this value, so at most 999 records remain after
     * any update call.
     */
    final int MAX_HISTORY_DEPTH = 1000;
    /**
     * Index 0 is the oldest record and the top is the newest; update(), clearByPeriod() and the
     * trimming loop rely on this order.
     */
    public Stack<LogRecord> history = new Stack<>();
    public Statistic statistic = null;
    /**
     * Holds a location per "lac-cid" key plus a last-update time; update() reads that time to
     * decide whether only the end time should be refreshed. It is cleared on network loss, by
     * clear() and by clearByPeriod().
     */
    private LocationShiftStorage locationStorage = new LocationShiftStorage(3);
    private DBHelper dbHelper = null;

    /**
     * Класс хранения записи
     */
    public class LogRecord
    {
        /**
         * onUpdate replaces -1 with the row id returned by insert; onDelete skips records that
         * still hold -1.
         */
        private long pk = -1; // -1 - маркер того, что запись не сохранена
        private boolean netEnable = false; // состояние сети
        private Time beg_time = null;
        private Time end_time = null;
        private Location location = null;
        private int status = 255;
        private double level = Device.INVALID_LEVEL_DBM;
        private String lac = null;
        private String cid = null;
        private FullPhoneData full = null;
        private String towerDump = null;

        /**
         * Конструктор
         *
         * @param netEnable
         * @param lac
         * @param cid
         * @param status
         * @param level
         * @param location
         */
        public LogRecord(boolean netEnable, String lac, String cid, int status, double level, Location location) {
            this.netEnable = netEnable;
            this.lac = lac;
            this.cid = cid;
            // Both times start at the moment of construction; end_time is a copy of beg_time, so a
            // fresh record has zero duration until end_time is moved.
            this.beg_time = new Time();
            this.beg_time.setToNow();
            this.end_time = new Time(this.beg_time);
            this.status = status;
            this.location = location;
            this.level = level;
            this.full = new FullPhoneData();
        }

        /**
         * Конструктор копирования
         *
         * @param copy
         */
        private LogRecord(LogRecord copy) {
            // Times and a non-null location are copied into new objects, but full is shared with
            // the source. pk and towerDump are not copied, so a copy starts unsaved (pk -1) with
            // no tower dump.
            this.netEnable = copy.netEnable;
            this.lac = copy.lac;
            this.cid = copy.cid;
            this.beg_time = new Time(copy.beg_time);
            this.end_time = new Time(copy.end_time);
            this.status = copy.status;
            if (copy.location != null) {
                this.location = new Location(copy.location);
            }
            this.level = copy.level;
            this.full = copy.full;
        }

        /**
         * Фабричный метод для копии
         *
         * @return
         */
        public LogRecord copy() {
            return new LogRecord(this);
        }

        /**
         * Сравнение записи
         *
         * @param other
         * @return
         */
        public boolean isEqual(LogRecord other) {
            // Times are compared through their string forms and locations through isLocationEqual;
            // pk, full and towerDump take no part. This record's lac and cid must be non-null,
            // because equals is called on them.
            return (this.lac.equals(other.lac) &&
                    this.cid.equals(other.cid) &&
                    this.beg_time.toString().equals(other.beg_time.toString()) &&
                    this.end_time.toString().equals(other.end_time.toString()) &&
                    this.status == other.status &&
                    isLocationEqual(this.location, other.location) &&
                    this.level == other.level &&
                    this.netEnable == other.netEnable
            );
        }

        /**
         * Более правильное сравнение
         * @param loc1
         * @param loc2
         * @return
         */
        private boolean isLocationEqual(Location loc1, Location loc2) {
            // Two identical references, including two nulls, count as equal. If only one is null
            // the result is false; otherwise the two toString outputs are compared.
            if (loc1 == loc2)
                return true;
            if (loc1 == null || loc2 == null)
                return false;
            return loc1.toString().equals(loc2.toString());
        }

        /**
         * Возвращает ключ
         *
         * @return
         */
        public long getPk() {
            return pk;
        }

        /**
         * Возвращает CID
         *
         * @return
         */
        public String getCid() {
            return cid;
        }

        /**
         * Возвращает LAC
         *
         * @return
         */
        public String getLac() {
            return lac;
        }

        /**
         * Возвращает время первого попадания в соту
         *
         * @return
         */
        public Time getBegTime() {
            return beg_time;
        }

        /**
         * Возвращает силу сигнала
         *
         * @return
         */
        public double getLevel() {
            return level;
        }

        /**
         * Возвращает время последнего обнаружения соты
         *
         * @return
         */
        public Time getEndTime() {
            return end_time;
        }

        /**
         * Возвращает состояние сети
         * @return
         */
        public boolean getNetEnable() {
            return netEnable;
        }

        /**
         * Местоположение
         * @return
         */
        public Location getLocation() {
            return location;
        }
        /**
         * Записан ли GEO
         *
         * @return
         */
        public boolean isLocationEnable() {
            // A latitude or longitude of exactly 0 counts as not recorded. A record saved without
            // a location is stored as 0,0 by onUpdate and reloaded with those values, so it
            // reports false here.
            return location == null ? false : this.location.getLatitude() != 0 && this.location.getLongitude() != 0;
        }
        /**
         * Возвращает детектированный статус
         *
         * @return
         */
        public int getStatus() {
            return this.status;
        }

        /**
         * Детальная информация о базовой станции
         *
         * @return
         */
        public FullPhoneData getFull() {
            return full;
        }
    }

    /**
     * Конструктор
     *
     * @param context
     */
    public LogManager(Context context) {
        // The helper must exist before Statistic is built, because Statistic's constructor loads
        // its counters through dbHelper.
        dbHelper = new DBHelper(context);
        statistic = new Statistic();

        // читаем историю
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor history_row = db.query("history", null, null, null, null, null, null);
            if (history_row.moveToFirst()) {
                while (true) {
                    // A Location is built for every row, so reloaded records never hold a null
                    // location; rows saved without one come back with 0,0.
                    Location location = new Location("db");
                    location.setLatitude(history_row.getDouble(history_row.getColumnIndex("lat")));
                    location.setLongitude(history_row.getDouble(history_row.getColumnIndex("lng")));
                    location.setAccuracy(history_row.getFloat(history_row.getColumnIndex("accuracy")));
                    boolean netEnable = history_row.getInt(history_row.getColumnIndex("net_enable")) == 1;
                    LogRecord temp = new LogRecord(
                            netEnable,
                            history_row.getString(history_row.getColumnIndex("lac")),
                            history_row.getString(history_row.getColumnIndex("cid")),
                            history_row.getInt(history_row.getColumnIndex("status")),
                            history_row.getDouble(history_row.getColumnIndex("level")),
                            location
                    );

                    // The stored times are the RFC 2445 strings written by onUpdate with
                    // format2445, which Time.parse reads back; parsing overwrites the "now" values
                    // set by the constructor.
                    temp.full.Deserialize(history_row.getString(history_row.getColumnIndex("full")));
                    temp.beg_time.parse(history_row.getString(history_row.getColumnIndex("beg_time")));
                    temp.end_time.parse(history_row.getString(history_row.getColumnIndex("end_time")));
                    temp.towerDump = history_row.getString(history_row.getColumnIndex("towerDump"));
                    // Every reloaded tower dump is added to the statistics' set of distinct
                    // towers, so getTotalBsCount also counts towers from earlier sessions.
                    if (temp.towerDump != null) {
                        Tower tower = new Tower();
                        tower.deserializeFromString(temp.towerDump);
                        statistic.updateNewTowers(tower);
                    }

                    // ключ, без него не сразу можно обновить запись
                    temp.pk = history_row.getInt(history_row.getColumnIndex("id"));

                    history.push(temp);
                    // moveToNext returns false after the last row, which ends the loop.
                    if (!history_row.moveToNext())
                        break;
                }
            }
            history_row.close();
        } finally {
            db.close();
        }

    }

    /**
     * Обновляет историю
     *
     * @param netEnable Включена ли сеть или нет
     * @param lac
     * @param cid
     * @param status
     * @param level
     * @param location
     * @param device
     */
    public void update(boolean netEnable, String lac, String cid, int status, double level, Location location, Device device) {

        // For example, lac "7701" and cid "12345" give the key "7701-12345".
        String key = String.format("%s-%s", lac, cid);
        boolean force_use_location = false;
        // Taken before any push, so after a new record is pushed below, last still refers to the
        // previous top.
        LogRecord last = history.isEmpty() ? null : history.peek();

        // RESET
        if (!netEnable) {
            // Clears the stored locations before the lookup below runs.
            locationStorage.clear();
        }

        // локации
        if (locationStorage.exists(key)) {
            // getLastUpdateTimeMillis still reflects the previous call, because the storage is
            // updated only on the next step. For example, a gap of 45000 ms gives true, while a
            // gap of 60000 ms gives false.
            force_use_location = (System.currentTimeMillis() - locationStorage.getLastUpdateTimeMillis()) < 60000;
        }

        // запоминаем последнюю локации для lac-cid
        locationStorage.update(key, location);


        // On this path only the end time of the newest record with the same lac and cid is
        // refreshed and saved. Status, level, location, tower dump and statistics stay as they
        // are, no record is added, and nothing happens when no record matches.
        if (force_use_location) {
            // сота недавно уже была записана - обновляем только время последнего обнаружения

            LogRecord record = getRecByCidLac(cid, lac);
            if (record != null) {
                record.end_time.setToNow();
                onUpdate(record);
            }
        } else {
            // пытаемся обновить последнюю запись
            Tower tower = device.readTelephonyManager();
            // The top record is extended only when lac, cid and network state all match. Its lac
            // and cid must be non-null, because equals is called on them.
            if (last != null && last.lac.equals(lac) && last.cid.equals(cid) && last.netEnable == netEnable) {
                // последняя запись совпадает с текущей сотой - её и обновляем
                last.end_time.setToNow();
                last.status = status;
                last.full.set(device);
                if (tower != null)
                    last.towerDump = tower.serializeToString();
                // A missing fix keeps the earlier location instead of erasing it.
                if (location != null)
                    last.location = location;
                // The strongest level seen is kept; for example, stored -95 and incoming -80 leave
                // -80.
                if (level > last.level)
                    last.level = level;

                onUpdate(last);

                // считаем статистику
                int duration = (int) (((last.getEndTime().toMillis(false) - last.getBegTime().toMillis(false)) / 1000));
                // Statistics are fed only from this branch, never from the force path or when a
                // new record is pushed.
                statistic.update(status, tower, duration, location);

            } else {
                // в противном случае заносим новый
                LogRecord record = new LogRecord(netEnable, lac, cid, status, level, location);
                record.full.set(device);
                if (tower != null)
                    record.towerDump = tower.serializeToString();
                history.push(record); // записываем в конец
                onUpdate(record); // и запоминаем
                // The previous top record is written again as well.
                if (last != null)
                    onUpdate(last); // но тоже берегим
            }
        }
        // keep history
        if (history.size() >= MAX_HISTORY_DEPTH) {
            while (history.size() >= MAX_HISTORY_DEPTH) {
                onDelete(history.get(0));
                history.remove(0);
            }
        }
    }

    /**
     * Очистка истории
     */
    public void clear() {
        // чистим список
        history.clear();

        // база данных
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM history");
        } finally {
            db.close();
        }

        // очищаем вспомогательное хранилище
        locationStorage.clear();
    }

    /**
     * Очистка старых историй
     *
     * @param period
     */
    public void clearByPeriod(Options.LogDepth period) {
        // ALL deletes everything through clear(). Any other value removes only records whose start
        // time is older than the chosen period.
        if (period == Options.LogDepth.ALL) {
            // все почистим
            clear();
        } else {
            // удалим все до...
            Time time = new Time();
            time.setToNow();
            // Products stay within int range; WEEK gives 604800000 ms. A null period or a value
            // not handled by the switch leaves dur at 0, so nothing is removed, but the location
            // storage is still cleared.
            long dur = 0; // миллисекунды
            if (period != null) {
                switch (period) {
                    case DAY:
                        dur = 24 * 60 * 60 * 1000;
                        break;
                    case THREE_DAY:
                        dur = 24 * 3 * 60 * 60 * 1000;
                        break;
                    case WEEK:
                        dur = 24 * 7 * 60 * 60 * 1000;
                        break;

                }
            }
            if (dur > 0) {
                // toMillis(true) ignores daylight saving; for example, with WEEK a record that
                // began eight days ago is older than the cutoff and is removed.
                long fit_date = time.toMillis(true) - dur;
                // The index advances only when a record is kept, because remove shifts the later
                // elements down one slot.
                for (int i = 0; i < history.size(); ) {
                    if (history.get(i).getBegTime().toMillis(true) < fit_date)
                        onDelete(history.remove(i));
                    else
                        i++;
                }
            }
        }

        // очищаем вспомогательное хранилище
        locationStorage.clear();
    }


    public LogRecord getRecByPK(long _pk) {
        // Linear scan from the oldest record; returns null when no record holds that key, and the
        // first match for -1.
        for (int i = 0; i < history.size(); i++)
            if (history.get(i).pk == _pk)
                return history.get(i);
        return null;
    }

    /**
     * Возвращает последнюю запись по CID и LAC
     *
     * @param cid
     * @param lac
     * @return
     */
    public LogRecord getRecByCidLac(final String cid, final String lac) {
        // The scan runs from the top, so the newest record with that cid and lac is returned; note
        // that the argument order is cid first, then lac.
        for (int i = history.size() - 1; i >= 0; i--)
            if (history.get(i).lac.equals(lac) && history.get(i).cid.equals(cid))
                return history.get(i);
        return null;
    }

    /**
     * Возвращает список записей, начиная с определенной даты
     *
     * @param unixtimestamp
     * @return
     */
    public List<LogRecord> getStartedFrom(long unixtimestamp) {
        // The argument is compared, inclusively, with the start time in milliseconds since the
        // epoch; records keep their stack order in the result.
        List<LogRecord> result = new ArrayList<>();
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).beg_time.toMillis(true) >= unixtimestamp) {
                result.add(history.get(i));
            }
        }
        return result;
    }

    /**
     * Удаление записи
     *
     * @param record
     */
    private void onDelete(LogRecord record) {
        // Unsaved records have no row, so there is nothing to delete.
        if (record.pk == -1)
            return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("history", "id = ?", new String[]{String.valueOf(record.pk)});
        } finally {
            db.close();
        }
    }

    /**
     * Нужно вызывать после обновления записи
     *
     * @param record
     */
    private void onUpdate(LogRecord record) {
        // открываем в базу
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            cv.put("cid", record.cid);
            cv.put("net_enable", record.netEnable ? 1 : 0);
            cv.put("lac", record.lac);
            cv.put("level", record.level);
            // A missing location is stored as 0,0. Accuracy falls back to 500 when there is no
            // location or the location has no accuracy.
            final double lat = (record.location != null ? record.location.getLatitude() : 0);
            final double lng = (record.location != null ? record.location.getLongitude() : 0);
            final double accuracy = (record.location != null && record.location.hasAccuracy() ? record.location.getAccuracy() : 500);
            cv.put("lat", lat);
            cv.put("lng", lng);
            cv.put("accuracy", accuracy);
            // format2445 output is the form the constructor later parses back with Time.parse.
            cv.put("beg_time", record.beg_time.format2445());
            cv.put("end_time", record.end_time.format2445());
            cv.put("status", record.status);
            cv.put("full", record.full.Serialize());
            cv.put("towerDump", record.towerDump);

            // SQLiteDatabase.insert returns -1 on failure, and in that case pk stays -1, so the
            // next call tries to insert again.
            if (record.pk == -1) {
                // новая запись
                record.pk = db.insert("history", null, cv);
            } else {
                db.update("history", cv, "id = " + record.pk, null);
            }

        } catch(Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        finally{
            db.close();
        }
    }

    /**
     * Класс статистики
     */
    public class Statistic {
        /**
         * Minimum number of seconds between two flushes from delayedFlush.
         */
        private final int FLUSH_DURATION_SEC = 60;

        /**
         * Seconds since the epoch of the first counted update; 0 means empty, and the server
         * callbacks ignore replies while it is 0.
         */
        private int app_start_stamp = 0;
        private int fake_bs_count = 0;
        private int warn_openbts_count = 0; // предупреждений
        private int warn_openbts_check_count = 0; // попыток проверок
        private int last_fake_bs_stamp = 0;
        private int min_bs_duration = 0;
        private int max_bs_duration = 0;

        private String last_fakse_bs_id = "";
        private String last_warn_bs_id = "";
        /**
         * Counts changes between consecutive status-0 towers; it is returned by getNewBsCount,
         * while getTotalBsCount returns the size of newTowers.
         */
        private int total_bs_count = 0; // новых вышек
        /**
         * -1 until the first area reply arrives; it is not stored by flush.
         */
        private int area_fakeBsCount = -1;

        /**
         * Time of the last flush in seconds; 0 means nothing has been flushed in this session.
         */
        private int last_update_stamp = 0;

        /**
         * Written by update() on the caller's thread and read by checkNeedAreaQuery on the area
         * timer's thread.
         */
        private Location lastLocation = null;

        /**
         * The hourly timer passes each non-null server reply here, and the handler set in
         * startServerTask consumes it.
         */
        private Future<String> futureWarnTowers = new Future<>();
        private Tower lastTower = null;
        // храним новые вышки
        private Map<String, Tower> newTowers = new HashMap<>();
        /**
         * Towers waiting for the next hourly check. popAccumTowers swaps this map out under the
         * same lock that updateAccumTowers uses.
         */
        private Map<String, Tower> accumTowers = new HashMap<>();

        // область
        private Future<String> futureAreaFakeBs = new Future<>();
        /**
         * The location most recently sent in an area query; checkNeedAreaQuery uses it to skip
         * repeated queries for the same location.
         */
        private Location areaCalcLocation = null;

        // Задачи
        private Timer serverTask;
        private Timer serverTaskArea;

        public boolean isEmpty() {
            return app_start_stamp == 0;
        }

        public int getAppStartStamp() {
            return app_start_stamp;
        }

        public int getFakeBsCount() {
            return fake_bs_count;
        }

        public int getWarnOpenbtsCount() {
            return warn_openbts_count;
        }

        public int getWarnOpenbtsCheckCount() {
            return warn_openbts_check_count;
        }

        public int getLastFakeBsStamp() {
            return last_fake_bs_stamp;
        }

        public int getMinBsDuration() {
            return min_bs_duration;
        }

        public int getMaxBsDuration() {
            return max_bs_duration;
        }

        /**
         * Number of distinct tower ids seen, including those reloaded from stored history.
         */
        public int getTotalBsCount() {
            return newTowers.size();
        }

        public int getNewBsCount() {
            return total_bs_count;
        }

        public int getAreaFakeBsCount() {
            return area_fakeBsCount;
        }
        // Конструктор
        private Statistic() {
            // Counters are loaded before the timers start, so server replies are added to the
            // stored totals.
            load();
            startServerTask();
        }
        // Обновляет статистику
        private void update(int _status, Tower _tower, int _dur, Location _location) {
            // The start stamp is set on the first update, before the tower check, so even an
            // update without tower data ends the empty state.
            if (isEmpty())
                app_start_stamp = (int) (System.currentTimeMillis() / 1000L);

            // Kept even when there is no tower, so area queries can still use the latest position.
            lastLocation = _location;

            if (_tower == null) // нет данных, статистику не ведем
                return;

            updateAccumTowers(_tower);
            updateNewTowers(_tower);

            // считаем каловый минимум
            if (_status == 2 || _status == 3) {
                // фейковая сота
                if (!_tower.getId().equals(last_fakse_bs_id)) {
                    last_fakse_bs_id = _tower.getId();
                    // фейковая вышка и еще не было
                    fake_bs_count++;
                    last_fake_bs_stamp = (int) (System.currentTimeMillis() / 1000L);
                }
            } else if (_status == 1) {
                // предупреждение
                if (!_tower.getId().equals(last_warn_bs_id)) {
                    last_warn_bs_id = _tower.getId();
                    warn_openbts_count++;
                }
            } else if (_status == 0) {
                // ok
                if (_tower != null) {
                    // проверка на новизну
                    if (this.lastTower == null) {
                        total_bs_count++;
                    } else if (!this.lastTower.getId().equals(_tower.getId())) {
                        total_bs_count++; // вышка у нас другая
                        this.lastTower = _tower;
                    }
                    this.lastTower = _tower;
                }
            }

            // продолжительность
            if (isEmpty()) {
                min_bs_duration = _dur;
                max_bs_duration = min_bs_duration;
            } else {
                // A minimum of 0 means unset and takes any duration; after that, only positive
                // durations can lower it. For example, durations 150, 0 and 90 leave the minimum
                // at 90 and the maximum at 150.
                if (min_bs_duration == 0) {
                    min_bs_duration = _dur;
                } else if (_dur > 0) {
                    min_bs_duration = min_bs_duration > _dur ? _dur : min_bs_duration;
                }
                max_bs_duration = max_bs_duration >= _dur ? max_bs_duration : _dur;
            }

            // сбрасываем на диск изредка
            delayedFlush();
        }

        /**
         * Выгружает данные на диск с заданным интервалом
         */
        private void delayedFlush() {
            // Writes happen on the first call and then only once more than 60 seconds have passed;
            // with a last flush at 1000, a time of 1060 skips the write and 1061 flushes.
            int cur_tm = (int) (System.currentTimeMillis() / 1000L);

            if (last_update_stamp == 0 || (cur_tm - last_update_stamp) > FLUSH_DURATION_SEC) {
                last_update_stamp = cur_tm;
                flush();
            }
        }

        /**
         * Сбрасывает данные на диск
         */
        private void flush() {
            // The table is emptied and one row is inserted, so load() reads exactly that row.
            // area_fakeBsCount and the tower maps are not stored.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            try {
                // чистим
                db.execSQL("DELETE FROM statistic");

                // пишем заново
                cv.put("app_start_stamp", app_start_stamp);
                cv.put("fake_bs_count", fake_bs_count);
                cv.put("warn_openbts_count", warn_openbts_count);
                cv.put("last_fake_bs_stamp", last_fake_bs_stamp);
                cv.put("min_bs_duration", min_bs_duration);
                cv.put("max_bs_duration", max_bs_duration);
                cv.put("last_fakse_bs_id", last_fakse_bs_id);
                cv.put("last_warn_bs_id", last_warn_bs_id);
                cv.put("total_bs_count", total_bs_count);
                cv.put("warn_openbts_check_count", warn_openbts_check_count);
                db.insert("statistic", null, cv);
            } finally {
                db.close();
            }
        }

        /**
         * Читает данные с диска
         */
        private void load() {
            // Only the first row is read; with no rows every field keeps its initial value, so
            // isEmpty() stays true.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                Cursor dbCursor = db.query("statistic", null, null, null, null, null, null);
                if (dbCursor.moveToFirst()) {
                    app_start_stamp = dbCursor.getInt(dbCursor.getColumnIndex("app_start_stamp"));
                    fake_bs_count = dbCursor.getInt(dbCursor.getColumnIndex("fake_bs_count"));
                    warn_openbts_count = dbCursor.getInt(dbCursor.getColumnIndex("warn_openbts_count"));
                    last_fake_bs_stamp = dbCursor.getInt(dbCursor.getColumnIndex("last_fake_bs_stamp"));
                    min_bs_duration = dbCursor.getInt(dbCursor.getColumnIndex("min_bs_duration"));
                    max_bs_duration = dbCursor.getInt(dbCursor.getColumnIndex("max_bs_duration"));
                    last_fakse_bs_id = dbCursor.getString(dbCursor.getColumnIndex("last_fakse_bs_id"));
                    last_warn_bs_id = dbCursor.getString(dbCursor.getColumnIndex("last_warn_bs_id"));
                    total_bs_count = dbCursor.getInt(dbCursor.getColumnIndex("total_bs_count"));
                    warn_openbts_check_count = dbCursor.getInt(dbCursor.getColumnIndex("warn_openbts_check_count"));
                }
                dbCursor.close();

            } finally {
                db.close();
            }
        }

        /**
         * Запускает задачу на регулярной основе
         */
        private void startServerTask() {
            // Prevents a second set of callbacks and timers if this method is called again.
            if (serverTask != null) // уже запущена
                return;

            // задачи на запрос
            futureWarnTowers.On(new Future.OnAwait<String>() {
                @Override
                public void onResult(String data) {
                    // Replies are ignored until the first update has set the start stamp.
                    if (isEmpty()) {
                        return;
                    }

                    try {
                        // Each element of the reply array adds one warning, and every parsed reply
                        // counts as one check; both are written to the database at once. A reply
                        // that is not a JSON array is ignored.
                        JSONArray response = new JSONArray(data);
                        warn_openbts_count += response.length();
                        warn_openbts_check_count++;
                        flush();
                    } catch (JSONException e) {
                        // do nothing
                    }
                }
            });

            futureAreaFakeBs.On(new Future.OnAwait<String>() {
                @Override
                public void onResult(String data) {
                    if (isEmpty()) {
                        return;
                    }
                    try {
                        // A reply without "count" sets the area count to 0; malformed JSON leaves
                        // the count as it was.
                        JSONObject response = new JSONObject(data);
                        if (response.has("count")) {
                            area_fakeBsCount = response.getInt("count");
                        } else {
                            area_fakeBsCount = 0;
                        }
                    } catch (JSONException e) {

                    }
                }
            });

            // Runs once an hour, first after an hour; each run takes all pending towers and does
            // nothing when there are none.
            serverTask = new Timer();
            serverTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    Map<String, Tower> accumTowers = popAccumTowers();
                    if (accumTowers.size() == 0)
                        return;
                    String url = Options.getInstance(AntiSpyApplication.getContext()).buildApiURL(Options.API_SERVICE_TYPE.CHECK_OPENBTS);
                    HashMap<String, String> postData = new HashMap<>();
                    int index = 0;
                    for (String cellID : accumTowers.keySet()) {
                        Tower tower = accumTowers.get(cellID);
                        // CDMA towers are skipped, and index counts only the towers that are sent,
                        // so the keys run "0", "1" and so on without gaps.
                        if (tower.standard == Tower.STANDARD.CDMA)
                            continue;
                        // MNC values above 99 use three digits and smaller ones use two, while MCC
                        // uses %3d; for example, MCC 250 with MNC 1 gives "25001", and with MNC
                        // 123 gives "250123".
                        String mccMnc = tower.AsGSM().getMNC() > 99 ? String.format("%3d%03d", tower.AsGSM().getMCC(), tower.AsGSM().getMNC()) : String.format("%3d%02d", tower.AsGSM().getMCC(), tower.AsGSM().getMNC());
                        int cid = 0;
                        int rnc = 0;
                        // UMTS towers send their own CID and RNC; other towers send the GSM CID
                        // with rnc 0. LAC always comes from AsGSM, giving for example
                        // "cid:12345|lac:7701|mcc_mnc:25001|rnc:0".
                        if (tower.standard == Tower.STANDARD.UMTS) {
                            cid = tower.AsUMTS().getCID();
                            rnc = tower.AsUMTS().getRNC();
                        } else {
                            cid = tower.AsGSM().getCID();
                        }
                        String params = String.format("cid:%d|lac:%d|mcc_mnc:%s|rnc:%d", cid, tower.AsGSM().getLAC(), mccMnc, rnc);
                        postData.put(String.valueOf(index), params);
                        index++;
                    }
                    String response = Api.queryRaw(url, postData);
                    if (response != null)
                        futureWarnTowers.getPromise().setResult(response);
                }
            }, 60 * 60 * 1000, 60 * 60 * 1000); // раз в час

            // Runs every ten minutes, first after ten minutes, and queries only when
            // checkNeedAreaQuery reports a location different from the last one sent.
            serverTaskArea = new Timer();
            serverTaskArea.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (checkNeedAreaQuery() && areaCalcLocation != null) {
                        String url = Options.getInstance(AntiSpyApplication.getContext()).buildApiURL(Options.API_SERVICE_TYPE.CHECK_AREA_BTS);
                        HashMap<String, String> postData = new HashMap<>();
                        postData.put("lat", String.valueOf(areaCalcLocation.getLatitude()));
                        postData.put("lng", String.valueOf(areaCalcLocation.getLongitude()));
                        String response = Api.queryRaw(url, postData);
                        if (response != null) {
                            futureAreaFakeBs.getPromise().setResult(response);
                        }
                    }
                }
            }, 10 * 60 * 1000, 10 * 60 * 1000);
        }

        // накапливает вышки для проверки на сервере
        private synchronized void updateAccumTowers(Tower _tower) {
            if (!accumTowers.containsKey(_tower.getId())) {
                accumTowers.put(_tower.getId(), _tower);
            }
        }

        // запоминает новые вышки
        private void updateNewTowers(Tower _tower) {
            if (!newTowers.containsKey(_tower.getId())) {
                newTowers.put(_tower.getId(), _tower);
            }
        }

        // забирает накопленные сотки
        private synchronized Map<String, Tower> popAccumTowers() {
            // The caller gets the whole map and a new empty one takes its place, so towers added
            // during an upload go into the next batch.
            Map<String, Tower> accum = this.accumTowers;
            this.accumTowers = new HashMap<>();
            return accum;
        }

        // нужно ли запрашивать сотки в области
        private synchronized boolean checkNeedAreaQuery() {
            // Returns true for the first known location, and after that only when equals reports
            // that lastLocation differs from the last location queried; it stores the new one
            // whenever it returns true.
            if (lastLocation == null)
                return false;
            if (areaCalcLocation == null) {
                areaCalcLocation = lastLocation;
                return true;
            } else {
                boolean res = !areaCalcLocation.equals(lastLocation);
                if (res)
                    areaCalcLocation = lastLocation;
                return res;
            }
        }
    }

    /**
     * Класс помощник базы данных - история логов
     */
    class DBHelper extends SQLiteOpenHelper {

        /**
         * A change of this value makes SQLiteOpenHelper call onUpgrade, which drops and recreates
         * the tables, so all stored history and statistics are lost.
         */
        static final int VERSION = 29;

        public DBHelper(Context context) {
            super(context, "LogDB", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Column names here must match the keys used by onUpdate, flush and the two loaders.
            sqLiteDatabase.execSQL("create table history (" +
                    "id INTEGER primary key autoincrement," +
                    "net_enable" + " INTEGER," +
                    "cid" + " TEXT," +
                    "lac" + " TEXT," +
                    "level" + " REAL," +
                    "lat" + " REAL," +
                    "lng" + " REAL," +
                    "accuracy" + " REAL," +
                    "beg_time" + " TEXT," +
                    "end_time" + " TEXT," +
                    "status" + " INTEGER," +
                    "full" + " TEXT," +
                    "towerDump" + " TEXT" +
                    ");");

            sqLiteDatabase.execSQL("create table statistic (" +
                    "id INTEGER primary key autoincrement," +
                    "app_start_stamp" + " INTEGER," +
                    "fake_bs_count" + " INTEGER," +
                    "warn_openbts_count" + " INTEGER," +
                    "warn_openbts_check_count" + " INTEGER," +
                    "last_fake_bs_stamp" + " INTEGER," +
                    "min_bs_duration" + " INTEGER," +
                    "max_bs_duration" + " INTEGER," +
                    "last_fakse_bs_id" + " TEXT," +
                    "last_warn_bs_id" + " TEXT," +
                    "total_bs_count" + " INTEGER" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            if (newVersion != oldVersion) {
                // чистим все и создаем заново
                sqLiteDatabase.execSQL("drop table history");
                // The history table is always dropped; the statistic table is dropped only when
                // the old version is 24 or higher, before both are recreated.
                if (oldVersion >= 24)
                    sqLiteDatabase.execSQL("drop table statistic");
                onCreate(sqLiteDatabase);
            }
        }
    }

}
