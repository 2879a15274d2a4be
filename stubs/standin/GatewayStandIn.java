package standin;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/** Stand-in for a gateway (see DeviceHost). Placeholder: its protocol comes with the gateway issue. */
public class GatewayStandIn implements DeviceHost.Device {
	final JSONObject data;

	GatewayStandIn(JSONObject data) {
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
