/*
 * Serializable, read-only snapshot of a command's locator id, phone numbers and date parts, copied
 * once from a CommandModel in the constructor. There are no setters, so after construction the
 * values can change only through subclasses, which can reach the protected fields.
 */
package com.solritia.locator_gprs.utils.models;

import java.io.Serializable;

public class MessageLogModel implements Serializable{
    
    private static final long serialVersionUID = -3824178655168778234L;

    /**
     * Needs a non-null CommandModel; a null argument throws NullPointerException at the first
     * getter call.
     */
    public MessageLogModel(CommandModel cm){
        
        this.locatorId=cm.getLocatorId();
        this.phoneNumber=cm.getPhoneNumber();
        this.receiverNumber=cm.getReceiverNumber();
        this.date=cm.getDate();
        this.month=cm.getMonth();
        this.year=cm.getYear();
                
    }
      
    
    protected String locatorId;
    protected String phoneNumber;
    protected String receiverNumber;
    protected String date;
    protected String month;
    protected String year;
    
    
    public String getLocatorId() {
        return locatorId;
    }


    public String getDate() {
        return date;
    }


    public String getMonth() {
        return month;
    }


    public String getYear() {
        return year;
    }


    public String getReceiverNumber() {
        return receiverNumber;
    }


    public String getPhoneNumber() {
        return phoneNumber;
    }
   
}
