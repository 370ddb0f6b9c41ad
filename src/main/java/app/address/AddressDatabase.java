/*
 * Keeps a local SQLite copy of countries, states and cities in "Address.db" and serves lookups
 * from it. Callers use static methods that each fetch the shared instance from getInstance.
 * getInstance runs verifyDatabase, so the schema described by the inner DatabaseSetup is checked,
 * and rebuilt when needed, before any query. Reads run inside a transaction and swallow
 * exceptions, returning whatever was gathered, often an empty result. saveCountries and
 * saveAddressUpdate write server JSON into the tables, one write transaction each, and the md5
 * column of myversion records which full address data set is stored.
 */
package app.address;

import app.model.Country;
import app.util.AppUtils;

import android.content.Context;
import android.database.Cursor;

import com.leaf.common.db.BaseDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressDatabase extends BaseDatabase {
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    public static AddressDatabase instance = null;
    /**
     * Set only after verifyDatabase finds version 5 and every listed table readable. While it is
     * false, every getInstance call repeats the check, including the call right after a rebuild.
     */
    public boolean initialized_ = false;

    public AddressDatabase(Context context) {
        super(context, "Address.db");
    }

    /**
     * On an existing instance each call swaps in the caller's context, so the database keeps the
     * most recently passed context rather than the first one.
     */
    public static AddressDatabase getInstance(Context context) {
        if (instance == null)
            instance = new AddressDatabase(context);
        else
            instance.context = context;
        instance.verifyDatabase();
        return instance;
    }

    public static ArrayList<Country> getCountries(Context context, String where) {
        AddressDatabase database = AddressDatabase.getInstance(context);
        ArrayList<Country> countries = new ArrayList<Country>();
        try {
            database.beginTransaction(false);
            // A null filter is treated as no filter, so every country is listed.
            if (where == null)
                where = "";
            // A filter without the keyword gets it added: "otp_ready = 1" becomes "WHERE otp_ready
            // = 1". " where otp_ready = 1" is kept as it is, because the check trims and
            // upper-cases the text first.
            if (where != null && where.length() > 0 && !where.toUpperCase().trim().startsWith("WHERE"))
                where = "WHERE " + where;
            // The filter text goes into the SQL unchanged. Higher country_priority comes first,
            // then names alphabetically, and getCountryNames relies on this order.
            String querystr = "SELECT * FROM country " + where + " ORDER BY country_priority DESC, country_name ASC";
            Cursor cursor = database.rawQuery(querystr);
            // The loop only starts when rows exist, and each Country is built from the cursor at
            // its current row.
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext())
                    countries.add(new Country(cursor));
            }
            cursor.close();
            database.markTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return countries;
    }

    /**
     * Maps each state id to its name for one country. The query sorts by name, and the
     * LinkedHashMap keeps that order for iteration.
     */
    public static LinkedHashMap<Integer, String> getStatesByCountry(Context context, int id_country) {
        LinkedHashMap<Integer, String> states = new LinkedHashMap<Integer, String>();
        AddressDatabase database = AddressDatabase.getInstance(context);
        try {
            database.beginTransaction(false);
            Cursor cursor = database.rawQuery("SELECT * FROM state WHERE id_country = " + id_country + " ORDER BY state_name ASC");
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext())
                    states.put(cursor.getInt(cursor.getColumnIndex("id_state")), cursor.getString(cursor.getColumnIndex("state_name")));
            }
            cursor.close();
            database.markTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return states;
    }

    /**
     * Same pattern as getStatesByCountry one level down: city ids mapped to names for one state,
     * sorted by name.
     */
    public static LinkedHashMap<Integer, String> getCitiesByState(Context context, int id_state) {
        LinkedHashMap<Integer, String> cities = new LinkedHashMap<Integer, String>();
        AddressDatabase database = AddressDatabase.getInstance(context);
        try {
            database.beginTransaction(false);
            Cursor cursor = database.rawQuery("SELECT * FROM city WHERE id_state = " + id_state + " ORDER BY city_name ASC");
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext())
                    cities.put(cursor.getInt(cursor.getColumnIndex("id_city")), cursor.getString(cursor.getColumnIndex("city_name")));
            }
            cursor.close();
            database.markTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return cities;
    }

    public static String getCityName(Context context, int id_city) {
        // Ids of zero or below mean nothing is selected, so an empty string comes back without
        // touching the database; getStateName and getCountryName do the same.
        if (id_city <= 0)
            return "";
        AddressDatabase database = AddressDatabase.getInstance(context);
        return database.queryFirstString("SELECT city_name FROM city WHERE id_city = " + id_city);
    }

    public static String getStateName(Context context, int id_state) {
        if (id_state <= 0)
            return "";
        AddressDatabase database = AddressDatabase.getInstance(context);
        return database.queryFirstString("SELECT state_name FROM state WHERE id_state = " + id_state);
    }

    public static String getCountryName(Context context, int id_country) {
        if (id_country <= 0)
            return "";
        AddressDatabase database = AddressDatabase.getInstance(context);
        return database.queryFirstString("SELECT country_name FROM country WHERE id_country = " + id_country);
    }

    /**
     * Builds on getCountries, so the same filter rules apply and the map iterates in
     * priority-then-name order. Country ids are the table's primary key, so no entry overwrites
     * another.
     */
    public static LinkedHashMap<Integer, String> getCountryNames(Context context, String where) {
        LinkedHashMap<Integer, String> obj = new LinkedHashMap<Integer, String>();
        for (Country country : getCountries(context, where))
            obj.put(country.countryId, country.name);
        return obj;
    }

    /**
     * Reads the md5 that saveAddressUpdate writes after a full replacement. The column defaults to
     * an empty string, so it stays empty until such an update has been stored.
     */
    public static String getStoredMd5(Context context) {
        AddressDatabase database = AddressDatabase.getInstance(context);
        return database.queryFirstString("SELECT md5 FROM myversion WHERE rowid = 1");
    }

    /**
     * Replaces the whole country table with the JSON array. A missing id_country, country_name or
     * country_display_name throws and stops the loop. The optional fields fall back to 0 for
     * priority and otp_ready, 9 for minimum length (the column default) and an empty string for
     * the dialing code.
     */
    public static void saveCountries(Context context, JSONArray data) {
        AddressDatabase database = AddressDatabase.getInstance(context);
        try {
            database.beginWrite();
            // Deleting inside the same transaction means any country absent from the new array
            // disappears. A failure part-way skips markTransactionSuccessful, so the transaction
            // is never marked successful.
            database.execSql("DELETE FROM country");

            int index = 0;
            while (index < data.length()) {
                JSONObject jsonObj = data.getJSONObject(index);
                int id_country = jsonObj.getInt("id_country");
                String country_name = jsonObj.getString("country_name");
                String country_display_name = jsonObj.getString("country_display_name");
                int country_priority = jsonObj.optInt("country_priority");
                int otp_ready = jsonObj.optInt("otp_ready", 0);
                String dialingCode = jsonObj.optString("dialing_code");
                int minimumLength = jsonObj.optInt("minimum_phonenumber_length", 9);
                // Numbers other than the id are written as quoted text, and SQLite's integer
                // column affinity stores well-formed numeric text as integers. Text values pass
                // through escapeQuotes because they sit inside single quotes.
                String query = "REPLACE INTO country "
                        + "(id_country, "
                        + "country_name, "
                        + "country_display_name, "
                        + "country_priority, "
                        + "otp_ready, "
                        + "dialing_code, "
                        + "minimum_phonenumber_length) "
                        + "VALUES ("
                        + "" + id_country + ", "
                        + "'" + BaseDatabase.escapeQuotes(country_name) + "', "
                        + "'" + BaseDatabase.escapeQuotes(country_display_name) + "', "
                        + "'" + country_priority + "', "
                        + "'" + otp_ready + "', "
                        + "'" + BaseDatabase.escapeQuotes(dialingCode) + "', "
                        + "'" + minimumLength + "');";
                database.execSql(query);
                index++;
            }

            database.markTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Applies an update only when its hasnew flag is true. With futureIsNull true, the state and
     * city tables are cleared and refilled and the md5 is stored. With it false, rows are only
     * added, and INSERT OR IGNORE leaves any existing id untouched, so a renamed state or city
     * keeps its old name.
     */
    public static void saveAddressUpdate(Context context, JSONObject data, boolean futureIsNull) {
        if (!data.optBoolean("hasnew"))
            return;
        AddressDatabase database = AddressDatabase.getInstance(context);
        try {
            database.beginWrite();

            // write states
            JSONArray stateData = data.getJSONArray("state");
            if (futureIsNull)
                database.execSql("DELETE FROM state");
            int index = 0;
            while (index < stateData.length()) {
                JSONObject jsonObj = stateData.getJSONObject(index);
                String query = "INSERT OR IGNORE INTO state "
                        + "(id_state, "
                        + "id_country, "
                        + "state_name) "
                        + "VALUES ("
                        + "" + jsonObj.getInt("id_state") + ", "
                        + "" + jsonObj.getInt("id_country") + ", "
                        + "'" + BaseDatabase.escapeQuotes(jsonObj.getString("state_name")) + "');";
                database.execSql(query);
                index++;
            }

            // write cities
            JSONArray cityData = data.getJSONArray("city");
            // A missing "city" array throws after the state rows have been written, but
            // markTransactionSuccessful is then skipped, so neither part is marked successful.
            if (futureIsNull)
                database.execSql("DELETE FROM city");
            index = 0;
            while (index < cityData.length()) {
                JSONObject jsonObj = cityData.getJSONObject(index);
                String query = "INSERT OR IGNORE INTO city "
                        + "(id_city, "
                        + "id_state, "
                        + "city_name) "
                        + "VALUES ("
                        + "" + jsonObj.getInt("id_city") + ", "
                        + "" + jsonObj.getInt("id_state") + ", "
                        + "'" + BaseDatabase.escapeQuotes(jsonObj.getString("city_name")) + "');";
                database.execSql(query);
                index++;
            }

            // remember to set md5
            if (futureIsNull)
                database.execSql("UPDATE myversion SET md5 = '" + BaseDatabase.escapeQuotes(data.getString("md5")) + "' WHERE rowid = 1");
            // Reached only when every row and the optional md5 update succeeded. An additive
            // update leaves the md5 unchanged, so getStoredMd5 keeps naming the last full data
            // set.
            database.markTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Decides whether the schema must be built. It needs row 1 of myversion with dbversion 5, the
     * value DatabaseSetup.populate writes, and then a readable copy of each table DatabaseSetup
     * lists. Any exception, such as a missing table, counts as needing creation, and so does a
     * missing row.
     */
    public void verifyDatabase() {
        if (initialized_)
            return;
        boolean needcreate = true;
        try {
            this.beginTransaction(false);
            Cursor cursor = this.rawQuery("SELECT * FROM myversion WHERE rowid=1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int dbversion = cursor.getInt(cursor.getColumnIndex("dbversion"));
                // The 5 must match the number written in populate. Changing one without the other
                // either rebuilds on every check or skips a needed rebuild.
                if (dbversion == 5) {
                    needcreate = false;
                    AppUtils.logDebug("dbversion not changed, ignore");
                }
                else
                    AppUtils.logDebug("dbversion changed, needcreate");
            }
            cursor.close();

            // verify all database structure
            if (!needcreate) {
                DatabaseSetup setup = new DatabaseSetup();
                // Each probe only checks that the table can be queried; a missing table throws,
                // and the catch below turns that into a rebuild.
                for (String table : setup.tableNames) {
                    Cursor cursorNew = this.rawQuery("SELECT * FROM " + table + " LIMIT 1");
                    cursorNew.close();
                }
            }
            this.markTransactionSuccessful();
        } catch (Exception e) {
            needcreate = true;
        } finally {
            this.endTransaction();
        }
        // The rebuild runs after the read transaction has ended. initialized_ stays false here, so
        // the next getInstance call checks again and marks the database initialized if version 5
        // is now present.
        if (needcreate) {
            AppUtils.logDebug("needCreate AddressDB!!!");
            DatabaseSetup setup = new DatabaseSetup();
            setup.createOrModifyTables();
        } else
            initialized_ = true;
    }

    /**
     * Describes the schema as parallel lists indexed by revision: for each table, the same index
     * holds its name in tableNames, its columns in columnNames and columnTypes, and its
     * constraints and extra statements. Tables are added in the order myversion, country, state,
     * city, and the final increment leaves revision at 4, the table count. It is an inner class,
     * so it needs an AddressDatabase instance.
     */
    public class DatabaseSetup extends TableSchema {
        public DatabaseSetup() {
            super();
            this.tableNames = new ArrayList<String>();
            this.columnNames = new ArrayList<ArrayList<String>>();
            this.columnTypes = new ArrayList<ArrayList<String>>();
            this.constraints = new ArrayList<ArrayList<String>>();
            this.statements = new ArrayList<ArrayList<String>>();

            this.revision = 0;
            this.tableNames.add(this.revision, "myversion");
            this.columnNames.add(this.revision, new ArrayList<String>());
            this.columnTypes.add(this.revision, new ArrayList<String>());
            this.columnNames.get(this.revision).add("rowid");
            this.columnTypes.get(this.revision).add("integer primary key");
            this.columnNames.get(this.revision).add("dbversion");
            this.columnTypes.get(this.revision).add("integer default 0");
            this.columnNames.get(this.revision).add("md5");
            this.columnTypes.get(this.revision).add("text default ''");
            this.constraints.add(this.revision, new ArrayList<String>());
            this.statements.add(this.revision, new ArrayList<String>());
            // Makes sure row 1 exists, because verifyDatabase, getStoredMd5, populate and the md5
            // update all address rowid 1.
            this.statements.get(this.revision).add("INSERT OR IGNORE INTO myversion (rowid) VALUES (1)");

            this.tableNames.add(++this.revision, "country");
            this.columnNames.add(this.revision, new ArrayList<String>());
            this.columnTypes.add(this.revision, new ArrayList<String>());
            this.columnNames.get(this.revision).add("id_country");
            this.columnTypes.get(this.revision).add("integer primary key");
            this.columnNames.get(this.revision).add("country_name");
            this.columnTypes.get(this.revision).add("text default ''");
            this.columnNames.get(this.revision).add("country_display_name");
            this.columnTypes.get(this.revision).add("text default ''");
            this.columnNames.get(this.revision).add("country_priority");
            this.columnTypes.get(this.revision).add("integer default 0");
            this.columnNames.get(this.revision).add("otp_ready");
            this.columnTypes.get(this.revision).add("integer default 0");
            this.columnNames.get(this.revision).add("dialing_code");
            this.columnTypes.get(this.revision).add("text default ''");
            this.columnNames.get(this.revision).add("minimum_phonenumber_length");
            // Default 9 matches the fallback saveCountries uses when the JSON omits the length.
            this.columnTypes.get(this.revision).add("integer default 9");

            this.constraints.add(this.revision, new ArrayList<String>());
            this.statements.add(this.revision, new ArrayList<String>());
            // Each table gets an index on its lookup column: otp_ready for filtered country lists,
            // id_country for getStatesByCountry and id_state for getCitiesByState.
            this.statements.get(this.revision).add("CREATE INDEX IF NOT EXISTS idx_otp_ready ON country (otp_ready);");

            this.tableNames.add(++this.revision, "state");
            this.columnNames.add(this.revision, new ArrayList<String>());
            this.columnTypes.add(this.revision, new ArrayList<String>());
            this.columnNames.get(this.revision).add("id_state");
            this.columnTypes.get(this.revision).add("integer primary key");
            this.columnNames.get(this.revision).add("id_country");
            this.columnTypes.get(this.revision).add("integer");
            this.columnNames.get(this.revision).add("state_name");
            this.columnTypes.get(this.revision).add("text default ''");

            this.constraints.add(this.revision, new ArrayList<String>());
            this.statements.add(this.revision, new ArrayList<String>());
            this.statements.get(this.revision).add("CREATE INDEX IF NOT EXISTS idx_id_country ON state (id_country);");

            this.tableNames.add(++this.revision, "city");
            this.columnNames.add(this.revision, new ArrayList<String>());
            this.columnTypes.add(this.revision, new ArrayList<String>());
            this.columnNames.get(this.revision).add("id_city");
            this.columnTypes.get(this.revision).add("integer primary key");
            this.columnNames.get(this.revision).add("id_state");
            this.columnTypes.get(this.revision).add("integer");
            this.columnNames.get(this.revision).add("city_name");
            this.columnTypes.get(this.revision).add("text default ''");
            this.columnNames.get(this.revision).add("dummy");
            this.columnTypes.get(this.revision).add("integer");

            this.constraints.add(this.revision, new ArrayList<String>());
            this.statements.add(this.revision, new ArrayList<String>());
            this.statements.get(this.revision).add("CREATE INDEX IF NOT EXISTS idx_id_state ON city (id_state);");
            this.revision++;
        }

        @Override
        public void populate(BaseDatabase database) {
            // Writes the version that verifyDatabase looks for, so once this has run the database
            // is accepted by later checks.
            database.execSql("UPDATE myversion SET dbversion = 5 WHERE rowid = 1");
        }
    }
}
