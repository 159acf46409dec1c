package com.pridalia.parkdroid;

// this interfaces available method for sending commands from Service to AppActivity,
// implemented in each activity, which want use BackgroundWifiService
//
//  send data between Background service and MainActivity
public interface ServiceCallbacks {

    //  Take data from module
    void TakeDataFromModule(int type, int length, Integer[] data);
    //  Send data to module
    void SendDataToModule(int type, int length, Integer[] data);
    // exit protocol
    void exit ();
}
