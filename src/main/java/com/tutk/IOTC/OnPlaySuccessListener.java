package com.tutk.IOTC;

/** Told by a Monitor when the first picture of its channel is shown. */
public interface OnPlaySuccessListener {
    void onSuccess(int channel);
}
