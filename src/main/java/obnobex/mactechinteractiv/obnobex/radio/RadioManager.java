/*
 * Single point of access to RadioService. The one instance starts and binds the service, keeps the
 * bound service in a static field and forwards play, stop and status calls to it. The reference is
 * set only when the asynchronous connection callback runs, so calls made just after bind() can
 * find it unset.
 */
package obnobex.mactechinteractiv.obnobex.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;

public class RadioManager {
    private static RadioManager instance = null;
    private String currentChannel;

    private Context context;

    public boolean serviceBound;

    private static RadioService service;


    private RadioManager(Context context) {
        this.context = context;
        serviceBound = false;
    }

    /**
     * The context from the first call is kept; contexts passed in later calls are ignored.
     */
    public static RadioManager with(Context context) {
        if (instance == null) {
            instance = new RadioManager(context);
        }
        return instance;
    }

    public RadioService getService() {
        return service;
    }

    /**
     * Without a live connection nothing plays, but the channel name is still recorded.
     */
    public void playOrPause(String radioName, String streamUrl, String imageUrl) {
        if (serviceBound) {
            service.playOrPause(streamUrl, imageUrl);
        }
        this.currentChannel = radioName;
    }

    public void stopRadio() {
        // Checks the reference, not serviceBound, so it still reaches a service kept after
        // unbind().
        if (service != null) {
            service.stop();
        }
    }

    public boolean isPlaying() {
        if (service != null) {
            return service.isPlaying();
        }
        return false;
    }

    public void bind() {
        try {
            Intent serviceIntent = new Intent(context, RadioService.class);
            // Started as well as bound, so a playing stream outlives its clients.
            context.startService(serviceIntent);
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posts the status only when a reference survives from an earlier connection; on the first
        // bind the callback has not run yet.
        if (service != null)
            EventBus.getDefault().post(service.getStatus());
    }

    public void unbind() {
        try {
            context.unbindService(serviceConnection);
        } catch (Exception x) {
            x.printStackTrace();
        }
        // playOrPause waits for the next connection; service stays, as bind() posts its status.
        serviceBound = false;
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any binder that is not RadioService's LocalBinder makes this cast throw
            // ClassCastException.
            RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
            RadioManager.service = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process dies, not on unbind().
            RadioManager.service = null;
            serviceBound = false;
        }
    };

}
