/*
 * Keeps account details, a settings string and a comma-separated list of submit times as records
 * in one record store, each under a fixed record id. Values are stored as the default-encoded
 * bytes of a string, and every write goes through addOrUpdate, which overwrites the record or
 * appends a new one. For membership levels "0" and "1", setSubmitTime logs each submit and
 * allowSubmit refuses a new one while the list is full and its oldest entry is under 24 hours old;
 * other levels are never limited.
 */
package com.dorvolio.rms;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PersistentStore {

    private static final String STORE_NAME = "Chess.com";
    /**
     * addRecord assigns the next free id itself, so these ids match the stored records only when
     * records are first added in ascending id order.
     */
    private static final int USERNAME_ID = 1;
    private static final int PASSWORD_ID = 2;
    private static final int AUTOLOGIN_ID = 3;
    private static final int SETTINGS_ID = 4;
    private static final int TIME_STAMP_LIST_ID = 5;

    /* Method: setSubmitTime()
     * 
     * Appends the current system time to the comma-separated list of submit times kept in the RMS.
     * For membership levels "0" and "1" the list holds at most 3 or 25 entries; when the limit is
     * reached the oldest entry is dropped.
     */
    public void setSubmitTime(String membershipLevel) {
        if ("0".equals(membershipLevel) || "1".equals(membershipLevel)) {
            try {
                // Opened with creation allowed, so the first submit can create the store.
                RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
                String timeStamps = getData(TIME_STAMP_LIST_ID);
                if (timeStamps != null) {
                    // Restoring the trailing comma keeps every entry comma-terminated, which
                    // countEntries relies on.
                    if (!timeStamps.endsWith(",")) {
                        timeStamps += ",";
                    }

                    // Dropping the head before appending keeps the list at its limit: with level
                    // "0" and "a,b,c," the record becomes "b,c,<now>,".
                    if (maxEntriesReached(timeStamps, membershipLevel)) {
                        int index = timeStamps.indexOf(",");
                        timeStamps = timeStamps.substring(index + 1); // delete head
                    }
                    addOrUpdate(rs, TIME_STAMP_LIST_ID, timeStamps + "" + System.currentTimeMillis() + ",");
                }
                else {
                    addOrUpdate(rs, TIME_STAMP_LIST_ID, "" + System.currentTimeMillis() + ",");
                }
                rs.closeRecordStore();
                System.out.println("Submit time set...");
            }
            catch (RecordStoreException e) {
                System.out.println("Could not set submit time. " + e);
            }

        }
    }

    /**
     * Returns false only when the list is full and its first, oldest entry is less than a day old;
     * a missing record or an unlimited level allows the submit.
     */
    public boolean allowSubmit(String membershipLevel) {
        boolean result = true;
        if("0".equals(membershipLevel) || "1".equals(membershipLevel)) {
            String timeStamps = getData(TIME_STAMP_LIST_ID);
            if (timeStamps != null) {
                if (maxEntriesReached(timeStamps, membershipLevel)) {
                    // maxEntriesReached needed at least 3 commas, so index is non-negative here.
                    int index = timeStamps.indexOf(",");
                    String timeStamp = timeStamps.substring(0, index);
                    try {
                        long value = Long.parseLong(timeStamp);
                        long diff = System.currentTimeMillis() - value;
                        // An entry made 23 hours ago gives diff 82,800,000 ms, below 86,400,000,
                        // so the submit is refused until that entry is a day old.
                        if (diff < 24 * 60 * 60 * 1000) { // less than 24 hours
                            System.out.println("Delta time=" + diff);
                            result = false;
                        }
                    }
                    catch (NumberFormatException e) {
                        // An unparsable head is removed from the stored list and this submit is
                        // allowed.
                        timeStamps = timeStamps.substring(index + 1);
                        try {
                            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
                            addOrUpdate(rs, TIME_STAMP_LIST_ID, timeStamps); // remove corrupted head
                        }
                        catch (RecordStoreException e2) {
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Limits are 3 entries for level "0" and 25 for "1"; any other level never counts as full.
     */
    private boolean maxEntriesReached(String timeStamps, String membershipLevel) {
        int entryCount = countEntries(timeStamps);
        boolean flag = false;
        if ("0".equals(membershipLevel)) {
            if (entryCount >= 3) {
                flag = true;
            }
        }
        else if ("1".equals(membershipLevel)) {
            if (entryCount >= 25) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Counts commas, which equals the entry count while every entry ends in one: "5,7,9," gives 3,
     * and an empty string gives 0.
     */
    private int countEntries(String timeStamps) {
        int count = 0;
        int index = timeStamps.indexOf(",");
        while (index >= 0) {
            ++count;
            index = timeStamps.indexOf(",", index + 1);
        }
        return count;
    }

    /**
     * Opened without creation, so a missing store or record yields null rather than an empty
     * value.
     */
    private String getData(int id) {
        String data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] bytes = rs.getRecord(id);
            data = new String(bytes);
        }
        catch (RecordStoreException e) {
        }
        return data;
    }

    /**
     * Saves nothing unless user name and password are both non-null and not blank after trimming;
     * auto-login is stored as "1" or "0".
     */
    public void saveAccountInfo(StoreData data) {
        if (!(data.userName == null || "".equals(data.userName.trim())) && !(data.password == null || "".equals(data.password.trim()))) {
            try {
                RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
                addOrUpdate(rs, USERNAME_ID, data.userName);
                addOrUpdate(rs, PASSWORD_ID, data.password);
                addOrUpdate(rs, AUTOLOGIN_ID, data.autoLogin ? "1" : "0");
                rs.closeRecordStore();
                System.out.println("Account saved...");
            }
            catch (RecordStoreException e) {
                System.out.println("Could not save account. " + e);
            }
        }
    }

    /**
     * setRecord fails when the id does not exist yet; the data is then appended with addRecord. A
     * failed append is only printed.
     */
    private void addOrUpdate(RecordStore rs, int id, String data) {
        byte[] bytes = data.getBytes();
        boolean updated = false;
        try {
            rs.setRecord(id, bytes, 0, bytes.length);
            updated = true;
        }
        catch (RecordStoreException e) {
        }
        if (!updated) {
            try {
                rs.addRecord(bytes, 0, bytes.length);
            }
            catch (RecordStoreException e42) {
                System.out.println("Could not add record.");
            }
        }
    }

    public StoreData loadAccountInfo() {
        StoreData data = new StoreData();
        // valid becomes true only after all three records are read; a failure leaves it false,
        // with any fields read before the failure still set.
        data.valid = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] bytes = rs.getRecord(USERNAME_ID);
            data.userName = new String(bytes);
            bytes = rs.getRecord(PASSWORD_ID);
            data.password = new String(bytes);
            bytes = rs.getRecord(AUTOLOGIN_ID);
            // Any stored value other than "1" reads as auto-login off.
            data.autoLogin = "1".equals(new String(bytes));

            System.out.println("Account loaded...");
            rs.closeRecordStore();
            data.valid = true;
        }
        catch (RecordStoreException e) {
            System.out.println("Could not load account. " + e);
            close(rs);
        }
        return data;
    }

    public void saveSettings(String data) {
        // Null or blank settings are not written, so an existing settings record is kept.
        if (!(data == null || "".equals(data.trim()))) {
            try {
                RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
                addOrUpdate(rs, SETTINGS_ID, data);
                rs.closeRecordStore();
            }
            catch (RecordStoreException e) {
                System.out.println("Could not save account. " + e);
            }
        }
    }

    /**
     * Returns null when the store or the settings record is missing.
     */
    public String loadSettings() {
        String data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] bytes = rs.getRecord(SETTINGS_ID);
            data = new String(bytes);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e) {
            System.out.println("Could not load account. " + e);
            close(rs);
        }
        return data;
    }

    /**
     * Closes a store left open when a read failed; one that was not opened is passed as null.
     */
    private void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (RecordStoreException e) {
            }
        }
    }
}
