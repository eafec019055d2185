package ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an ad network's full-screen (interstitial) ad. Nothing is fetched: load() fills
 * the ad unless the unit id is empty (no unit, no ad), and show() shows a loaded ad once. Each
 * load and show is kept in {@link #events} as "load <unit>" / "show <unit>".
 */
public class Interstitial {

	public static final List<String> events = new ArrayList<>();

	private final String unitId;
	private boolean loaded;

	public Interstitial(String unitId) {
		this.unitId = unitId;
	}

	public void load() {
		loaded = unitId != null && !unitId.isEmpty();
		record("load " + unitId + (loaded ? "" : " (no fill)"));
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) {
			loaded = false;
			record("show " + unitId);
		}
	}

	private static void record(String event) {
		events.add(event);
		Log.d("Interstitial", event);
	}
}
