package com.torrodor.ble;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.torrodor.lib.DeviceAddresses;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class IspSender {
    private Listener listener;
    private String statusKey;
    private String resultKey;
    private BleController progressListener;
    private Activity context;
    private InputStream stream;
    private int totalLength;
    private Thread worker;
    private byte[] buffer;
    private int bytesRead = 0;
    private int bytesSent = 0;
    private boolean running = false;
    private int sequence = 0;
    private byte[] frame = new byte[]{5, -81, -111, 0, 0, 0};

    public IspSender(Activity activity, BleController controller, String fileName) {
        super();
        this.context = activity;
        this.progressListener = controller;
        AssetManager assets = activity.getAssets();
        try {
            this.stream = assets.open(fileName);
            this.totalLength = this.stream.available();
            new StringBuilder("totalIspFileLen:").append(this.totalLength);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        if (this.listener != null) {
            this.listener.onStop();
        }
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void setStatusKeys(String statusKey, String resultKey) {
        this.statusKey = statusKey;
        this.resultKey = resultKey;
    }

    public final void onResponse(byte[] data) {
        if (data != null && data.length > 0 && data.length == 6) {
            if (Arrays.equals(data, this.frame)) {
                if (this.bytesSent == this.totalLength) {
                    this.running = false;
                    DeviceAddresses.putValue(this.context, "TorroDor", this.statusKey, false);
                    return;
                }
                this.running = true;
                if (this.listener != null) {
                    this.listener.onProgress(this.bytesRead);
                }
            } else {
                this.running = false;
                if (this.worker != null && !this.worker.isInterrupted()) {
                    this.worker.interrupt();
                    this.worker = null;
                }
                DeviceAddresses.putValue(this.context, "TorroDor", this.statusKey, true);
                DeviceAddresses.putValue(this.context, "TorroDor", this.resultKey, "");
                if (this.listener != null) {
                    this.listener.onFailure();
                }
            }
        }
    }

    public final void start() {
        if (this.listener != null) {
            this.listener.onStart(this.totalLength);
        }
        this.running = true;
        BatteryLevelReceiver receiver = new BatteryLevelReceiver(this);
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        this.context.registerReceiver(receiver, iFilter);
        this.worker = new Thread(new Runnable() {
            public final void run() {
                try {
                    while (IspSender.this.bytesSent < IspSender.this.totalLength) {
                        Thread.sleep(100);
                        if (!IspSender.this.running) {
                            continue;
                        }
                        IspSender.this.buffer = new byte[20];
                        int bytesSent;
                        char xor = '\u0000';
                        try {
                            IspSender.this.bytesRead = IspSender.this.stream.read(IspSender.this.buffer, 0, 20);
                            bytesSent = IspSender.this.bytesSent;
                            IspSender.this.bytesSent =  bytesSent + IspSender.this.bytesRead;
                            if (IspSender.this.buffer.length > 0 && IspSender.this.buffer.length == 20) {
                                byte[] buffer = IspSender.this.buffer;
                                byte xorValue = buffer[0];
                                int i = 1;
                                while (i < buffer.length) {
                                    xorValue = (byte) (xorValue ^ buffer[i]);
                                    ++i;
                                }
                                new StringBuilder("xorValue:").append(String.format("%02X", xorValue));
                                xor = (char) (xorValue & '\u00ff');
                            }
                            if (IspSender.this.sequence + 1 > 256) {
                                IspSender.this.sequence = 0;
                                IspSender.this.frame[3] = (byte) IspSender.this.sequence;
                                IspSender.this.sequence++;
                            } else {
                                IspSender.this.frame[3] = (byte) IspSender.this.sequence;
                                IspSender.this.sequence++;
                            }
                            IspSender.this.frame[5] = (byte) ((int) (((char) xor) & '\u00ff'));
                            IspSender.this.running = false;
                            IspSender.this.progressListener.sendPrefix(IspSender.this.buffer, IspSender.this.bytesRead);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException e1) {
                    new StringBuilder("Exception:").append(e1);
                }
            }
        });
        this.worker.start();
    }

    public interface Listener {
        void onFailure();

        void onStart(int totalLength);

        void onStop();

        void onProgress(int bytesRead);
    }
}
