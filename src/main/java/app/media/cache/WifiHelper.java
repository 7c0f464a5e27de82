/*
 * Wraps the system WifiManager as a singleton for joining and checking the camera network.
 * createConfiguration builds an open, WEP or WPA profile for an SSID, first removing any saved
 * profile of that name, and connect adds the profile and enables it. scan starts a scan and keeps
 * the results that getScanResults returns, so that method gives null until scan has run. The
 * connection queries reread the connection info on each call.
 */
package app.media.cache;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talrenor.wificamera.AppBase;

import java.util.List;

public class WifiHelper {
	private static WifiHelper instance;
	private WifiManager wifiManager;
	private WifiInfo connectionInfo;
	private List<ScanResult> scanResults;
	
	private WifiHelper(){
		wifiManager = (WifiManager) AppBase.getInstance().getBaseContext().getSystemService(Context.WIFI_SERVICE);
	}
	
	public static WifiHelper getInstance(){
		if (instance == null){
			instance = new WifiHelper();
		}
		return instance;
	}
	
	public WifiConfiguration createConfiguration(String ssid, String pwd, int type)
	{
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		
		// The platform expects quoted SSIDs, so "MyCam" is stored as "\"MyCam\"".
		config.SSID = "\"" + ssid + "\"";

		WifiConfiguration tempConfig = findConfiguration(ssid);

		// The saved profile is removed as soon as a configuration is built, whether or not it is
		// ever connected.
		if (tempConfig != null) {
			wifiManager.removeNetwork(tempConfig.networkId);
		}

		// 分为三种情况：1没有密码2用wep加密3用wpa加密
		if (type == 1) // WIFICIPHER_NOPASS
		{
			config.wepKeys[0] = "";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		}
		if (type == 2) // WIFICIPHER_WEP
		{
			config.hiddenSSID = true;
			// Quotes mark the key as ASCII text rather than hex digits.
			config.wepKeys[0] = "\"" + pwd + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		}
		if (type == 3) // WIFICIPHER_WPA
		{
			// A quoted preSharedKey is read as a passphrase.
			config.preSharedKey = "\"" + pwd + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}

		// A type other than 1, 2 or 3 returns a profile with only the SSID set.
		return config;
	}
	
	/**
	 * Matches on the quoted SSID and returns the first matching profile.
	 */
	public WifiConfiguration findConfiguration(String wifiId) {
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		WifiConfiguration result = null;
		// getConfiguredNetworks returns null when Wi-Fi is off; no saved network is found then.
		if (configurations == null){
			return result;
		}
		for (WifiConfiguration existingConfig : configurations)
		{
			if (existingConfig.SSID.equals("\""+wifiId+"\"")) {
				result = existingConfig;
				break;
			}
		}
		return result;
	}
	
	/**
	 * addNetwork returns -1 when the profile is rejected, and enabling -1 then gives false.
	 * Passing true asks the system to connect to this network and disables the others.
	 */
	public boolean connect(WifiConfiguration config){
		int netId = wifiManager.addNetwork(config); 
		return wifiManager.enableNetwork(netId, true); 
	}

	public boolean enableNetwork(int netId){
		return wifiManager.enableNetwork(netId, true);
	}
	
	/**
	 * Returns the literal "NULL" with no connection info; otherwise the platform's SSID, which is
	 * usually quoted, so compare against "\"MyCam\"".
	 */
	public String getConnectedSsid(){
		connectionInfo = wifiManager.getConnectionInfo();
		if (connectionInfo == null){
			return "NULL";
		}
		return connectionInfo.getSSID();

	}
	
	public SupplicantState getSupplicantState(){
		connectionInfo = wifiManager.getConnectionInfo();
		if (connectionInfo == null){
			return null;
		}
		return connectionInfo.getSupplicantState();
	}
	
	public List<ScanResult> getScanResults(){
		return scanResults;
	}
	
	public boolean isConnected(){
		connectionInfo = wifiManager.getConnectionInfo();
		try{
			if(connectionInfo != null){
				String ssid = connectionInfo.getSSID();
				if (ssid != null){
					// With no network joined the platform reports the placeholder SSID.
					return !ssid.equals(WifiManager.UNKNOWN_SSID);
				}else {
					return false;
				}
			}else {
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public void enableWifi(){
		if (!wifiManager.isWifiEnabled()){
	    	wifiManager.setWifiEnabled(true); //开启Wifi
	    }
	}
	
	/**
	 * startScan only starts a scan, so the results read straight after come from the last scan
	 * that finished.
	 */
	public void scan(){
		wifiManager.startScan();
		scanResults = wifiManager.getScanResults();
		wifiManager.getConfiguredNetworks();
		connectionInfo = wifiManager.getConnectionInfo();
	}
}
