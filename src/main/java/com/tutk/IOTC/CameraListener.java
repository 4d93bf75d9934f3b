package com.tutk.IOTC;

/** Told by Camera when a picture asked for with setSnapshot has been written. */
public interface CameraListener {
    void OnSnapshotComplete();
}
