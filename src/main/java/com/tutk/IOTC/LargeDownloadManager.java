/*
 * Pulls files from a camera through AV client sessions on worker threads. DownloadThread opens a
 * session for a caller-given index, hands each packet to the listeners, then parks on downloadLock
 * until startDownload wakes it for another pass. MultiDownloadThread takes queued path pairs and
 * sends a download request. It then blocks on responseLock until receiveIOCtrlData supplies the
 * session index, writes the packets to the store path and reports getFinish. Enqueue wakes no
 * thread, so new requests need a following startMultiDownload call. stopDownload cancels both
 * threads and unregisters from the camera.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public class LargeDownloadManager implements IRegisterIOTCListener {
    private static String TAG = "LargeDownloadManager";

    /**
     * A FIFO of request-path and store-path pairs, guarded by the queue object's own monitor so
     * callers can enqueue while the worker dequeues.
     */
    public class RequestQuene {
        LinkedList<DownloadInfo> queue = new LinkedList<DownloadInfo>();

        public class DownloadInfo {
            public String req_path;
            public String store_path;

            public DownloadInfo(String req_path, String store_path) {
                this.req_path = req_path;
                this.store_path = store_path;
            }
        }

        public synchronized boolean isEmpty() {
            return queue.isEmpty();
        }

        public synchronized void Enqueue(String path, String store_path) {
            queue.addLast(new DownloadInfo(path, store_path));
        }

        public synchronized DownloadInfo Dequeue() {
            // Returns null on an empty queue instead of throwing.
            return queue.isEmpty() ? null : queue.removeFirst();
        }

        public synchronized void removeAll() {
            if (!queue.isEmpty())
                queue.clear();
        }
    }

    /**
     * Parks DownloadThread between passes; startDownload notifies it.
     */
    private Object downloadLock;
    /**
     * Pairs with responseArrived: the IOCtrl callback thread notifies on it and
     * MultiDownloadThread waits on it.
     */
    private Object responseLock;
    /**
     * Parks MultiDownloadThread while the queue is empty.
     */
    private Object multiDownloadLock;

    private DownloadThread downloadThread;
    private MultiDownloadThread multiDownloadThread;
    private CopyOnWriteArrayList<LargeDownloadListener> listeners;
    private Camera camera;
    public RequestQuene mRequestQuene;

    /**
     * True while the multi thread holds a live client session. Later requests reuse that session,
     * and cancel or a read error clears the flag.
     */
    private boolean sessionReady;
    /**
     * Volatile because the callback thread writes it and the worker reads it.
     */
    private volatile boolean responseArrived;
    private ArrayList<String> arList;
    private int channelIndex;

    public LargeDownloadManager(Camera camera, int channelIndex) {
        listeners = new CopyOnWriteArrayList<LargeDownloadListener>();
        mRequestQuene = new RequestQuene();
        downloadLock = new Object();
        responseLock = new Object();
        multiDownloadLock = new Object();
        sessionReady = false;
        arList = new ArrayList<String>();
        this.channelIndex = -1;

        this.camera = camera;
        this.channelIndex = channelIndex;
        // Registration is what routes the device's download responses into receiveIOCtrlData.
        this.camera.registerIOTCListener(LargeDownloadManager.this);
    }

    /**
     * Only the first call uses sessionIndex. Later calls just wake the parked thread, which runs
     * another pass on its existing client session.
     */
    public void startDownload(int sessionIndex, LargeDownloadListener listener) {
        if (downloadThread == null) {
            downloadThread = new DownloadThread(sessionIndex);
            downloadThread.start();
        } else {
            synchronized (downloadLock) {
                downloadLock.notifyAll();
            }
        }

        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void startMultiDownload(LargeDownloadListener listener) {
        if (multiDownloadThread == null) {
            // Registers again because stopDownload unregisters the manager, and a restarted multi
            // thread still needs the response callback.
            camera.registerIOTCListener(this);
            multiDownloadThread = new MultiDownloadThread();
            multiDownloadThread.start();
        } else {
            synchronized (multiDownloadLock) {
                multiDownloadLock.notifyAll();
            }
        }

        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Each cancel stops its client session, which ends a blocking receive, and interrupt ends a
     * wait(). Nulling the fields makes the next start build fresh threads.
     */
    public void stopDownload() {
        if (downloadThread != null) {
            downloadThread.cancel();
            downloadThread.interrupt();
            downloadThread = null;
        }

        if (multiDownloadThread != null) {
            multiDownloadThread.cancel();
            multiDownloadThread.interrupt();
            multiDownloadThread = null;
        }

        camera.unregisterIOTCListener(this);
    }

    public void unregisterLargeDownload(LargeDownloadListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    private class DownloadThread extends Thread {

        private int sessionIndex;
        private int clientSession;
        private int[] resendFlags;
        private int[] serviceType;
        private boolean running;

        public DownloadThread(int session) {
            sessionIndex = -1;
            clientSession = -1;
            resendFlags = new int[1];
            serviceType = new int[1];
            running = false;

            sessionIndex = session;
        }

        /**
         * Stopping the client session makes avRecvFrameData2 return an error, so the receive loop
         * ends.
         */
        public void cancel() {
            running = false;
            if (clientSession >= 0)
                AVAPIs.avClientStop(clientSession);
        }

        @Override
        public void run() {
            running = true;
            // A negative session index makes run() return at once.
            if (sessionIndex >= 0) {
                // Credentials come from channel 0. Without that channel clientSession stays -1,
                // and each pass only logs before parking.
                Camera.AVChannel view = camera.getAVChannel(0);
                clientSession = view == null ? -1 : AVAPIs.avClientStart2(camera.getMSID(), view.mViewAcc, view.mViewPwd, 30, serviceType, sessionIndex, resendFlags);

                while (running) {
                    if (clientSession >= 0) {
                        // Sent on every pass, so each wake-up asks the device to send on this
                        // session again.
                        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CLIENT_RECV_READY_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(sessionIndex));

                        int byReadSize = 1024 * 256;
                        int[] size = new int[1];
                        int[] pnExpectedFrameSize = new int[1];
                        int[] pnActualFrameInfoSize = new int[1];
                        byte[] byFrameInfo = new byte[AVFrame.FRAMEINFO_SIZE];
                        int[] pFrmSeqNum = new int[1];
                        int nReadSize = 0;
                        byte[] data = new byte[byReadSize];

                        boolean bEndOfDownload = false;
                        boolean bIsFirstPacket = false;
                        while (!bEndOfDownload && running) {
                            // A positive return is the packet length. AV_ER_DATA_NOREADY means
                            // nothing has arrived yet; any other negative value ends the pass.
                            nReadSize = AVAPIs.avRecvFrameData2(clientSession, data, data.length, size, pnExpectedFrameSize, byFrameInfo, byFrameInfo.length, pnActualFrameInfoSize, pFrmSeqNum);
                            Glog.I(TAG, "nReadSize = " + nReadSize);
                            if (nReadSize > 0) {
                                byte startFlag = byFrameInfo[AVIOCTRLDEFs.FRAMEINFO_START_FLAG];
                                byte endFlag = byFrameInfo[AVIOCTRLDEFs.FRAMEINFO_END_FLAG];
                                Glog.I(TAG, "END = " + endFlag + "START = " + startFlag + " " + pFrmSeqNum[0]);

                                // skip packets until the first start packet arrives
                                if (!bIsFirstPacket) {
                                    // The continue skips the 200 ms sleep, so packets before the
                                    // start packet are drained back to back.
                                    if (startFlag != 1)
                                        continue;
                                    else {
                                        bIsFirstPacket = true;
                                    }
                                }

                                // The start packet's first 72 bytes are only logged here.
                                // Listeners still receive the whole buffer, header included.
                                if (pFrmSeqNum[0] == 0) {
                                    if (startFlag == 1) {
                                        String filename = new String(data, 0, 72);
                                        Glog.I(TAG, "path = " + filename);
                                    }
                                }

                                if (listeners.size() > 0) {
                                    for (Iterator<LargeDownloadListener> iter = listeners.iterator(); iter.hasNext(); ) {
                                        // The same data array is overwritten by the next read, so
                                        // a listener must copy whatever it keeps before returning.
                                        iter.next().getDownload(data, nReadSize, startFlag == 1 ? true : false, endFlag == 1 ? true : false);
                                    }
                                }

                                if (endFlag == 1) {
                                    // Flips from false to true, which ends the receive loop after
                                    // this packet.
                                    bEndOfDownload = !bEndOfDownload;
                                }
                            } else if (nReadSize != AVAPIs.AV_ER_DATA_NOREADY) {
                                break;
                            }

                            try {
                                // With a 200 ms pause after each handled packet, a pass takes at
                                // most about five packets per second.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Glog.I("LargeDownloadManager", "client start err " + clientSession);
                    }

                    // An interrupt from stopDownload lands here with running already false, so the
                    // outer loop exits.
                    synchronized (downloadLock) {
                        try {
                            downloadLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private class MultiDownloadThread extends Thread {

        private int sessionIndex;
        private int clientSession;
        private int[] resendFlags;
        private int[] serviceType;
        private boolean running;
        /**
         * Remembered so cancel can delete the file being written.
         */
        private String storePath;
        private RequestQuene.DownloadInfo currentRequest;
        /**
         * Stays true until the current file's end packet arrives.
         */
        private boolean deletePartialFile;

        public MultiDownloadThread() {
            sessionIndex = -1;
            clientSession = -1;
            resendFlags = new int[1];
            serviceType = new int[1];
            running = false;
            deletePartialFile = true;
        }

        /**
         * The file at storePath is deleted only if the last download never reached its end packet.
         */
        public void cancel() {
            running = false;
            if (clientSession >= 0)
                AVAPIs.avClientStop(clientSession);
            sessionReady = false;

            if (deletePartialFile && storePath != null) {
                File f = new File(storePath);
                if (f.exists())
                    f.delete();
            }
        }

        /**
         * Called on the IOCtrl callback thread just before responseArrived is set, so the woken
         * worker sees the new index.
         */
        public void setSessionIndex(int session_index) {
            sessionIndex = session_index;
        }

        @Override
        public void run() {
            running = true;
            while (running) {
                if (!mRequestQuene.isEmpty()) {
                    currentRequest = mRequestQuene.Dequeue();
                    // Cleared before the request goes out, so the wait below ends only on a later
                    // response or an interrupt.
                    responseArrived = false;
                    camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DOWNLOAD_FILE_REQ,
                            AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(channelIndex, currentRequest.req_path, (byte) 0));

                    // wait for the download response carrying the session index
                    synchronized (responseLock) {
                        try {
                            // The loop guards against wakeups that come without a response. An
                            // interrupt breaks out with running false, and the check below then
                            // ends the thread.
                            while (!responseArrived)
                                responseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!running)
                        break;

                    // When sessionReady is set, the existing client session is kept. Only the new
                    // session index goes into the recv-ready request.
                    Camera.AVChannel view = camera.getAVChannel(0);
                    if (!sessionReady && sessionIndex >= 0 && view != null)
                        clientSession = AVAPIs.avClientStart2(camera.getMSID(), view.mViewAcc, view.mViewPwd, 30, serviceType, sessionIndex, resendFlags);

                    // a refused request (the device has no such file) carries no session index
                    if (clientSession >= 0 && sessionIndex >= 0) {
                        // Marks the session as live, so the next queued request skips
                        // avClientStart2.
                        sessionReady = true;
                        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CLIENT_RECV_READY_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(sessionIndex));

                        int byReadSize = 1024 * 256;
                        int[] pnActualFrameSize = new int[1];
                        int[] pnExpectedFrameSize = new int[1];
                        int[] pnActualFrameInfoSize = new int[1];
                        byte[] byFrameInfo = new byte[AVFrame.FRAMEINFO_SIZE];
                        int[] pFrmSeqNum = new int[1];
                        int nReadSize = 0;
                        byte[] data = new byte[byReadSize];

                        boolean bEndOfDownload = false;
                        boolean bStartReceive = false;
                        boolean bWriteFailed = false;
                        FileOutputStream fileOutputstream = null;
                        // Reset per file, so cancel deletes this file until its end packet
                        // arrives.
                        deletePartialFile = true;
                        storePath = currentRequest.store_path;
                        File f = new File(storePath);
                        try {
                            // Creates or truncates the store file.
                            fileOutputstream = new FileOutputStream(f.getPath());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        while (!bEndOfDownload && running) {
                            nReadSize = AVAPIs.avRecvFrameData2(clientSession, data, data.length, pnActualFrameSize, pnExpectedFrameSize, byFrameInfo, byFrameInfo.length, pnActualFrameInfoSize, pFrmSeqNum);
                            Glog.I(TAG, "nReadSize = " + nReadSize);
                            if (nReadSize > 0) {
                                byte startFlag = byFrameInfo[AVIOCTRLDEFs.FRAMEINFO_START_FLAG];
                                byte endFlag = byFrameInfo[AVIOCTRLDEFs.FRAMEINFO_END_FLAG];
                                Glog.I(TAG, "END = " + endFlag + "START = " + startFlag + " " + pFrmSeqNum[0]);

                                // skip packets until the first start packet arrives
                                if (!bStartReceive) {
                                    // The continue skips the sleep, as in DownloadThread.
                                    if (startFlag != 1)
                                        continue;
                                    else {
                                        bStartReceive = true;
                                    }
                                }

                                String filename = null;
                                try {
                                    // the start packet begins with a 72-byte path header
                                    if (startFlag == 1) {
                                        // Only bytes after the 72-byte header reach the file. A
                                        // 1000-byte start packet writes 928 bytes; one of 72 bytes
                                        // or fewer writes nothing.
                                        filename = new String(data, 0, 72);
                                        Glog.I(TAG, "path = " + filename);
                                        if (nReadSize > 72)
                                            fileOutputstream.write(data, 72, nReadSize - 72);
                                    } else {
                                        fileOutputstream.write(data, 0, nReadSize);
                                    }

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    // Stays set for the rest of this file and suppresses getFinish
                                    // below.
                                    bWriteFailed = true;
                                }

                                if (endFlag == 1) {
                                    bEndOfDownload = !bEndOfDownload;
                                    // Once the end packet arrives, cancel no longer deletes this
                                    // file.
                                    deletePartialFile = false;

                                    // a file that could not be written is not reported as finished
                                    if (listeners.size() > 0 && !bWriteFailed) {
                                        for (Iterator<LargeDownloadListener> iter = listeners.iterator(); iter.hasNext(); ) {
                                            LargeDownloadListener listener = iter.next();
                                            // Listeners receive the request path, not the store
                                            // path.
                                            listener.getFinish(currentRequest.req_path);
                                        }
                                    }
                                }
                            } else if (nReadSize != AVAPIs.AV_ER_DATA_NOREADY && running) {
                                // the connection is gone: the next request starts a new client session
                                // (after cancel, which has stopped it already, the loop just ends)
                                AVAPIs.avClientStop(clientSession);
                                sessionReady = false;
                                break;
                            }

                            try {
                                // Same 200 ms pacing as the single-download loop.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            // Runs however the loop ended: end packet, read error or stop.
                            if (fileOutputstream != null)
                                fileOutputstream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Woken only by startMultiDownload, or interrupted by stopDownload.
                    synchronized (multiDownloadLock) {
                        try {
                            multiDownloadLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The remaining listener callbacks do nothing here. Only download responses in
     * receiveIOCtrlData drive the downloads.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIframe) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Responses from other cameras sharing the listener are ignored.
        if (camera == this.camera) {
            switch (avIOCtrlMsgType) {
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DOWNLOAD_FILE_RESP:
                    // Needs 9 bytes: the session index is read from bytes 4 to 7 as a
                    // little-endian int, and byte 8 is tested. For example, bytes 02 00 00 00 give
                    // index 2.
                    if (data == null || data.length < 9)
                        break;
                    int session_index = Packet.byteArrayToInt_Little(data, 4);
                    Glog.I(TAG, "DOWNLOAD_FILE_RESP " + session_index + " perpose " + data[8]);
                    // Only a zero byte 8 releases the waiting worker. Any other value is logged
                    // and the worker keeps waiting.
                    if (data[8] == 0) {
                        if (multiDownloadThread != null)
                            multiDownloadThread.setSessionIndex(session_index);

                        // The flag is set and notified under the lock, so the worker cannot miss
                        // it between its check and its wait.
                        synchronized (responseLock) {
                            responseArrived = true;
                            responseLock.notifyAll();
                        }
                    }
                    break;
            }
        }

    }

    public void addItem(String path) {
        arList.add(path);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {

    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean started) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int code) {
    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int errCode) {
    }

    @Override
    public void debugIOCtrlData(Camera camera, int avIndex, int ioType, int ret, byte[] params) {
    }
}
