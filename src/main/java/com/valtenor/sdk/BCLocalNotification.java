package com.valtenor.sdk;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The local notification object.
 * 
 * You create a BCLocalNotification object and through its properties specify the notification's alert message.
 * The optional properties for the notification alert provide a small icon and a sound to play when the notification occurs.
 * 
 * A notification object also holds the site, categories, proximity and date that determine when the notification fires.
 */
public class BCLocalNotification {
	
    /**
     * Returns the local notification ID
     * @return int
     */
    public int getID() {
        // The ID is fixed by the constructor but can be changed later through setID.
        return ID;
    }
    /**
     * Sets the local notification ID
     * @param value int
     */
    public void setID(int value) {
        ID = value;
    }
    private int ID;

    /**
     * Returns the site in which the notification fires
     * @return BCSite
     */
    public BCSite getFireInSite() {
        // Together with categories, proximity and fireAfter, this is one of the conditions that
        // determine when the notification fires.
        return fireInSite;
    }
    
    /**
     * Sets the site in which the notification fires
     * @param value BCSite
     */
    public void setFireInSite(BCSite value) {
        fireInSite = value;
    }
    private BCSite fireInSite;
    
    /**
     * Returns the categories in which the notification fires
     * @return List of BCCategory
     */
    public List<BCCategory> getFireInCategories() {
        // The list is held by reference, so later changes to the caller's list show up here.
        return fireInCategories;
    }
    
    /**
     * Sets the categories in which the notification fires
     * @param value List of BCCategory
     */
    public void setFireInCategories(List<BCCategory> value) {
        fireInCategories = value;
    }
    private List<BCCategory> fireInCategories;

    /**
     * The proximity at which the notification will fire
     * @return BCProximity
     */
    public BCBeacon.BCProximity getFireInProximity() {
        // The constructor makes this UNKNOWN, so it is never null unless set to null explicitly.
        return fireInProximity;
    }
    
    /**
     * The proximity at which the notification will fire
     * @param value BCProximity
     */
    public void setFireInProximity(BCBeacon.BCProximity value) {
        fireInProximity = value;
    }
    private BCBeacon.BCProximity fireInProximity;

    /**
     * The date after which the notification will fire
     * @return Date
     */
    public Date getFireAfter() {
        // The notification fires only after this date. It is null until set, and its meaning may
        // depend on the time zone below.
        return fireAfter;
    }
    
    /**
     * The date after which the notification will fire
     * @param value Date
     */
    public void setFireAfter(Date value) {
        fireAfter = value;
    }
    private Date fireAfter;
    
    /**
     * Returns the time zone
     * @return TimeZone
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }
    
    /**
     * Sets the time zone
     * @param value TimeZone
     */
    public void setTimeZone(TimeZone value) {
        timeZone = value;
    }
    private TimeZone timeZone;

    /**
     * Returns the alert content title
     * @return String
     */
    public String getAlertContentTitle() {
    	return alertContentTitle;
    }
    
    /**
     * Sets the alert content title
     * @param value String
     */
    public void setAlertContentTitle(String value) {
    	alertContentTitle = value;
    }
    private String alertContentTitle;
    
    /**
     * Returns the alert content text
     * @return String
     */
    public String getAlertContentText() {
    	return alertContentText;
    }
    
    /**
     * Sets the alert content text
     * @param value String
     */
    public void setAlertContentText(String value) {
    	alertContentText = value;
    }
    private String alertContentText;
    
    
    /**
     * Intent held for the notification's content action; it is null until set.
     */
    public Intent getContentIntent() {
    	return contentIntent;
    }
    public void setContentIntent(Intent value) {
    	contentIntent = value;
    }
    private Intent contentIntent;
    
    /**
     * Returns the drawable small icon's resource ID value
     * @return Integer
     */
    public Integer getAlertSmallIcon() {
        // An Android drawable resource ID; null means none has been set.
        return alertSmallIcon;
    }
    
    /**
     * Sets the android drawable small icon's resource ID  
     * @param value Integer
     */
    public void setAlertSmallIcon(Integer value) {
        alertSmallIcon = value;
    }
    private Integer alertSmallIcon;

    /**
     * Returns the alert sound URI
     * @return Uri
     */
    public Uri getAlertSound() {
        // A sound URI; null means none has been set.
        return alertSound;
    }
    
    /**
     * Sets the alert sound URI
     * @param value Uri
     */
    public void setAlertSound(Uri value) {
        alertSound = value;
    }
    private Uri alertSound;

    /**
     * Returns the user information dictionary values
     * @return Map
     */
    @SuppressWarnings("rawtypes")
	public Map getUserInfo() {
        // Raw map of user values, held by reference and returned as is.
        return userInfo;
    }
    
    /**
     * Sets the user information dictionary values
     * @param value Map
     */
    @SuppressWarnings("rawtypes")
	public void setUserInfo(Map value) {
        userInfo = value;
    }
    @SuppressWarnings("rawtypes")
	private Map userInfo;

    /**
     * Constructor for BCLocalNotification
     * @param id int
     */
    public BCLocalNotification(int id) {
        // Proximity defaults to UNKNOWN; every other property stays null until set.
        this.ID = id;
        this.fireInProximity = BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }
    
    
}
