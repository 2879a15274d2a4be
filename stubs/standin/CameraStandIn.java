package standin;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/** Stand-in for an IP camera (see DeviceHost). Placeholder: its protocol comes with the camera issue. */
public class CameraStandIn implements DeviceHost.Device {
	final JSONObject data;

	CameraStandIn(JSONObject data) {
		this.data = data;
	}

	public String did() {
		return data.optString("did");
	}

	public void serve(Link link) throws IOException {
	}

	static void startSearchAnswers(List<DeviceHost.Device> devices) {
	}
}
