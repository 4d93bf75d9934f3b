package com.tutk.IOTC;

/** A tap on a monitor. */
public interface MonitorClickListener {
    void OnClick();
}
