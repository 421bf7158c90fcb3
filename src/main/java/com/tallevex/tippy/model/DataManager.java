/*
 * Keeps the app's in-memory state in one lazily created DataManager: the Tippy device list, cached
 * events, the current user, tokens and alarm bookkeeping. fillDataManagerFromRoom or
 * fillTippyListFromRoom load the device list, and the first loads the user, from storage. Lookups
 * such as getTippyWithMacAddress and isAppInAlarMode then scan that same list, so replacing it
 * through setTippyDataSet changes what they see. Broken-device updates write the matching Tippy
 * row through SugarRecord, and setDeviceBrokenStatus also copies the change into the in-memory
 * list.
 */
package com.tallevex.tippy.model;

import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class DataManager {
    /*Class To hold data in App*/


    private static final String TAG = "DataManager";

    /**
     * Starts as an empty list, not null, and is replaced whole by the fill methods and
     * setTippyDataSet. getTippyDataSet hands out this same list object, so a caller's edits are
     * seen by every lookup here.
     */
    private List<Tippy> tippyDataSet = new ArrayList<>();
    private List<Event> cacheEventDataSet = new ArrayList<>();
    /**
     * Boxed flags: this one, isGlobalDatasetChanged and isAppInForeground stay null until a setter
     * runs, so their getters may return null.
     */
    private Boolean isUserDatasetChanged;
    private Boolean isGlobalDatasetChanged;
    private Boolean isUploadingEvent = false;
    /**
     * Public and starts at zero, so any caller may read or overwrite it directly.
     */
    public Long lastEventUploadTime = 0L;
    private String smsRequestStatus ="";
    private GoogleSignInClient googleSignInClient;
    private int alarmProgressBarCounter=0;
    private long alarmStartTime =0;
    private Tippy newTippy;
    private Boolean isAppInForeground;
    private static DataManager _instance = null;
    private User currentUser ;
    private String JWT_Token;
    private String FCM_Token;

    private DataManager() {
    }

    public void fillDataManagerFromRoom() {

        // Takes the first stored user as current; if no user is stored, currentUser keeps whatever
        // value it already had.
        List<User> userData =   SugarRecord.find(User.class,null);
        if(!userData.isEmpty()){
            currentUser = userData.get(0);
        }
        tippyDataSet = Tippy_Dao.getTippy();

    }

    public void fillTippyListFromRoom() {

        tippyDataSet = Tippy_Dao.getTippy();

    }

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static DataManager getinstance() {

        if (_instance == null) {
            _instance = new DataManager();
        }
        return _instance;
    }

    public int getAlarmProgressBarCounter() {
        return alarmProgressBarCounter;
    }

    public long getAlarmStartTime() {
        return alarmStartTime;
    }

    public Boolean getAppInForeground() {
        return isAppInForeground;
    }

    public List<Event> getCacheEventDataSet() {
        return cacheEventDataSet;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public String getFCM_Token() {
        return FCM_Token;
    }

    public Boolean getGlobalDatasetChanged() {
        return isGlobalDatasetChanged;
    }

    public GoogleSignInClient getGoogleSignInClient() {
        return googleSignInClient;
    }

    public Boolean getIsUploadingEvent() {
        return isUploadingEvent;
    }

    public String getJWT_Token() {
        return JWT_Token;
    }

    public Tippy getNewTippy() {
        return newTippy;
    }

    public String getSmsRequestStatus() {
        return smsRequestStatus;
    }

    public List<Tippy> getTippyDataSet() {
        return tippyDataSet;
    }

    public Tippy getTippyWithMacAddress(String mac) {
        for(Tippy t: tippyDataSet)
        {
            // Both sides are lowercased, so a lookup for "AA:BB" matches a stored "aa:bb". Entries
            // with no MAC are skipped, the first match in list order wins, and null is returned
            // when nothing matches.
            if(t.getMac_address() != null && t.getMac_address().toLowerCase().equals(mac.toLowerCase())){
                return t;
            }
        }
        return null;
    }

    public Tippy getTippyWithSerialNumber(String serialNumber) {

           for(Tippy t: tippyDataSet)
            {
                // Unlike the MAC lookup, this comparison is exact and case-sensitive.
                if(t.getSerial_number() != null && t.getSerial_number().equals(serialNumber)){
                    return t;
                }
            }

        return null;
    }

    public Boolean getUserDatasetChanged() {
        return isUserDatasetChanged;
    }

    public void increaseAlarmProgressBarCounter() {
        this.alarmProgressBarCounter++;
    }

    /**
     * Returns true as soon as any device in the list is flagged as alarmed; a null or empty list
     * gives false.
     */
    public boolean isAppInAlarMode() {

        if(tippyDataSet != null) {

            for (Tippy t : tippyDataSet) {
                if(t.isAllarmed()) {
                    return true;
                }
            }
        }
        return false;
    }


    public void setAlarmProgressBarCounter(int alarmProgressBarCounter) {
        this.alarmProgressBarCounter = alarmProgressBarCounter;
    }

    public void setAlarmStartTime(long alarmStartTime) {
        this.alarmStartTime = alarmStartTime;
    }

    public void setAppInForeground(Boolean appInForeground) {
        isAppInForeground = appInForeground;
    }

    /**
     * Replaces the reference, and getCacheEventDataSet then returns this exact list.
     */
    public void setCacheEventDataSet(List<Event> cacheEventDataSet) {
        this.cacheEventDataSet = cacheEventDataSet;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public void setDeviceBrokenMacAddress(String serialNumber ,String macAddress){

        // A null or empty serial number leaves everything unchanged. Only the first stored Tippy
        // whose serialnumber column matches is updated and saved, and the in-memory list is not
        // touched here.
        if(!TextUtils.isEmpty(serialNumber)) {
            List<Tippy> tippo = SugarRecord.find(Tippy.class, "serialnumber = ?", serialNumber);
            if (tippo == null || tippo.isEmpty()) {
            } else {
                tippo.get(0).setBrokenMacAddress(macAddress);
                tippo.get(0).save();
            }
        }
    }

    public void setDeviceBrokenStatus(String serialNumber , boolean broken) {

        if(!TextUtils.isEmpty(serialNumber)) {
            List<Tippy> tippo = SugarRecord.find(Tippy.class, "serialnumber = ?", serialNumber);
            if (tippo == null || tippo.isEmpty()) {
            } else {
                // Marking a device as not broken also clears its saved broken MAC address before
                // the row is saved.
                tippo.get(0).setBroken(broken);
                if (!broken) {
                    tippo.get(0).setBrokenMacAddress(null);
                }
                tippo.get(0).save();
            }

            // Copies the same change into every in-memory Tippy with this serial, so the list
            // matches storage without a reload.
            for (Tippy t: tippyDataSet){
                if(t.getSerial_number().equals(serialNumber)){
                    t.setBroken(broken);
                    if(!broken){
                        t.setBrokenMacAddress(null);
                    }
                }
            }
        }


    }

    public void setFCM_Token(String FCM_Token) {
        this.FCM_Token = FCM_Token;
    }

    public void setGlobalDatasetChanged(Boolean globalDatasetChanged) {
        isGlobalDatasetChanged = globalDatasetChanged;
    }

    public void setGoogleSignInClient(GoogleSignInClient googleSignInClient) {
        this.googleSignInClient = googleSignInClient;
    }

    public void setIsUploadingEvent(Boolean isUploadingEvent) {
        this.isUploadingEvent = isUploadingEvent;
    }

    public void setJWT_Token(String JWT_Token) {
        this.JWT_Token = JWT_Token;
    }

    public void setNewTippy(Tippy newTippy) {
        this.newTippy = newTippy;
    }

    public void setSmsRequestStatus(String smsRequestStatus) {
        this.smsRequestStatus = smsRequestStatus;
    }

    public void setTippyDataSet(List<Tippy> tippyDataSet) {
        this.tippyDataSet = tippyDataSet;
    }

    public void setUserDatasetChanged(Boolean userDatasetChanged) {
        isUserDatasetChanged = userDatasetChanged;
    }

}
