/*
 * Resolves the device's approximate place into a "province;city" string that is stored with
 * MainApp.setUserLocation, or "未知" when it cannot. getUserLocation prefers the GPS provider over
 * the network provider, checks that either location permission is granted, and uses the last known
 * fix when one exists. When there is no fix but the network provider is enabled, it requests a
 * single network update through the shared listener. Each fix goes through showLocation, which
 * reverse-geocodes it and sends the local "getLocationOk" broadcast only once per instance.
 * removeLocationUpdatesListener unregisters the listener and drops the singleton.
 */
package com.ralsadex.chatrobot.ui.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralsadex.chatrobot.MainApp;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/* ***********************************************************************
 *
 *  Description:  利用GPS或网络获取用户手机设备位置(经度、纬度)，再利用Geocoder转变为地名
 *
 *
 * ***********************************************************************/
public class LocationUtils {
    private static final String TAG = "LocationUtils";
    /**
     * volatile is required so the double-checked locking in getInstance never publishes a
     * half-built instance.
     */
    private static volatile LocationUtils uniqueInstance = null;
    private Context mContext;
    private LocationManager locationManager;
    private String locationProvider;
    /**
     * Set on the first fix and never cleared, so a new broadcast needs a new instance, which
     * appears only after removeLocationUpdatesListener nulls the singleton.
     */
    private boolean mBroadcastFlag = false;    // 发送广播标志

    private LocationUtils(Context ctx) {
        mContext = ctx;
    }

    public void getUserLocation(){
        Log.e(TAG, "--get location--");
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);// 获得位置服务
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            Log.e(TAG, "=====GPS_PROVIDER=====");
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            Log.e(TAG, "=====NETWORK_PROVIDER=====");
            //如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            Log.e(TAG, "=====NO_PROVIDER=====");
            MainApp.getInstance().setUserLocation("未知");
            return ;
        }

        // Either fine or coarse permission is enough to continue; with neither, the location is
        // stored as unknown.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MainApp.getInstance().setUserLocation("未知");
            return ;
        }

        // The fallback is keyed on whether the network provider is enabled, not on which provider
        // was chosen, so a null GPS fix still tries the network.
        Location location = locationManager.getLastKnownLocation(locationProvider);//尝试获取最后一次位置
        if (location != null) {
            Log.e(TAG, "==显示当前设备的位置信息==");
            showLocation(location);
        } else {
            Log.e(TAG, "==gps未打开，从网络获取==");
            if(providers.contains(LocationManager.NETWORK_PROVIDER)){
                getLngAndLatWithNetwork();
            }else {
                MainApp.getInstance().setUserLocation("未知");
            }
        }
    }

    /**
     * The context from the first call is kept for the instance's whole life; contexts passed on
     * later calls are ignored.
     */
    public static LocationUtils getInstance(Context context) {
        if (uniqueInstance == null) {                                 //判断原对象是否已创建
            synchronized (LocationUtils.class) {
                if (uniqueInstance == null) {                         //判断原对象是否已创建
                    uniqueInstance = new LocationUtils(context);
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Chooses a provider in the same order as getUserLocation but reads no fix.
     */
    private void getLocation(){
        Log.e(TAG, "--get location--");
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);// 获得位置服务
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            Log.e(TAG, "=====GPS_PROVIDER=====");
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            Log.e(TAG, "=====NETWORK_PROVIDER=====");
            //如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            Log.e(TAG, "=====NO_PROVIDER=====");
            MainApp.getInstance().setUserLocation("未知");
            return ;
        }
    }
    private void showLocation(Location location) {
        getAddress(location.getLatitude(), location.getLongitude());

        // Geocoding runs for every fix, but the broadcast goes out only for the first one.
        if(!mBroadcastFlag) {
            mBroadcastFlag = true;
            // 发送定位完成广播
            Intent intent = new Intent("com.ralsadex.chatrobot.getLocationOk");  //action
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);  //发送广播
        }
    }

    /**
     * 此处使用定位监听器，创建并实现位置更新相关方法
     */
    private LocationListener locationListener = new LocationListener() {
        // Fed by requestSingleUpdate in getLngAndLatWithNetwork, so at most one call per request.
        public void onLocationChanged(Location location) {
            Log.e(TAG, "==onLocationChanged==");//位置信息发生改变时调用
            showLocation(location);         // 显示定位信息
        }

        public void onStatusChanged(String provider, int status, android.os.Bundle extras) {//状态信息发生改变时调用
        }

        public void onProviderEnabled(String provider) {//位置提供者已打开时调用
        }

        public void onProviderDisabled(String provider) {//位置提供者已关闭时调用
        }
    };

    /**
     * 获取地址信息:省份、城市--中文
     */
    private void getAddress(double latitude,double longitud) {
        // Asks Geocoder for at most one address and stores a result in MainApp in every branch,
        // including the IOException path.
        Log.e(TAG,"latitude=" + latitude+ "  longitud="+ longitud);
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());//此处需要一个地址编码的对象：Geocoder
        // 获取(经，纬)坐标点的 确切位置
        try {
            // 解析经纬度，返回位置列表
            List<Address> locationList = geocoder.getFromLocation(latitude,longitud,1);
            Log.e(TAG, "locationList =" + locationList);
            // A null or empty address list counts as unknown.
            if (locationList == null || locationList.size() == 0) {

                MainApp.getInstance().setUserLocation("未知");
            } else {
                // 获取第一个
                Address address = locationList.get(0);
                String province = address.getAdminArea();   //获取省份
                String locality = address.getLocality();  //获取城市

                String location;
                // With only a city "C", the string becomes "C;C"; with a province "P" and no city,
                // concatenation yields "P;null".
                if (province == null && locality == null) {
                    MainApp.getInstance().setUserLocation("未知");
                }else if(province == null && locality != null) {
                    location = locality + ";" + locality;
                    Log.e(TAG, "1-location =" + location);
                    MainApp.getInstance().setUserLocation(location);
                }else{
                    location = province + ";" +locality;
                    Log.e(TAG, "2-location =" + location);
                    MainApp.getInstance().setUserLocation(location);
                }
            }

        } catch (IOException e) {
            // Geocoder lookups can throw IOException, for example when the geocoding service
            // cannot be reached; this is stored as unknown.
            e.printStackTrace();
            MainApp.getInstance().setUserLocation("未知");
        }
    }

    /**
     * 删除对应的位置更新监听
     */
    public void removeLocationUpdatesListener() {
        // Does nothing until a location method has set the field; after it runs, the next
        // getInstance builds a fresh instance with its broadcast flag cleared.
        if (locationManager != null) {
            uniqueInstance = null;
            locationManager.removeUpdates(locationListener);
        }
    }

    // 获取手机网络获取经纬度
    private void getLngAndLatWithNetwork() {
        //        获取地理位置管理器
        LocationManager locationManager = (LocationManager) mContext.getSystemService(mContext.LOCATION_SERVICE);
        // 检查是否有权限
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Unlike the other failure paths, this return leaves the stored location as it was.
            return ;
        }
        // A null looper delivers the callback on the calling thread's looper. The last-known read
        // below may still be null, storing unknown until the listener's later fix overwrites it.
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,locationListener,null);
        Location location= locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Log.e(TAG, "location =" + location);
        if (location != null){
            showLocation(location);
        } else{
            MainApp.getInstance().setUserLocation("未知");
        }
    }
}
