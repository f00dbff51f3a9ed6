/*
 * Runs a repeating connectivity check built from one-shot timers. Each check waits 30 seconds and
 * runs on the timer's thread, then reports to a Handler on the thread that created the service. A
 * check passes only if an active network is available and a ping succeeds. The handler broadcasts
 * a network valid or invalid intent and schedules the next check. onCreate starts this chain, and
 * onDestroy stops it.
 */
package com.ralsadex.chatrobot.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class NetDetectService extends Service {
	

	private Context mContext;
	
	/**
	 * Built with the no-argument Handler constructor, so it uses the Looper of the thread
	 * constructing the service; results posted from the timer thread are handled there.
	 */
	private NetDetectMainHandler netDetectMainHandler = new NetDetectMainHandler();
	
	private Timer mDetectTimer = new Timer();
	private TimerTask mDetectimerTask = new DetictTimerTask();
	// Set in onDestroy, so a check still running then does not schedule another.
	private boolean mDestroyed = false;
	
	
	/**
	 * Message codes handled by netDetectMainHandler; DetictTimerTask sends 2 or 3 after each
	 * check.
	 */
	final int NET_DETECT_GET_NET_STATUS_CHANGE_MSG = 1;
	final int NET_DETECT_NETWORK_CONNECTED = 2;
	final int NET_DETECT_NETWORK_DISCONNECTED = 3;
	
    
	@Override 
	public void onCreate() { 
		super.onCreate();

		// Starts the first check; the timer and task created by the field initializers are
		// cancelled here and replaced.
		resetDetectTask();
		
		mContext = this;
	}
    
    // Cancels any pending check and schedules a single new one in 30 seconds, unless the service
    // has been destroyed
    private void resetDetectTask()
    {
    	if (mDestroyed)
    		return;
        
    	if (mDetectTimer != null)
        	mDetectTimer.cancel();
    	
    	if (mDetectimerTask != null)
        	mDetectimerTask.cancel();
    	
    	// A cancelled Timer cannot schedule again, so a fresh Timer and task are built on every
    	// call.
    	mDetectTimer = new Timer();
        
    	mDetectimerTask = new DetictTimerTask();
        
    	// schedule with a delay and no period runs the task once, 30,000 ms from now; the next run
    	// is scheduled only when the handler processes this check's result.
    	mDetectTimer.schedule(mDetectimerTask, 30*1000);
    	
    }
    
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {  
		return super.onStartCommand(intent, flags, startId);  
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
    	Log.e("ServiceTest","----Service onDestroy-----");
    	mDestroyed = true;
    	
        // Cancelling discards a check that has not started; a check already running still posts
        // its result, and mDestroyed keeps that result from rescheduling.
        if (mDetectTimer != null)
        	mDetectTimer.cancel();
        if (mDetectimerTask != null)
        	mDetectimerTask.cancel();
	}

	@Override
	public IBinder onBind(Intent intent) {
			return null;
	}
	
	public final class NetDetectMainHandler extends Handler {

		public NetDetectMainHandler() {
		}

		
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			
			switch (msg.what) {
				

				case NET_DETECT_GET_NET_STATUS_CHANGE_MSG:
					msg.getData();
					
					Log.e("ServiceTest","---NET_DETECT_GET_NET_STATUS_CHANGE_MSG---");
					break;
					
				case NET_DETECT_NETWORK_CONNECTED:
					msg.getData();
					
			    	Log.e("ServiceTest","---NET_DETECT_NETWORK_CONNECTED---");
			    	
			    	Intent intent_valid=new Intent("com.ralsadex.chatrobot.ndserver.network.valid");
			    	sendBroadcast(intent_valid);
			    	// Rescheduling after each result, pass or fail, keeps checks 30 seconds apart
			    	// measured from the end of the previous one.
			    	resetDetectTask();
			    	
					break;
					
				case NET_DETECT_NETWORK_DISCONNECTED:
					msg.getData();
					
			    	Log.e("ServiceTest","---NET_DETECT_NETWORK_DIS-----CONNECTED---");

			    	Intent intent_invalid=new Intent("com.ralsadex.chatrobot.ndserver.network.invalid");
			    	sendBroadcast(intent_invalid);
			    	resetDetectTask();
			    	
					break;

				default:
					break;
			}//switch
		}//handler
	}//class

	class DetictTimerTask extends TimerTask {
		@Override
		public void run() {
			// The && short-circuits, so ping runs only when an active network is available; either
			// failure reports disconnected.
			if (isNetworkConnected(NetDetectService.this) && ping())
				netDetectMainHandler.sendEmptyMessage(NET_DETECT_NETWORK_CONNECTED);
			else
				netDetectMainHandler.sendEmptyMessage(NET_DETECT_NETWORK_DISCONNECTED);
		}
	}
	////用于判断3g/2g/Wifi网络是否连接
    public boolean isNetworkConnected(Context context) { 
        // Returns false for a null context or when there is no active network; otherwise returns
        // NetworkInfo.isAvailable for the active network.
        if (context != null) { 
            //调取系统的服务
            ConnectivityManager manager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
             //判断是否可用
             NetworkInfo info=manager.getActiveNetworkInfo(); 
              if (info != null)  { 
                 return info.isAvailable(); 
               }     
           }   
          return false; 
     }
    
    //通过Ping的回复来判断是否连接，比较准确
    public static final boolean ping() {
    	 
            // Runs the system ping command and treats exit status 0 as reachable; a nonzero
            // status, IOException or InterruptedException yields false. The call blocks until ping
            // exits, so it is run on the timer thread.
            try {
                String ip = "www.baidu.com";
                Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping3次
                // 读取ping的内容，可以不加
                InputStream input = p.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                StringBuffer stringBuffer = new StringBuffer();
                String content = "";
                // Output is drained to the end before waitFor so the process cannot stall on a
                // full output pipe.
                while ((content = in.readLine()) != null) {
                    stringBuffer.append(content);
                }

                // ping的状态
                int status = p.waitFor();
                if (status == 0) {
                    return true;
                }
            } catch (IOException e) {
            } catch (InterruptedException e) {
            }
        return false;
    }
}
