/*
 * Keeps a camera's last known settings and state, and turns each report from the camera into
 * listener calls. parseDataFromJson walks a report and sends each "params" entry and each other
 * top-level key through apply. apply stores the value where a field exists and calls the matching
 * PPDeviceCommandInterface method, or throwAway for names it does not know and values it cannot
 * read. The robot mount's vantage points and their visiting sequence are kept here as well,
 * changed both by reports and by the public methods.
 */
package com.ixrovik.virtuoso.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.presencepro.robot.VantagePoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A camera's settings and state as a viewer knows them, kept up to date from the camera's
 * reports ({"params":[{"name", "value", "commandId"}]} or {"name": value}), each of which is
 * passed on to the command listener.
 */
public class PPDeviceCommand {

	/**
	 * Receives each report of the camera, by parameter.
	 */
	public interface PPDeviceCommandInterface {
		/**
		 * throwAway receives any parameter apply cannot use: an unknown name, a value that is not
		 * an integer where one is needed, or text that does not fit the expected "a,b" form.
		 */
		void throwAway(String sName, String sCommandId);
		void streamStatus(int iValue, String sCommandId);
		void cameraFocus(int iValue, String sCommandId);
		void audioStreaming(int iValue);
		void videoStreaming(int iValue);
		void blackOutScreenStatus(int iValue, String sCommandId);
		void flashStatus(int iValue, String sCommandId);
		void motionCountDownTime(int iValue);
		void motionSensitivity(int iValue, String sCommandId);
		void motionStatus(int iValue, String sCommandId);
		void motionActivatedAlarm(int iValue, String sCommandId);
		void robotOrientation(int iValue, String sCommandId);
		void cameraCaptureImage(int iValue, String sCommandId);
		void cameraAlarm(int iValue, String sCommandId);
		void detectAudio(int iValue);
		void motionRecordSeconds(int iValue, String sCommandId);
		void rapidMotionStatus(int iValue);
		void selectedCamera(int iValue, String sCommandId);
		void accessCameraSettings(int iValue);
		void cameraName(String sValue);
		void recordStreamStatus(int iValue);
		void startCall(String sValue);
		void isInCall(int iValue);
		void viewerCount(int iValue);
		void errorCode(int iValue);
		void pingPong(int iValue);
		void viewerStatus(PPViewerDetails m_ViewerDetail);
		void cameraConnectedStatus(int iValue);
		void unknownResultCode(int iValue);
		void getLatestParamFromServer(boolean isRefresh);
		void alwaysRecordMax(int iValue);
		void videoCallSessionId(String sValue);
		void robotConnection(int iValue);
		void robotMotionDirection(int iValue1, int iValue2, String sCommandId);
		void robotVantageConfigurationStatus(int iValue, String sCommandId);
		void robotVantageSequence(String sequence, String sCommandId);
		void robotVantageMoveToIndex(int index, String sCommandId);
		void privacyText(String sValue);
		void twitterWarningStatus(int iValue);
		void twitterAutoShareStatus(int iValue, String sCommandId);
		void timeZone(String sValue);
		void charging(int iValue);
		void version(String sValue);
		void speakerVolume(int iValue, String sCommandId);
		void countDown(int iValue, String sCommandId);
		void visualCountDown(int iValue, String sCommandId);
		void playSound(String sValue, String sCommandId);
		void notification(String sMessage, String sCommandId);
		/**
		 * commandResponse gets only the command id; apply ignores the reported value for it.
		 */
		void commandResponse(String sCommandId);

		/**
		 * These three have empty default bodies, so a listener that does not track vantage-point
		 * details need not implement them.
		 */
		default void robotVantageSphericalCoordinates(VantagePoint vp, String sCommandId) {
		}

		default void robotVantageTimer(VantagePoint vp, String sCommandId) {
		}

		default void robotVantageName(VantagePoint vp, String sCommandId) {
		}
	}

	/**
	 * The camera's report of who is watching it.
	 */
	public static class PPViewerDetails {
		/**
		 * The value is kept as it arrived (array, object or text); toString gives its text form,
		 * or "null" when it was absent.
		 */
		private final Object details;

		public PPViewerDetails(Object details) {
			this.details = details;
		}

		@Override
		public String toString() {
			return String.valueOf(details);
		}
	}

	private final boolean bCamera;
	private PPDeviceCommandInterface commandListener = null;

	/**
	 * The request-all flag and its counter change only through their own methods; parsing a report
	 * never touches them.
	 */
	private boolean bRequestAllParam = false;
	private int nRequestAllParamCount = 0;
	/**
	 * Stream mode and call status are likewise set only by callers, never by a report.
	 */
	private int nStreamMode = 0;
	private int nCallStatus = 0;

	private int nStreamStatus = 0;
	private int nSelectedCamera = 0;
	private int nFlashOn = 0;
	private int nMotionStatus = 0;
	private int nMotionCountDownTime = 0;
	private int nMotionActivatedAlarm = 0;
	private int nMotionSensitivity = 0;
	private int nMotionRecordSeconds = 0;
	private int nRapidMotionStatus = 0;
	private int nAudioStreaming = 0;
	private int nVideoStreaming = 0;
	private int nAudioDetectionStatus = 0;
	private int nAccessCameraSettings = 0;
	private int nAlwaysRecordMaxStatus = 0;
	private int nRobotConnectionStatus = 0;
	private int nSpeakerVolume = 0;
	private String sCameraName = null;
	private String sPrivacyWarningText = null;
	private int nTwitterStatus = 0;
	private int nTwitterWarningStatus = 0;
	private int nTwitterAutoShare = 0;
	private int nTwitterWebViewStatus = 0;
	private String sTwitterDescription = null;

	/**
	 * @param bCamera true on the camera itself, false on a viewer
	 */
	public PPDeviceCommand(boolean bCamera) {
		this.bCamera = bCamera;
	}

	public void setCommandListner(PPDeviceCommandInterface listener) {
		this.commandListener = listener;
	}

	/**
	 * Takes in one report of the camera: each parameter in "params", and each other key of the
	 * object, updates the value held here and goes to the listener.
	 */
	public void parseDataFromJson(JSONObject json) {
		// The top-level commandId is applied to every top-level key; entries inside "params" use
		// their own commandId instead, which is null when an entry has none.
		String sCommandId = json.getString("commandId");
		// Listener calls follow the JSONObject's key order, which is not necessarily the order of
		// the text.
		for (Map.Entry<String, Object> entry : json.entrySet()) {
			String sName = entry.getKey();
			if (sName.equals("params")) {
				// Each item of "params" is applied as its own name and value, so one report can
				// carry many parameters.
				JSONArray params = json.getJSONArray("params");
				for (int i = 0; i < params.size(); i++) {
					JSONObject param = params.getJSONObject(i);
					apply(param.getString("name"), param.get("value"), param.getString("commandId"));
				}
			} else if (!sName.equals("commandId") && !sName.equals("sessionId")) {
				apply(sName, entry.getValue(), sCommandId);
			}
		}
	}

	private void apply(String sName, Object value, String sCommandId) {
		// The listener may be null; every call below checks it, so fields are still updated when
		// no listener is set.
		PPDeviceCommandInterface l = commandListener;
		// The text form feeds the text-valued names below; the integer names use toInt on the raw
		// value, so a JSON true still becomes 1.
		String sValue = value == null ? null : value.toString();
		// A "params" entry without a name is dropped without a throwAway call.
		if (sName == null) {
			return;
		}
		// Text-valued and specially formatted names are handled first and return early; only names
		// past this chain need an integer value.
		if (sName.equals("cameraName")) {
			sCameraName = sValue;
			if (l != null) l.cameraName(sValue);
			return;
		} else if (sName.equals("privacyWarningText")) {
			sPrivacyWarningText = sValue;
			if (l != null) l.privacyText(sValue);
			return;
		} else if (sName.equals("twitterDescription")) {
			// twitterDescription is stored but reaches no listener method.
			sTwitterDescription = sValue;
			return;
		} else if (sName.equals("startCall")) {
			if (l != null) l.startCall(sValue);
			return;
		} else if (sName.equals("videoCallSessionId")) {
			if (l != null) l.videoCallSessionId(sValue);
			return;
		} else if (sName.equals("robotVantageSequence")) {
			// The sequence is rebuilt from scratch. "2,0" gives [2, 0]; parts that are not numbers
			// become -1, which addIndexToVantageSequence skips, as it skips repeats, so "1,x,1"
			// gives [1]. A null value becomes "null" through String.valueOf and leaves the
			// sequence empty, but the listener still gets null.
			vantageSequence.clear();
			for (String index : String.valueOf(sValue).split(",")) {
				Integer stored = toInt(index);
				addIndexToVantageSequence(stored == null ? -1 : stored);
			}
			if (l != null) l.robotVantageSequence(sValue, sCommandId);
			return;
		} else if (sName.equals("robotVantageSphericalCoordinates")) {
			// "index,[zoom,horizontal,vertical]": a stored point and where the robot points for it,
			// as RobotController.getLocationString() gives it
			VantagePoint vp;
			try {
				// Example: "1,[100, 20, -15]" becomes "1,100,20,-15", so point 1 gets zoom 100,
				// horizontal 20 and vertical -15; setCoordinates takes them as (horizontal,
				// vertical, zoom).
				String[] n = String.valueOf(sValue).replaceAll("[\\[\\] ]", "").split(",");
				// The point is created on demand, so a large index grows the list; a negative
				// index makes the list lookup throw, which the catch below handles.
				vp = getVantagePointAtIndex(Integer.parseInt(n[0]));
				vp.setCoordinates(Integer.parseInt(n[2]), Integer.parseInt(n[3]), Integer.parseInt(n[1]));
			} catch (RuntimeException e) {
				if (l != null) l.throwAway(sName, sCommandId);
				return;
			}
			if (l != null) l.robotVantageSphericalCoordinates(vp, sCommandId);
			return;
		} else if (sName.equals("robotVantageName") || sName.equals("robotVantageTimer")) {
			// "index,value": a stored point's name, or how long the camera stays there (seconds)
			String[] n = String.valueOf(sValue).split(",", 2);
			Integer index = toInt(n[0]);
			Integer seconds = n.length < 2 ? null : toInt(n[1]);
			// Rejected: a missing or negative index, no value part, or a timer value that is not
			// an integer. A name may be any text, even empty ("0,").
			if (index == null || index < 0 || n.length < 2 || (sName.equals("robotVantageTimer") && seconds == null)) {
				if (l != null) l.throwAway(sName, sCommandId);
				return;
			}
			VantagePoint vp = getVantagePointAtIndex(index);
			if (sName.equals("robotVantageName")) {
				vp.setName(n[1]);
				if (l != null) l.robotVantageName(vp, sCommandId);
			} else {
				vp.setTimer(seconds);
				if (l != null) l.robotVantageTimer(vp, sCommandId);
			}
			return;
		} else if (sName.equals("timeZone")) {
			if (l != null) l.timeZone(sValue);
			return;
		} else if (sName.equals("version")) {
			if (l != null) l.version(sValue);
			return;
		} else if (sName.equals("playSound")) {
			if (l != null) l.playSound(sValue, sCommandId);
			return;
		} else if (sName.equals("notification")) {
			if (l != null) l.notification(sValue, sCommandId);
			return;
		} else if (sName.equals("commandResponse")) {
			if (l != null) l.commandResponse(sCommandId);
			return;
		} else if (sName.equals("viewers")) {
			// "viewers" passes the raw value, not its text, so an array or object reaches
			// PPViewerDetails intact.
			if (l != null) l.viewerStatus(new PPViewerDetails(value));
			return;
		} else if (sName.equals("robotMotionDirection")) {
			// "horizontal,vertical"
			String[] parts = sValue == null ? new String[0] : sValue.split(",");
			if (parts.length == 2 && toInt(parts[0]) != null && toInt(parts[1]) != null) {
				// Example: "3,-2" calls robotMotionDirection(3, -2), while "3" or "3,2,1" go to
				// throwAway.
				if (l != null) l.robotMotionDirection(toInt(parts[0]), toInt(parts[1]), sCommandId);
			} else if (l != null) {
				l.throwAway(sName, sCommandId);
			}
			return;
		}

		Integer number = toInt(value);
		if (number == null) {
			// A known integer name with an unreadable value also lands here, and its field keeps
			// its old value.
			if (l != null) l.throwAway(sName, sCommandId);
			return;
		}
		int iValue = number;

		if (sName.equals("streamStatus")) {
			nStreamStatus = iValue;
			if (l != null) l.streamStatus(iValue, sCommandId);
		} else if (sName.equals("cameraFocus")) {
			// Names whose branch only calls the listener (cameraFocus, blackOutScreen, cameraAlarm
			// and the like) leave nothing stored, so no getter reflects them.
			if (l != null) l.cameraFocus(iValue, sCommandId);
		} else if (sName.equals("audioStreaming")) {
			nAudioStreaming = iValue;
			if (l != null) l.audioStreaming(iValue);
		} else if (sName.equals("videoStreaming")) {
			nVideoStreaming = iValue;
			if (l != null) l.videoStreaming(iValue);
		} else if (sName.equals("blackOutScreen")) {
			if (l != null) l.blackOutScreenStatus(iValue, sCommandId);
		} else if (sName.equals("flashOn")) {
			nFlashOn = iValue;
			if (l != null) l.flashStatus(iValue, sCommandId);
		} else if (sName.equals("motionCountDownTime")) {
			nMotionCountDownTime = iValue;
			if (l != null) l.motionCountDownTime(iValue);
		} else if (sName.equals("motionSensitivity")) {
			nMotionSensitivity = iValue;
			if (l != null) l.motionSensitivity(iValue, sCommandId);
		} else if (sName.equals("motionStatus")) {
			nMotionStatus = iValue;
			if (l != null) l.motionStatus(iValue, sCommandId);
		} else if (sName.equals("motionActivatedAlarm")) {
			nMotionActivatedAlarm = iValue;
			if (l != null) l.motionActivatedAlarm(iValue, sCommandId);
		} else if (sName.equals("robotOrientation")) {
			if (l != null) l.robotOrientation(iValue, sCommandId);
		} else if (sName.equals("cameraCaptureImage")) {
			if (l != null) l.cameraCaptureImage(iValue, sCommandId);
		} else if (sName.equals("cameraAlarm")) {
			if (l != null) l.cameraAlarm(iValue, sCommandId);
		} else if (sName.equals("audioDetectionStatus")) {
			nAudioDetectionStatus = iValue;
			if (l != null) l.detectAudio(iValue);
		} else if (sName.equals("motionRecordSeconds")) {
			nMotionRecordSeconds = iValue;
			if (l != null) l.motionRecordSeconds(iValue, sCommandId);
		} else if (sName.equals("rapidMotionStatus")) {
			nRapidMotionStatus = iValue;
			if (l != null) l.rapidMotionStatus(iValue);
		} else if (sName.equals("selectedCamera")) {
			nSelectedCamera = iValue;
			if (l != null) l.selectedCamera(iValue, sCommandId);
		} else if (sName.equals("accessCameraSettings")) {
			nAccessCameraSettings = iValue;
			if (l != null) l.accessCameraSettings(iValue);
		} else if (sName.equals("recordStreamStatus")) {
			if (l != null) l.recordStreamStatus(iValue);
		} else if (sName.equals("isInCall")) {
			if (l != null) l.isInCall(iValue);
		} else if (sName.equals("viewerCount")) {
			if (l != null) l.viewerCount(iValue);
		} else if (sName.equals("errorCode")) {
			if (l != null) l.errorCode(iValue);
		} else if (sName.equals("pingPong")) {
			if (l != null) l.pingPong(iValue);
		} else if (sName.equals("cameraConnectedStatus")) {
			if (l != null) l.cameraConnectedStatus(iValue);
		} else if (sName.equals("alwaysRecordMaxStatus")) {
			nAlwaysRecordMaxStatus = iValue;
			if (l != null) l.alwaysRecordMax(iValue);
		} else if (sName.equals("robotConnectionStatus")) {
			nRobotConnectionStatus = iValue;
			if (l != null) l.robotConnection(iValue);
		} else if (sName.equals("robotVantageConfigurationStatus")) {
			if (l != null) l.robotVantageConfigurationStatus(iValue, sCommandId);
		} else if (sName.equals("robotVantageMoveToIndex")) {
			if (l != null) l.robotVantageMoveToIndex(iValue, sCommandId);
		} else if (sName.equals("twitterWarningStatus")) {
			nTwitterWarningStatus = iValue;
			if (l != null) l.twitterWarningStatus(iValue);
		} else if (sName.equals("twitterAutoShare")) {
			nTwitterAutoShare = iValue;
			if (l != null) l.twitterAutoShareStatus(iValue, sCommandId);
		} else if (sName.equals("twitterWebViewStatus")) {
			// twitterWebViewStatus is stored without a listener call.
			nTwitterWebViewStatus = iValue;
		} else if (sName.equals("charging")) {
			if (l != null) l.charging(iValue);
		} else if (sName.equals("speakerVolume")) {
			nSpeakerVolume = iValue;
			if (l != null) l.speakerVolume(iValue, sCommandId);
		} else if (sName.equals("countDown")) {
			if (l != null) l.countDown(iValue, sCommandId);
		} else if (sName.equals("visualCountDown")) {
			if (l != null) l.visualCountDown(iValue, sCommandId);
		} else if (l != null) {
			l.throwAway(sName, sCommandId);
		}
	}

	/**
	 * A number, a boolean (1/0) or a text holding either; null when it is none of these.
	 */
	private static Integer toInt(Object value) {
		// intValue drops fractions and keeps only the low 32 bits of larger values: 2.9 gives 2.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value == null) {
			return null;
		}
		// Text is trimmed, and case is ignored for true and false, so " TRUE " gives 1; "2.5"
		// fails parseInt and gives null.
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("true")) {
			return 1;
		}
		if (s.equalsIgnoreCase("false")) {
			return 0;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public boolean isRequestAllParam() {
		return bRequestAllParam;
	}

	public void setRequestAllParam(int iValue) {
		// Only 1 sets the flag; any other value, 2 included, clears it.
		bRequestAllParam = iValue == 1;
	}

	public int getRequestAllParamCount() {
		return nRequestAllParamCount;
	}

	public void incrementRequestAllParamCount() {
		nRequestAllParamCount++;
	}

	public void resetRequestAllParamCount() {
		nRequestAllParamCount = 0;
	}

	public int getStreamMode() {
		return nStreamMode;
	}

	public void setStreamMode(int iValue) {
		nStreamMode = iValue;
	}

	public int getCallStatus() {
		return nCallStatus;
	}

	public void setCallStatus(int iValue) {
		nCallStatus = iValue;
	}

	public int getStreamStatus() {
		return nStreamStatus;
	}

	public void setStreamStatus(int iValue) {
		nStreamStatus = iValue;
	}

	public int getSelectedCamera() {
		return nSelectedCamera;
	}

	public void setSelectedCamera(int iValue) {
		nSelectedCamera = iValue;
	}

	public int getFlashOn() {
		return nFlashOn;
	}

	public void setFlashOn(int iValue) {
		nFlashOn = iValue;
	}

	public int getMotionStatus() {
		return nMotionStatus;
	}

	public int getMotionCountDownTime() {
		return nMotionCountDownTime;
	}

	public void setMotionCountDownTime(int iValue) {
		nMotionCountDownTime = iValue;
	}

	public int getMotionActivatedAlarm() {
		return nMotionActivatedAlarm;
	}

	public void setMotionActivatedAlarm(int iValue) {
		nMotionActivatedAlarm = iValue;
	}

	public int getMotionSensitivity() {
		return nMotionSensitivity;
	}

	public void setMotionSensitivity(int iValue) {
		nMotionSensitivity = iValue;
	}

	public int getMotionRecordSeconds() {
		return nMotionRecordSeconds;
	}

	public void setMotionRecordSeconds(int iValue) {
		nMotionRecordSeconds = iValue;
	}

	public int getRapidMotionStatus() {
		return nRapidMotionStatus;
	}

	public void setRapidMotionStatus(int iValue) {
		nRapidMotionStatus = iValue;
	}

	public int getAudioStreaming() {
		return nAudioStreaming;
	}

	public void setAudioStreaming(int iValue) {
		nAudioStreaming = iValue;
	}

	public int getVideoStreaming() {
		return nVideoStreaming;
	}

	public void setVideoStreaming(int iValue) {
		nVideoStreaming = iValue;
	}

	public int getAudioDetectionStatus() {
		return nAudioDetectionStatus;
	}

	public int getAccessCameraSettings() {
		return nAccessCameraSettings;
	}

	public void setAccessCameraSettings(int iValue) {
		nAccessCameraSettings = iValue;
	}

	public int getAlwaysRecordMaxStatus() {
		return nAlwaysRecordMaxStatus;
	}

	public int getRobotConnectionStatus() {
		return nRobotConnectionStatus;
	}

	public void setRobotConnectionStatus(int iValue) {
		nRobotConnectionStatus = iValue;
	}

	public int getSpeakerVolume() {
		return nSpeakerVolume;
	}

	public void setSpeakerVolume(int iValue) {
		nSpeakerVolume = iValue;
	}

	public String getCameraName() {
		return sCameraName;
	}

	public void setCameraName(String sValue) {
		sCameraName = sValue;
	}

	public void setPrivacyWarningText(String sValue) {
		sPrivacyWarningText = sValue;
	}

	public int getTwitterStatus() {
		return nTwitterStatus;
	}

	public void setTwitterStatus(int iValue) {
		nTwitterStatus = iValue;
	}

	public int getTwitterWarningStatus() {
		return nTwitterWarningStatus;
	}

	public void setTwitterWarningStatus(int iValue) {
		nTwitterWarningStatus = iValue;
	}

	public int getTwitterAutoShare() {
		return nTwitterAutoShare;
	}

	public void setTwitterAutoShare(int iValue) {
		nTwitterAutoShare = iValue;
	}

	public int getTwitterWebViewStatus() {
		return nTwitterWebViewStatus;
	}

	public String getTwitterDescription() {
		return sTwitterDescription;
	}

	public void setTwitterDescription(String sValue) {
		sTwitterDescription = sValue;
	}

	public void setMotionStatus(int iValue) {
		nMotionStatus = iValue;
	}

	public void setAudioDetectionStatus(int iValue) {
		nAudioDetectionStatus = iValue;
	}

	public void setAlwaysRecordMaxStatus(int iValue) {
		nAlwaysRecordMaxStatus = iValue;
	}

	public String getPrivacyWarningText() {
		return sPrivacyWarningText;
	}

	// Vantage points of the robot mount: up to three stored points (a point's index is its place
	// in the list) and the sequence the camera visits them in, as stored indices.

	private static final int MAX_VANTAGE_POINTS = 3;
	/**
	 * A point's position in vantagePoints is its index. vantageSequence holds distinct
	 * non-negative indices in visiting order, because addIndexToVantageSequence refuses negatives
	 * and repeats.
	 */
	private final List<VantagePoint> vantagePoints = new ArrayList<VantagePoint>();
	private final List<Integer> vantageSequence = new ArrayList<Integer>();
	/**
	 * Changed only by setVantageConfigurationStatus; the "robotVantageConfigurationStatus" report
	 * goes to the listener without touching it.
	 */
	private int nVantageConfigurationStatus = 0;

	public List<VantagePoint> getVantagePointLocations() {
		return vantagePoints;
	}

	/**
	 * The stored point at the index; points up to it are made with a default name and a 10 s
	 * stay.
	 */
	public VantagePoint getVantagePointAtIndex(int index) {
		// Fills gaps: asking for index 2 on an empty list makes points 0, 1 and 2, named "Vantage
		// Point 1" to "Vantage Point 3", each with a 10 s stay. A negative index adds nothing, and
		// the lookup below throws.
		while (vantagePoints.size() <= index) {
			int i = vantagePoints.size();
			vantagePoints.add(new VantagePoint(i, "Vantage Point " + (i + 1), 10));
		}
		return vantagePoints.get(index);
	}

	public void setVantagePointName(int index, String sName) {
		getVantagePointAtIndex(index).setName(sName);
	}

	public void setVantagePointTimer(int index, int seconds) {
		getVantagePointAtIndex(index).setTimer(seconds);
	}

	/** The sequence as text, stored indices in visiting order: "2,0"; "" when empty. */
	public String getVantageSequence() {
		StringBuilder sb = new StringBuilder();
		for (Integer index : vantageSequence) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(index);
		}
		return sb.toString();
	}

	/** The stored index at the sequence position, or -1 past its end. */
	public int getVantageSequenceAtIndex(int position) {
		// position must not be negative; only the upper end is checked.
		return position < vantageSequence.size() ? vantageSequence.get(position) : -1;
	}

	public void addIndexToVantageSequence(int index) {
		// Negative and repeated indices are ignored, so the sequence never lists one point twice.
		if (index >= 0 && !vantageSequence.contains(index)) {
			vantageSequence.add(index);
		}
	}

	public void removeIndexFromVantageSequence(int index) {
		// Integer.valueOf makes this remove the element equal to index, not the element at that
		// position: removing 2 from [0, 2] leaves [0].
		vantageSequence.remove(Integer.valueOf(index));
	}

	/** Swaps the entries at two sequence positions given as text ("0", "1", "2"). */
	public void swapVantageSequence(String sFrom, String sTo) {
		// Both positions must be numeric text, or parseInt throws NumberFormatException.
		int from = Integer.parseInt(sFrom);
		int to = Integer.parseInt(sTo);
		// A position past the end leaves the sequence unchanged; swapping "0" and "1" on [2, 0]
		// gives [0, 2].
		if (from < vantageSequence.size() && to < vantageSequence.size()) {
			Integer moved = vantageSequence.get(from);
			vantageSequence.set(from, vantageSequence.get(to));
			vantageSequence.set(to, moved);
		}
	}

	/** The lowest index not in the sequence; 0 when all are. */
	public int getFirstAvailableIndex() {
		// Only indices below MAX_VANTAGE_POINTS are tried: with the sequence [0, 2] this returns
		// 1.
		for (int i = 0; i < MAX_VANTAGE_POINTS; i++) {
			if (!vantageSequence.contains(i)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The point the camera is being placed for (index + 1; 0 when none), and whether it is a new
	 * point, which starts with a default name and stay.
	 */
	public void setVantageConfigurationStatus(int status, boolean bNew) {
		nVantageConfigurationStatus = status;
		// Status 0 only records that no point is being placed. For a new point, status 2 resets
		// point 1 to "Vantage Point 2" with a 10 s stay, creating points 0 and 1 first if they are
		// missing.
		if (bNew && status > 0) {
			VantagePoint vp = getVantagePointAtIndex(status - 1);
			vp.setName("Vantage Point " + status);
			vp.setTimer(10);
		}
	}

	public int getVantageConfigurationStatus() {
		return nVantageConfigurationStatus;
	}
}
