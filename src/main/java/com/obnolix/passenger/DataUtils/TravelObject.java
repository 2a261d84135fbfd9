/*
 * Holds one trip record for display: place titles, prices, counters, driver and car details, and
 * start and end times. Values are stored as passed, except the two times, which the constructor
 * converts from Gregorian to Persian through getPersianDate. getAvatar prefixes the stored avatar
 * name with ConstantsURL.dingSubImageURL. The class implements Serializable, so its field values,
 * including the attached report dialog, go into its serialized form.
 */
package com.obnolix.passenger.DataUtils;

import com.obnolix.passenger.ConstantsURL;
import com.obnolix.passenger.custom.ReportToSupportDialog;

import java.io.Serializable;

public class TravelObject implements Serializable {
    String srcTitle,dstTitle,dst2Title,price,endTime,lName,fName,carName,avgRate,startTime,snap_shot,avatar,travelCode,off,msgCount;
    int  hasReturn,pause,inOrder,status,serviceStatus,paymentMode;
    String travelId, p_price;
    /**
     * Attached after construction through setReportToSupportDialog and null until then.
     */
    ReportToSupportDialog reportToSupportDialog;
    //constructor class with parameters
    public TravelObject(String t_id,String _srcTitle,String _dstTitle,String _dst2Title,String _price,
                        String _p_price,int _hasReturn,int _pause,int _inOrder,String _endTime,String _startTime,int _status,
                        String _lName,String _fName,int _serviceStatus,int _paymentMode,String _carName,
                        String _avgRate,String _snap_shot,String _avatar,String _t_code,String _off,String _msgCount){


        //set values
        srcTitle = _srcTitle;
        dstTitle = _dstTitle;
        dst2Title = _dst2Title;
        price = _price;
        p_price = _p_price;
        hasReturn = _hasReturn;
        pause = _pause;
        travelId = t_id;
        inOrder=_inOrder;
        // Becomes an empty string when the input is null or holds no space.
        endTime = getPersianDate(_endTime);
        status = _status;
        fName=_fName;
        lName=_lName;
        serviceStatus=_serviceStatus;
        paymentMode=_paymentMode;
        carName=_carName;
        avgRate=_avgRate;
        startTime = getPersianDate(_startTime);
        snap_shot=_snap_shot;
        avatar = _avatar;
        travelCode = _t_code;
        off=_off;
        msgCount=_msgCount;
    }
    public ReportToSupportDialog getReportToSupportDialog() {
        return reportToSupportDialog;
    }

    public void setReportToSupportDialog(ReportToSupportDialog reportToSupportDialog) {
        this.reportToSupportDialog = reportToSupportDialog;
    }
    /**
     * Expects "year-month-day time" separated by one space. The date part is split on '-' into
     * year, month and day and passed to ChangeDate.GregorianToPersian. The result is ChangeDate's
     * text form joined to the time part. Non-numeric date parts throw NumberFormatException from
     * Integer.valueOf, and text after a second space is dropped.
     */
    String getPersianDate(String _date){
        String pDate = "";
        if (_date != null && _date.contains(" ")) {
            String[] datetimeStr = _date.split(" ");
            String[] dateStr = datetimeStr[0].split("-");
            ChangeDate chd = new ChangeDate();
            chd.GregorianToPersian(Integer.valueOf(dateStr[0]),Integer.valueOf(dateStr[1]),Integer.valueOf(dateStr[2]));
            pDate = chd.toString() + " " + datetimeStr[1];
        }
        return pDate;
    }
    public String getMsgCount(){return msgCount;}
    public int getInOrder(){
        return inOrder;
    }
    public String getSrcTitle(){
        return srcTitle;
    }
    public String getDstTitle(){
        return dstTitle;
    }
    public String getDst2Title(){
        return dst2Title;
    }
    public String getPrice(){
        return price;
    }
    public String getP_price(){
        return p_price;
    }
    public String getOff(){
        return off;
    }
    public int getHasReturn(){
        return hasReturn;
    }
    public int getPause(){
        return pause;
    }
    public String getTravelId(){
        return travelId;
    }
    public String getEndTime(){
        return endTime;
    }
    public int getStatus(){
        return status;
    }
    public String getlName(){
        return lName;
    }
    public String getfName(){
        return fName;
    }
    public String getAvgRate(){
        return avgRate;
    }
    public int getServiceStatus(){
        return serviceStatus;
    }
    public int getPaymentMode(){
        return paymentMode;
    }
    public String getCarName(){
        return carName;
    }
    public String getStartTime(){
        return startTime;
    }
    public String getSnap_shot(){
        return snap_shot;
    }
    public String getAvatar(){
        // Builds the full image URL at each call by concatenating the configured prefix with the
        // stored avatar name.
        return ConstantsURL.dingSubImageURL + avatar;
    }
    public String getTravelCode(){
        return travelCode;
    }
}
