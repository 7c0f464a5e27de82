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
	 * Any task other than 0 or 1 yields false; task 0 reports false when connect fails, without
	 * checking wifi.
	 */
	public boolean runTask(int task) {
		boolean result = false;
		switch (task) {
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
