package app.camera.control;

/**
 * Lazily created singleton with no synchronization, so two threads calling getInstance at once can
 * each build an instance.
 */
public class ModeChecker {
	
	private static ModeChecker instance = null;
	
	private ModeChecker() {
		
	}
	
	public static ModeChecker getInstance() {
		if (instance == null) {
			instance = new ModeChecker();
		}
		return instance;
	}
	
	/**
	 * Any mode other than 0 or 1 yields false; mode 0 reports false when connect fails, without
	 * checking wifi.
	 */
	public boolean isFeatureOn(int mode) {
		boolean result = false;
		switch (mode) {
		case 0: 
			if (CameraManager.getInstance().connect()) {
				result = CameraManager.getInstance().checkWifiConnection();
			}
			break;
		case 1: 
			result = CameraManager.getInstance().getCameraControl().formatStorage();
			break;
		default:
				
			break;
		}
		return result;
	}

}
